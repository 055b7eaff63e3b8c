/*
 * String priority that sorts after null and numeric priorities and before deferred ones. Two
 * strings compare with String.compareTo, which orders by UTF-16 code unit, so "B" precedes "a".
 */
package com.firebase.client.snapshot;

public class StringPriority implements NodePriority {
    private final String value;

    public StringPriority(String value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public int compareTo(NodePriority other) {
        if (other instanceof StringPriority) {
            return this.value.compareTo(((StringPriority) other).value);
        } else if (other instanceof DeferredValuePriority) {
            return -1;
        } else {
            // The remaining kinds are the null and double priorities, and both sort below strings.
            return 1;
        }
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public String getHash() {
        // The prefix keeps a string such as "1" hashing differently from a number priority, whose
        // hash starts with "number:".
        return "string:" + this.value;
    }

    @Override
    public boolean equals (Object other) {
        if (!(other instanceof StringPriority)) {
            return false;
        } else if (other == this) {
            return true;
        } else {
            return this.value.equals(((StringPriority) other).value);
        }
    }

    @Override
    public int hashCode () {
        return this.value.hashCode();
    }
}

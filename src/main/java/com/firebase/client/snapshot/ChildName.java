/*
 * Child keys that order integer-like names numerically ahead of all other names. fromString picks
 * the subclass once, when tryParseInt yields a value, and compareTo then relies on isInt and
 * intValue instead of parsing again, while equals and hashCode look only at the original string.
 */
package com.firebase.client.snapshot;

import com.firebase.client.utilities.Utilities;

public class ChildName implements Comparable<ChildName> {
    final String name;

    /**
     * Use this rather than the constructor so integer-like names carry their numeric value and
     * sort numerically.
     */
    public static ChildName fromString(String name) {
        final Integer intValue = Utilities.tryParseInt(name);
        if (intValue != null) {
            return new IntegerChildName(name, intValue);
        } else {
            return new ChildName(name);
        }
    }

    ChildName(String name) {
        this.name = name;
    }

    public String asString() {
        return name;
    }

    protected boolean isInt() {
        return false;
    }

    protected int intValue() {
        return 0;
    }

    @Override
    public int compareTo(ChildName other) {
        final int compare;
        // Three cases: if both are integers, compare the values and break ties with the shorter
        // name first; if only this one is an integer, it sorts first; if neither is, use plain
        // String order. For example, "9" sorts before "10" here, though "10" would come first as
        // text.
        if (this.isInt()) {
            if (other.isInt()) {
                compare = Utilities.compareInts(this.intValue(), other.intValue());
                if (0 == compare) {
                    return Utilities.compareInts(this.name.length(), other.name.length());
                } else {
                    return compare;
                }
            } else {
                return -1;
            }
        } else if (other.isInt()) {
            return 1;
        } else {
            return this.name.compareTo(other.name);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChildName)) {
            return false;
        } else {
            ChildName other = (ChildName) o;
            return this.name.equals(other.name);
        }
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return "ChildName(\"" + this.name + "\")";
    }

    static class IntegerChildName extends ChildName {
        private final int intValue;

        IntegerChildName(String name, int intValue) {
            super(name);
            this.intValue = intValue;
        }

        @Override
        protected boolean isInt() {
            return true;
        }

        @Override
        protected int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return "IntegerChildName(\"" + this.name + "\")";
        }
    }
}

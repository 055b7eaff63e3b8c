/*
 * Numeric priority that sorts after the null priority and before string and deferred ones. Numbers
 * compare by Double ordering, and getHash formats the value through Utilities.doubleToHashString
 * behind a "number:" prefix.
 */
package com.firebase.client.snapshot;

import com.firebase.client.utilities.Utilities;

public class DoublePriority implements NodePriority {
    private final double value;

    public DoublePriority (Double value) {
        this.value = value.doubleValue();
    }

    @Override
    public Object getValue () {
        return new Double (this.value);
    }

    @Override
    public int compareTo (NodePriority other) {
        if (other.isNull()) {
            return 1;
        } else if (other instanceof StringPriority || other instanceof DeferredValuePriority) {
            return -1;
        } else {
            // Only null, string, deferred and double priorities are handled, so anything reaching
            // this cast is treated as a DoublePriority. For example, 1.5 against 2.0 gives a
            // negative result.
            DoublePriority otherPriority = (DoublePriority) other;
            return new Double (this.value).compareTo(new Double (otherPriority.value));
        }
    }

    @Override
    public boolean isNull () {
        return false;
    }

    @Override
    public String getHash () {
        return "number:" + Utilities.doubleToHashString(this.value);
    }

    public boolean equals (Object other) {
        if (!(other instanceof DoublePriority)) {
            return false;
        } else if (other == this) {
            return true;
        } else {
            return this.value == ((DoublePriority) other).value;
        }
    }

    public int hashCode () {
        return (new Double (this.value)).hashCode();
    }
}

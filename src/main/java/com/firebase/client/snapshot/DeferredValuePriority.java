/*
 * Priority that holds a map value and sorts after every other priority kind. All deferred
 * priorities compare as equal to each other, while equals and hashCode still use the map contents.
 */
package com.firebase.client.snapshot;

import java.util.Map;

public class DeferredValuePriority implements NodePriority {

    private final Map<Object, Object> value;

    public DeferredValuePriority (Map<Object,Object> value) {
        this.value = value;
    }

    @Override
    public Object getValue () {
        return this.value;
    }

    @Override
    public int compareTo (NodePriority other) {
        // Returns 1 against null, number and string priorities, which places this kind last.
        if ( other instanceof DeferredValuePriority) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean isNull () {
        return false;
    }

    @Override
    public String getHash () {
        return "deferredValue:" + this.value;
    }

    public boolean equals (Object other) {
        if ( !(other instanceof DeferredValuePriority)) {
            return false;
        } else if ( other == this) {
            return true;
        } else {
            return this.value.equals(((DeferredValuePriority)other).value);
        }
    }

    public int hashCode () {
        return this.value.hashCode();
    }
}

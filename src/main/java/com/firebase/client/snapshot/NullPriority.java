/*
 * Singleton priority for nodes that have no priority. It sorts before every other priority and
 * equals only other null priorities, and getValue and getHash both return null.
 */
package com.firebase.client.snapshot;

public class NullPriority implements NodePriority {

    private static final NullPriority INSTANCE;

    static {
        INSTANCE = new NullPriority();
    }

    private NullPriority () {
        // The static initializer passes this check because INSTANCE is assigned only after
        // construction, so any later construction throws.
        if (INSTANCE != null) {
            throw new IllegalStateException("Instance already initialized!");
        }
    }

    @Override
    public Object getValue () {
        return null;
    }

    @Override
    public int compareTo (NodePriority other) {
        if (other.isNull()) {
            return 0;
        } else {
            return -1;
        }
    }

    public static NullPriority getInstance () {
        return INSTANCE;
    }

    @Override
    public boolean isNull () {
        return true;
    }

    @Override
    public String getHash () {
        return null;
    }

    @Override
    public boolean equals (Object other) {
        return other instanceof NullPriority;
    }

    @Override
    public int hashCode () {
        return 0;
    }
}

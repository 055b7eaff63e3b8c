/*
 * Carries one event's type and target listener, and the snapshot and previous child name are
 * filled in later through setters; the listener builds the Runnable that delivers the event.
 */
package com.firebase.client.core.view;

import com.firebase.client.DataSnapshot;
import com.firebase.client.core.Constants;
import com.firebase.client.core.ListenerContainer;

public class EventData {

    private String prevName;
    private DataSnapshot snapshot;
    private Constants.EventType eventType;
    private ListenerContainer eventListener;

    public EventData(Constants.EventType eventType, ListenerContainer listener) {
        this.eventType = eventType;
        this.eventListener = listener;
    }

    public ListenerContainer getEventListener() {
        return this.eventListener;
    }

    /**
     * Delegates to the listener and passes this object itself, so the listener sees the snapshot
     * and previous name as the setters left them, or null if they were never set.
     */
    public Runnable getEventRunner() {
        return this.eventListener.getEventRunner(this);
    }

    public Constants.EventType getEventType() {
        return this.eventType;
    }

    public String getPrevName() {
        return this.prevName;
    }

    public DataSnapshot getSnapshot() {
        return this.snapshot;
    }

    public void setPrevName(String prevName) {
        this.prevName = prevName;
    }

    public void setSnapshotNode(DataSnapshot snapshot) {
        this.snapshot = snapshot;
    }
}

/*
 * Adapts a ValueEventListener to the listener-container contract. Each Change becomes a VALUE
 * EventData whose snapshot points at the query's own path, and the runners returned later deliver
 * that snapshot, or a cancellation error, to the wrapped listener. It answers only VALUE events,
 * the one type ChildListenerContainer skips, and equality follows the wrapped listeners.
 */
package com.firebase.client.core;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public class ValueListenerContainer extends ListenerContainer {

    final ValueEventListener eventListener;

    public ValueListenerContainer(ValueEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public EventData createEvent(Change change, Query query) {
        // Unlike child events, the reference is the query's path itself and no previous sibling
        // name is set, since the whole snapshot at that path is reported.
        Firebase ref = new Firebase(query.getRepo(), query.getPath());
        EventData eventData = new EventData(Constants.EventType.VALUE, this);
        DataSnapshot snapshot = new DataSnapshot(ref, change.getSnapshotNode());
        eventData.setSnapshotNode(snapshot);
        return eventData;
    }

    @Override
    public boolean equals(ListenerContainer other) {
        if (other instanceof ValueListenerContainer) {
            ValueListenerContainer otherContainer = (ValueListenerContainer) other;
            return otherContainer.eventListener.equals(this.eventListener);
        } else {
            return false;
        }
    }

    @Override
    public Runnable getCancelEventRunner(final FirebaseError error) {
        return new Runnable() {

            @Override
            public void run() {
                eventListener.onCancelled(error);
            }
        };
    }

    @Override
    public Runnable getEventRunner(final EventData eventData) {
        return new Runnable() {

            @Override
            public void run() {
                // Only the snapshot is passed on; the event's type is not checked here.
                eventListener.onDataChange(eventData.getSnapshot());
            }
        };
    }

    @Override
    public boolean respondsTo(Constants.EventType eventType) {
        return eventType == Constants.EventType.VALUE;
    }

    @Override
    public String toString() {

        return "Value Event Listener";
    }
}

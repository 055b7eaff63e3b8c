/*
 * Adapts a ChildEventListener to the listener-container contract. Each view Change becomes an
 * EventData whose snapshot points at the changed child, and later calls hand back Runnables that
 * deliver that event, or a cancellation error, to the wrapped listener. Two containers are equal
 * when they wrap equal listeners, and the container answers every event type except VALUE.
 */
package com.firebase.client.core;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public class ChildListenerContainer extends ListenerContainer {

    final ChildEventListener eventListener;

    public ChildListenerContainer(ChildEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public EventData createEvent(Change change, Query query) {
        // The reference is the query's path extended by the changed child's name, so a change to
        // child "b" under a query at /a yields a snapshot whose reference is /a/b.
        Firebase ref = new Firebase(query.getRepo(), query.getPath().child(change.getChildName().asString()));
        EventData eventData = new EventData(change.getEventType(), this);
        DataSnapshot snapshot = new DataSnapshot(ref, change.getSnapshotNode());
        eventData.setSnapshotNode(snapshot);
        // The previous sibling name stays null when the change carries none.
        eventData.setPrevName(change.getPrevName() != null ? change.getPrevName().asString() : null);
        return eventData;
    }

    @Override
    public boolean equals(ListenerContainer other) {
        if (other instanceof ChildListenerContainer) {
            ChildListenerContainer otherContainer = (ChildListenerContainer) other;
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
                // The snapshot and previous name come from createEvent. Removals get no previous
                // name, and any type outside the four child cases, such as VALUE, is silently
                // dropped.
                switch (eventData.getEventType()) {
                    case CHILD_ADDED:
                        eventListener.onChildAdded(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_CHANGED:
                        eventListener.onChildChanged(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_MOVED:
                        eventListener.onChildMoved(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_REMOVED:
                        eventListener.onChildRemoved(eventData.getSnapshot());
                        break;
                }
            }
        };
    }

    @Override
    public boolean respondsTo(Constants.EventType eventType) {
        return eventType != Constants.EventType.VALUE;
    }

    @Override
    public String toString() {

        return "Child Event Listener";
    }
}

/*
 * Passes change lists through unfiltered while recording the newest snapshot, and adds a
 * whole-snapshot VALUE change once the view is complete.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.snapshot.Node;

import java.util.List;

/**
 * View that doesn't do any filtering, simply passes through events
 */
public class DefaultView extends View {

    public DefaultView(Query query, Node initialNode, Context ctx) {
        super(query, initialNode, ctx);
    }

    @Override
    protected List<Change> filterChanges(Node newSnapshot, List<Change> changes) {
        this.snapshotNode = newSnapshot;
        // A null list comes back null, and an incomplete view adds no VALUE change.
        if (complete && changes != null) {
            changes.add(new Change(Constants.EventType.VALUE, newSnapshot));
        }
        return changes;
    }
}

package com.firebase.client.core.view;

import com.firebase.client.core.Path;
import com.firebase.client.snapshot.Node;

import java.util.List;

/**
 * Called for each changed path from the deepest up, then for each ancestor. A leaf value change
 * comes with an empty list, not null.
 */
public interface SnapshotDiffer$DiffListener {
    /**
     * Called whenever a diff has been found between the previous state and the new state
     * at the given path.
     *
     * @param path the path of the value that is different
     * @param newSnapshot the new value representing that whole path.
     * @param childChanges the individual child change events, or null if only the priority changed.
     */
    void onDiff(Path path, Node newSnapshot, List<Change> childChanges);
}

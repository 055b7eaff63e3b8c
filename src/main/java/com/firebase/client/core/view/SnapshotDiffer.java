package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.core.Path;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.utilities.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Compares the old and new trees at a path, reports each changed location to the listener deepest
 * first, then reports every ancestor up to the root.
 */
public class SnapshotDiffer {
    private Tree diffMask;
    private DiffListener callback;

    private SnapshotDiffer(Tree diffMask, DiffListener callback) {
        this.diffMask = diffMask;
        this.callback = callback;
    }

    /**
     * Compares to nodes, returns negative if old < curr, 0 if same, and positive if old > curr
     */
    private int compareChildren(final Map.Entry<ChildName, Node> old, final Map.Entry<ChildName, Node> curr) {
        // A null entry means that iterator has run out. Remaining new children then sort as added
        // and remaining old children as removed.
        if (old == null) {
            return 1;
        }
        else if (curr == null) {
            return -1;
        }
        else if (old.getKey().equals(curr.getKey())) {
            return 0;
        }
        else {
            return NodeUtilities.nameAndPriorityCompare(old.getKey(), old.getValue().getPriority(), curr.getKey(), curr.getValue().getPriority());
        }
    }

    /**
     * Compute the differences between the two snapshots and report them.
     * 
     * @param oldSnapshot The old snapshot to compare
     * @param newSnapshot The new snapshot to compare
     * @param path The location in the firebase data to compute the diff at
     * @param diffMask Optional set of paths that indicate which parts of firebase you're interested in. A snapshot difference that doesn't appear under one of these paths will not be reported
     * @param callback The function to report differences to
     */
    public static void diff(Node oldSnapshot, Node newSnapshot, Path path, Tree diffMask, DiffListener callback) {
        Node old = oldSnapshot.getChild(path), curr = newSnapshot.getChild(path);
        SnapshotDiffer differ = new SnapshotDiffer(diffMask, callback);

        boolean equal = differ.diffRecursive(path, old, curr), // Recursive-diff children. True if the children changed.
                priorityChanged = !old.isEmpty() && !curr.isEmpty() && old.getPriority().compareTo(curr.getPriority()) != 0;

        // Ancestors hear nothing when neither content nor priority changed. Priority is only
        // compared when both sides exist, because an add or remove is already a content change.
        if (equal || priorityChanged) {
            differ.propagateDiffUpward(path, oldSnapshot, newSnapshot, equal, priorityChanged);
        }
    }

    @SuppressWarnings("null")
    private boolean diffChildrenRecursive(Path path, ChildrenNode oldSnapshot, ChildrenNode newSnapshot, List<Change> outChanges) {
        boolean changed = false;
        // Without a mask, or when the mask tracks paths below here, every child is compared.
        // Otherwise the walk stops at the first difference.
        boolean keepDescending = this.diffMask == null || !this.diffMask.subTree(path).isEmpty();

        List<Map.Entry<ChildName, Node>> removed = new ArrayList<Map.Entry<ChildName, Node>>();
        List<Map.Entry<ChildName, Node>> added = new ArrayList<Map.Entry<ChildName, Node>>();
        // List of pairs <a, b> such that we will need to deeply diff a with b
        List<Pair<Map.Entry<ChildName, Node>, Map.Entry<ChildName, Node>>> moved = new ArrayList<Pair<Map.Entry<ChildName, Node>, Map.Entry<ChildName, Node>>>();
        List<Map.Entry<ChildName, Node>> changedChildren = new ArrayList<Map.Entry<ChildName, Node>>();

        // These map a child name to its slot in added or removed. A child that leaves at one
        // sorted position and reappears at another becomes a move. Its slot is set to null rather
        // than deleted, so the other indices stay valid.
        Map<ChildName, Integer> addedIndices = new HashMap<ChildName, Integer>();
        Map<ChildName, Integer> removedIndices = new HashMap<ChildName, Integer>();

        Iterator<Map.Entry<ChildName, Node>> oldIterator = oldSnapshot.iterator();
        Iterator<Map.Entry<ChildName, Node>> newIterator = newSnapshot.iterator();

        Map.Entry<ChildName, Node> oldChild = oldIterator.hasNext() ? oldIterator.next() : null;
        Map.Entry<ChildName, Node> newChild = newIterator.hasNext() ? newIterator.next() : null;

        while (oldChild != null || newChild != null) {
            int cmp = this.compareChildren(oldChild, newChild);

            if (cmp < 0) {
                assert oldChild != null;
                // Old child is less than the newChild, meaning it's property was removed
                if (addedIndices.containsKey(oldChild.getKey())) {
                    // The child already showed up earlier in the new order, so this is a move, not
                    // a removal.
                    int index = addedIndices.get(oldChild.getKey());
                    moved.add(new Pair<Map.Entry<ChildName, Node>, Map.Entry<ChildName, Node>>(oldChild, added.get(index)));
                    added.set(index, null);
                }
                else {
                    removedIndices.put(oldChild.getKey(), removed.size());
                    removed.add(oldChild);
                }
                changed = true;
                oldChild = oldIterator.hasNext() ? oldIterator.next() : null;
            }
            else if (cmp > 0) {
                assert newChild != null;
                // The newChild is less than the old child, meaning something was added
                if (removedIndices.containsKey(newChild.getKey())) {
                    int index = removedIndices.get(newChild.getKey());
                    moved.add(new Pair<Map.Entry<ChildName, Node>, Map.Entry<ChildName, Node>>(removed.get(index), newChild));
                    removed.set(index, null);
                }
                else {
                    addedIndices.put(newChild.getKey(), added.size());
                    added.add(newChild);
                }
                changed = true;
                newChild = newIterator.hasNext() ? newIterator.next() : null;
            }
            else {
                // Same child name on both sides
                assert newChild != null;
                Path childPath = path.child(newChild.getKey().asString());    // Used to determine if we care about the deep comparisons below
                assert oldChild != null;
                // The key comparison ignores priority, so a changed priority is recorded as a move
                // here even when the order is unchanged; the moves are deep-compared below.
                boolean priChanged = oldChild.getValue().getPriority().compareTo(newChild.getValue().getPriority()) != 0;

                if (!priChanged && this.diffRecursive(childPath, oldChild.getValue(), newChild.getValue())) {
                    // Children have changed
                    changedChildren.add(newChild);
                    changed = true;
                }

                if (priChanged) {
                    // Priority changed
                    moved.add(new Pair<Map.Entry<ChildName, Node>, Map.Entry<ChildName, Node>>(oldChild, newChild));
                    changed = true;
                }

                oldChild = oldIterator.hasNext() ? oldIterator.next() : null;
                newChild = newIterator.hasNext() ? newIterator.next() : null;
            }
            // Don't compare all children for untracked paths
            if (!keepDescending && changed) {
                // For untracked paths outChanges stays incomplete. Callers only learn that
                // something changed.
                return true;
            }
        }

        for (int i = 0; i < removed.size(); i++) {
            Map.Entry<ChildName, Node> entry = removed.get(i);
            // Null slots were turned into moves.
            if (entry != null) {
                Path p = path.child(entry.getKey().asString());
                
                //TODO: Is this really necessary?
                this.diffRecursive(p, entry.getValue(), EmptyNode.Empty());        // "Send" to null
                outChanges.add(new Change(Constants.EventType.CHILD_REMOVED, entry.getValue(), entry.getKey()));
            }
        }
        for (int i = 0; i < added.size(); i++) {
            Map.Entry<ChildName, Node> entry = added.get(i);
            if (entry != null) {
                Path childPath = path.child(entry.getKey().asString());
                // The predecessor is looked up in the new snapshot, where the child now sits.
                ChildName oldPrevName = newSnapshot.getPredecessorChildName(entry.getKey(), entry.getValue());

                // TODO: Is this really necessary?
                this.diffRecursive(childPath, EmptyNode.Empty(), entry.getValue());
                outChanges.add(new Change(Constants.EventType.CHILD_ADDED, entry.getValue(), entry.getKey(), oldPrevName));
            }
        }
        // Events go out in this order: removed, added, moved, changed. Moves were never
        // deep-compared during the walk, so they are diffed here and may also become changes.
        for (int i = 0; i < moved.size(); i++) {
            Pair<Map.Entry<ChildName, Node>, Map.Entry<ChildName, Node>> pair = moved.get(i);
            Map.Entry<ChildName, Node> old = pair.getFirst(), curr = pair.getSecond();
            Path childPath = path.child(curr.getKey().asString());
            ChildName oldPrevName = newSnapshot.getPredecessorChildName(curr.getKey(), curr.getValue());
            outChanges.add(new Change(Constants.EventType.CHILD_MOVED, curr.getValue(), curr.getKey(), oldPrevName));
            if (this.diffRecursive(childPath, old.getValue(), curr.getValue())) {
                // They were equal when we were doing comparisons, but have been found to be non-equal deep within the tree
                changedChildren.add(curr);
            }
        }
        for (int i = 0; i < changedChildren.size(); i++) {
            Map.Entry<ChildName, Node> entry = changedChildren.get(i);
            ChildName oldPrevName = newSnapshot.getPredecessorChildName(entry.getKey(), entry.getValue());
            outChanges.add(new Change(Constants.EventType.CHILD_CHANGED, entry.getValue(), entry.getKey(), oldPrevName));
        }

        return changed;
    }

    private boolean diffRecursive(Path path,
            Node oldSnapshot,
            Node newSnapshot) {
        boolean changed = false;
        List<Change> changeEvents = new ArrayList<Change>();

        if (!oldSnapshot.equals(newSnapshot)) {
            if (oldSnapshot.isLeafNode() && newSnapshot.isLeafNode()) {
                // Leaves are compared by value only. A priority difference is reported through the
                // null-list callback below.
                changed = !oldSnapshot.getValue().equals(newSnapshot.getValue());
            }
            else if (oldSnapshot.isLeafNode()) {
                // A leaf replaced by children is diffed as if nothing had been there, so every new
                // child is reported as added.
                this.diffChildrenRecursive(path, (ChildrenNode) EmptyNode.Empty(), (ChildrenNode) newSnapshot, changeEvents);
                changed = true;
            }
            else if (newSnapshot.isLeafNode()) {
                this.diffChildrenRecursive(path, (ChildrenNode) oldSnapshot, (ChildrenNode) EmptyNode.Empty(), changeEvents);
                changed = true;
            }
            else {
                changed = this.diffChildrenRecursive(path, (ChildrenNode) oldSnapshot, (ChildrenNode) newSnapshot, changeEvents);
            }
        }

        // Children finish their own diffRecursive first, so callbacks arrive deepest path first.
        if (changed) {
            this.callback.onDiff(path, newSnapshot, changeEvents);
        }
        else if (oldSnapshot.getPriority().compareTo(newSnapshot.getPriority()) != 0) {
            this.callback.onDiff(path, newSnapshot, null);
        }
        return changed;
    }

    private void propagateDiffUpward(
            Path path,
            Node snapshot,
            Node newSnapshot,
            boolean childrenChanged,
            boolean priorityChanged) {
        // Walks from path up to the root. At each ancestor, the step just below is reported as a
        // single child event.
        while (path.getParent() != null) {
            Node oldChild = snapshot.getChild(path), newChild = newSnapshot.getChild(path);
            Path parentPath = path.getParent();
            // Ancestors outside the mask are not reported, but the walk continues and the flags
            // still update.
            if (this.diffMask == null || !this.diffMask.subTree(parentPath).isEmpty()) {
                Node parent = newSnapshot.getChild(parentPath);
                List<Change> childChanges = new ArrayList<Change>();
                ChildName changedKey = ChildName.fromString(path.getBack());
                // An empty old child means the child was added at this level, and an empty new
                // child means it was removed.
                if (oldChild.isEmpty()) {
                    ChildName oldPrevName = parent.getPredecessorChildName(changedKey, newChild);
                    childChanges.add(new Change(Constants.EventType.CHILD_ADDED, newChild, changedKey, oldPrevName));
                }
                else if (newChild.isEmpty()) {
                    childChanges.add(new Change(Constants.EventType.CHILD_REMOVED, oldChild, changedKey));
                }
                else {
                    ChildName oldPrevName = parent.getPredecessorChildName(changedKey, newChild);
                    if (priorityChanged) {
                        childChanges.add(new Change(Constants.EventType.CHILD_MOVED, newChild, changedKey, oldPrevName));
                    }
                    if (childrenChanged) {
                        childChanges.add(new Change(Constants.EventType.CHILD_CHANGED, newChild, changedKey, oldPrevName));
                    }
                }
                this.callback.onDiff(parentPath, parent, childChanges);
            }
            // A priority change below shows up as a content change further up
            if (priorityChanged) {
                priorityChanged = false;
                childrenChanged = true;
            }
            path = parentPath;
        }
    }

    /**
     * Called for each changed path from the deepest up, then for each ancestor. A leaf value change
     * comes with an empty list, not null.
     */
    public interface DiffListener {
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
}

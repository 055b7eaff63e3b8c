/*
 * Children node that keeps a second map of the same children keyed by name plus priority.
 * Traversal, iteration and the first, last and predecessor lookups follow the order of that map
 * under NameAndPriority.compareTo, while the inherited name-keyed map still serves lookups by
 * name. Every update must change both maps together and build a new node, because each sorted key
 * embeds the child's priority from when it was inserted.
 */
package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;
import com.firebase.client.collection.LLRBNode;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class SortedChildrenNode extends ChildrenNode {
    private ImmutableSortedMap<NameAndPriority, Node> sortedChildren;
    public static Comparator<NameAndPriority> defaultComparator = new Comparator<NameAndPriority>() {
        @Override
        public int compare(NameAndPriority left, NameAndPriority right) {
            return left.compareTo(right);
        }
    };

    public static SortedChildrenNode from(ChildrenNode source) {
        // Starts empty and inserts one entry per source child, reassigning each returned map. The
        // source's priority and name-keyed map are shared with the new node.
        ImmutableSortedMap<NameAndPriority, Node> sortedChildren = new ImmutableSortedMap(defaultComparator);
        for (Map.Entry<ChildName, Node> entry : source) {
            Node node = entry.getValue();
            sortedChildren = sortedChildren.insert(new NameAndPriority(entry.getKey(), node.getPriority()), node);
        }
        return new SortedChildrenNode(source.priority, source.children, sortedChildren);
    }


    public SortedChildrenNode(
            NodePriority priority,
            ImmutableSortedMap<ChildName, Node> children,
            ImmutableSortedMap<NameAndPriority, Node> sortedChildren) {
        super(priority, children);
        this.sortedChildren = sortedChildren;
    }

    @Override
    public void forEachChild(final ChildVisitor childVisitor) {
        // The adapter drops the priority half of each key, so callers see plain child names in
        // sorted-map order.
        final LLRBNode.NodeVisitor<NameAndPriority, Node> sortedChildVisitor = new LLRBNode.NodeVisitor<NameAndPriority, Node>() {
            @Override
            public void visitEntry(NameAndPriority namePriorityPair, Node child) {
                childVisitor.visitEntry(namePriorityPair.getName(), child);
            }
        };
        sortedChildren.inOrderTraversal(sortedChildVisitor);
    }

    @Override
    public void forEachChild(final ShortCircuitingChildVisitor childVisitor, boolean reverse) {
        final LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node> sortedChildVisitor = new LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node>() {
            @Override
            public boolean shouldContinue(NameAndPriority namePriorityPair, Node child) {
                return childVisitor.shouldContinue(namePriorityPair.getName(), child);
            }
        };

        // Reverse order walks from the last sorted key toward the first, and the visitor can stop
        // the walk early through shouldContinue.
        if (reverse) {
            sortedChildren.shortCircuitingReverseOrderTraversal(sortedChildVisitor);
        } else {
            sortedChildren.shortCircuitingInOrderTraversal(sortedChildVisitor);
        }
    }

    @Override
    public ChildName getFirstChildName() {
        NameAndPriority nameAndPriority = sortedChildren.getMinKey();
        // An empty sorted map has no minimum key, so null is returned instead of a name.
        return nameAndPriority != null ? nameAndPriority.getName() : null;
    }

    @Override public ChildName getLastChildName() {
        NameAndPriority nameAndPriority = sortedChildren.getMaxKey();
        return nameAndPriority != null ? nameAndPriority.getName() : null;
    }

    @Override
    public ChildName getPredecessorChildName(ChildName childName, Node childNode) {
        // The lookup key is rebuilt from the given node's priority, so the caller must pass the
        // child as it is currently stored. A different priority forms a key that may not match the
        // stored one.
        NameAndPriority nameAndPriority = sortedChildren.getPredecessorKey(new NameAndPriority(childName, childNode.getPriority()));
        return nameAndPriority != null ? nameAndPriority.getName() : null;
    }

    @Override
    public Iterator<Map.Entry<ChildName, Node>> iterator() {
        final Iterator<Map.Entry<NameAndPriority, Node>> iterator = sortedChildren.iterator();
        // Wraps the sorted iterator so that entries expose ChildName keys. setValue and remove
        // throw because the maps are treated as immutable.
        return new Iterator<Map.Entry<ChildName, Node>>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Map.Entry<ChildName, Node> next() {
                final Map.Entry<NameAndPriority, Node> entry = iterator.next();
                return new Map.Entry<ChildName, Node>() {
                    @Override
                    public ChildName getKey() {
                        return entry.getKey().getName();
                    }

                    @Override
                    public Node getValue() {
                        return entry.getValue();
                    }

                    @Override
                    public Node setValue(Node value) {
                        throw new UnsupportedOperationException("setValue called on immutable collection");
                    }
                };
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove called on immutable collection");
            }
        };
    }

    @Override
    public Node updateImmediateChild(ChildName name, Node newChild) {
        Node oldChild = getImmediateChild(name);
        ImmutableSortedMap<ChildName, Node> newChildren = this.children.remove(name);
        // The old key is built from the old child's priority, not the new one, so a priority
        // change leaves no stale entry behind. For example, moving a child from priority 1 to 2
        // removes (name, 1) here and inserts (name, 2) below.
        ImmutableSortedMap<NameAndPriority, Node> newSortedChildren = this.sortedChildren.remove(new NameAndPriority(name, oldChild.getPriority()));
        // An empty new child means deletion: it was removed from both maps above and is not
        // inserted again.
        if (!newChild.isEmpty())  {
            newChildren = newChildren.insert(name, newChild);
            newSortedChildren = newSortedChildren.insert(new NameAndPriority(name, newChild.getPriority()), newChild);
        }
        return new SortedChildrenNode(this.priority, newChildren, newSortedChildren);
    }

    @Override
    public SortedChildrenNode updatePriority(NodePriority priority) {
        // Both child maps are reused as they are, since the node's own priority is not part of any
        // child key.
        return new SortedChildrenNode(priority, this.children, this.sortedChildren);
    }
}

/*
 * Keeps snapshot trees for server data as last reported and for merged data, which lays pending
 * local writes over the server data, plus a visible tree that is only exposed here. A tree of
 * pending write ids is keyed by path. set gives each entry its own fresh id, while markPaths
 * stamps every given path with one shared id. setCompleted and clearPutIfMatching clear a stamp
 * only when the id still matches, so a newer write at the same path survives an older completion.
 * Server updates and forget rebuild merged data through mergeServerAndPendingData.
 */
package com.firebase.client.core;

import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to persist the Firebase SDK data. Handles server data, pending data, and
 * merged data.
 */
class FirebaseData {

    private long currentSetId = 0;
    private SnapshotHolder serverData = new SnapshotHolder();
    private SnapshotHolder mergedData = new SnapshotHolder();
    private SnapshotHolder visibleData = new SnapshotHolder();

    /**
     * Each node's value is the id of the newest pending write at that path, or null when nothing
     * is pending there.
     */
    private Tree<Long> pendingPuts = new Tree<Long>();

    static Node mergeSnapshotNodes(final Node serverNode, final Node userGennedNode, Tree<Long> pendingPutsTree) {
        if (pendingPutsTree.isEmpty()) {
            return serverNode;
        } else if (pendingPutsTree.getValue() != null) {
            return userGennedNode;
        } else {
            // Pending writes exist only below this level, so start from a copy of the server node
            // and recursively replace just the children that have pending entries. For example,
            // server {a:1,b:2}, user {a:5,b:3} and a pending id at a only gives {a:5,b:2}, with b
            // taken from the server.
            final SnapshotHolder mergedSnapshot = new SnapshotHolder();
            final Path root = new Path("");
            mergedSnapshot.update(root, serverNode);
            pendingPutsTree.forEachChild(new Tree.TreeVisitor<Long>() {
                @Override
                public void visitTree(Tree<Long> tree) {
                    final ChildName child = ChildName.fromString(tree.getName());
                    final Node childNode = mergeSnapshotNodes(serverNode.getImmediateChild(child),
                            userGennedNode.getImmediateChild(child),
                            tree);
                    mergedSnapshot.update(new Path(child.asString()), childNode);
                }
            });
            return mergedSnapshot.getNode(root);
        }
    }

    /**
     * Post-increment, so ids start at 0 and each call yields a new one.
     */
    private long nextSetId() {
        return currentSetId++;
    }

    boolean clearPutIfMatching(long setId, Path path) {
        Tree<Long> pendingPut = pendingPuts.subTree(path);
        Long id = pendingPut.getValue();
        if (id != null && id.equals(setId)) {
            pendingPut.setValue(null);
            return true;
        } else {
            return false;
        }
    }

    boolean forget(Path nodePath, List<Path> pathsToKeep) {
        // Kept paths are read before the clear and written back after it, so only the rest of
        // nodePath's server data is dropped.
        List<Node> keptNodes = new ArrayList<Node>();
        for (int i = 0; i < pathsToKeep.size(); i++) {
            keptNodes.add(serverData.getNode(pathsToKeep.get(i)));
        }
        serverData.update(nodePath, EmptyNode.Empty());
        for (int i = 0; i < pathsToKeep.size(); i++) {
            serverData.update(pathsToKeep.get(i), keptNodes.get(i));
        }
        return mergeServerAndPendingData(nodePath);
    }

    public SnapshotHolder getMergedData() {
        return mergedData;
    }

    public SnapshotHolder getServerData() {
        return serverData;
    }

    public SnapshotHolder getVisibleData() {
        return visibleData;
    }

    long markPaths(List<Path> paths) {
        long id = nextSetId();

        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            Tree<Long> pendingPut = pendingPuts.subTree(path);
            pendingPut.setValue(id);
        }
        return id;
    }

    boolean mergeServerAndPendingData(Path path) {
        final Node serverNode = serverData.getNode(path);
        final Node userNode = mergedData.getNode(path);
        final Tree<Long> tree = pendingPuts.subTree(path);
        boolean ignorePendingData = false;
        // Walk from this path's entry up through its ancestors. An id at any of them means a
        // pending write covers the whole path, so merged data keeps the local value untouched.
        Tree<Long> curr = tree;
        while (curr != null) {
            if (curr.getValue() != null) {
                ignorePendingData = true;
                break;
            }
            curr = curr.getParent();
        }
        boolean newData = false;
        if (!ignorePendingData) {
            Node mergeNode = mergeSnapshotNodes(serverNode, userNode, tree);
            // This is a reference comparison: the result is true only when the merge produced a
            // different node object from the one already in merged data.
            if (mergeNode != userNode) {
                newData = true;
                mergedData.update(path, mergeNode);
            }
        }
        return newData;
    }

    List<PathAndId> set(List<NodeAndPath> nodesAndPaths) {
        List<PathAndId> tagged = new ArrayList<PathAndId>(nodesAndPaths.size());
        for (NodeAndPath nodeAndPath : nodesAndPaths) {
            final Path path = nodeAndPath.getPath();
            final Node node = nodeAndPath.getNode();
            // Merged data is written at once, before any server confirmation, and the returned
            // tags let setCompleted match this exact write later.
            long id = nextSetId();
            Tree<Long> pendingMerge = pendingPuts.subTree(path);
            pendingMerge.setValue(id);
            mergedData.update(path, node);
            tagged.add(new PathAndId(path, id));
        }
        return tagged;
    }

    void setCompleted(List<PathAndId> pathsAndIds) {
        for (PathAndId pathAndId : pathsAndIds) {
            Tree<Long> pendingMerge = pendingPuts.subTree(pathAndId.getPath());
            Long id = pendingMerge.getValue();
            assert id != null;
            // A mismatch means a later write replaced the stamp at this path, and that write must
            // stay pending.
            if (id.equals(pathAndId.getId())) {
                pendingMerge.setValue(null);
            }
        }
    }

    public boolean updateServerData(Path path, Node data) {
        serverData.update(path, data);
        return mergeServerAndPendingData(path);
    }
}

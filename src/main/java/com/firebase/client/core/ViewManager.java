/*
 * Tracks every active query in a tree of QueryMaps, one per path, with each map holding one view
 * per set of query params. addEventCallback creates views and starts listens through the
 * connection. removeEventCallback and raiseCancelEvents drop views and report which listen paths
 * no longer need to be kept. pruneUpdate trims incoming data to the parts that the registered
 * queries cover. raiseEventsForChange diffs the previous root snapshot against the current one and
 * passes the changes to the views, marking queries complete along the way. viewsTree and
 * oldDataNode are the shared state, and each raiseEventsForChange call moves oldDataNode forward
 * to the current root.
 */
package com.firebase.client.core;

import com.firebase.client.Firebase;
import com.firebase.client.Firebase.CompletionListener;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.core.utilities.Tree.TreeFilter;
import com.firebase.client.core.utilities.Tree.TreeVisitor;
import com.firebase.client.core.utilities.TreeNode;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.DefaultView;
import com.firebase.client.core.view.QueryMap;
import com.firebase.client.core.view.QueryMap.StopListener;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.core.view.QueryView;
import com.firebase.client.core.view.QueryView.ViewState;
import com.firebase.client.core.view.SnapshotDiffer;
import com.firebase.client.core.view.SnapshotDiffer.DiffListener;
import com.firebase.client.core.view.View;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.ChildrenNode.ChildVisitor;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.LogWrapper;
import com.firebase.client.utilities.tuple.NodeAndPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ViewManager {

    LogWrapper logger;
    PersistentConnection connection;
    private Context ctx;
    private SnapshotHolder data;
    /**
     * Each node holds the QueryMap for its path, or null where no query is registered;
     * removeQueries sets a node back to null once its map is empty.
     */
    private Tree<QueryMap> viewsTree;
    /**
     * The root snapshot as of the last diff, used as the "before" side of the next
     * raiseEventsForChange; it starts as the data root at construction and updateOldData can
     * replace it.
     */
    private Node oldDataNode;

    ViewManager(PersistentConnection connection, SnapshotHolder data, Context ctx) {
        this.ctx = ctx;
        this.logger = ctx.getLogger("ViewManager");
        this.connection = connection;
        this.data = data;
        this.viewsTree = new Tree<QueryMap>();
        this.oldDataNode = data.getRootNode();
    }

    /**
     * Walks the subtree and restarts the listen of any inactive map it meets. A map with a default
     * query contributes its own path and ends the descent. A map with only filtered queries
     * contributes one child path per distinct child name across its views' snapshots and then
     * recurses into each child tree, as do nodes without a map.
     */
    final List<Path> collectListeners(Tree<QueryMap> tree) {
        final List<Path> listens = new ArrayList<Path>();
        QueryMap view = tree.getValue();
        if (view != null && !view.isActive()) {
            view.activate(startListening(view));
        }
        if (view != null && view.hasDefaultQuery()) {
            listens.add(view.getPath());
        }
        else {
            if (view != null) {
                Set<String> collectedChildren = new HashSet<String>();

                for (View qView : view.getViews()) {
                    // The cast requires every view snapshot here to be a ChildrenNode.
                    for (Entry<ChildName, Node> child : (ChildrenNode) qView.getSnapshotNode()) {
                        String childName = child.getKey().asString();
                        // Dedupes across views: if two query views both hold child "a", only one
                        // "<path>/a" is added.
                        if (!collectedChildren.contains(childName)) {
                            collectedChildren.add(childName);
                            listens.add(view.getPath().child(childName));
                        }
                    }
                }
            }
            tree.forEachChild(new TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    List<Path> listenPaths = collectListeners(tree);
                    listens.addAll(listenPaths);
                }
            });
        }
        return listens;
    }

    /**
     * Non-default params get a QueryView; the casts to QueryView in getChildRelevance and
     * removeQueries depend on views of filtered queries being made here.
     */
    private View createView(Query query, Node node, Context context) {
        if (query.getParams().isDefault()) {
            return new DefaultView(query, node, context);
        }
        else {
            return new QueryView(query, node, context);
        }
    }

    /**
     * With null or default params, the container is removed from every view in the map. Otherwise
     * it is removed only from the view whose params are equal. Params whose view ends up with no
     * callbacks are deleted from the map's params set through the iterator and returned. For a
     * specific params value the method returns at the first such deletion, and it returns an empty
     * list if that view still has callbacks.
     */
    private List<QueryParams> doRemoveQueries(QueryMap view, QueryParams params, ListenerContainer container) {
        List<QueryParams> removed = new ArrayList<QueryParams>();
        for (Iterator<QueryParams> iterator = view.getParamsSet().iterator(); iterator.hasNext();) {
            QueryParams queryParams = iterator.next();
            if (params == null || params.isDefault() || queryParams.equals(params)) {
                View paramsView = view.getView(queryParams);
                paramsView.removeCallback(container);
                if (!paramsView.hasCallbacks()) {
                    iterator.remove();
                    removed.add(queryParams);
                    if (params != null && !params.isDefault()) {
                        return removed;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * If an active default query at this node or above already covers the path, the view is only
     * stored. Otherwise the old params are copied first, the view is stored, and a new listen for
     * the full params set is started. The copied set is then unlistened, so only the listen made
     * before this call is dropped.
     */
    private void ensureListening(Tree<QueryMap> tree, View view) {
        QueryMap viewMap = tree.getValue();
        if (viewMap.hasActiveDefaultQuery() || hasActiveAncestor(tree)) {
            viewMap.set(view.getParams(), view);
        }
        else {
            Set<QueryParams> removable = null;
            if (!viewMap.isEmpty()) {
                removable = new HashSet<QueryParams>(viewMap.getParamsSet());
            }
            viewMap.set(view.getParams(), view);
            viewMap.activate(startListening(viewMap));
            if (removable != null) {
                connection.unlisten(view.getQuery().getPath().toString(), removable);
            }
        }
        // A default listen here covers the whole subtree, so the listens of descendant maps are
        // deactivated.
        if (viewMap.hasActiveDefaultQuery()) {
            tree.forEachDescendant(new TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    QueryMap map = tree.getValue();
                    if (map != null) {
                        map.deactivate();
                    }
                }
            });
        }
    }

    /**
     * Climbs from path toward the root. The first ancestor with a default query yields the single
     * update (node, path). At a filtered ancestor, an IN_VIEW or ENTERING_VIEW child on the route
     * also yields just (node, path). A LEAVING_VIEW child adds (empty, path) and the climb
     * continues. For example, an update at /a/b under a default query at /a returns [(node,
     * /a/b)].
     */
    private List<NodeAndPath> getAncestorUpdate(Path path, Node node, SnapshotHolder data) {
        Tree<QueryMap> subtree = viewsTree.subTree(path);
        Tree<QueryMap> parent = subtree.getParent();
        List<NodeAndPath> updates = new ArrayList<NodeAndPath>();
        while (parent != null) {
            QueryMap view = parent.getValue();
            if (view != null) {
                if (view.hasDefaultQuery()) {
                    List<NodeAndPath> result = new ArrayList<NodeAndPath>();
                    result.add(new NodeAndPath(node, path));
                    return result;
                }
                else {
                    Map<ChildName, ViewState> relevance = getChildRelevance(path, view, node, data);
                    // The name of the child of parent that lies on the route up from path, which
                    // is the key the relevance map uses.
                    ChildName name = ChildName.fromString(subtree.getName());
                    if (relevance.containsKey(name)) {
                        ViewState state = relevance.get(name);
                        if (state == ViewState.IN_VIEW || state == ViewState.ENTERING_VIEW) {
                            List<NodeAndPath> result = new ArrayList<NodeAndPath>();
                            result.add(new NodeAndPath(node, path));
                            return result;
                        }
                        else if (state == ViewState.LEAVING_VIEW) {
                            updates.add(new NodeAndPath(EmptyNode.Empty(), path));
                        }
                    }
                }
            }
            subtree = parent;
            parent = parent.getParent();
        }
        return updates;
    }

    /**
     * Merges per-view relevance. IN_VIEW always wins, a first state is recorded as is, and two
     * different states for the same name collapse to IN_VIEW. For example, LEAVING_VIEW from one
     * view and ENTERING_VIEW from another give IN_VIEW. Children of node that no view mentions are
     * then added as OUT_OF_VIEW, while a leaf node adds none.
     */
    private Map<ChildName, ViewState> getChildRelevance(Path path, QueryMap view, final Node node,
            final SnapshotHolder data) {
        final Map<ChildName, ViewState> childRelevance = new HashMap<ChildName, ViewState>();
        for (View v : view.getViews()) {
            // Only maps without a default query reach here, so each view is expected to be a
            // QueryView.
            QueryView qView = (QueryView) v;
            Map<ChildName, ViewState> currentRelevance = qView.getChildRelevance(path, node, data);
            for (Entry<ChildName, ViewState> entry : currentRelevance.entrySet()) {
                ChildName name = entry.getKey();
                ViewState state = entry.getValue();
                if (state == ViewState.IN_VIEW) {
                    childRelevance.put(name, ViewState.IN_VIEW);
                }
                else if (!childRelevance.containsKey(name)) {
                    childRelevance.put(name, state);
                }
                else {
                    ViewState original = childRelevance.get(name);
                    if (original != state) {
                        childRelevance.put(name, ViewState.IN_VIEW);
                    }
                }
            }
        }
        if (!node.isLeafNode()) {
            ChildrenNode children = (ChildrenNode) node;

            children.forEachChild(new ChildVisitor() {
                @Override
                public void visitChild(ChildName childName, Node childNode) {
                    if (!childRelevance.containsKey(childName)) {
                        childRelevance.put(childName, ViewState.OUT_OF_VIEW);
                    }
                }
            });
        }
        return childRelevance;
    }

    /**
     * The filter accepts an ancestor whose map has an active default query, and the boolean from
     * forEachAncestor is returned unchanged.
     */
    private boolean hasActiveAncestor(Tree<QueryMap> tree) {
        return tree.forEachAncestor(new TreeFilter<QueryMap>() {
            @Override
            public boolean filterTreeNode(Tree<QueryMap> tree) {
                QueryMap view = tree.getValue();
                return view != null && view.hasActiveDefaultQuery();
            }
        });
    }

    /**
     * Calls markComplete on each map in the subtree at path; recursive is passed through to
     * forEachDescendant, so whether deeper maps are reached depends on it.
     */
    final void markQueriesComplete(Path path, boolean recursive) {
        if (logger.logsDebug()) {
            logger.debug("Marking queries complete for " + path.toString());
        }
        Tree<QueryMap> queryTree = viewsTree.subTree(path);
        queryTree.forEachDescendant(new TreeVisitor<QueryMap>() {
            @Override
            public void visitTree(Tree<QueryMap> tree) {
                QueryMap queryMap = tree.getValue();
                if (logger.logsDebug()) {
                    logger.debug("Marking queryMap complete:" + queryMap);
                }
                if (queryMap != null) {
                    queryMap.markComplete();
                }
            }
        }, recursive, true);
    }

    /**
     * A null change list means nothing to do. Otherwise every view in the map at exactly this path
     * gets the node and changes, and descendant maps are not visited.
     */
    final void processChanges(Path path, Node node, List<Change> changes) {
        if (changes != null) {
            Tree<QueryMap> queryTree = viewsTree.subTree(path);
            QueryMap view = queryTree.getValue();
            if (view != null) {
                for (View qView : view.getViews()) {
                    qView.processChanges(node, changes);
                }
            }
        }
    }

    /**
     * Builds the update for the map's own path from IN_VIEW and ENTERING_VIEW children only. A
     * LEAVING_VIEW child also adds an empty update at its path and then passes its data to
     * listeners below. An OUT_OF_VIEW child only passes its data to listeners below. For example,
     * with a IN_VIEW and b LEAVING_VIEW at p the result is [(node{a}, p), (empty, p/b), ...updates
     * for listeners under p/b].
     */
    private List<NodeAndPath> pruneNonDefaultQuery(final QueryMap view, final Tree<QueryMap> tree, Node node,
            SnapshotHolder data) {
        final Path path = view.getPath();
        final Map<ChildName, ViewState> childRelevance = getChildRelevance(path, view, node, data);
        Node prunedNode = EmptyNode.Empty();
        Iterator<Entry<ChildName, ViewState>> iterator = childRelevance.entrySet().iterator();
        final List<NodeAndPath> changes = new ArrayList<NodeAndPath>();
        while (iterator.hasNext()) {
            Entry<ChildName, ViewState> entry = iterator.next();
            ChildName name = entry.getKey();
            ViewState state = entry.getValue();
            Path child = new Path(name.asString());
            if (state == ViewState.IN_VIEW || state == ViewState.ENTERING_VIEW) {
                prunedNode = prunedNode.updateChild(child, node.getImmediateChild(name));
            }
            else if (state == ViewState.LEAVING_VIEW) {
                changes.add(new NodeAndPath(EmptyNode.Empty(), path.child(name.asString())));
                changes.addAll(pruneObjectToListeners(node.getChild(child), tree.subTree(child), data));
            }
            else {
                changes.addAll(pruneObjectToListeners(node.getChild(child), tree.subTree(child), data));
            }
        }
        // Placed first so that the map's own update comes before the updates of its children.
        changes.add(0, new NodeAndPath(prunedNode, path));
        return changes;
    }

    /**
     * A default query takes the whole node at the tree's path, and a filtered map is pruned by
     * relevance. A node without a map recurses into each child tree with the matching child of
     * node, or an empty node when node is a leaf, so data reaches only paths that have listeners.
     */
    final List<NodeAndPath> pruneObjectToListeners(final Node node, final Tree<QueryMap> tree,
            final SnapshotHolder data) {
        QueryMap view = tree.getValue();
        if (view != null) {
            if (view.hasDefaultQuery()) {
                // The list is fixed-size; callers in this class only copy from it with addAll.
                return Arrays.asList(new NodeAndPath(node, tree.getPath()));
            }
            else {
                return pruneNonDefaultQuery(view, tree, node, data);
            }
        }
        else {
            final List<NodeAndPath> childChanges = new ArrayList<NodeAndPath>();
            tree.forEachChild(new TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    ChildName name = ChildName.fromString(tree.getName());
                    Node childNode;
                    if (!node.isLeafNode()) {
                        ChildrenNode children = (ChildrenNode) node;
                        childNode = children.getImmediateChild(name);
                    }
                    else {
                        childNode = EmptyNode.Empty();
                    }
                    List<NodeAndPath> deltas = pruneObjectToListeners(childNode, tree, data);
                    childChanges.addAll(deltas);
                }
            });
            return childChanges;
        }
    }

    /**
     * Each view raises the error first, then every query in the map is removed; the listen paths
     * that removeQueries returns are dropped here.
     */
    final void raiseCancelEvents(QueryMap view, FirebaseError error) {
        for (View v : view.getViews()) {
            v.raiseCancelEvents(error);
        }
        removeQueries(view);
    }

    private List<Path> removeQueries(QueryMap view) {
        return removeQueries(view, null, null);
    }

    /**
     * Returns null when nothing was removed or an ancestor's active default query still covers the
     * path. Otherwise it looks up the ancestors for a query view that still holds the child on the
     * route. If this map has no active default query, it takes its stop listener, collects the
     * listens left in the subtree (which restarts inactive descendant listens), and then stops the
     * old listen. The collected list is replaced by null when such an ancestor view exists.
     */
    private List<Path> removeQueries(QueryMap view, QueryParams params, ListenerContainer container) {
        List<Path> listensToRemove = null;
        Path path = view.getPath();
        Tree<QueryMap> tree = viewsTree.subTree(path);
        List<QueryParams> removedParams = doRemoveQueries(view, params, container);
        if (view.isEmpty()) {
            tree.setValue(null);
        }
        if (removedParams.size() > 0 && !hasActiveAncestor(tree)) {
            boolean otherViewOnPath = false;
            Tree<QueryMap> childTree = tree;
            Tree<QueryMap> parentTree = tree.getParent();
            while (!otherViewOnPath && parentTree != null) {
                QueryMap parentView = parentTree.getValue();
                if (parentView != null) {
                    String childName = childTree.getName();
                    for (Iterator<View> iterator = parentView.getViews().iterator(); !otherViewOnPath
                            && iterator.hasNext();) {
                        QueryView qView = (QueryView) iterator.next();
                        otherViewOnPath = qView.hasChild(childName);
                    }
                }
                childTree = parentTree;
                parentTree = parentTree.getParent();
            }
            if (!view.hasActiveDefaultQuery()) {
                StopListener stopper = view.removeStopListener();
                listensToRemove = collectListeners(tree);
                if (stopper != null) {
                    stopper.stopListening();
                }
            }
            if (otherViewOnPath) {
                listensToRemove = null;
            }
        }
        return listensToRemove;
    }

    /**
     * True only when the deepest node that lastNodeOnPath finds for path holds true, so a path
     * below a changed path counts when that changed path is the deepest marked node on it.
     */
    static boolean shouldMarkComplete(Tree<Boolean> tree, Path path) {
        TreeNode<Boolean> node = tree.lastNodeOnPath(path);
        return node.value != null && node.value;
    }

    private StopListener startListening(final QueryMap queryMap) {
        // Without a connection there is nothing to unlisten, so the stopper does nothing.
        if (connection == null) {
            return new StopListener() {
                @Override
                public void stopListening() {
                    // Do nothing
                }
            };
        }
        final Path path = queryMap.getPath();
        // Path, params and the default flag are captured now, so later changes to the map do not
        // alter what this listen completes or later unlistens.
        final Set<QueryParams> params = new HashSet<QueryParams>(queryMap.getParamsSet());
        final Boolean isDefault = queryMap.hasDefaultQuery();
        class StopListener implements QueryMap.StopListener {
            boolean stopped = false;

            @Override
            public void stopListening() {
                stopped = true;
                // Unlistens the captured params at the map's current path and sets stopped, so a
                // completion that arrives later is ignored.
                connection.unlisten(queryMap.getPath().toString(), params);
            }
        }
        final StopListener stopListener = new StopListener();
        CompletionListener listener = new CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                // A failed listen cancels and removes every query in the map. A successful one, if
                // not yet stopped, marks the whole subtree complete for a default listen, or only
                // the views for the captured params otherwise.
                if (error != null) {
                    if (logger.logsDebug()) {
                        logger.debug("Adding a listener failed for " + queryMap.getPath());
                    }
                    raiseCancelEvents(queryMap, error);
                }
                else if (!stopListener.stopped) {
                    if (isDefault) {
                        markQueriesComplete(path, true);
                    }
                    else {
                        for (QueryParams param : params) {
                            View view = queryMap.getView(param);
                            if (view != null) {
                                view.markComplete();
                            }
                        }
                    }
                }
            }
        };
        connection.listen(queryMap, listener);
        return stopListener;
    }

    /**
     * New params get a view built from the local data at path, a listen through ensureListening,
     * and the callback. The view is marked complete at once when an ancestor has a complete
     * default view, or when there is no connection and the local data is not empty. Params already
     * present only gain another callback on their existing view, with no new listen.
     */
    public void addEventCallback(Query query, ListenerContainer container) {
        Path path = query.getPath();
        Tree<QueryMap> tree = viewsTree.subTree(path);
        if (logger.logsDebug()) {
            logger.debug("Adding " + (container.toString()) + " callback for path: " + path);
        }
        Boolean activeAncestor = false;
        QueryMap view = tree.getValue();
        if (view == null) {
            view = new QueryMap(query.getPath());
            tree.setValue(view);
        }
        if (!view.contains(query.getParams())) {
            View newView = createView(query, data.getNode(path), ctx);
            ensureListening(tree, newView);
            newView.addCallback(container);
            activeAncestor = tree.forEachAncestor(new TreeFilter<QueryMap>() {
                @Override
                public boolean filterTreeNode(Tree<QueryMap> tree) {
                    QueryMap view = tree.getValue();
                    if(view != null){
                        View defaultView = view.getDefaultView();
                        if(defaultView != null && defaultView.isComplete()){
                            return true;
                        }
                    }
                    return false;
                }
            }, true);

            if (activeAncestor || connection == null && !data.getNode(path).isEmpty()) {
                // A complete default view above, or local data without a
                // connection, makes this view complete right away.
                newView.markComplete();
            }
        }
        else {
            View existingView = view.getView(query.getParams());
            existingView.addCallback(container);
        }
    }

    /**
     * Depends on Tree.isEmpty; removeQueries clears a node's value once its map is empty.
     */
    public boolean hasListeners() {
        return !viewsTree.isEmpty();
    }

    /**
     * Combines the updates that ancestor queries need with the pruning of the update's own
     * subtree, with the ancestor updates first in the list.
     */
    public List<NodeAndPath> pruneUpdate(Path path, final Node node, final SnapshotHolder data) {
        List<NodeAndPath> ancestorUpdates = getAncestorUpdate(path, node, data);
        // Descendant pruning is skipped only when exactly one ancestor update came back and the
        // incoming node is empty. In every other case (an empty update from a child leaving an
        // ancestor query view among them) the subtree's own listeners add their updates after
        // the ancestor ones.
        if (ancestorUpdates.size() != 1 || !node.isEmpty()) {
            // The same three cases as pruneObjectToListeners, applied at path itself.
            Tree<QueryMap> affectedTree = viewsTree.subTree(path);
            QueryMap view = affectedTree.getValue();
            if (view != null) {
                if (view.hasDefaultQuery()) {
                    ancestorUpdates.add(new NodeAndPath(node, path));
                }
                else {
                    List<NodeAndPath> pruned = pruneNonDefaultQuery(view, affectedTree, node, data);
                    ancestorUpdates.addAll(pruned);
                }
            }
            else {
                List<NodeAndPath> pruned = pruneObjectToListeners(node, affectedTree, data);
                ancestorUpdates.addAll(pruned);
            }
        }
        return ancestorUpdates;
    }

    /**
     * Marks each changed child path true in a Boolean tree, then diffs the old root against the
     * current one over viewsTree. The second argument assigns the current root to oldDataNode
     * after the first argument has already read the old value, so the next call diffs from here.
     */
    public void raiseEventsForChange(final Path path, List<Path> changedChildPaths) {
        if (logger.logsDebug()) {
            logger.debug("Raising events for " + path.toString());
        }
        final Tree<Boolean> tree = new Tree<Boolean>();
        for (Path changedPath : changedChildPaths) {
            tree.subTree(changedPath).setValue(true);
        }
        SnapshotDiffer.diff(
                oldDataNode, 
                oldDataNode = data.getRootNode(), 
                path, 
                viewsTree, 
                new DiffListener() {                
                    @Override
                    public void onDiff(Path diffPath, Node newNode, List<Change> changes) {
                        if (logger.logsDebug()) {
                            logger.debug("Doing onDiff with changes: " + (changes == null ? "null changes" : changes.toString()));
                        }
                        // For a diff path inside path that is marked changed, its own map is
                        // marked complete before the changes are processed and its whole subtree
                        // after; diff paths elsewhere are only processed.
                        if (path.contains(diffPath)) {
                            boolean shouldMark = shouldMarkComplete(tree, diffPath);
                            if (shouldMark) {
                                markQueriesComplete(diffPath, false);
                            }
                            processChanges(diffPath, newNode, changes);
                            if (shouldMark) {
                                markQueriesComplete(diffPath, true);
                            }
                        }
                        else {
                            processChanges(diffPath, newNode, changes);
                        }
            }
        });
        // A change marked at path itself marks its whole subtree complete once the diff is done.
        if (shouldMarkComplete(tree, path)) {
            markQueriesComplete(path, true);
        }
    }

    /**
     * A null container turns into null params, which removes every query in the map at path. The
     * result is the listen paths to drop, or null when there is no map at path or removeQueries
     * gives none.
     */
    public List<Path> removeEventCallback(Query query, ListenerContainer container) {
        Path path = query.getPath();
        QueryMap view = viewsTree.subTree(path).getValue();
        if (view != null) {
            QueryParams params = container != null ? query.getParams() : null;
            return removeQueries(view, params, container);
        }
        return null;
    }

    /**
     * Replaces the "before" snapshot used by the next raiseEventsForChange.
     */
    void updateOldData(Node oldDataNode) {
        this.oldDataNode = oldDataNode;
    }
}

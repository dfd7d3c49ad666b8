/*
 * Keeps node caches in step with edits to the flow. When an edge is added or removed, or a node's
 * model or breakpoint changes, checkCache clears each valid cache whose stream contains the
 * changed node. A removed vertex instead loses its own cache, and a removed subflow also clears
 * its descendants' caches. With the cache-backup setting on, each clear is also recorded as an
 * undoable edit in the graph's viewer. The inherited cacheVaildChanged and cacheStateChanged hooks
 * repaint the flow and dispatch a CacheEvent.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.flow.CacheRunHandler;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.util.OperationFailedException;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.util.UIUtility;

import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;

import java.util.ArrayList;

public class CacheHandler extends CacheRunHandler implements GraphEventListener, NodeModelChangeListener,
        NodeBreakpointChangeListener {
    
    /**
     * One shared instance is dispatched on every cache change.
     */
    private CacheEvent event = new CacheEvent();

    /**
     * While set, node and edge changes leave the cache state alone (see setCacheStateLock).
     */
    private boolean cacheStateLock;

    public CacheHandler(FlowModel flowModel) {
        super(flowModel);
    }

    @Override
    protected void cacheVaildChanged() {
        Rflow.mainView().repaintFlow();
        EventManager.getInstance().dispatchEvent(event);
    }

    @Override
    protected void cacheStateChanged() {
        Rflow.mainView().repaintFlow();
        // Action enablement follows cache state, and setDirty(true) marks the flow as changed.
        Rflow.getInstance().getActions().updateActionState();
        getFlowModel().setDirty(true);
        EventManager.getInstance().dispatchEvent(event);
    }

    /**
     * Locks the cache state while an undoable change replays node changes that must not
     * invalidate caches.
     */
    public void setCacheStateLock(boolean lock) {
        this.cacheStateLock = lock;
    }

    @Override
    public void edgeAdded(GraphEvent evt) {
        // Edge changes are ignored while the graph reports that it is adjusting.
        if (((FlowGraph) evt.getGraph()).isAdjusting())
            return;
        // Only the destination is checked, since an edge changes the input of the node it points
        // to.
        FlowNode node = ((FlowEdge) evt.getGraphElement()).getDest();
        checkCache(node);
    }

    @Override
    public void edgeRemoved(GraphEvent evt) {
        if (((FlowGraph) evt.getGraph()).isAdjusting())
            return;
        FlowNode node = ((FlowEdge) evt.getGraphElement()).getDest();
        checkCache(node);
    }

    @Override
    public void vertexAdded(GraphEvent evt) {       
    }

    @Override
    public void vertexRemoved(GraphEvent evt) {
        if (((FlowGraph) evt.getGraph()).isAdjusting())
            return;
        FlowNode node = (FlowNode) evt.getGraphElement();
        boolean useCacheBackup = Rflow.settings().getValue(Settings.USE_CACHE_BACKUP);
        FlowViewer viewer = Rflow.mainView().getViewer(node.getGraph());

        if (isCacheEmpty())
            return;

        // The removed node's own valid cache is dropped. With the backup setting on and a viewer
        // present, an undoable clear-cache edit is recorded as well.
        if (node.isCacheData() && node.getCacheData().isValid()) {
            try {
                removeCache(node,false,useCacheBackup);
            } catch (OperationFailedException e) { 
                UIUtility.showErrorDialog(viewer, e.getMessage(), e.isWarning());
            }
            if (useCacheBackup && viewer != null) {
                viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAndSetClearCache(node, this, false, false));
            } 
        }

        // For a subflow node, every descendant with a valid cache is cleared the same way as the
        // node itself.
        if (node.getModel().isSubflow()) {
            for (FlowNode n : FlowUtil.getAllDescendants((SubflowNodeModel) node.getModel())) {
                if (n.isCacheData() && n.getCacheData().isValid()) {
                    try {
                        removeCache(n,false,useCacheBackup);
                    } catch (OperationFailedException e) {
                        UIUtility.showErrorDialog(viewer, e.getMessage(), e.isWarning());
                    }
                    if (useCacheBackup && viewer != null) {
                        viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAndSetClearCache(n, this, false, false));
                    } 
                }
            }
        }
    }

    @Override
    public void nodeModelChanged(FlowNode flowNode) {
        // Skipped while setCacheStateLock(true) is in effect, or when no caches exist.
        if (cacheStateLock || isCacheEmpty())
            return;
        checkCache(flowNode);
    }

    @Override
    public void subflowNodeModelChanged(FlowNode flowNode) {
        if (cacheStateLock || isCacheEmpty())
            return;
        checkCache(flowNode);
    }

    @Override
    public void nodeBreakpointChanged(FlowNode flowNode, int oldBreakpoint, int newBreakpoint) {
        if (isCacheEmpty())
            return;
        // Only a change into or out of breakpoint value 2 reaches checkCache. For example, 0 to 1
        // returns here, while 1 to 2 or 2 to 0 checks caches.
        if (oldBreakpoint != 2
                && newBreakpoint != 2)
            return;
        checkCache(flowNode);
    }

    /**
     * Works only when the node lies in the state's cache scope. Each removeCache error is shown in
     * a dialog, and the loop then moves on to the next cache node.
     */
    private void checkCache(FlowNode node) {
        if (!getState().isinCacheScope(node))
            return;

        boolean useCacheBackup = Rflow.settings().getValue(Settings.USE_CACHE_BACKUP);
        // Iterates over a copy, so the loop is unaffected if removeCache alters the cache-node
        // list.
        for (FlowNode cacheNode : new ArrayList<FlowNode>(getState().getCacheNodes())) {
            // Skips cache nodes that are no longer in a graph, and caches that are already
            // invalid.
            if (cacheNode.getGraph() == null)
                continue;
            if (!cacheNode.getCacheData().isValid())
                continue;
            if (FlowUtil.getStream(cacheNode, true,  false, true).contains(node)) {
                try {
                    removeCache(cacheNode,false,useCacheBackup);
                } catch (OperationFailedException e) {
                    UIUtility.showErrorDialog(Rflow.mainFrame(), e.getMessage(), e.isWarning());
                } 
                // The edit goes to the viewer of the changed node's graph, which may not be the
                // cache node's graph.
                if (useCacheBackup) {
                    FlowViewer viewer = Rflow.mainView().getViewer(node.getGraph());
                    if (viewer != null) viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAndSetClearCache(cacheNode, this, false, false));
                }
            }
        }
    }

    private boolean isCacheEmpty() {
        return getState().getCacheNodes().isEmpty();
    }
}

/*
 * Browses a flow's node graph one node at a time inside a file-edit tab. A multi-split pane holds
 * the current node's view, a hierarchy tree to its right and a preview pane below. A navigation
 * bar above it carries back and forward buttons, a breadcrumb address bar, save, properties and a
 * hierarchy toggle. load records each visited node in a browser-style history list. The back and
 * forward actions replay history entries through loadInternal, which swaps the node view, rewires
 * selection and viewer handlers, rebuilds the breadcrumb and shows or hides panes. Before a close
 * or save goes ahead, the close and save hooks count the "important" views open on the same file
 * edit.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.RflowActions;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditEvent;
import com.cysalix.rflow.core.base.FileEditSupplier;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEvent;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.core.flow.FlowSessionEntry;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodeOptionView;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.SubflowNodeView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.FileEditUIUtilty;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.FileEditView;
import com.cysalix.rflow.ui.view.FlowNodePreviewView;
import com.cysalix.rflow.ui.view.HierarchyView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;

/**
 * The view is itself the handler it registers with the preview pane, each viewer's picked state,
 * the viewers' events and the settings, so those callbacks arrive in the methods at the end of
 * this class.
 */
public class FlowBrowseView extends FileEditView implements MenuActionProvider, FlowNodeSelectionEventHandler, FlowViewerEventHandler, ChangeEventHandler, ValueChangeEventHandler {
    /**
     * The node being displayed. It is null until the first successful load, and load compares
     * against it by identity to skip reloading the same node.
     */
    private FlowNode node;

    /**
     * Visited nodes in visit order. Entries after historyIndex are dropped when a new node is
     * loaded, as in a web browser. For example, with [A,B,C] at index 1, loading D gives [A,B,D]
     * at index 2.
     */
    private LinkedList<FlowNode> history = new LinkedList<>();
    /**
     * Cursor into history. loadInternal reads it before it is advanced, so during a load it still
     * points at the node being left.
     */
    private int historyIndex;
    /**
     * Slot 1 of this panel always holds either the address bar or an empty placeholder panel, and
     * loadInternal replaces that slot by index.
     */
    private JPanel navigationBar;
    /**
     * Null whenever no breadcrumb is shown, which is the case for a node without a graph or a path
     * of one element. Every user checks for null first.
     */
    private AddressBar addressBar;
    private FlowNodeView flowNodeView;

    /**
     * Kept as a single instance so that unloadView can remove exactly the object that loadView
     * registered.
     */
    private final NodeChangedListener changedListener = new NodeChangedListener();
    private BrowseActions browseActions = new BrowseActions();
    
    private HierarchyView hierarchyView;
    
    /**
     * The model is ColSplit(RowSplit(subflow | hierarchy) / preview). getFlowHierarchySplit, the
     * divider lookup in loadInternal and HierarchyViewHandler all index into this tree, so
     * changing its shape breaks them.
     */
    private MultiSplitLayout layout;
    private JXMultiSplitPane flowSplitPane;
    /**
     * Created only after the first resize has restored the stored hierarchy width, and removed
     * again in unloadView.
     */
    private HierarchyViewHandler hierarchyViewHandler;
    private FlowNodePreviewView previewView;
    /**
     * Makes the preview divider correction in loadInternal run at most once for the life of this
     * view.
     */
    private boolean dividerHasBecomeVisible;
    
    /**
     * Builds the panes and the navigation bar before calling load, because loadInternal needs
     * flowSplitPane and navigationBar slot 1 to already exist.
     */
    public FlowBrowseView(FlowNode node) {
        super(node.getFlowModel().orElse(null));
        setAllowDuplicate(true);
        setLayout(new BorderLayout());
        
        // The supplier reads getNode lazily, so the hierarchy always sees whichever node is
        // current at the time it asks.
        hierarchyView = new HierarchyView(node.getFlowModel().orElse(null), () -> getNode());
        
        previewView = new FlowNodePreviewView();
        previewView.addEventHandler(this);
        
        // The leaf names double as the constraint strings used by flowSplitPane.add and
        // layout.displayNode.
        MultiSplitLayout.Leaf leaf1 = new MultiSplitLayout.Leaf("subflow");
        MultiSplitLayout.Leaf leaf2 = new MultiSplitLayout.Leaf("hierarchy");
        MultiSplitLayout.Leaf leaf3 = new MultiSplitLayout.Leaf("preview");
        MultiSplitLayout.RowSplit split1 = new MultiSplitLayout.RowSplit(new MultiSplitLayout.Node[] {leaf1, new MultiSplitLayout.Divider(), leaf2});
        // With weights of 1.0 and 0.0, any extra width goes to the node view while the hierarchy
        // keeps its width. The 0.5 and 0.5 weights below split the height evenly between the top
        // row and the preview.
        leaf1.setWeight(1.0);
        leaf2.setWeight(0.0);

        MultiSplitLayout.ColSplit split2 = new MultiSplitLayout.ColSplit(new MultiSplitLayout.Node[] {split1, new MultiSplitLayout.Divider(), leaf3});
        split1.setWeight(0.5);
        leaf3.setWeight(0.5);
        
        layout = new MultiSplitLayout(split2);
        flowSplitPane = new JXMultiSplitPane(layout);
        flowSplitPane.setFocusable(false);
        flowSplitPane.add(hierarchyView, "hierarchy");
        flowSplitPane.add(previewView, "preview");
        layout.setLayoutByWeight(true);
        layout.setFloatingDividers(false);
        layout.layoutByWeight(flowSplitPane);
        // The stored hierarchy width can only be applied once the pane has a real size, so it is
        // restored on the first resize.
        flowSplitPane.addComponentListener(new HierarchySplitSetter());
        add(flowSplitPane, BorderLayout.CENTER);
        
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(browseActions.get(BrowseActions.Back.class)).setFocusable(false);
        toolbar.add(browseActions.get(BrowseActions.Forward.class)).setFocusable(false);
        
        // A placeholder panel fills slot 1 until loadInternal builds a real address bar.
        addressBar = null;
        
        AbstractButton saveButton = configureToolBarButton(new JButton(browseActions.get(BrowseActions.Save.class)));
        AbstractButton propertyButton = configureToolBarButton(new JButton(browseActions.get(BrowseActions.Property.class)));
        BrowseActions.HierarchyAction hierarchyAction = (BrowseActions.HierarchyAction) browseActions.get(BrowseActions.HierarchyAction.class);
        JToggleButton hierarchyButton = new JToggleButton();
        configureToolBarButton(hierarchyButton);
        // The selection is set before the item listener is attached, so setting the initial state
        // does not fire itemStateChanged and write back to the settings.
        hierarchyButton.setSelected(isHierarchyVisible());
        hierarchyButton.setAction(hierarchyAction);
        hierarchyButton.addItemListener(hierarchyAction);
        
        // The five columns are toolbar, growing address slot, save, properties and hierarchy. The
        // order of the add calls below fixes the address bar at index 1.
        navigationBar = new JPanel(new MigLayout("fillx, inset 0, gapx 0", "[][grow][][][]"));
        navigationBar.add(toolbar);
        navigationBar.add(addressBar == null ? new JPanel() : addressBar,  "growx");
        navigationBar.add(saveButton);
        navigationBar.add(propertyButton);
        navigationBar.add(hierarchyButton);
        add(navigationBar, BorderLayout.NORTH);
        
        load(node);
        Optional<FlowModel> flowModel = getFlowModel();
        // Save is enabled only for a dirty flow model. fileEditStateChanged keeps this in step
        // afterwards.
        browseActions.get(BrowseActions.Save.class).setEnabled(
                flowModel.isPresent() ? flowModel.get().isDirty() : false);
        
        // When the main view lists no views yet for this flow model, this view is made its primary
        // view.
        if (flowModel.isPresent() && Rflow.mainView().getViews(flowModel.get()).isEmpty()) {
            flowModel.get().setPrimaryView(this);
        }
    }
    
    @Override
    protected void loadContent() {
    }
    
    /**
     * Produces icon-only, flat, non-focusable buttons so that keyboard focus stays in the flow
     * view. The Substance client property selects the flat look. The same button is returned,
     * which allows chaining.
     */
    protected AbstractButton configureToolBarButton(AbstractButton button) {
        button.setHideActionText(true);
        button.setFocusable(false);
        button.putClientProperty("substancelaf.componentFlat", Boolean.TRUE);
        return button;
    }
    
    /**
     * Shows a node and records it in history. The same node, or one rejected by canLoad, is
     * ignored. The file-edit handler is attached to the new node's supplier here, after
     * loadInternal has detached it from the old node's supplier.
     */
    public void load(FlowNode node) {
        if (this.node == node)
            return;
        
        if (!canLoad(node))
            return;
        
        loadInternal(node);
        
        FileEditSupplier fileEditSupplier = node.getFileEditSupplier();
        if (fileEditSupplier != null) {
            fileEditSupplier.addFileEditEventHandler(this);
        }
        
        // Discards any forward entries before appending, so history stays linear.
        while (history.size() > historyIndex + 1)
            history.removeLast();
        
        history.add(node);
        historyIndex = history.size() - 1;
        browseActions.updateState();
    }
    
    /**
     * A node needs a graph to be shown. Once a node is displayed, any later node must belong to
     * the same flow model. The Optional comparison compares the contained models.
     */
    private boolean canLoad(FlowNode node) {
        return node != null
                && node.getGraph() != null
                && (this.node == null || getFlowModel().equals(node.getFlowModel()));
    }
    
    /**
     * Walks up the ancestors past any without a graph and hands the first one with a graph to
     * load. It returns true once such a candidate is found, and false when the node is null or no
     * ancestor has a graph.
     */
    public boolean loadViableParentNode() {
        if (node == null)
            return false;
        
        FlowNode nextNode = node.getParentNode();
        while (nextNode != null && nextNode.getGraph() == null) {
            nextNode = nextNode.getParentNode();
        }
        
        if (nextNode != null) {
            load(nextNode);
            return true;
        }
        
        return false;
    }
    
    /**
     * Undoes what loadInternal and load attached for the current node. It must run while this.node
     * is still the old node, so that the handler is removed from the correct supplier.
     */
    private void unloadFlowNodeView() {
        if (node != null) {
            FileEditSupplier fileEditSupplier = node.getFileEditSupplier();
            if (fileEditSupplier != null) {
                fileEditSupplier.removeFileEditEventHandler(this);
            }
        }
        
        if (flowNodeView == null)
            return;
        
        UIUtility.removeFromParent(flowNodeView);

        flowNodeView.unloadView();
        
        // Mirrors the registration loop in loadInternal. Without it, viewers of the old node would
        // keep sending selection and viewer events to this view.
        if (flowNodeView instanceof SubflowNodeView) {
            for (FlowViewer viewer : ((SubflowNodeView) flowNodeView).getViewers()) {
                viewer.getPickedState().removeSelectionEventHandler(this);
                viewer.removeFlowViewerEventHandler(this);
            }
        }
    }

    /**
     * Shared by load and go and does not touch history. It swaps the node view, rebuilds the
     * breadcrumb, shows or hides panes and reselects the previously shown node in the new graph.
     */
    private void loadInternal(FlowNode node) {
        unloadFlowNodeView();
        this.node = node;
        setFileEdit(node.getFlowModel().orElse(null));
        
        // The old view's handlers were removed above, before this.node changed, so the file edit
        // handler removed there belongs to the previous node's supplier.
        
        flowNodeView = NodeModelManager.getModelController(node.getModel().getClass()).createView(node, false);
        
        boolean isSubflow = (flowNodeView instanceof SubflowNodeView);
        
        if (isSubflow) {
            for (FlowViewer viewer : ((SubflowNodeView) flowNodeView).getViewers()) {
                viewer.getPickedState().addSelectionEventHandler(this);
                viewer.addFlowViewerEventHandler(this);
            }
        }
        
        // Placed under the "subflow" constraint, which takes the leaf freed when
        // unloadFlowNodeView removed the old view.
        flowSplitPane.add(flowNodeView, "subflow");
        
        if (flowNodeView != null) {
            flowNodeView.loadView();
        }
        
        // The preview selection belonged to the old graph, so it is cleared.
        previewView.setSelectedNode(null);
        
        // The address bar treats the last element of this path as the displayed node.
        FlowNode[] path = node.getPath(true);
        
        navigationBar.remove(1);
        
        // Graphless nodes and single-element paths get no breadcrumb. The placeholder keeps the
        // growing column filled.
        if (node.getGraph() == null || path.length <= 1) {
            addressBar = null;
            navigationBar.add(new JPanel(), new CC().growX(), 1);
        }
        else {
            addressBar = new AddressBar(path);
            navigationBar.add(addressBar, new CC().growX(), 1);
        }
        
        if (isSubflow
                && (node.getModel() instanceof SubflowNodeModel)) {
            hierarchyView.select(node);
        }
        
        // Picks the node that was shown before, or its nearest ancestor present in the new graph.
        // For example, going from subflow S back to its parent picks S in the parent graph. On the
        // very first load history is empty, so this step is skipped.
        if (isSubflow
                && historyIndex >= 0
                && historyIndex < history.size()) {
            FlowViewer viewer = flowNodeView.getActiveViewer();
            FlowNode historyNode = history.get(historyIndex);
            while (historyNode != null) {
                if (viewer.getGraph().contains(historyNode)) {
                    viewer.getPickedState().setPicked(historyNode);
                    break;
                }
                historyNode = historyNode.getParentNode();
            }
        }
        
        // The preview and hierarchy panes appear only for subflow views, and the hierarchy also
        // follows the toggle state.
        layout.displayNode("preview", isSubflow);
        layout.displayNode("hierarchy", isSubflow && isHierarchyVisible());
        
        if (!dividerHasBecomeVisible && isSubflow) { // 最初にプレビューペインが現れる時は、divider位置が[0]に置かれるので修正する
            // The divider is centred vertically. For a height of 600 and a divider height of 5, y
            // becomes 300 - 2 = 298. When the view is not yet showing, only the flag is set.
            if (isShowing()) { // すでに表示済みならここで高さ補正を行う
                MultiSplitLayout.Divider divider = (MultiSplitLayout.Divider) ((MultiSplitLayout.ColSplit) layout.getModel()).getChildren().get(1);
                Rectangle dividerBounds = divider.getBounds();
                dividerBounds.y = getHeight() / 2 - dividerBounds.height / 2;
                divider.setBounds(dividerBounds);
            }
            
            dividerHasBecomeVisible = true;
        }
        
        revalidate();
        repaint();
        
        updateTab();
        
        Rflow.mainView().activeFlowNodeChanged(node);
    }

    /**
     * Removes every entry, including the current node, and sets the index to 0. updateState then
     * finds backIndex -1 and forwardIndex 1 not below size 0, so both buttons are disabled.
     */
    public void clearHistory() {
        history.clear();
        historyIndex = 0;
        browseActions.updateState();
    }
    
    public FlowNode getNode() {
        return node;
    }
    
    /**
     * Prefers the view's file edit when it is a FlowModel and otherwise asks the node. The result
     * is empty when no node is loaded.
     */
    public Optional<FlowModel> getFlowModel() {
        if (getNode() == null)
            return Optional.empty();
        
        FileEdit fileEdit = getFileEdit();
        if (fileEdit instanceof FlowModel) {
            return Optional.of((FlowModel)fileEdit);
        }
        else {
            return getNode().getFlowModel();
        }
    }
    
    public FlowNodeView getFlowNodeView() {
        return flowNodeView;
    }
    
    public FlowNodePreviewView getPreviewView() {
        return previewView;
    }
    
    public boolean isPrimary() {
        Optional<FlowModel> flowModel = getFlowModel();
        return flowModel.isPresent() ? flowModel.get().getPrimaryView() == this : false;
    }

    @Override
    public Object getKey() {
        return getNode();
    }
    
    /**
     * The tab shows the flow file's own title only in primary-tab mode and only for the primary
     * view.
     */
    private boolean showFlowFileTitle() {
        return isPrimary()
                && Rflow.mainView().usePrimaryFlowTab();
    }

    /**
     * An asterisk marks a dirty model either in flow-file title mode or when the node's model is a
     * subflow. For example, a dirty subflow in a non-primary view shows "*" plus the node title,
     * while a dirty non-subflow node in a non-primary view shows no asterisk.
     */
    @Override
    public String getTitle() {
        Optional<FlowModel> flowModel = getFlowModel();
        if (!flowModel.isPresent())
            return "";
        
        StringBuilder sb = new StringBuilder();
        if (flowModel.get().isDirty()
                && (showFlowFileTitle()
                        && isPrimary()
                        || getNode().getModel().isSubflow())) {
            sb.append("*");
        }
        if (showFlowFileTitle()) {
            sb.append(flowModel.get().getTitle());
        }
        else {
            sb.append(getNode().getTitle());
        }
        return sb.toString();
    }

    /**
     * Precedence is error icon, then document icon in flow-file title mode, then the node's own
     * icon. The node icon is also used when no model is present.
     */
    @Override
    public Icon getIcon() {
        Optional<FlowModel> flowModel = getFlowModel();
        if (!flowModel.isPresent()) {
            return getNode().getSmallIcon();
        }
        else if (flowModel.get().getState().isError(getNode())) {
            return FileResource.getIcon("img/error_16.png");
        }
        else if (showFlowFileTitle()) {
            return FileResource.getIcon("img/doc_16.png");
        }
        else {
            return getNode().getSmallIcon();
        }
    }
    
    /**
     * An error message takes precedence. Otherwise the path is joined with " > ", for example
     * "Root > Sub > Node".
     */
    @Override
    public String getIconToolTip() {
        Optional<FlowModel> flowModel = getFlowModel();
        if (!flowModel.isPresent())
            return null;
        
        String errorHtml = flowModel.get().getState().getErrorMessageHtml(getNode());
        if (errorHtml != null)
            return errorHtml;
        
        if (node == null)
            return null;
        
        FlowNode[] path = node.getPath(true);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.length; i++) {
            sb.append(path[i].getTitle());
            if (i != path.length - 1) {
                sb.append(" > ");
            }
        }
        return sb.toString();
    }
    
    /**
     * The change listeners are static on FlowNode and therefore hear about every node, so
     * NodeChangedListener filters by identity. Each registration must be paired with a removal in
     * unloadView.
     */
    @Override
    public void loadView() {
        FlowNode.addNodeModelChangeListener(changedListener);
        FlowNode.addNodePropertyChangeListener(changedListener);
        EventManager.getInstance().registerEventHandler(FlowErrorEvent.class, changedListener);
        Rflow.settings().addEventHandler(this);
    }

    /**
     * Also drops the width-saving handler and detaches the node view's handlers through
     * unloadFlowNodeView.
     */
    @Override
    public void unloadView() {
        FlowNode.removeNodeModelChangeListener(changedListener);
        FlowNode.removeNodePropertyChangeListener(changedListener);
        EventManager.getInstance().removeEventHandler(FlowErrorEvent.class, changedListener);
        
        if (hierarchyView != null) {
            hierarchyView.removeComponentListener(hierarchyViewHandler);
            hierarchyViewHandler = null;
        }
        unloadFlowNodeView();
        Rflow.settings().removeEventHandler(this);
    }

    /**
     * A new, unsaved flow is recorded by the name of its data directory, and a saved flow by its
     * working file and project. With no flow model the result is null.
     */
    @Override
    public SessionEntry getSessionEntry(boolean isSelected) {
        Optional<FlowModel> flowModel = getFlowModel();
        if (!flowModel.isPresent())
            return null;
        
        if (flowModel.get().isNewFlow()) {
            return FlowSessionEntry.createNewFlow(getViewPosition(), isShowing(), flowModel.get().getFlowDataDir().getName(), getNode(), isPrimary());
        }
        else {
            return FlowSessionEntry.create(getViewPosition(), isShowing(), flowModel.get().getWorkingFile(), getNode(), Rflow.project(), isPrimary());
        }
    }

    /**
     * The preview pane's viewer wins when the preview is active and supplies a viewer. Otherwise
     * the node view's viewer is used.
     */
    public FlowViewer getActiveViewer() {
        if (flowNodeView == null)
            return null;

        if (previewView.isActive()) {
            FlowViewer viewer = previewView.getActiveViewer();
            if (viewer != null) {
                return viewer;
            }
        }
        
        return flowNodeView.getActiveViewer();
    }
    
    /**
     * A visibility stored in the per-flow state overrides the global SHOW_HIERARCHY setting. The
     * setting is used when there is no node, no model or no stored value.
     */
    private boolean isHierarchyVisible() {
        Optional<FlowModel> flowModel = getFlowModel();
        Boolean result = getNode() == null ? null : flowModel.isPresent()
                            ? flowModel.get().getState().isHierarchyVisible()
                            : null;
        if (result == null) {
            result = Rflow.settings().getValue(Settings.SHOW_HIERARCHY);
        }
        return result;
    }
    
    /**
     * Returns child 0 of the column split, which is the row split whose children are [subflow,
     * divider, hierarchy].
     */
    private MultiSplitLayout.Split getFlowHierarchySplit() {
        return (MultiSplitLayout.Split) ((MultiSplitLayout.Split) layout.getModel()).getChildren().get(0);
    }
    
    /**
     * A one-shot listener. On the first resize that has a flow model, it restores the hierarchy
     * width, starts width tracking and removes itself. If there is no model, it stays registered.
     */
    private class HierarchySplitSetter extends ComponentAdapter {
        @Override
        public void componentResized(ComponentEvent e) {
            getFlowModel().ifPresent(model -> {
                MultiSplitLayout.Split flowHierarchySplit = getFlowHierarchySplit();
                MultiSplitLayout.Node hierarchyNode = flowHierarchySplit.getChildren().get(1);
                
                // 前回変更時の幅を復元
                Integer split = model.getState().getHierarchySplit();
                // A non-positive per-flow value falls back to the global setting. If that is also
                // non-positive, the weight-based layout is left alone.
                if (split <= 0) {
                    split = Rflow.settings().getValue(Settings.HIERARCHY_SPLIT);
                }
                if (split > 0) {
                    Rectangle hierarchyBound = new Rectangle(hierarchyNode.getBounds());
                    // For example, a pane width of 1000, a current bounds width of 200 and a
                    // stored split of 250 give x = 1000 - 200 - 250 = 550.
                    hierarchyBound.x = flowSplitPane.getWidth() - hierarchyBound.width - split;
                    hierarchyNode.setBounds(hierarchyBound);
                    layout.setFloatingDividers(false);
                    // Weight-based layout is turned off so that the explicit bounds just set are
                    // not recomputed away.
                    layout.setLayoutByWeight(false);
                    
                    flowSplitPane.revalidate();
                    flowSplitPane.repaint();
                }
                
                // 幅変更イベントの処理設定
                if (hierarchyView != null) {
                    // Registered only after the restore, so widths produced before the restore are
                    // never saved.
                    hierarchyViewHandler = new HierarchyViewHandler();
                    hierarchyView.addComponentListener(hierarchyViewHandler);
                }
                e.getComponent().removeComponentListener(this);
            });
        }
    }
    
    private class HierarchyViewHandler extends ComponentAdapter {
        @Override
        public void componentResized(ComponentEvent e) {
            if (layout == null)
                return;
            
            // Child 2 of the row split is the hierarchy leaf. A non-positive width, as seen while
            // the pane is hidden, is ignored so it cannot overwrite the stored width.
            MultiSplitLayout.Node n = getFlowHierarchySplit().getChildren().get(2);
            int width = n.getBounds().width;
            if (width <= 0)
                return;
            
            // 現在の幅を保存(セッションにも)
            Rflow.settings().putValue(Settings.HIERARCHY_SPLIT, width);
            getFlowModel().ifPresent(model -> model.getState().setHierarchySplit(width));
        }
    }
    
    /**
     * Does nothing at a root node. Otherwise it closes this tab and then opens the parent in a new
     * view.
     */
    public void goToParentView() {
        FlowNode parentNode = getNode().getParentNode();
        if (parentNode == null)
            return;
        
        closeTab();
        Rflow.mainView().openViewer(parentNode, ViewOpenType.OPEN_NEW);
    }
    
    /**
     * Holds the actions keyed by class. The toolbar and fileEditStateChanged fetch them with
     * get(Class).
     */
    private class BrowseActions extends Actions {
        public BrowseActions() {
            put(new Back());
            put(new Forward());
            put(new Save());
            put(new Property());
            put(new HierarchyAction());
        }
        
        private class Back extends LoggableAction {
            public Back() {
                putValue(NAME, Messages.getString("Action.back")); //$NON-NLS-1$
                putValue(Action.SMALL_ICON, Icons.getIcon("16/resultset_previous.png")); //$NON-NLS-1$
            }
            
            @Override
            public void action(ActionEvent e) {
                go(false);
            }
        }

        private class Forward extends LoggableAction {
            public Forward() {
                putValue(NAME, Messages.getString("Action.forward")); //$NON-NLS-1$
                putValue(Action.SMALL_ICON, Icons.getIcon("16/resultset_next.png")); //$NON-NLS-1$
            }

            @Override
            public void action(ActionEvent e) {
                go(true);
            }
        }

        /**
         * Bound to the menu key plus S. It saves the flow model through the application-wide
         * actions.
         */
        private class Save extends LoggableAction {
            public Save() {
                putValue(NAME, Messages.getString("Action.save"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/diskette.png"));
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, UIUtility.MENU_KEY_MASK));
                putValue(SHORT_DESCRIPTION, getValue(Action.NAME));
            }
            
            @Override
            public void action(ActionEvent e) {
                getFlowModel().ifPresent(model -> Rflow.getInstance().getActions().save(model));
            }
        }

        private class Property extends LoggableAction {
            public Property() {
                putValue(NAME, Messages.getStringWithDots("View.FlowProperties.title")); //$NON-NLS-1$
                putValue(Action.SMALL_ICON, Icons.getIcon("16/cog.png"));
                putValue(SHORT_DESCRIPTION, getValue(Action.NAME));
            }
            
            @Override
            public void action(ActionEvent e) {
                getFlowModel().ifPresent(model -> FlowActions.editFlowProperties(model));
            }
        }

        /**
         * The toggle button drives this through its item listener, so actionPerformed has nothing
         * to do. Each change hides or shows the pane and stores the choice both globally and in
         * the flow state.
         */
        private class HierarchyAction extends AbstractAction implements ItemListener {
            public HierarchyAction() {
                putValue(NAME, Messages.getString("Action.show_hierarchy")); //$NON-NLS-1$
                putValue(SHORT_DESCRIPTION, getValue(Action.NAME));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/tree_list.png"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // 処理なし
            }

            @Override
            public void itemStateChanged(java.awt.event.ItemEvent event) {
                boolean selected = event.getStateChange() == java.awt.event.ItemEvent.SELECTED;
                layout.displayNode("hierarchy", selected);
                Rflow.settings().putValue(Settings.SHOW_HIERARCHY, selected);
                getFlowModel().ifPresent(model -> {
                    model.getState().setHierarchyVisible(selected); // セッションに保存
                    flowSplitPane.revalidate();
                    flowSplitPane.repaint();
                });
            }
        }
        
        /**
         * Moves one step through history without truncating or appending. If canLoad rejects the
         * entry, the index still moves, so that entry is stepped over without being displayed. For
         * example, from [A,B,C] at index 2, going back loads B and sets the index to 1.
         */
        private void go(boolean next) {
            int nextIndex = historyIndex + (next ? 1 : -1);
            if (nextIndex < 0 || nextIndex >= history.size())
                return;

            FlowNode nextNode = history.get(nextIndex);
            if (canLoad(nextNode)) {
                loadInternal(nextNode);
                // loadInternal does not attach the file-edit handler, so it is attached here in
                // the same way load does.
                FileEditSupplier fileEditSupplier = nextNode.getFileEditSupplier();
                if (fileEditSupplier != null) {
                    fileEditSupplier.addFileEditEventHandler(FlowBrowseView.this);
                }
            }
            historyIndex = nextIndex;
            
            updateState();
        }
        
        /**
         * The tooltips name the neighbouring entries. For example, at index 0 of two entries, Back
         * is disabled with its default text and Forward shows the title of entry 1.
         */
        public void updateState() {
            int backIndex = historyIndex - 1;
            boolean back = backIndex >= 0;
            get(Back.class).setEnabled(back);
            get(Back.class).putValue(Action.SHORT_DESCRIPTION, back
                    ? history.get(backIndex).getTitle()
                    : Messages.getString("Action.back"));
            
            int forwardIndex = historyIndex + 1;
            boolean forward = forwardIndex < history.size();
            get(Forward.class).setEnabled(forward);
            get(Forward.class).putValue(Action.SHORT_DESCRIPTION, forward
                    ? history.get(forwardIndex).getTitle()
                    : Messages.getString("Action.forward"));
        }
    }
    
    /**
     * Renders the path as flat buttons separated by triangles inside a scroll pane that has no
     * scrollbars. Each button's action command is its index into path, and the last button, the
     * displayed node, is disabled.
     */
    @SuppressWarnings("serial")
    private class AddressBar extends JPanel implements ComponentListener {
        private FlowNode[] path;
        private JButton[] buttons;
        private JScrollPane addressBarPane;
        
        public AddressBar(FlowNode[] path) {
            JPanel panel = new JPanel(new MigLayout(new LC().insets("0").gridGap("0", "0")));
            panel.setBackground(Color.WHITE);
            panel.putClientProperty("substancelaf.colorizationFactor", 1);
            
            this.path = path;
            buttons = new JButton[path.length];
            for (int i = 0; i < path.length; i++) {
                if (i != 0) {
                    panel.add(new RightTriangle());
                }
                JButton btn = new JButton();
                btn.putClientProperty("substancelaf.componentFlat", Boolean.TRUE);
                btn.setActionCommand(Integer.toString(i));
                btn.addActionListener(buttonAction);
                btn.setFocusable(false);
                // Buttons are capped at 150 pixels wide. updateTitle adds a tooltip when the text
                // needs more than that.
                panel.add(btn, "wmax 150");
                buttons[i] = btn;
                updateTitle(i);
                if (i == path.length - 1) {
                    btn.setEnabled(false);
                }
            }
            
            addressBarPane = new JScrollPane(panel,
                    JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            addressBarPane.setBorder(null);
            addressBarPane.setBorder(new LineBorder(new Color(0xdc, 0xdc, 0xdc)));
            
            setLayout(new BorderLayout());
            add(addressBarPane);
            addComponentListener(this);
        }

        /**
         * Field initializers run before the constructor body, so this is already set when the
         * constructor attaches it to the buttons.
         */
        private ButtonAction buttonAction = new ButtonAction();

        /**
         * Resolves the clicked index back to its node. The main view chooses the open type from
         * the clicked node, the current node and whether Ctrl is held. A development setting
         * upgrades a plain OPEN to OPEN_OR_MOVE.
         */
        private class ButtonAction extends LoggableAction {
            @Override
            public void action(ActionEvent e) {
                int index = Integer.parseInt(e.getActionCommand());
                FlowNode node = path[index];
                
                boolean ctrlDown = (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
                ViewOpenType viewOpenType = Rflow.mainView().getViewOpenType(node, getNode(), ctrlDown);
                if (Rflow.develSettings().isAddressBarOpenOrMove()
                        && viewOpenType == ViewOpenType.OPEN) {
                    viewOpenType = ViewOpenType.OPEN_OR_MOVE;
                }
                Rflow.mainView().openViewer(node, viewOpenType, flowNodeView);
            }
        }
        
        public void updateLastNodeTitle() {
            updateTitle(path.length - 1);
        }
        
        public void updateTitle() {
            for (int i = 0; i < path.length; ++i) {
                updateTitle(i);
            }
        }
        
        /**
         * Only the first button carries the dirty marker for the whole flow. For example, a dirty
         * root titled "Main" shows "*Main".
         */
        private void updateTitle(int i) {
            String title = path[i].getTitle();
            if (title.isEmpty()) {
                title = " "; // 空文字だとボタンのサイズが変わってしまうため
            }
            Optional<FlowModel> flowModel = getFlowModel();
            if (i == 0 && flowModel.isPresent() && flowModel.get().isDirty()) {
                title = "*" + title;
            }
            buttons[i].setText(title);
            if (buttons[i].getPreferredSize().width > 150) {
                buttons[i].setToolTipText(title);
            }
            else {
                buttons[i].setToolTipText(null);
            }
        }
        
        @Override
        public void componentResized(ComponentEvent e) {
            // ボタン追加や、パンくずパスが長くなったときに、アドレスバーの表示位置を末尾に合わせる
            JScrollBar hScrollBar = addressBarPane.getHorizontalScrollBar();
            hScrollBar.setValue(hScrollBar.getMaximum());
        }

        @Override
        public void componentMoved(ComponentEvent e) {}

        @Override
        public void componentShown(ComponentEvent e) {}

        @Override
        public void componentHidden(ComponentEvent e) {}
    }
    
    /**
     * The polygon has vertices (0,0), (0,8) and (6,4), since 4·√3 ≈ 6.93 truncates to 6, giving
     * bounds of 6 by 8. In a 20 by 20 panel the drawing is translated by (10 - 3, 10 - 4) = (7,6)
     * to centre it.
     */
    private static class RightTriangle extends JPanel {
        private static final int SIZE = 8;
        private static final Polygon POLYGON = new Polygon(
                new int[] {0, 0, (int) (4 * Math.sqrt(3))},
                new int[] {0, SIZE, 4}, 3);
        private Rectangle bounds;

        public RightTriangle() {
            setPreferredSize(new Dimension(20, 20));
            bounds = POLYGON.getBounds();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Dimension size = getSize();
            // Works on a copy of the Graphics so that the rendering hint and translation do not
            // leak to other painting, and disposes of the copy afterwards.
            Graphics g2d = g.create();
            ((Graphics2D) g2d).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(Color.DARK_GRAY);
            g2d.translate(size.width / 2 - bounds.width / 2, size.height / 2 - bounds.height / 2);
            g2d.fillPolygon(POLYGON);
            g2d.dispose();
        }
    }
    
    /**
     * 表示中のノードが変更された場合に、アドレスバーとタブの表示を更新する
     */
    private class NodeChangedListener implements NodeModelChangeListener, NodePropertyChangeListener, SimpleEventHandler {
        @Override
        public void nodeModelChanged(FlowNode oldNode) {
            // Only the breadcrumb's last title changes here. The tab is not updated for a model
            // change.
            if (getNode() == oldNode && addressBar != null) {
                addressBar.updateLastNodeTitle();
            }
        }

        @Override
        public void subflowNodeModelChanged(FlowNode n) {
        }
        
        @Override
        public void nodePropertyChanged(FlowNode n) {
            // The title refresh, including the tab update, happens only when a breadcrumb exists.
            if (getNode() == n && addressBar != null) {
                addressBar.updateLastNodeTitle();
                updateTab();
            }
        }

        @Override
        public void onEvent(SimpleEvent e) {
            // Compares the exact class, so subclasses of FlowErrorEvent do not update the tab.
            if (e.getClass().equals(FlowErrorEvent.class)) {
                if (((FlowErrorEvent) e).getNode() == getNode()) {
                    updateTab();
                }
            }
        }
    }
    
    @Override
    public void itemChanged(ItemEvent e) {
    }

    /**
     * Events about this flow model refresh the breadcrumb titles and the Save button. Events from
     * other resources, such as the node's own file edit that load subscribes to, update the tab
     * when their dirty state changes.
     */
    @Override
    public void fileEditStateChanged(FileEditEvent event) {
        super.fileEditStateChanged(event);
        
        Optional<FlowModel> flowModel = getFlowModel();
        if (flowModel.isPresent() && event.getResource() == flowModel.get()) {
            if (addressBar != null) {
                addressBar.updateTitle();
            }
            
            if (event.isDirtyChanged()) {
                browseActions.get(BrowseActions.Save.class).setEnabled(flowModel.get().isDirty());
            }
        }
        else if (event.isDirtyChanged()) {
            updateTab();
        }
    }
    
    @Override
    public boolean doSave(boolean saveAs) {
        Optional<FlowModel> flowModel = getFlowModel();
        if (!flowModel.isPresent())
            return false;
        
        RflowActions actions = Rflow.getInstance().getActions();
        return saveAs ? actions.save_as(flowModel.get()) : actions.save(flowModel.get());
    }

    /**
     * Counts only browse views that report themselves as important. Views of other types never
     * count.
     */
    private int getImportantViewCount(Set<FileEditView> viewSet) {
        int count = 0;
        
        for (FileEditView view : viewSet) {
            if (view instanceof FlowBrowseView
                    && ((FlowBrowseView) view).isImportantView()) {
                ++count;
            }
        }
        
        return count;
    }
    
    /**
     * Skipped while the project is unloading. It asks for confirmation only when this is the last
     * important view but other views of the same file edit stay open. For example, with three
     * views of which only this one is important, the dialog appears. Any answer other than OK
     * vetoes the close.
     */
    @Override
    public boolean viewWillClose() {
        if (!Rflow.project().isUnloading()) { 
            Set<FileEditView> viewSet = Rflow.mainView().getViews(getFileEdit());
            
            // 開いている最後の重要なビューを閉じる前に確認する
            if (getImportantViewCount(viewSet) <= 1 &&
                    isImportantView() && viewSet.size() > 1) {
                if (JOptionPane.showConfirmDialog(Rflow.mainFrame(),
                        Messages.getString("Message.confirm_opened_node"),
                        Messages.getString("Message.confirm"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE) != 0) {
                    return false;
                }
            }
        }
        
        return super.viewWillClose();
    }

    /**
     * Decides whether this close is the last important one. In that case it offers to save every
     * file edit reachable from the flow's nodes before the flow file itself, and any refusal
     * aborts the close by returning false.
     */
    @Override
    public boolean askSave(boolean flowCloseOnly) {
        FileEdit fileEdit = getFileEdit();
        if (fileEdit == null || Rflow.project().isNewProjectSaveMode())
            return true;
        
        boolean lastImportantView = false;
        
        if (flowCloseOnly) {
            lastImportantView = true;
        }
        else {
            Set<FileEditView> viewSet = Rflow.mainView().getViews(getFileEdit());
            int importantViewCount = getImportantViewCount(viewSet);
            
            // For example, with two views where this one is important and the other is not, the
            // count is 1 and this is the last one. With no important views, only a lone view
            // counts as the last.
            lastImportantView = importantViewCount == 1 && isImportantView()
                                || importantViewCount == 0 && viewSet.size() <= 1;
        }
        
        Optional<FlowModel> flowModel = getFlowModel();
        lastImportantView &= flowModel.isPresent();
        
        // 最後のビューの場合は、このフロー内の全ファイルを保存する
        if (lastImportantView) {
            Set<FlowNode> allNodes = FlowUtil.getAllNodes(flowModel.get().getLayout().getGraph());
            
            Set<FileEdit> noProtectSet = new HashSet<>();
            for (FlowNode node : allNodes) {
                FileEditSupplier fileEditSupplier = node.getFileEditSupplier();
                if (fileEditSupplier == null)
                    continue;
                
                FileEdit fe = fileEditSupplier.getFileEdit();
                // Each file edit is handled once, even when several nodes share it.
                if (noProtectSet.contains(fe))
                    continue;
                
                long externalProtectCount = 0;
                if (!flowCloseOnly) {
                    // このフロー以外から保護されているファイルは保存確認の対象外とする
                    externalProtectCount = fe.getProtectKeys().stream()
                            .filter(key -> !(key instanceof FlowNode && flowModel.equals(((FlowNode) key).getFlowModel())))
                            .count();
                }
                
                if (externalProtectCount == 0 && !FileEditUIUtilty.confirmAndSave(fe))
                    return false;
                else
                    noProtectSet.add(fe);
            }
        }
        
        if (!fileEdit.isDirty())
            return true;
        
        // A dirty flow file is confirmed only on the last important view. Other views close
        // without asking.
        return lastImportantView ? showSaveConfirmDialog(flowCloseOnly) : true;
    }

    @Override
    protected Object getProtectKey() {
        return getFileEdit();
    }
    
    /**
     * The resource is unloaded only when no important view remains among the main view's views of
     * this file edit.
     */
    @Override
    protected boolean shouldUnloadResource() {
        Set<FileEditView> viewSet = Rflow.mainView().getViews(getFileEdit());
        return getImportantViewCount(viewSet) == 0;
    }

    /**
     * The rule depends on the main view mode: in primary-tab mode only the primary view counts; in
     * keep-root mode only root nodes count; otherwise subflow nodes count. Nodes without a graph
     * never count.
     */
    private boolean isImportantView() {
        if (getNode() == null || getNode().getGraph() == null)
            return false;

        if (Rflow.mainView().usePrimaryFlowTab()) {
            return isPrimary();
        }
        else if (Rflow.mainView().keepRootFlow()) {
            return getNode() != null && getNode().isRootNode();
        }
        else {
            return getNode() != null && getNode().getModel().isSubflow();
        }
    }

    @Override
    public void flowSelectionChanged(FlowNodeSelectionEvent e) {
        // Mirrors the picked vertices of the node viewer into the preview pane.
        previewView.setSelectedNode(e.getState().getPickedVertices());
    }
    
    @Override
    public Action getAction(String id) {
        // FlowBrowseViewのaction取得後、プレビューペインのビューのaction、サブフロー時はFlowNodeViewのactionを取得する
        Action action = super.getAction(id);
        if (action != null) {
            return action;
        }

        MenuActionProvider actionProvider = null;
        
        // The preview's view is consulted only while the preview is active. Otherwise, or when the
        // preview's view provides no actions, lookup falls through to the node view.
        if (previewView.isActive()) {
            View previewEditView = previewView.getView();
            if (previewEditView instanceof MenuActionProvider) {
                actionProvider = (MenuActionProvider) previewEditView;
            }
        }
        if (actionProvider == null) {
            FlowNodeView flowNodeView = getFlowNodeView();
            if (flowNodeView instanceof MenuActionProvider) {
                actionProvider = (MenuActionProvider)flowNodeView;
            }
        }
        if (actionProvider != null) {
            return actionProvider.getAction(id);
        }
        return null;
    }

    @Override
    public void handleFlowViewerEvent(FlowViewerEvent event) {
        // For events of type 0, focus moves into the preview's option view when it is one.
        if (event.getType() == 0) {
            View view = previewView.getView();
            if (view instanceof NodeOptionView) {
                ((NodeOptionView )view).initFocus();
            }
        }
    }

    /**
     * Only the first node of the preview's set decides which viewer holds it. That viewer marks
     * the whole set as active, and every other viewer, or every viewer when the preview is
     * inactive, has its active nodes cleared.
     */
    @Override
    public void handleChanged(ChangeEvent e) {
        if (flowNodeView instanceof SubflowNodeView) {
            Set<FlowNode> nodeSet = previewView.getNodes();
            FlowNode node = nodeSet != null && !nodeSet.isEmpty() ? nodeSet.iterator().next() : null;
            for (FlowViewer viewer : ((SubflowNodeView) flowNodeView).getViewers()) {
                if (previewView.isActive() && node != null && viewer.getGraph().contains(node)) {
                    viewer.getPickedState().setActiveNodes(nodeSet);
                }
                else {
                    viewer.getPickedState().setActiveNodes(null);
                }
            }
        }
    }

    @Override
    public void valueChanged(ValueChangeEvent event) {
        // The key is compared by identity, so the event must carry the same constant object.
        if (event.getKey() == Settings.NODE_OPEN_MODE) { // ノードオープンモードの変更
            updateTab(); // タブタイトル更新
        }
    }
}

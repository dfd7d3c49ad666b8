package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.FileEditSupplier;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.flow.ErrorLevel;
import com.cysalix.rflow.core.flow.FlowError;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowGraphEventHandler;
import com.cysalix.rflow.core.flow.FlowLayout;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowSettings;
import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.core.flow.FlowStateEvent;
import com.cysalix.rflow.core.flow.FlowStateEventHandler;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.util.OperationFailedException;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.LoopNodeModel;
import com.cysalix.rflow.node.base.LoopType;
import com.cysalix.rflow.node.base.SubflowNodeView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.CodeBar;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.flow.rendering.FlowRenderer;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;
import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.ToolTipFunction;
import edu.uci.ics.jung.graph.event.GraphEventListener;
import edu.uci.ics.jung.graph.event.GraphEventType;
import edu.uci.ics.jung.visualization.Layout;
import edu.uci.ics.jung.visualization.PluggableRenderer;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.PluggableGraphMouse;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

/**
 * The flow viewer component.
 *
 */
public class FlowViewer extends VisualizationViewer
  implements NodeModelChangeListener, NodeBreakpointChangeListener,
  NodePropertyChangeListener, NodeCommentListener,
  MenuActionProvider, UndoableEditListener, FileEditEventHandler,
  FlowStateEventHandler, SimpleEventHandler {
  private static final Logger LOGGER =
    Logger.getLogger(FlowViewer.class.getName());

  public static final int COPY_TYPE_NONE = 0;
  public static final int COPY_TYPE_NORMAL = 1;
  public static final int COPY_TYPE_FULL = 2;

  public static final int X_GAP = 80;

  private static final AlphaComposite SRCOVER_05 =
    AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f);

  UndoableEditFactory undoableEditFactory;

  private boolean useGrid;
  private boolean repaintEnabled = true;
  private Point lastClickedPoint = null;

  private FlowUndoableEditSupport undoableEditSupport = new FlowUndoableEditSupport(this);

  /**
   * Shared by every viewer instance; concurrent queues let listeners be added or removed while
   * another thread walks them.
   */
  private static Queue<GraphEventListener> graphEventListers = new ConcurrentLinkedQueue<GraphEventListener>();
  private static Queue<FlowGraphEventHandler> flowGraphEventListers = new ConcurrentLinkedQueue<FlowGraphEventHandler>();
  private GraphEventHandler graphEventHandler = new GraphEventHandler();
  private CodeBar codeBar;
  private EdgeConnectionHandler edgeConnectionHandler = new EdgeConnectionHandler();

  private FlowModel flowModel;
  private ViewLayout model;

  private FirstGuide firstGuide;

  private boolean isChildView;

  // events
  private EventSupport<FlowViewerEvent, FlowViewerEventHandler> flowViewerEventSupport = new EventSupport<FlowViewerEvent, FlowViewerEventHandler>();

  private ViewerActions viewerActions;

  private TransparentGraph transparentGraph = new TransparentGraph();

  /**
   * Creates a viewer for the given flow model.
   */
  public FlowViewer(FlowModel flowModel) {
    // The layout and renderer given here are placeholders; loadModel installs the real layout and
    // FlowRenderer replaces the renderer below.
    super(new FlowLayout(new FlowGraph()) , new PluggableRenderer());

    // Viewer -> FlowModel -> FlowState
    this.flowModel = flowModel;

    // The picked state must be set before the renderer and the mouse plugins, which read it.
    setPickedState(new SubflowState());
    getPickedState().addChangeEventHandler(new ChangeEventHandler() {
      @Override
      public void handleChanged(ChangeEvent event) {
        FlowViewer.this.repaint();
      }
    });

    setRenderer(new FlowRenderer(flowModel.getState(), getPickedState()));

    setBackground(Color.WHITE);

    setPickSupport(new FlowPickSupport());
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        // set focus to this viewer
        FlowViewer.this.focusViewer();

        clearFirstGuide();
      }
    });

    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent event) {
        // Clearing the last click point on focus loss keeps a later action from using a stale
        // position.
        lastClickedPoint = null;
      }
    });

    // edge handler
    addMouseListener(edgeConnectionHandler);
    addMouseMotionListener(edgeConnectionHandler);

    PluggableGraphMouse pluggableMouse =
    new AdjustedPluggableGraphMouse();
    pluggableMouse.add(
      new FlowPickingGraphMousePlugin(InputEvent.BUTTON1_MASK
        , InputEvent.BUTTON1_MASK | UIUtility.MENU_KEY_MASK));

    this.setGraphMouse(pluggableMouse);

    MouseHandler mouseHandler = new MouseHandler();
    addMouseListener(mouseHandler);
    addMouseMotionListener(mouseHandler);

    setToolTipFunction(new ToolTipHandler(flowModel.getState()));

    setDropTarget(new DropTarget(this, new DropTargetHandler()));

    viewerActions = new ViewerActions(this);
    viewerActions.installActions(this, false, 0);

    InputMap inputMap = getInputMap();
    // The menu-key plus slash shortcut is bound to a "DISABLE" action.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH
      , UIUtility.MENU_KEY_MASK) , "DISABLE");

    // Called here and again in loadModel, because the grid distance goes into the layout and a new
    // layout is installed on each load.
    updateFlowSetting();

    // A null layout manager lets child components be placed by absolute coordinates.
    setLayout(null);
  }

  public void focusViewer() {
    requestFocusInWindow();
  }

  public FlowModel getFlowModel() {
    return flowModel;
  }

  public ViewerActions getViewerActions() {
    return viewerActions;
  }

  public Action getViewerAction(Object key) {
    return viewerActions.get(key);
  }

  public void setChildView(boolean isChildView) {
    this.isChildView = isChildView;
  }

  public boolean isChildView() {
    return isChildView;
  }

  public void loadModel(ViewLayout model) {
    // Repainting is held off while the model is half wired; the finally block turns it back on
    // even if loading throws.
    setRepaintEnabled(false);

    try {
      // Detach the previous model first, so that listeners and edit handlers never stay registered
      // on two graphs at once.
      unloadModel();

      this.model = model;
      this.model.getGraph().addListener(graphEventHandler ,GraphEventType.ALL_SINGLE_EVENTS);
      this.model.getGraph().addListener(getPickedState() ,GraphEventType.VERTEX_REMOVAL);
      this.model.getGraph().addGraphEventHandler(graphEventHandler);
      getPickedState().addSelectionEventHandler(flowModel.getState());

      // The layout must be sized to the stored canvas before it is installed, and the transform is
      // reset before the saved offset is applied, so offsets never add up across loads.
      this.model.getLayout().initialize(this.model.getSize());
      setGraphLayout(this.model.getLayout());
      layoutTransformer.setToIdentity();
      Point offset = this.model.getOffset();

      if (offset != null) {
        layoutTransformer.translate(offset.x, offset.y);
      }

      // The edit factory is bound to this model and picked state; it is rebuilt on every load, so
      // edits from an older model are never made against the new graph.
      this.undoableEditFactory = new UndoableEditFactory(this.model ,getPickedState());

      this.addUndoableEditListener(this.model.getUndoManager());
      this.addUndoableEditListener(this);

      updateFlowSetting();

      // The syntax check is queued instead of run here, so loading does not wait on it.
      R.queryQueue().addQuery(() -> checkSyntaxError());

      this.getPickedState().addSelectionEventHandler(viewerActions);
      Rflow.getInstance().getConsole().addBusyListener(viewerActions);
      FlowNode.addNodeBreakpointChangeListener(viewerActions);
      FlowNode.addNodeModelChangeListener(viewerActions);

      // FlowNode listeners are static and shared by all viewers; each callback below repaints only
      // when the node belongs to this viewer's graph.
      FlowNode.addNodeModelChangeListener(this);
      FlowNode.addNodePropertyChangeListener(this);
      FlowNode.addNodeCommentListener(this);
      FlowNode.addNodeBreakpointChangeListener(this);

      EventManager.getInstance().registerEventHandler(FlowStateEvent.class, this);
      EventManager.getInstance().registerEventHandler(HighlightChangedEvent.class, this);

      // listen to file edits of the nodes
      for (FlowNode node : FlowUtil.getAllNodes(getGraph())) {
        FileEditSupplier supplier = node.getFileEditSupplier();
        if (supplier != null) {
          supplier.addFileEditEventHandler(this);
        }
      }

      // An empty graph shows the starter guide; the first mouse press removes it.
      if (this.model.getGraph().getVertices().size() == 0) {
        showFirstGuide();
      }
    }
    finally {
      setRepaintEnabled(true);
    }
  }

  /**
   * Safe to call with no model loaded: graph listeners are skipped, but the static and global
   * registrations are still removed, so calling it twice is harmless.
   */
  public void unloadModel() {
    if (this.model != null) {
      this.model.getGraph().removeListener(graphEventHandler ,GraphEventType.ALL_SINGLE_EVENTS);
      this.model.getGraph().removeListener(getPickedState() ,GraphEventType.VERTEX_REMOVAL);
      this.model.getGraph().removeGraphEventHandler(graphEventHandler);
      getPickedState().removeSelectionEventHandler(flowModel.getState());

      this.removeUndoableEditListener(this.model.getUndoManager());

      this.model = null;
    }

    // Removed outside the null check because loadModel always adds this viewer as an undo
    // listener.
    removeUndoableEditListener(this);

    this.getPickedState().removeSelectionEventHandler(viewerActions);
    Rflow.getInstance().getConsole().removeBusyListener(viewerActions);

    FlowNode.removeNodeBreakpointChangeListener(viewerActions);
    FlowNode.removeNodeModelChangeListener(viewerActions);

    FlowNode.removeNodeModelChangeListener(this);
    FlowNode.removeNodePropertyChangeListener(this);
    FlowNode.removeNodeCommentListener(this);
    FlowNode.removeNodeBreakpointChangeListener(this);

    EventManager.getInstance().removeEventHandler(FlowStateEvent.class, this);
    EventManager.getInstance().removeEventHandler(HighlightChangedEvent.class, this);

    // stop listening to file edits of the nodes
    for (FlowNode node : FlowUtil.getAllNodes(getGraph())) {
      FileEditSupplier supplier = node.getFileEditSupplier();
      if (supplier != null) {
        supplier.removeFileEditEventHandler(this);
      }
    }
  }


  public void updateFlowSetting() {
    FlowSettings flowSetting = this.getFlowModel().getFlowSetting();
    // The grid distance is read from GRID_DISTANCE2 and written into the current layout, so a
    // layout must already be installed.
    this.getGraphLayout().setGridDistance(flowSetting.getValue(FlowSettings.GRID_DISTANCE2).intValue());
    this.setUseGrid(flowSetting.getValue(FlowSettings.USE_GRID).booleanValue());
  }

  private void showFirstGuide() {
    if (this.firstGuide == null) {
      this.firstGuide = new FirstGuide();
    }

    this.firstGuide.refreshFont();
    this.addPreRenderPaintable(this.firstGuide);
  }

  private void clearFirstGuide() {
    if (this.firstGuide != null) {
      this.removePreRenderPaintable(this.firstGuide);
      this.firstGuide = null;
    }
  }

  private static class ToolTipHandler implements ToolTipFunction {
    private FlowState state;

    ToolTipHandler(FlowState state) {
      this.state = state;
    }

    /**
     * A tooltip text from the flow state wins over everything else; otherwise an update-mode node
     * shows the update notice, and a node with errors lists them. It returns null when none
     * applies.
     */
    @Override
    public String getToolTipText(Vertex vertex) {
      FlowNode flowNode = (FlowNode)vertex;

      String errorMessageHtml = this.state.getErrorMessageHtml(flowNode);

      if (errorMessageHtml == null &&
          flowNode.getModel().getNodeMode() == NodeModel.NodeMode.UPDATE) {
        return UIUtility.convertToHTML(
            Messages.getString("Message.node_update"));
      }

      if (errorMessageHtml == null &&
          flowNode.getModel().getErrorLevel().isHigherThan(ErrorLevel.NONE)) {

        return FlowError.errorsToHtml(flowNode.getModel().getErrors());
      }

      return errorMessageHtml;
    }

    @Override
    public String getToolTipText(Edge edge) {
      return null;
    }

    @Override
    public String getToolTipText(MouseEvent e) {
      return null;
    }
  }

  public void setCodeBar(CodeBar codeBar) {
    this.codeBar = codeBar;
  }

  public CodeBar getCodeBar() {
    return codeBar;
  }

  /**
   * Synchronized so that a flag written from one thread is seen by a painter on another.
   */
  public synchronized void setRepaintEnabled(boolean repaintEnabled) {
    this.repaintEnabled = repaintEnabled;
  }

  /**
   * Left empty on purpose: plain model changes need no repaint here; the viewer actions listen to
   * them on their own.
   */
  @Override
  public void nodeModelChanged(FlowNode node) {
  }

  @Override
  public void subflowNodeModelChanged(FlowNode node) {
    if(getGraph() == node.getGraph()){
      repaint();
    }
  }

  @Override
  public void nodePropertyChanged(FlowNode node) {
    if (getGraph() == node.getGraph()) {
      repaint();
    }
  }

  @Override
  public void nodeCommentChanged(FlowNode node, NodeComment before,
      NodeComment after) {
    if (getGraph() == node.getGraph()) {
      repaint();
    }
  }

  @Override
  public void nodeBreakpointChanged(FlowNode node, int before, int after) {
    if(getGraph() == node.getGraph()){
      repaint();
    }
  }

  public void setGraphLayout(Layout layout) {
    setGraphLayout(layout ,false);
  }

  public FlowGraph getGraph() {
    return getGraphLayout().getGraph();
  }

  @Override
  public FlowRenderer getRenderer() {
    return (FlowRenderer)super.getRenderer();
  }

  @Override
  public FlowLayout getGraphLayout() {
    return (FlowLayout)super.getGraphLayout();
  }

  @Override
  public SubflowState getPickedState() {
    return (SubflowState)super.getPickedState();
  }

  @Override
  public FlowPickSupport getPickSupport() {
    return (FlowPickSupport)super.getPickSupport();
  }

  public FlowState getState() {
    return this.flowModel.getState();
  }

  public void setUseGrid(boolean useGrid) {
    this.useGrid = useGrid;
  }

  public boolean isUseGrid() {
    return this.useGrid;
  }

  public FlowUndoableEditSupport getUndoableEditSupport() {
    return undoableEditSupport;
  }

  public void addUndoableEditListener(UndoableEditListener l) {
    undoableEditSupport.addUndoableEditListener(l);
  }

  public void removeUndoableEditListener(UndoableEditListener l) {
    undoableEditSupport.removeUndoableEditListener(l);
  }

  /**
   * Every edit goes to the listeners, but only significant edits mark the flow dirty.
   */
  void fireUndoableEditUpdate(UndoableEdit edit) {
    undoableEditSupport.postEdit(edit);

    if (edit.isSignificant()) {
      this.getFlowModel().setDirty(true);
    }
  }

  public static void addGraphEventListener(GraphEventListener listener) {
    graphEventListers.add(listener);
  }

  public static void removeGraphEventListener(GraphEventListener listener) {
    graphEventListers.remove(listener);
  }

  public static void addFlowGraphEventHandler(FlowGraphEventHandler listener) {
    flowGraphEventListers.add(listener);
  }

  public static void removeFlowGraphEventHandler(FlowGraphEventHandler listener) {
    flowGraphEventListers.remove(listener);
  }

  /**
   * Creates cache data of the specified nodes.
   * If the operation fails, returns false.
   *
   * @param nodes the cache target
   * @param run whether to run the nodes after marking them
   * @return false if the operation failed
   */
  public boolean cache(FlowNode[] nodes, boolean run) {
    for (FlowNode node : nodes) {
      if (!run && node.isCacheData()) {
        continue;
      }
      else if (run && node.isCacheData() && node.getCacheData().isValid()) {
        continue;
      }

      try {
        // mark "need to cache"
        getFlowModel().getCacheHandler().markCache(node);

        if (run) {
          // Objects are cleared and the cache is used so the run rebuilds the cache from a clean
          // state.
          FlowRunOption option = new FlowRunOption()
            .setClearObjects(true).setUseCache(true);

          getFlowModel().getExecutor().runNode(node, null, option);
        }
      }
      catch (IOException e) {
        LOGGER.log(Level.SEVERE, "Failed to set cache.", e);
        UIUtility.showErrorDialog(this
          , Messages.getString("Error.create_cache"), e);
        return false;
      }
      catch (OperationFailedException e) {
        LOGGER.log(Level.SEVERE, "Failed to run flow.", e);
        UIUtility.showErrorDialog(this, e);
        return false;
      }

    }

    return true;
  }

  /**
   * <p>Removes current cache data.</p>
   *
   * <p>When you specify <code>force</code> as <code>false</code>,
   * removes only valid cache data.<br>
   * When you specify <code>force</code> as <code>true</code>,
   * any cache data is removed.</p>
   *
   * <p>When you specify <code>recordUndo</code> as <code>false</code>,
   * nothing is recorded to undo stack.<br>
   * When you specify <code>recordUndo</code> as <code>true</code>,
   * clear cache operation is recorded to undo stack.</p>
   *
   * @param editName the name of the compound edit
   */
  public void removeCache(FlowNode[] nodes, boolean force
    , boolean recordUndo, String editName) {
    // All clear-cache edits of one call are grouped under editName; endUpdate in finally closes
    // the group even if an exception escapes.
    undoableEditSupport.beginUpdate(new NamedCompoundEdit(editName));

    try {
      for (FlowNode node : nodes) {
        // Nodes with no cache are always skipped; when force is false, nodes whose cache is no
        // longer valid are skipped as well.
        if (!node.isCacheData() || (!force && !node.getCacheData().isValid())) {
          continue;
        }

        try {
          getFlowModel().getCacheHandler().removeCache(node, force, recordUndo);
        }
        catch (OperationFailedException e) {
          UIUtility.showErrorDialog(this, e.getMessage(), e.isWarning());
        }

        // The undo edit is posted even when removeCache has just failed and shown an error dialog.
        if (recordUndo) {
          fireUndoableEditUpdate(this.undoableEditFactory.createAndSetClearCache(node ,getFlowModel().getCacheHandler(), force, true));
        }
      }
    }
    finally {
      undoableEditSupport.endUpdate();
    }
  }

  /**
  * @param position position to create
  */
  public void createNode(Class<? extends NodeModel> modelClass
    , Point2D position, boolean canUndoable) {
    // No null check on the controller here, unlike openNode, so modelClass must have a registered
    // controller.
    NodeModelController controller = NodeModelManager.getModelController(modelClass);
    NodeModel model = controller.createNewModel();

    FlowNode node = addNode(new FlowNode(model), position, canUndoable);
    getPickedState().setPicked(node);

    if (controller.canEditOnViewer()) {
      controller.editOnViewer(this, node);
    }
  }

  private void createOneLinerNode(Point2D position, boolean canUndoable) {
    NodeModelController controller =
      NodeModelManager.getModelController(FreeNodeModel.class);

    NodeModel model = controller.createNewModel();

    FlowNode node = addNode(new FlowNode(model), position ,canUndoable);

    // Without a code bar the edit cannot open in place, so an event with code 0 is sent to the
    // viewer's listeners instead.
    if (getCodeBar() != null) {
      controller.editOnViewer(this, node);
    }
    else {
      flowViewerEventSupport.dispatchEvent(new FlowViewerEvent(this ,0));
    }
  }

  private void createLoopNode(LoopType type, Point2D position) {
    LoopNodeModel model = new LoopNodeModel(type);

    addNode(new FlowNode(model), position, true);
  }

  public void openNode(FlowNode node, boolean requestFocus, boolean explicitOpen) {
    if (node == null) return;

    NodeModelController controller = NodeModelManager.getModelController(node.getModel().getClass());
    if (controller == null) return;

    if (controller.canEditOnViewer()){
      controller.editOnViewer(this, node);
    }
    else {
      // In a child view the graph's parent node is one level too low, so the lookup climbs one
      // more level to find the view's real owner.
      FlowNode parentNode = this.getGraph().getParentNode();

      if (this.isChildView) {
        parentNode = parentNode.getParentNode();
      }

      ViewOpenType openType = Rflow.mainView().getViewOpenType(node, parentNode, explicitOpen);

      // With preview enabled, a child view opens the parent node's view and selects the node in
      // whichever subflow viewer contains it, instead of opening the node on its own.
      if (this.isChildView && Rflow.develSettings().isOpenWithPreview()) {
        View view = Rflow.mainView().openViewer(node.getParentNode(), openType);

        if (view instanceof FlowBrowseView) {
          FlowNodeView nodeView = ((FlowBrowseView)view).getFlowNodeView();

          if (nodeView instanceof SubflowNodeView) {
            for (FlowViewer viewer : ((SubflowNodeView)nodeView).getViewers()) {
              if (viewer.getGraph().contains(node)) {
                viewer.getPickedState().setPicked(node);
                break;
              }
            }
          }
        }
      }
      else {
        Rflow.mainView().openViewer(node, openType);
      }
    }
  }

  private class FirstGuide implements VisualizationViewer.Paintable {

    private JTextArea textArea = new JTextArea(
        Messages.getString("Flow.starter_guide"));

    public FirstGuide() {
      this.textArea.setForeground(new Color(64, 64, 64));
      this.textArea.setBackground(FlowViewer.this.getBackground());
    }

    public void refreshFont() {
      FontSupport.setFont(textArea, Settings.BASIC_FONT_SIZE);
    }

    @Override
    public void paint(Graphics g) {
      Dimension dim = this.textArea.getPreferredSize();
      Dimension canvas = FlowViewer.this.getSize();

      // Centered in the component's pixel space; useTransform returns false so panning and zoom do
      // not move the guide.
      int x = canvas.width / 2 - dim.width / 2;
      int y = canvas.height / 2 - dim.height / 2;

      FlowViewer.this.getRenderer().getRendererPane().paintComponent(g,
        this.textArea, FlowViewer.this, x, y, dim.width, dim.height, true);
    }

    @Override
    public boolean useTransform() {
      return false;
    }
  }

  /**
   * Holds the nodes, the dummy edges and the explicit positions kept in this viewer's
   * transparentGraph field; getLocation returns null for nodes that have no position set.
   */
  static class TransparentGraph {
    private List<FlowNode> nodes = new ArrayList<FlowNode>();
    private List<DummyEdge> edges = new ArrayList<DummyEdge>();
    /**
     * The initial capacity of 2 suggests only a few positions are stored at a time.
     */
    private Map<FlowNode, Point> location = new HashMap<FlowNode, Point>(2);

    public void clear() {
      this.nodes.clear();
      this.edges.clear();
      this.location.clear();
    }

    public void addNode(FlowNode node) {
      this.nodes.add(node);
    }

    public void addNodes(Collection<FlowNode> nodes) {
      this.nodes.addAll(nodes);
    }

    public void addEdge(DummyEdge edge) {
      this.edges.add(edge);
    }

    public void setLocation(FlowNode node, Point location) {
      this.location.put(node, location);
    }

    public List<FlowNode> getNodes() {
      return nodes;
    }

    public List<DummyEdge> getEdges() {
      return edges;
    }

    public Point getLocation(FlowNode node) {
      return location.get(node);
    }
  }
}

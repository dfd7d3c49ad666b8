/*
 * Swing canvas that shows one flow graph through the JUNG VisualizationViewer and turns mouse
 * gestures, key actions, drag and drop and popup menus into graph edits. loadModel attaches a
 * layout, restores its view offset and registers this viewer, its ViewerActions and its
 * GraphEventHandler for graph, node, console and event-manager events; unloadModel removes those
 * registrations first. Each change to nodes, edges, comments, caches or positions is posted
 * through one FlowUndoableEditSupport, and a significant edit marks the flow model dirty. The
 * SubflowState selection decides which commands ViewerActions and OnNodeActions enable and act on.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.base.FileEditEvent;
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
import com.cysalix.rflow.ui.common.event.SimpleEvent;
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
import javax.swing.event.UndoableEditEvent;
import javax.swing.InputMap;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;
import com.cysalix.rflow.core.app.r.RScript;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.NodeSelectionInfo;
import com.cysalix.rflow.core.flow.RScriptExporter;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.node.NodePropertyView;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.ui.base.FileEditUIUtilty;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesViewFactory;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.undo.CompoundEdit;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import com.cysalix.rflow.core.app.r.console.BusyListener;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.FileFilterFactory;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Deque;
import java.util.Iterator;
import javax.swing.CellRendererPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import com.cysalix.rflow.node.ui.OpTreeNode;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.util.PlatformUtility;
import java.util.Collections;
import com.cysalix.rflow.core.app.r.console.CommandPlan;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEvent;
import com.cysalix.rflow.node.base.CommentNodeModel;
import com.cysalix.rflow.node.base.ForNodeModel;
import com.cysalix.rflow.node.base.FunctionNodeModel;
import com.cysalix.rflow.node.base.IfNodeModel;
import com.cysalix.rflow.node.ui.OpPopupMenu;
import javax.swing.JMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.undo.UndoManager;
import com.cysalix.rflow.core.base.FileResource;
import com.google.common.collect.Sets;
import java.awt.Component;
import com.cysalix.rflow.node.base.ListNodeModel;
import java.util.ArrayDeque;
import javax.swing.ActionMap;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.r.RReadObject;
import com.cysalix.rflow.core.app.r.RReadTable;
import com.cysalix.rflow.core.app.r.RScriptFile;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.feature.history.FlowNodeFlavor;
import com.cysalix.rflow.core.flow.FlowGraphEvent;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.ui.common.component.Flavors;
import edu.uci.ics.jung.graph.ArchetypeEdge;
import edu.uci.ics.jung.graph.ArchetypeGraph;
import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.DirectedEdge;
import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.impl.AbstractElement;
import edu.uci.ics.jung.utils.Pair;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import javax.swing.Timer;
import org.apache.commons.io.FilenameUtils;


/**
 * The flow viewer component.
 *
 */
public class FlowViewer extends VisualizationViewer
  implements NodeModelChangeListener, NodeBreakpointChangeListener,
  NodePropertyChangeListener, NodeCommentListener,
  MenuActionProvider, UndoableEditListener, FileEditEventHandler,
  FlowStateEventHandler, SimpleEventHandler {
  /**
   * Shared by all viewers; records failures of cache creation, flow runs, clipboard reads and
   * script conversion.
   */
  private static final Logger LOGGER =
    Logger.getLogger(FlowViewer.class.getName());

  /**
   * Copy modes that match the getSubLayout argument: 1 builds the sublayout from copy() of each
   * node, 2 from fullCopy(), and any other value such as 0 reuses the nodes themselves.
   */
  public static final int COPY_TYPE_NONE = 0;
  public static final int COPY_TYPE_NORMAL = 1;
  public static final int COPY_TYPE_FULL = 2;

  public static final int X_GAP = 80;

  /**
   * Half-opaque source-over composite, blending what is drawn at 50 percent over what is already
   * painted.
   */
  private static final AlphaComposite SRCOVER_05 =
    AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f);

  /**
   * Created in loadModel for the loaded layout and the picked state; it stays null until then, so
   * every method that records an edit needs a loaded model.
   */
  UndoableEditFactory undoableEditFactory;

  /**
   * Copied from the flow settings by updateFlowSetting; when true, addNode and arrow-key moves
   * place nodes with forceMoveOnGrid instead of forceMove.
   */
  private boolean useGrid;
  /**
   * Set to false while loadModel swaps the layout and back to true in its finally block, even when
   * loading throws.
   */
  private boolean repaintEnabled = true;
  /**
   * Component point of the last left-button press; paste falls back to it when called without a
   * point, and it is reset to null on focus loss and on every copy or cut.
   */
  private Point lastClickedPoint = null;

  /**
   * Posts every undoable edit of this viewer; beginUpdate and endUpdate around multi-step commands
   * gather their edits under one name, and its listeners include the layout's undo manager and
   * this viewer.
   */
  private FlowUndoableEditSupport undoableEditSupport = new FlowUndoableEditSupport(this);

  /**
   * Static and shared by every viewer: GraphEventHandler forwards the graph events of whichever
   * viewer raised them to these listeners. The concurrent queues allow a listener to be added or
   * removed while a forwarding loop iterates.
   */
  private static Queue<GraphEventListener> graphEventListers = new ConcurrentLinkedQueue<GraphEventListener>();
  private static Queue<FlowGraphEventHandler> flowGraphEventListers = new ConcurrentLinkedQueue<FlowGraphEventHandler>();
  /**
   * Registered with the loaded graph in loadModel and removed in unloadModel; it marks the flow
   * dirty, repaints and forwards events.
   */
  private GraphEventHandler graphEventHandler = new GraphEventHandler();
  /**
   * Optional; when set, createOneLinerNode edits the new script node on the viewer instead of
   * dispatching a FlowViewerEvent.
   */
  private CodeBar codeBar;
  /**
   * Tracks right-drag and edge-mode connections; installed as both mouse and mouse-motion listener
   * in the constructor.
   */
  private EdgeConnectionHandler edgeConnectionHandler = new EdgeConnectionHandler();

  /**
   * Owner of the flow state, settings, executor and cache handler; fixed for the lifetime of the
   * viewer.
   */
  private FlowModel flowModel;
  /**
   * Currently loaded layout with its graph, size, offset and undo manager; null before loadModel
   * and after unloadModel.
   */
  private ViewLayout model;

  /**
   * Non-null only while the starter text is painted; created when a loaded graph has no vertices
   * and dropped on the next mouse press.
   */
  private FirstGuide firstGuide;

  /**
   * True when this viewer is shown inside another view; openNode and the node popup then climb one
   * extra parent level when working out the current flow.
   */
  private boolean isChildView;

  // events
  private EventSupport<FlowViewerEvent, FlowViewerEventHandler> flowViewerEventSupport = new EventSupport<FlowViewerEvent, FlowViewerEventHandler>();

  /**
   * Created once in the constructor and kept across layout loads; loadModel and unloadModel only
   * add and remove it as a listener.
   */
  private ViewerActions viewerActions;

  /**
   * Holds the preview of dragged nodes while a drag hovers over a connectable node; cleared when
   * the drag leaves, drops or moves off that node.
   */
  private TransparentGraph transparentGraph = new TransparentGraph();

  /**
   * Creates a viewer for the given flow model.
   */
  public FlowViewer(FlowModel flowModel) {
    // The superclass starts with a FlowLayout over an empty FlowGraph; loadModel later replaces it
    // with the loaded layout through setGraphLayout.
    super(new FlowLayout(new FlowGraph()) , new PluggableRenderer());

    // Viewer -> FlowModel -> FlowState
    this.flowModel = flowModel;

    // SubflowState replaces the default picked state so the selection can also hold connect and
    // insert targets; each selection change repaints the viewer.
    setPickedState(new SubflowState());
    getPickedState().addChangeEventHandler(new ChangeEventHandler() {
      @Override
      public void handleChanged(ChangeEvent event) {
        FlowViewer.this.repaint();
      }
    });

    // getPickedState casts to SubflowState, so the renderer has to be built after setPickedState
    // above; it reads both the flow state and the selection.
    setRenderer(new FlowRenderer(flowModel.getState(), getPickedState()));

    setBackground(Color.WHITE);

    setPickSupport(new FlowPickSupport());
    // Any press focuses the viewer, so the focused input map and its key bindings apply, and
    // removes the starter guide.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        // set focus to this viewer
        FlowViewer.this.focusViewer();

        clearFirstGuide();
      }
    });

    // Forgetting the click point on focus loss makes a later paste without a point fall back to
    // the default position instead of a stale spot.
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent event) {
        lastClickedPoint = null;
      }
    });

    // edge handler
    addMouseListener(edgeConnectionHandler);
    // Added ahead of the graph mouse and MouseHandler; MouseHandler checks isConsumed on
    // right-button releases, so a drag this handler consumed opens no node popup.
    addMouseMotionListener(edgeConnectionHandler);

    // Picking is driven by the left button; the second mask adds the platform menu key to it.
    PluggableGraphMouse pluggableMouse =
    new AdjustedPluggableGraphMouse();
    pluggableMouse.add(
      new FlowPickingGraphMousePlugin(InputEvent.BUTTON1_MASK
        , InputEvent.BUTTON1_MASK | UIUtility.MENU_KEY_MASK));

    this.setGraphMouse(pluggableMouse);

    // Handles clicks on nodes, comments, breakpoint icons, edges and empty ground, plus hovering
    // over comment icons.
    MouseHandler mouseHandler = new MouseHandler();
    addMouseListener(mouseHandler);
    addMouseMotionListener(mouseHandler);

    // Tooltips come from the flow state's error HTML and the node model; see ToolTipHandler.
    setToolTipFunction(new ToolTipHandler(flowModel.getState()));

    // Accepts dropped flow nodes, files and text; see DropTargetHandler.
    setDropTarget(new DropTarget(this, new DropTargetHandler()));

    // One action set per viewer; it also acts as selection, busy, breakpoint and node-model
    // listener once loadModel registers it.
    viewerActions = new ViewerActions(this);
    viewerActions.installActions(this, false, 0);

    InputMap inputMap = getInputMap();
    // The menu key with slash is mapped to the DISABLE key, the key under which ViewerActions
    // stores its Disable action.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH
      , UIUtility.MENU_KEY_MASK) , "DISABLE");

    // Applies the grid settings to the placeholder layout; loadModel repeats this after installing
    // each loaded layout.
    updateFlowSetting();

    // No layout manager, so any child component added to the viewer keeps the bounds it is given.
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
    // Repaint is turned off for the whole swap and turned back on in finally, even if a step below
    // throws.
    setRepaintEnabled(false);

    try {
      // Detaches the previous layout and the shared static listener registrations first, so
      // loading again does not leave this viewer registered twice.
      unloadModel();

      this.model = model;
      // Graph changes reach GraphEventHandler, which marks the flow dirty, repaints and forwards
      // them to the static listener queues.
      this.model.getGraph().addListener(graphEventHandler ,GraphEventType.ALL_SINGLE_EVENTS);
      // The picked state hears vertex removals from the loaded graph.
      this.model.getGraph().addListener(getPickedState() ,GraphEventType.VERTEX_REMOVAL);
      this.model.getGraph().addGraphEventHandler(graphEventHandler);
      // Selection events of this viewer are fed into the flow state.
      getPickedState().addSelectionEventHandler(flowModel.getState());

      // The layout is sized to the saved size before it is installed into the viewer.
      this.model.getLayout().initialize(this.model.getSize());
      setGraphLayout(this.model.getLayout());
      // The layout transform is reset and then shifted by the saved offset; with no saved offset
      // the view starts untranslated.
      layoutTransformer.setToIdentity();
      Point offset = this.model.getOffset();

      if (offset != null) {
        layoutTransformer.translate(offset.x, offset.y);
      }

      // A new factory per load, tied to this layout and selection; every edit recorded afterwards
      // comes from it.
      this.undoableEditFactory = new UndoableEditFactory(this.model ,getPickedState());

      // The layout's undo manager stores the edits, and this viewer as second listener refreshes
      // the undo and redo labels after each one.
      this.addUndoableEditListener(this.model.getUndoManager());
      this.addUndoableEditListener(this);

      updateFlowSetting();

      // checkSyntaxError is handed to addQuery as a lambda rather than called in this method.
      R.queryQueue().addQuery(() -> checkSyntaxError());

      // ViewerActions recomputes command states on selection changes, console busy changes,
      // breakpoints and node-model changes.
      this.getPickedState().addSelectionEventHandler(viewerActions);
      Rflow.getInstance().getConsole().addBusyListener(viewerActions);
      FlowNode.addNodeBreakpointChangeListener(viewerActions);
      FlowNode.addNodeModelChangeListener(viewerActions);

      // FlowNode keeps these listener lists statically for all nodes, so each handler below
      // filters by comparing the node's graph with this viewer's graph.
      FlowNode.addNodeModelChangeListener(this);
      FlowNode.addNodePropertyChangeListener(this);
      FlowNode.addNodeCommentListener(this);
      FlowNode.addNodeBreakpointChangeListener(this);

      // The event manager delivers flow-state and highlight events of all flows; both handlers
      // compare the event's state with this viewer's.
      EventManager.getInstance().registerEventHandler(FlowStateEvent.class, this);
      EventManager.getInstance().registerEventHandler(HighlightChangedEvent.class, this);

      // listen to file edits of the nodes
      for (FlowNode node : FlowUtil.getAllNodes(getGraph())) {
        // Nodes with a file-edit supplier get this viewer as handler so file-edit changes repaint
        // it; nodes added later are registered by GraphEventHandler.vertexAdded.
        FileEditSupplier supplier = node.getFileEditSupplier();
        if (supplier != null) {
          supplier.addFileEditEventHandler(this);
        }
      }

      // An empty loaded graph shows the centred starter text until the first mouse press.
      if (this.model.getGraph().getVertices().size() == 0) {
        showFirstGuide();
      }
    }
    finally {
      setRepaintEnabled(true);
    }
  }

  public void unloadModel() {
    // Layout-specific listeners are removed only when a layout is loaded; the removals after this
    // block run every time.
    if (this.model != null) {
      this.model.getGraph().removeListener(graphEventHandler ,GraphEventType.ALL_SINGLE_EVENTS);
      this.model.getGraph().removeListener(getPickedState() ,GraphEventType.VERTEX_REMOVAL);
      this.model.getGraph().removeGraphEventHandler(graphEventHandler);
      getPickedState().removeSelectionEventHandler(flowModel.getState());

      // The undo manager stops receiving edits before model is cleared.
      this.removeUndoableEditListener(this.model.getUndoManager());

      this.model = null;
    }

    // These removals run even when no layout was loaded, as on the first loadModel call.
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
      // getGraph reads the installed JUNG layout rather than model, so after model is cleared this
      // still visits the nodes of the layout being detached.
      FileEditSupplier supplier = node.getFileEditSupplier();
      if (supplier != null) {
        supplier.removeFileEditEventHandler(this);
      }
    }
  }


  /**
   * Reads GRID_DISTANCE2 and USE_GRID from the flow settings into the current layout and the
   * useGrid flag; called from the constructor and each loadModel.
   */
  public void updateFlowSetting() {
    FlowSettings flowSetting = this.getFlowModel().getFlowSetting();
    this.getGraphLayout().setGridDistance(flowSetting.getValue(FlowSettings.GRID_DISTANCE2).intValue());
    this.setUseGrid(flowSetting.getValue(FlowSettings.USE_GRID).booleanValue());
  }

  private void showFirstGuide() {
    if (this.firstGuide == null) {
      this.firstGuide = new FirstGuide();
    }

    // A reused guide still has its font refreshed, so a changed basic font size shows on the next
    // empty load.
    this.firstGuide.refreshFont();
    // Added as a pre-render paintable, so it is drawn beneath the graph on every paint until
    // removed.
    this.addPreRenderPaintable(this.firstGuide);
  }

  private void clearFirstGuide() {
    if (this.firstGuide != null) {
      // Removing and nulling makes the next empty load build a fresh guide.
      this.removePreRenderPaintable(this.firstGuide);
      this.firstGuide = null;
    }
  }

  /**
   * Builds node tooltips from the flow state first and the node model second; edges and other
   * points get none.
   */
  private static class ToolTipHandler implements ToolTipFunction {
    private FlowState state;

    ToolTipHandler(FlowState state) {
      this.state = state;
    }

    @Override
    public String getToolTipText(Vertex vertex) {
      FlowNode flowNode = (FlowNode)vertex;

      // A message from the flow state wins; null means the state has nothing for this node.
      String errorMessageHtml = this.state.getErrorMessageHtml(flowNode);

      // Without a state message, a node in UPDATE mode shows the update notice.
      if (errorMessageHtml == null &&
          flowNode.getModel().getNodeMode() == NodeModel.NodeMode.UPDATE) {
        return UIUtility.convertToHTML(
            Messages.getString("Message.node_update"));
      }

      // Otherwise model errors above NONE are listed; with none of these the result is null and no
      // tooltip is shown.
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
   * Synchronized write of the flag that loadModel clears and restores.
   */
  public synchronized void setRepaintEnabled(boolean repaintEnabled) {
    this.repaintEnabled = repaintEnabled;
  }

  /**
   * No repaint here; the ViewerActions instance registered in loadModel handles node-model changes
   * by refreshing its command states.
   */
  @Override
  public void nodeModelChanged(FlowNode node) {
  }

  @Override
  public void subflowNodeModelChanged(FlowNode node) {
    // Listener lists are static across all viewers, so only changes inside this viewer's graph
    // repaint; GraphEventHandler fires this for the box node when an edge inside its subflow
    // changes.
    if(getGraph() == node.getGraph()){
      repaint();
    }
  }

  @Override
  public void nodePropertyChanged(FlowNode node) {
    // Same graph filter as above, for property changes.
    if (getGraph() == node.getGraph()) {
      repaint();
    }
  }

  @Override
  public void nodeCommentChanged(FlowNode node, NodeComment before,
      NodeComment after) {
    // Comment edits and removals in this graph repaint, whether fired by editComment,
    // setCommentState or the comment actions.
    if (getGraph() == node.getGraph()) {
      repaint();
    }
  }

  @Override
  public void nodeBreakpointChanged(FlowNode node, int before, int after) {
    // Breakpoint changes repaint only the viewer whose graph holds the node.
    if(getGraph() == node.getGraph()){
      repaint();
    }
  }

  /**
   * Roll-over, flag and highlight changes of this viewer's flow are shown at once.
   */
  @Override
  public void flowStateChanged(FlowStateEvent evt) {
    // Compared by identity with this viewer's flow state.
    if (evt.getState() == getState()) {
      repaint();
    }
  }

  @Override
  public void onEvent(SimpleEvent event) {
    // Highlight events are broadcast; only those carrying this viewer's flow state repaint it.
    if (event instanceof HighlightChangedEvent && ((HighlightChangedEvent) event).getState() == getState()) {
      repaint();
    }
  }

  /**
   * A file edit of a node (e.g. its script file) was saved, changed or reloaded.
   */
  @Override
  public void fileEditStateChanged(FileEditEvent event) {
    // Repaints for a change in any registered node's file edit, without checking which node it
    // belongs to.
    repaint();
  }

  @Override
  public void undoableEditHappened(UndoableEditEvent e) {
    // This viewer listens to its own edit support, so every posted edit refreshes the enabled
    // states and labels of undo and redo.
    viewerActions.updateUndoState();
  }

  /**
   * The shared edit menu commands run the viewer's own undo, copy and paste actions; an action
   * that cannot act now is not offered.
   */
  @Override
  public Action getAction(String key) {
    // Keys other than the five cases below leave action null.
    Action action = null;
    switch (key) {
      case "MENU_ACTION_UNDO":
        action = viewerActions.get(ViewerActions.UNDO);
        break;
      case "MENU_ACTION_REDO":
        action = viewerActions.get(ViewerActions.REDO);
        break;
      case "MENU_ACTION_COPY":
        action = viewerActions.get(ViewerActions.COPY);
        break;
      case "MENU_ACTION_CUT":
        action = viewerActions.get(ViewerActions.CUT);
        break;
      case "MENU_ACTION_PASTE":
        action = viewerActions.get("PASTE");
        break;
    }
    return action != null && action.isEnabled() ? action : null;
  }

  /**
   * Bounds of the painted nodes in layout coordinates; empty when the graph has no node.
   */
  public Rectangle getPaintedArea() {
    // Unions each node's shape bounds moved to its layout location, truncated to ints. Example:
    // bounds (0,0,40,20) at (100,50) give (100,50,40,20); a second node at (200,50) widens the
    // union to (100,50,140,20).
    Rectangle area = null;
    for (FlowNode node : (Set<FlowNode>) getGraph().getVertices()) {
      Point2D location = getGraphLayout().getLocation(node);
      Rectangle r = node.getModel().getShape().getBounds();
      r.translate((int) location.getX(), (int) location.getY());
      area = area == null ? r : area.union(r);
    }
    return area == null ? new Rectangle() : area;
  }

  /**
   * Location of the node on this component (layout and view transforms applied).
   */
  public Point2D getLocation(FlowNode node) {
    // The layout location is converted through both transforms to component coordinates; the
    // comment hover popup uses this to place itself.
    return transform(getGraphLayout().getLocation(node));
  }

  public void addFlowViewerEventHandler(FlowViewerEventHandler handler) {
    flowViewerEventSupport.addEventHandler(handler);
  }

  public void removeFlowViewerEventHandler(FlowViewerEventHandler handler) {
    flowViewerEventSupport.removeEventHandler(handler);
  }

  public void setGraphLayout(Layout layout) {
    setGraphLayout(layout ,false);
  }

  /**
   * Taken from the installed layout, not from model, so it answers before loadModel as well,
   * returning the placeholder graph.
   */
  public FlowGraph getGraph() {
    return getGraphLayout().getGraph();
  }

  /**
   * The casts in these overrides rely on the types installed in the constructor.
   */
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
   * Posts the edit through the shared support, then marks the flow dirty for each significant
   * edit, including edits posted inside a beginUpdate group.
   */
  void fireUndoableEditUpdate(UndoableEdit edit) {
    undoableEditSupport.postEdit(edit);

    if (edit.isSignificant()) {
      this.getFlowModel().setDirty(true);
    }
  }

  /**
   * Static registration: a listener added here hears graph events from every viewer's loaded
   * graph.
   */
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
    // Skips nodes already done: without run, any node that already has cache data; with run, a
    // node whose cache data is valid. Example: a node with invalid cache data is skipped when run
    // is false but marked and run again when run is true.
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

        // Each node runs on its own, with objects cleared and the cache used.
        if (run) {
          FlowRunOption option = new FlowRunOption()
            .setClearObjects(true).setUseCache(true);

          getFlowModel().getExecutor().runNode(node, null, option);
        }
      }
      catch (IOException e) {
        // The first failure shows a dialog and stops; nodes handled before it stay marked and the
        // method returns false.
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

    // An empty array also returns true.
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
    // The group is opened even when no node qualifies and always closed in finally.
    undoableEditSupport.beginUpdate(new NamedCompoundEdit(editName));

    try {
      for (FlowNode node : nodes) {
        // A node without cache data is skipped; unless forced, so is one whose cache data is
        // invalid.
        if (!node.isCacheData() || (!force && !node.getCacheData().isValid())) {
          continue;
        }

        try {
          getFlowModel().getCacheHandler().removeCache(node, force, recordUndo);
        }
        catch (OperationFailedException e) {
          // A failure is shown as an error or warning dialog and the loop goes on; the clear-cache
          // edit below is still posted for that node when recordUndo is true.
          UIUtility.showErrorDialog(this, e.getMessage(), e.isWarning());
        }

        // Only with recordUndo is a clear-cache edit posted into the group.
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
    // NodeModelManager supplies the controller registered for the model class, which creates the
    // empty model.
    NodeModelController controller = NodeModelManager.getModelController(modelClass);
    NodeModel model = controller.createNewModel();

    // canUndoable is passed as addNode's needConnect, so true links the new node after a single
    // other selected node; addNode may swap the node in convertNode, so the returned node is the
    // one picked.
    FlowNode node = addNode(new FlowNode(model), position, canUndoable);
    getPickedState().setPicked(node);

    // Node types that edit in place open their editor right away.
    if (controller.canEditOnViewer()) {
      controller.editOnViewer(this, node);
    }
  }

  private void createOneLinerNode(Point2D position, boolean canUndoable) {
    // One-liner nodes are FreeNodeModel script nodes; a null position lets addNode place the node
    // itself.
    NodeModelController controller =
      NodeModelManager.getModelController(FreeNodeModel.class);

    NodeModel model = controller.createNewModel();

    FlowNode node = addNode(new FlowNode(model), position ,canUndoable);

    // With a code bar the controller edits the node on the viewer; without one a FlowViewerEvent
    // with code 0 goes to the registered handlers.
    if (getCodeBar() != null) {
      controller.editOnViewer(this, node);
    }
    else {
      flowViewerEventSupport.dispatchEvent(new FlowViewerEvent(this ,0));
    }
  }

  private void createLoopNode(LoopType type, Point2D position) {
    // Loop nodes are always connected after a single other selected node and get no in-place
    // editor.
    LoopNodeModel model = new LoopNodeModel(type);

    addNode(new FlowNode(model), position, true);
  }

  public void openNode(FlowNode node, boolean requestFocus, boolean explicitOpen) {
    // A null node or a model class with no registered controller does nothing.
    if (node == null) return;

    NodeModelController controller = NodeModelManager.getModelController(node.getModel().getClass());
    if (controller == null) return;

    // In-place editable types are edited on this viewer; all others are opened in a view.
    if (controller.canEditOnViewer()){
      controller.editOnViewer(this, node);
    }
    else {
      // The current flow is the node owning this viewer's graph, one level higher for a child
      // view; getViewOpenType compares it with the node to choose how to open.
      FlowNode parentNode = this.getGraph().getParentNode();

      if (this.isChildView) {
        parentNode = parentNode.getParentNode();
      }

      ViewOpenType openType = Rflow.mainView().getViewOpenType(node, parentNode, explicitOpen);

      // In a child view with preview opening on, the node's parent is opened and the node is
      // picked in whichever of that view's sub-viewers contains it; the first match ends the
      // search.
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

    /**
     * The text area is never added to the viewer; it is only stamped through the renderer's
     * CellRendererPane on each paint.
     */
    private JTextArea textArea = new JTextArea(
        Messages.getString("Flow.starter_guide"));

    public FirstGuide() {
      this.textArea.setForeground(new Color(64, 64, 64));
      // Background matches the viewer so the text area's box does not stand out against the
      // canvas.
      this.textArea.setBackground(FlowViewer.this.getBackground());
    }

    public void refreshFont() {
      FontSupport.setFont(textArea, Settings.BASIC_FONT_SIZE);
    }

    @Override
    public void paint(Graphics g) {
      Dimension dim = this.textArea.getPreferredSize();
      Dimension canvas = FlowViewer.this.getSize();

      // Centres the text in component coordinates. Example: an 800x600 viewer and a 300x100 text
      // give x = 250, y = 250.
      int x = canvas.width / 2 - dim.width / 2;
      int y = canvas.height / 2 - dim.height / 2;

      FlowViewer.this.getRenderer().getRendererPane().paintComponent(g,
        this.textArea, FlowViewer.this, x, y, dim.width, dim.height, true);
    }

    @Override
    public boolean useTransform() {
      // Returning false keeps the guide out of the zoom and pan transform, so it stays centred.
      return false;
    }
  }

  /**
   * Preview-only data: its nodes and DummyEdges are never added to the flow graph, and its
   * locations, filled by setTransparentConnection, are in layout coordinates.
   */
  static class TransparentGraph {
    private List<FlowNode> nodes = new ArrayList<FlowNode>();
    private List<DummyEdge> edges = new ArrayList<DummyEdge>();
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

	/**
	 * Shows a property view for the node in a close-only dialog on the main frame, sized 500 by
	 * 400.
	 */
	public void editProperty(FlowNode node) {
		NodePropertyView propertyView = new NodePropertyView(node);

		Page p = new Page(propertyView);
		PagesViewFactory.createCloseOnlyView(p)
				.showDialog(Rflow.mainFrame(), propertyView.getTitle(), false,
						new Dimension(500, 400));
	}

	public void undo() {
		// Works on the loaded layout's undo manager; the undo labels are refreshed whether or not
		// anything was undone.
		if (model.getUndoManager() != null) {
			if (model.getUndoManager().canUndo()) {
				model.getUndoManager().undo();
			}
			viewerActions.updateUndoState();
		}
	}

	public void redo() {
		// Mirror of undo for redo.
		if (model.getUndoManager() != null) {
			if (model.getUndoManager().canRedo()) {
				model.getUndoManager().redo();
			}
			viewerActions.updateUndoState();
		}
	}

	public void delete() {
		// A copy, so the set handed to the checks and to deleteNode stays fixed while deletion
		// unpicks the nodes.
		Set<FlowNode> nodes = new HashSet<FlowNode>(getPickedState().getPickedVertices());
		if (!nodes.isEmpty()) {
			// Nodes that belong to a task, and nodes open in a tab, each need an OK from a
			// confirmation; cancelling either stops the whole delete.
			if (Rflow.mainView().getTaskExplorer().isNode(nodes)) {
				if (JOptionPane.showConfirmDialog(this, Messages.getString("Message.confirm_task_remove") + "\n" + Messages.getString("Message.confirm_delete"), Messages.getString("Message.confirm"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
					return;
				}
			}
			if (Rflow.mainView().isTab(nodes)) {
				if (JOptionPane.showConfirmDialog(this, Messages.getString("Message.opening_node_on_delete") + "\n" + Messages.getString("Message.confirm_delete"), Messages.getString("Message.confirm"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
					return;
				}
			}

			// Each node and all its descendants are checked; a file edit with a protect count of
			// exactly one is offered for saving, and declining stops the delete before any node is
			// removed.
			for (FlowNode node : nodes) {
				Set<FlowNode> descendants = FlowUtil.getAllDescendants(node);
				descendants.add(node);
				for (FlowNode n : descendants) {
					FileEditSupplier supplier = n.getFileEditSupplier();
					FileEdit fileEdit = supplier == null ? null : supplier.getFileEdit();
					if (fileEdit != null && fileEdit.getProtectCount() == 1) {
						if (!FileEditUIUtilty.confirmAndSave(fileEdit)) {
							return;
						}
					}
				}
			}

			// Only after every check passes are the nodes removed.
			deleteNode(nodes.toArray(new FlowNode[] {}));
		} else {
			// With no picked nodes the picked edges are removed instead; with neither nothing
			// happens.
			final Set<FlowEdge> edges = getPickedState().getPickedEdges();
			if (edges.isEmpty()) {
				return;
			}
			deleteEdge(edges.toArray(new FlowEdge[edges.size()]));
		}
	}

	public void deleteNode(final FlowNode[] nodes) {

		// Nodes whose model is not modifiable stay in place; if none remain nothing is removed or
		// recorded.
		FlowNode[] deletableNodes = Arrays.stream(nodes).filter((n) -> n.getModel().isModifiable()).toArray(FlowNode[]::new);

		if (deletableNodes.length == 0) return;

		// All removals and reconnections below form one undo step named after the remove action.
		undoableEditSupport.beginUpdate(new NamedCompoundEdit(Messages.getString("Action.remove_node")));
		try {
		// Selection infos are read before removal because they describe each node's predecessor
		// and successor in the intact graph.
		NodeSelectionInfo[] infos = FlowUtil.getNodeSelectionInfos(deletableNodes, false);
		Set<FlowEdge> edges = new HashSet<FlowEdge>();

			for (FlowNode node : deletableNodes) {
				// Incident edges are collected before removeVertex drops them, so the delete edit
				// receives them along with the nodes.
				for (FlowEdge edge : (Set<FlowEdge>) node.getIncidentEdges()) {
					edges.add(edge);
			}

				getGraph().removeVertex(node);
		}

			// pick with false unpicks the removed nodes.
			getPickedState().pick(deletableNodes, false);

		fireUndoableEditUpdate(undoableEditFactory.createDeleteEdit(deletableNodes,
				edges.toArray(new FlowEdge[0])));

		// connect predecessors and successors
		for (NodeSelectionInfo info : infos) {
			// Bridges the gap: with A→B→C and B deleted, the info gives in A and out C, and a new
			// edge A→C is added if FlowUtil.isEdgeAddable allows it; a missing in or out side
			// skips the bridge.
			FlowNode in = info.getIn();
			FlowNode out = info.getOut();
			if (in == null || out == null) {
				continue;
			}
			FlowEdge e = new FlowEdge(in, out);
			if (FlowUtil.isEdgeAddable(e)) {
				getGraph().addEdge(e);
				fireUndoableEditUpdate(undoableEditFactory
						.createAddEdgeEdit(new FlowEdge[] { e }));
			}
		}
		} finally {
			undoableEditSupport.endUpdate();
		}

	}

	private void deleteEdge(FlowEdge[] edges) {
		// Clears the selection, removes each edge and posts one delete edit with no nodes; it is
		// not wrapped in a named group.
		getPickedState().clear();
		for (FlowEdge edge : edges) {
			getGraph().removeEdge(edge);
		}
		repaint();

		fireUndoableEditUpdate(undoableEditFactory.createDeleteEdit(null,
				edges));
	}

	public void cut() {
		copy_internal(true);
	}

	public void copy() {
		copy_internal(false);
	}

	private void copy_internal(boolean deletenodes) {
		// With the click point reset, a paste right after copying with no new click and no point
		// passed lands at the default (50,50).
		lastClickedPoint = null;
		// Mode 1 builds the clip from copies of the picked nodes and their internal edges,
		// anchored at (0,0); an empty selection gives null and nothing is copied.
		ViewLayout clip = getSubLayout(getPickedState().getPickedVertices(),
				new Point(0, 0), 1);

		if (clip != null) {
			String script = null;
			FlowSegment segment = FlowUtil
					.getFlowSegment(getPickedState().getPickedVertices());
			// An executable segment is also exported as R script text and carried next to the
			// layout in the transferable; otherwise the script is null.
			if (FlowUtil.isExecutable(segment)) {
				script = RScriptExporter.buildScript(getFlowModel()
						.getExecutor(), new NodeTaskEntry(segment.getEnd(),
						segment.getStart()));
			}

			Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(new LayoutTransferable(clip, script), null);

			// Cut removes through delete(), so its confirmation dialogs still apply after the clip
			// is already on the clipboard.
			if (deletenodes) {
				delete();
			}
		}

	}

	private void paste(Point p) {
		// Point fallback: the given point, else the last left-press point, else (50,50) in
		// component coordinates.
		if (p == null) {
			if (lastClickedPoint != null) {
				p = lastClickedPoint;
			} else {
				p = new Point(50, 50);
			}
		}
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Without flow nodes on the clipboard, plain text is pasted as a script node instead.
		if (!clipboard.isDataFlavorAvailable(LayoutDataFlavor.getInstance())) {
			pasteScript(p);
			return;
		}
		ViewLayout model;
		try {
			model =
					(ViewLayout) clipboard.getData(LayoutDataFlavor
							.getInstance());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"Failed to get flow nodes data from clipboard", e);
			return;
		}
		// Finds the clip node nearest the clip origin by squared distance; positions are shifted
		// so that this node, not the clip corner, lands on the target.
		double minD = Double.MAX_VALUE;
		Point2D firstNodePoint = new Point2D.Double(0, 0);
		Set<Vertex> vertices = model.getGraph().getVertices();
		for (Vertex v : vertices) {
			Point2D location = model.getLocation(v);
			double distFromSelected = location.distanceSq(0, 0);
			if (minD > distFromSelected) {
				firstNodePoint = location;
				minD = distFromSelected;
			}
		}

		// The target is converted to layout coordinates and snapped to the grid before the anchor
		// node's position, rounded half up, is added.
		Point target = new Point();
		target.setLocation(inverseTransform(p));
		target = getGraphLayout().getPointOnGrid(target.getX(), target.getY());
		target.translate((int) (firstNodePoint.getX() + 0.5),
				(int) (firstNodePoint.getY() + 0.5));
		// The step is the smallest grid multiple not below 50. Example: grid 20 leaves remainder
		// 10 and gives step 50 - 10 + 20 = 60; grid 25 leaves remainder 0 and gives step 50.
		int spacing = 50;
		int r = spacing % getGraphLayout().getGridDistance();

		int step = r == 0 ? spacing : spacing - r
				+ getGraphLayout().getGridDistance();

		// move down until no existing node occupies the target position
		for (;;) {
			// Occupied means an existing node's location equals the target after truncating both
			// coordinates to ints.
			boolean duplicate = false;

			for (Object o : getGraph().getVertices()) {
				Vertex v = (Vertex) o;
				Point2D pos = getGraphLayout().getLocation(v);

				if ((int) pos.getX() == (int) target.getX()
						&& (int) pos.getY() == (int) target.getY()) {
					duplicate = true;
					break;
				}
			}

			if (!duplicate) {
				break;
			}

			target.setLocation(target.getX(), target.getY() + step);
		}

		// Removes the anchor offset again, so the clip origin is placed such that the anchor node
		// sits on the free target.
		target.translate(-(int) (firstNodePoint.getX() + 0.5),
				-(int) (firstNodePoint.getY() + 0.5));

		// The result is written into p itself, converted back to component coordinates for
		// addSubLayout.
		p.setLocation(transform(target));
		// Pasted nodes are copies; non-modifiable nodes and edges touching them are left out.
		final Set<FlowNode> nodes = addSubLayout(model, p, true, true, null, null);
		// The selection is replaced by the pasted nodes between startAdjusting and endAdjusting,
		// with endAdjusting in finally.
		getPickedState().startAdjusting();
		try {
			getPickedState().clearPickedVertices();
			getPickedState().pick(nodes, true);
		} finally {
			getPickedState().endAdjusting();
		}
	}

	private void pasteScript(Point p) {
		// Reads clipboard text and makes one unconnected script node; a read failure is logged and
		// an empty text ignored.
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
			return;
		}
		String model;
		try {
			model = (String) clipboard.getData(DataFlavor.stringFlavor);
			// Platform line separators become \n, so the stored script uses one separator on every
			// system.
			if (!"\n".equals(IOUtils.LINE_SEPARATOR)) {
				model = StringUtils.replace(model, IOUtils.LINE_SEPARATOR, "\n");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to get strings from clipboard", e);
			return;
		}

		if (model.isEmpty()) {
			return;
		}

		// A null p lets addNode place the node itself at (50,50), moved down past overlaps.
		addNode(new FlowNode(new FreeNodeModel(model)), p, false);
	}

	public void selectAll() {
		// pick with true adds every vertex of the graph to the selection.
		getPickedState().pick(getGraph().getVertices(), true);
	}

	public FlowNode addNode(FlowNode node, Point2D point, boolean needConnect) {
		// convertNode may replace the node, so callers must use the returned node.
		node = convertNode(node);

		// The location is initialised before addVertex; the final position is set further down.
		getGraphLayout().initLocation(node);
		getGraph().addVertex(node);

		// The add-node edit and any connection edits from connectNode share one compound, ended
		// and posted once at the end.
		CompoundEdit edit = new DefaultUndoableEdits.NewNodeEdit();
		edit.addEdit(undoableEditFactory.createAddNodeEdit(node));

		// autoPlace is decided before connecting, so a point derived from the predecessor still
		// counts as automatic placement.
		boolean autoPlace = point == null;
		FlowNode in = null;
		if (needConnect) {
			in = connectNode(node, edit, false);

			// With no point, a connected node goes 100 component pixels right of its predecessor;
			// with no predecessor either, it goes to (50,50).
			if (point == null && in != null) {
				point = transform(getGraphLayout().getLocation(in));
				point.setLocation(point.getX() + 100, point.getY());
			}
		}

		if (point == null) {
			point = new Point(50, 50);
		}

		// The component point is turned into layout coordinates; with the grid on, the node is
		// snapped.
		Point2D target = inverseTransform(point);
		if (isUseGrid()) {
			getGraphLayout().forceMoveOnGrid(node, target.getX(),
					target.getY());
		} else {
			getGraphLayout().forceMove(node, target.getX(), target.getY());
		}
		// Only automatically placed nodes are moved down 80 layout units at a time, without grid
		// snapping, until their shape bounds overlap no other node.
		if (autoPlace) {
			while (intersects(node)) {
				target.setLocation(target.getX(), target.getY() + 80);
				getGraphLayout().forceMove(node, target.getX(),
						target.getY());
			}
		}
		repaint();

		edit.end();
		fireUndoableEditUpdate(edit);
		return node;
	}

	public Set<FlowNode> addSubLayout(ViewLayout model, Point p) {
		// Copies the layout's nodes and edges, keeping non-modifiable ones, with positions taken
		// from the layout's own offset.
		return addSubLayout(model, p, false, true, null, null);
	}

	public Set<FlowNode> addSubLayout(ViewLayout model, Point p,
			boolean justTransation, boolean copyNodes, Map<FlowNode, FlowNode> map,
			Point offset) {
		// A null p centres the layout vertically at the left edge. Example: a 600-high viewer and
		// a 200-high layout give p = (0, 200).
		if (p == null) {
			int y = getSize().height / 2 - model.getSize().height / 2;
			p = new Point(0, y);
		}

		// The map links each source node to the node added here; the drop handler passes its own
		// map to find the copies of the first and last dragged nodes.
		if (map == null) {
			map = new HashMap<FlowNode, FlowNode>();
		}

		FlowGraph subGraph = model.getGraph();
		Set<FlowNode> nodes =
				new HashSet<FlowNode>(subGraph.getVertices().size());
		for (FlowNode node : (Set<FlowNode>) subGraph.getVertices()) {

			// justTransation skips nodes whose model is not modifiable, and later every edge that
			// touches one.
			if (justTransation && !node.getModel().isModifiable()) {
				continue;
			}

			// Nodes are copied when copyNodes is set, then passed through convertNode like any
			// added node.
			FlowNode n = convertNode(copyNodes ? node.copy() : node);

			getGraphLayout().initLocation(n);
			getGraph().addVertex(n);
			nodes.add(n);
			map.put(node, n);
			
			Point2D location;
			// Without an explicit offset the layout's offset location is used; with one, the plain
			// layout location plus that offset.
			if (offset == null) {
				location = model.getOffsetLocation(node);
			} else {
				Point2D layoutLocation = model.getLocation(node);
				location = new Point2D.Double((double) offset.x + layoutLocation.getX(), (double) offset.y + layoutLocation.getY());
			}
			// p is added in component coordinates and the sum converted to layout coordinates.
			location = inverseTransform(new Point2D.Double(location.getX() + p.getX(), location.getY() + p.getY()));
			getGraphLayout().forceMove(n, location.getX(), location.getY());

		}

		Set<FlowEdge> edges = new HashSet<FlowEdge>(subGraph.getEdges().size());
		for (FlowEdge edge : (Set<FlowEdge>) subGraph.getEdges()) {
			if (justTransation
					&& (!edge.getSource().getModel().isModifiable() || !edge
							.getDest().getModel().isModifiable())) {
				continue;
			}
			// Copied edges link the mapped copies; otherwise the original edge objects are added
			// to this graph.
			if (copyNodes) {
				FlowEdge e =
						(FlowEdge) getGraph().addEdge(new FlowEdge(map.get(edge.getSource()), map.get(edge.getDest())));
				edges.add(e);
			} else {
				FlowEdge e = (FlowEdge) getGraph().addEdge(edge);
				edges.add(e);
			}
		}

		// One add-sublayout edit covers all added nodes and edges; nothing is recorded when no
		// node was added.
		if (nodes.size() > 0) {
			fireUndoableEditUpdate(undoableEditFactory
					.createAddSublayoutEdit(nodes.toArray(new FlowNode[0]),
							edges.toArray(new FlowEdge[0])));
		}

		return nodes;
	}

	public ViewLayout getSubLayout(Collection<FlowNode> c, Point p,
			int getSublayoutMode) {
		// Null for an empty collection.
		if (c.size() < 1) {
			return null;
		}
		// mode 1 copies the nodes, mode 2 makes full copies; any other mode uses the nodes themselves
		boolean copied =
				getSublayoutMode == 1
						|| getSublayoutMode == 2;
		Map<FlowNode, FlowNode> map = new HashMap<FlowNode, FlowNode>();
		FlowGraph graph;
		// Copies get a fresh graph holding only edges whose both ends are in c; without copying,
		// the new layout shares this viewer's graph.
		if (copied) {
			graph = new FlowGraph();
			for (FlowNode node : c) {
				FlowNode n =
						getSublayoutMode == 2 ? node
								.fullCopy() : node.copy();
				graph.addVertex(n);
				map.put(node, n);
			}
			for (FlowEdge edge : (Set<FlowEdge>) getGraph().getEdges()) {
				if (!c.containsAll(edge.getIncidentVertices())) {
					continue;
				}
				graph.addEdge(new FlowEdge(map.get(edge.getSource()), map.get(edge.getDest())));
			}
		} else {
			graph = getGraph();
		}
		FlowLayout m = getGraphLayout();
		// The bounds' top-left corner is snapped down to the grid and all locations are shifted by
		// it. Example: a rectangle at (130,75) with grid 20 gives (120,60), so a node at (140,90)
		// is stored at (20,30).
		Rectangle r = m.getVertexRect(c);
		int gridDistance = m.getGridDistance();
		Point minPointOnGrid = new Point(r.x - r.x % gridDistance, r.y - r.y
				% gridDistance);
		FlowLayout newModel = new FlowLayout(graph);
		for (FlowNode node : c) {
			Point2D location = m.getLocation(node);
			// Nodes with no layout location are left out of the new layout.
			if (location == null) {
				continue;
			}
			Vertex vertex = copied ? map.get(node) : (Vertex) node;
			newModel.addVertex(vertex, location.getX() - minPointOnGrid.getX(),
					location.getY() - minPointOnGrid.getY());
		}
		Dimension size;
		Point point;
		// With p, the size is the bounds grown by p on every side and p becomes the offset.
		// Example: 200x100 bounds and p = (10,5) give 220x110.
		if (p != null) {
			r.grow(p.x, p.y);
			size = new Dimension((int) r.getWidth(), (int) r.getHeight());
			point = new Point(p.x, p.y);
		} else {
			// Without p, the size is the viewer's and the offset is the snapped corner relative to
			// the layout point shown at the component's top-left.
			size = getSize();
			Point2D p2 = inverseTransform(new Point2D.Float(0, 0));
			point = new Point(minPointOnGrid.x - (int) p2.getX(), minPointOnGrid.y - (int) p2.getY());
		}

		return new ViewLayout(newModel, size, point);

	}

	private FlowNode convertNode(FlowNode node) {
		// Only UINodeModel nodes change: one wrapping an RScript operation becomes a FreeNodeModel
		// node holding the operation's script text, and any other operation is configured for flow
		// use in place.
		if (node.getModel() instanceof UINodeModel) {
			Operation model =
					((UINodeModel) node.getModel()).getModel();
			if (model instanceof RScript) {
				try {
					Operation script = model;
					FreeNodeModel freeNodeModel =
							new FreeNodeModel(script
									.getRScript(false, false,
											PreviewOption.OFF));
					node = new FlowNode(freeNodeModel);

				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Internal Error", e);
				}
			} else {
				model.configureForFlow();
			}
		}
		return node;
	}

	private void connectNode(final FlowNode node) {
		// User-facing wrapper: the connection edits form one named step, and a refused connection
		// shows a warning.
		CompoundEdit edit = new NamedCompoundEdit(Messages.getString("Action.new_edge"));
		connectNode(node, edit, true);
		edit.end();
		fireUndoableEditUpdate(edit);
	}

	private FlowNode connectNode(FlowNode node, CompoundEdit edit, boolean userMode) {
		SubflowState state = getPickedState();
		// Connects only when exactly one node is picked, it is not the new node and both are
		// connectable; the new node ends up picked either way, and the predecessor or null is
		// returned.
		if (state.getPickedVertices().size() == 1 && !state.isPicked(node)
				&& node.getModel().isConnectable()) {
			FlowNode picked = state.getPickedVertices().iterator().next();
			if (picked.getModel().isConnectable()) {
				connectNode(picked, node, edit, userMode);
				state.setPicked(node);
				return picked;
			}
		}
		state.setPicked(node);
		return null;
	}

	private void connectNode(FlowNode from, FlowNode to) {
		// Same as the single-node form, but from an explicit source; used by edge dragging.
		CompoundEdit edit = new NamedCompoundEdit(Messages.getString("Action.new_edge"));
		connectNode(from, to, edit, true);
		edit.end();
		fireUndoableEditUpdate(edit);
	}

	private void connectNode(FlowNode from, FlowNode to, CompoundEdit edit, boolean userMode) {
		// An existing edge from source to target is left as it is, with nothing recorded.
		if (to.getPredecessors().contains(from)) {
			return;
		}
		FlowEdge edge = new FlowEdge(from, to);
		// makeEdgeAddable may already have removed edges and recorded them in edit; a refusal
		// warns only in user mode.
		if (makeEdgeAddable(edge, edit)) {
			getGraph().addEdge(edge);
			repaint();
			edit.addEdit(undoableEditFactory
					.createAddEdgeEdit(new FlowEdge[] { edge }));
		} else if (userMode) {
			UIUtility.showWarningDialog(this,
					Messages.getString("Error.unable_to_add"));
		}
	}

	private boolean makeEdgeAddable(FlowEdge edge, CompoundEdit edit) {
		// A tunnel out node cannot be a source and a tunnel in node cannot be a target; both ends
		// must be connectable and belong to a graph.
		FlowNode from = edge.getSource();
		if (from.getModel() == TunnelNodeModel.outModel
				|| !from.getModel().isConnectable()) {
			return false;
		}
		FlowNode to = edge.getDest();
		if (to.getModel() == TunnelNodeModel.inModel
				|| !to.getModel().isConnectable()) {
			return false;
		}
		if (from.getGraph() == null || to.getGraph() == null) {
			return false;
		}
		// When FlowUtil.checkLoop reports false and the target already leads straight to the
		// source, that reverse edge is removed so the new edge flips the direction; any other
		// false result refuses.
		boolean noLoop = FlowUtil.checkLoop(from, to);
		if (!noLoop && to.getSuccessors().contains(from)) {
			FlowEdge e = (FlowEdge) to.findEdge(from);
			if (e == null) {
				return false;
			}
			to.getGraph().removeEdge(e);
			edit.addEdit(undoableEditFactory.createDeleteEdit(null,
					new FlowEdge[] { e }));
		} else {
			if (!noLoop) {
				return false;
			}
		}

		// This path leaves the target with a single incoming edge: all its in-edges are removed
		// and recorded. Example: with A→B, connecting C→B removes A→B first.
		if (to.inDegree() > 0) {
			FlowGraph subGraph = to.getGraph();
			Set<FlowEdge> es = new HashSet<FlowEdge>();
			for (FlowEdge e : (Set<FlowEdge>) to.getInEdges()) {
				subGraph.removeEdge(e);
				es.add(e);
			}
			edit.addEdit(undoableEditFactory.createDeleteEdit(null,
					es.toArray(new FlowEdge[0])));
		}
		return true;
	}

    private boolean intersects(Vertex v) {
        // Compares the vertex's shape bounds at its transformed location with those of every other
        // vertex; a vertex without a location counts as no overlap. Example: with shape bounds
        // (0,0,40,20), nodes at (50,50) and (50,60) overlap, at (50,50) and (50,80) they do not.
        Point2D p = layoutTransform(getGraphLayout().getLocation(v));
        if (p == null) {
            return false;
        }
        Shape shape = getRenderer().getVertexShapeFunction().getShape(v);
        Rectangle boundRect = AffineTransform.getTranslateInstance(p.getX(), p.getY()).createTransformedShape(shape)
                .getBounds();
        for (Iterator i = getGraph().getVertices().iterator(); i.hasNext();) {
            Vertex v1 = (Vertex) i.next();
            if (v.equals(v1)) {
                continue;
            }
            shape = getRenderer().getVertexShapeFunction().getShape(v1);
            p = layoutTransform(getGraphLayout().getLocation(v1));
            if (p == null) {
                continue;
            }
            AffineTransform at = AffineTransform.getTranslateInstance(p.getX(), p.getY());
            shape = at.createTransformedShape(shape);
            Rectangle rect = shape.getBounds();
            if (boundRect.intersects(rect)) {
                return true;
            }
        }
        return false;
    }

    private void importScript(final Point p) {
        // Reads a chosen R file with the platform default charset into one script node;
        // cancelling, a read error or an empty file adds nothing.
        String script = null;
        FileFilter[] filters = { FileFilterFactory.createRFileFilter() };
        File file = UIUtility.chooseOpenFile(Messages.getString("Message.open"),
                WorkingDirectory.getWorkingDirectory(), filters, this);
        if (file != null) {
            try {
                @SuppressWarnings("deprecation")
                LineIterator iter = FileUtils.lineIterator(file, Charset.defaultCharset().name());
                try {
                    StringBuilder sb = new StringBuilder();
                    // Each line is followed by \n, so a file without a final newline still ends
                    // with one.
                    while (iter.hasNext()) {
                        sb.append(iter.nextLine());
                        sb.append('\n');
                    }
                    script = sb.toString();
                } finally {
                    iter.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
        if (script == null || script.isEmpty()) {
            return;
        }

        // The node is not connected; a null p lets addNode place it.
        addNode(new FlowNode(new FreeNodeModel(script)), p, false);
    }

    /**
     * R構文エラー判定を行う。
     * 
     */
    private void checkSyntaxError() {
        // Walks all nodes breadth-first, appending the graphs of every subflow node found, checks
        // each node for R syntax and value errors, then repaints once.
        Deque<Vertex> vertexList = getGraph().getVertexList();
        while (!vertexList.isEmpty()) {
            FlowNode node = (FlowNode) vertexList.poll();
            flowModel.getState().checkRSyntax(node);
            flowModel.getState().checkValueError(node);
            if (node.getModel().isSubflow()) {
                SubflowNodeModel model = (SubflowNodeModel) node.getModel();
                for (FlowGraph g : model.getGraphs()) {
                    vertexList.addAll(g.getVertexList());
                }
            }
        }
        repaint();
    }

    public void editComment(final FlowNode node) {
        // Nothing happens when the node has no layout location.
        NodeComment comment = node.getComment();
        Point2D loc = getGraphLayout().getLocation(node);
        if (loc == null) {
            return;
        }

        final Point2D point = layoutTransform(loc);

        // The listener copies the comment when editing starts; on focus loss it ends editing,
        // records an undo edit and fires a change only if the comment differs from that copy,
        // deletes a blank comment, and removes itself so each edit installs a fresh listener.
        final FocusListener focusListener = new FocusAdapter() {
            private NodeComment oldComment = node.getComment().copy();

            @Override
            public void focusLost(FocusEvent e) {
                comment.setEditing(false);
                NodeComment newComment = node.getComment();
                if (!oldComment.equals(newComment)) {
                    fireUndoableEditUpdate(undoableEditFactory.createNodeCommentChangeEdit(node, oldComment));
                    FlowNode.fireNodeCommentChanged(node, oldComment, node.getComment());
                }
                if (StringUtils.isBlank(newComment.getText())) {
                    newComment.removeComment();
                }
                e.getComponent().removeFocusListener(this);
            }
        };
        // The comment component is created before edit places it at the node's transformed
        // location, and the listener is attached last.
        comment.createComment();
        comment.edit(this, point);
        comment.setEditing(true);
        comment.getCommentComponent().addFocusListener(focusListener);
    }

    public void setCommentState(FlowNode node, String state) {
        // Only a different state is recorded: the comment is copied before the change and the copy
        // goes into the undo edit.
        NodeComment comment = node.getComment();
        if (!comment.getState().equals(state)) {
            NodeComment oldComment = node.getComment().copy();
            comment.setState(state);
            fireUndoableEditUpdate(undoableEditFactory.createNodeCommentChangeEdit(node, oldComment));
            FlowNode.fireNodeCommentChanged(node, oldComment, node.getComment());
        }
    }

    public void setTransparentConnection(FlowNode target, List<FlowNode> srcNodes) {
        // The previous preview is always dropped first; a null target or list also clears the
        // connect target.
        transparentGraph.clear();
        if (target == null || srcNodes == null) {
            getPickedState().clearConnectTargetNode();
        } else {
            getPickedState().setConnectTargetNode(target);
            transparentGraph.addNodes(srcNodes);
            // Nodes are laid out in a row. The first goes 80 px to the right of target, and each
            // next one 80 px to the right of the previous node's preview location.
            for (int i = 0; i < srcNodes.size(); i++) {
                // Example: a target at (200,100) puts the first dragged node at (280,100) and the
                // second at (360,100), each linked by a DummyEdge to the one before.
                FlowNode srcNode = srcNodes.get(i);
                if (i == 0) {
                    transparentGraph.addEdge(new DummyEdge(target, srcNode));
                    Point2D p = getGraphLayout().getLocation(target);
                    transparentGraph.setLocation(srcNode, new Point((int) p.getX() + 80, (int) p.getY()));
                } else {
                    FlowNode prev = srcNodes.get(i - 1);
                    transparentGraph.addEdge(new DummyEdge(prev, srcNode));
                    Point2D p = transparentGraph.getLocation(prev);
                    transparentGraph.setLocation(srcNode, new Point((int) p.getX() + 80, (int) p.getY()));
                }
            }
        }
    }

    public void dropOnConnection(FlowNode node, Point2D location) {
        // Needs a connect target from an earlier drag-over; without one nothing happens.
        SubflowState ps = getPickedState();
        if (ps.getConnectTargetNode() == null) {
            return;
        }

        // Picking the target first makes connectNode below link from it, since it becomes the only
        // picked node.
        ps.setPicked(ps.getConnectTargetNode());
        Point2D targetLoc = getGraphLayout().getLocation(ps.getConnectTargetNode());

        getUndoableEditSupport().beginUpdate(new NamedCompoundEdit(Messages.getString("Action.move_node")));
        try {
            // The node goes 80 layout units right of the target, and the move edit records the
            // given location as the node's previous position.
            getGraphLayout().forceMove(node, targetLoc.getX() + 80, targetLoc.getY());
            Map locations = new HashMap(1);
            locations.put(node, location);
            fireUndoableEditUpdate(undoableEditFactory.createMoveNodeEdit(locations));

            // connect to target node
            connectNode(node);
            ps.setPicked(node);
        } finally {
            getUndoableEditSupport().endUpdate();
        }
        // The preview and connect target are cleared after the group closes.
        getPickedState().clearConnectTargetNode();
        transparentGraph.clear();
        repaint();
    }

    /**
     * Two ways to draw an edge: a right-button drag from a node, or edge mode started by
     * startEdgeConnection, where the next release with the pointer over another connectable node
     * connects to it.
     */
    private class EdgeConnectionHandler extends MouseAdapter {
        private FlowNode srcNode;
        private FlowNode destNode;
        private boolean edgeMode;

        public FlowNode getSrcNode() {
            return srcNode;
        }

        public FlowNode getDestNode() {
            return destNode;
        }

        /**
         * True while the destination is still the start node, which connects nothing.
         */
        public boolean isLoop() {
            return srcNode != null && srcNode == destNode;
        }

        public void startEdgeConnection(FlowNode srcNode) {
            // Edge mode starts only from a connectable node; the destination is cleared until the
            // pointer moves.
            if (srcNode != null && srcNode.getModel().isConnectable()) {
                this.srcNode = srcNode;
                destNode = null;
                edgeMode = true;
            }
        }

        private void updateDest(MouseEvent e) {
            FlowViewer vv = (FlowViewer) e.getSource();

            // The destination is the connectable vertex under the pointer, else null.
            Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
            FlowNode v = (FlowNode) vv.getPickSupport().getVertex(ivt_p.getX(), ivt_p.getY());
            if (v != null && v.getModel().isConnectable()) {
                destNode = v;
            } else {
                destNode = null;
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            FlowNode v = null;
            // A right press on a connectable node starts a drag with source and destination both
            // that node, and is consumed.
            if (UIUtility.isRightMouseButton(e)) {
                FlowViewer vv = (FlowViewer) e.getSource();

                Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
                v = (FlowNode) vv.getPickSupport().getVertex(ivt_p.getX(), ivt_p.getY());
                if (v != null && v.getModel().isConnectable()) {
                    srcNode = destNode = v;
                    e.consume();
                }
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // While dragging from a source, the destination follows the pointer and the event is
            // consumed.
            if (srcNode != null) {
                updateDest(e);
                e.consume();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (srcNode != null) {
                // Connects only to another node with both still in a graph; CreateEdge runs first
                // with the gesture name, then connectNode records the edge and the destination is
                // picked.
                if (destNode != null && !isLoop() && srcNode.getGraph() != null && destNode.getGraph() != null) {
                    new CreateEdge().doAction(edgeMode ? "EdgeMode" : "RightDrag");
                    connectNode(srcNode, destNode);
                    getPickedState().setPicked(destNode);
                }
                if (!isLoop()) {
                    // EdgeModeでの Loopの場合イベントがバブリングしてしまうことへの対処
                    e.consume();
                }
            }
            // Every release ends the gesture and leaves edge mode, whether or not it connected.
            srcNode = null;
            destNode = null;
            edgeMode = false;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // In edge mode each pointer move updates the destination and repaints.
            if (edgeMode) {
                updateDest(e);
                FlowViewer.this.repaint();
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (edgeMode) {
                FlowViewer.this.repaint();
            }
        }

        /**
         * Its body is empty; doAction is called on it only with the gesture name, so it adds
         * nothing beyond what LoggableAction does with that call.
         */
        private class CreateEdge extends LoggableAction {
            /*
             * (non-Javadoc)
             * 
             * @see com.cysalix.rflow.ui.common.component.LoggableAction#action(java.awt.event.ActionEvent)
             */
            @Override
            public void action(ActionEvent e) {
            }
        }
    }

    /**
     * Handles clicks, presses, releases and hovering; its three action sets are created once and
     * retargeted for each popup.
     */
    private class MouseHandler extends MouseAdapter {
        private final OnNodeActions onNodeActionManager = new OnNodeActions();
        private final OnCommentActions onCommentActions = new OnCommentActions();
        private final OnBreakpointActions onBreakpointActions = new OnBreakpointActions();

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            // Passes the click to the node model as a point relative to the node's location.
            // Example: a node at (100,50) clicked at (112,60) gets (12,10).
            FlowViewer vv = (FlowViewer) e.getSource();
            Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
            FlowNode v = (FlowNode) vv.getPickSupport().getVertex(ivt_p.getX(), ivt_p.getY());
            if (v == null) {
                return;
            }

            Point2D location = vv.layoutTransform(vv.getGraphLayout().getLocation(v));
            Point p = new Point((int) (ivt_p.getX() - location.getX()), (int) (ivt_p.getY() - location.getY()));
            v.getModel().mouseClicked(vv, v, p);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // A left press stores the point for paste and node creation, and picks the node whose
            // comment was pressed.
            if (UIUtility.isLeftMouseButton(e)) {
                lastClickedPoint = e.getPoint();
                viewerActions.setPoint(e.getPoint());

                FlowViewer vv = (FlowViewer) e.getSource();
                Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
                FlowNode commentNode = vv.getPickSupport().getComment(ivt_p.getX(), ivt_p.getY());
                if (commentNode != null) {
                    vv.getPickedState().setPicked(commentNode);
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Hit order: breakpoint icon, comment icon, comment body, node, edge, then empty
            // ground; a hit that handles the button returns before the later checks.
            FlowViewer vv = (FlowViewer) e.getSource();
            Point2D ivt_p = vv.inverseViewTransform(e.getPoint());

            FlowNode breakpointNode = vv.getPickSupport().getBreakpointIcon(ivt_p.getX(), ivt_p.getY());
            if (breakpointNode != null) {
                if (UIUtility.isRightMouseButton(e)) {
                    onBreakpointActions.showPopup(vv, breakpointNode, (int) ivt_p.getX(), (int) ivt_p.getY());
                    return;
                } else if (UIUtility.isLeftMouseButton(e)) {
                    // A left click sets breakpoint state 1 when isFirstBreakpointEnabled is true
                    // and 2 otherwise; the popup's remove action sets 0.
                    breakpointNode.setBreakpointState(breakpointNode.isFirstBreakpointEnabled() ? 1 : 2);
                    return;
                }
            }

            FlowNode commentIconNode = vv.getPickSupport().getCommentIcon(ivt_p.getX(), ivt_p.getY());
            // On the comment icon only the right button is handled; other buttons fall through to
            // the checks below.
            if (commentIconNode != null) {
                if (UIUtility.isRightMouseButton(e)) {
                    NodeComment comment;
                    comment = commentIconNode.getComment();
                    onCommentActions.showPopup(vv, commentIconNode, comment, (int) ivt_p.getX(), (int) ivt_p.getY());
                    return;
                }
            }

            // On a comment body: middle click or the close button closes it, a double left click
            // edits it, a right click opens its menu; any button returns here so the node beneath
            // is not handled.
            FlowNode commentNode = vv.getPickSupport().getComment(ivt_p.getX(), ivt_p.getY());
            if (commentNode != null) {
                NodeComment comment;
                comment = commentNode.getComment();

                Point2D loc = getGraphLayout().getLocation(commentNode);
                if (loc == null) {
                    return;
                }
                Point2D point = vv.layoutTransform(loc);
                if (UIUtility.isMiddleMouseButton(e)) {
                    vv.setCommentState(commentNode, "closed");
                } else if (UIUtility.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    editComment(commentNode);
                } else if (UIUtility.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    if (comment.getCloseButtonRect((int) point.getX(), (int) point.getY()).contains(ivt_p)) {
                        vv.setCommentState(commentNode, "closed");
                    }
                } else if (UIUtility.isRightMouseButton(e)) {
                    onCommentActions.showPopup(vv, commentNode, comment, (int) ivt_p.getX(), (int) ivt_p.getY());
                }
                return;
            }

            FlowNode v = (FlowNode) vv.getPickSupport().getVertex(ivt_p.getX(), ivt_p.getY());
            Edge edge = vv.getPickSupport().getEdge(ivt_p.getX(), ivt_p.getY());
            if (v != null) {
                onNodeActionManager.setState(vv, v);
                if (UIUtility.isLeftMouseButton(e)) {
                    // Modifier tests compare exactly, so shift with left selects an interval only
                    // when no other modifier is held.
                    if (e.getModifiers() == (InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK)) {
                        SubflowState state = vv.getPickedState();
                        state.selectInterval(v);
                    } else if (e.getClickCount() == 2) {
                        // A double click with the menu key opens the node with explicitOpen true.
                        boolean isSameDirectory = (e.getModifiers() & UIUtility.MENU_KEY_MASK) == UIUtility.MENU_KEY_MASK;
                        openNode(v, false, isSameDirectory);
                    } else if (e.getModifiers() == (InputEvent.BUTTON1_MASK | InputEvent.ALT_MASK)) {
                        ((LoggableAction) onNodeActionManager.get("CREATE_EDGE")).doAction("Alt+LeftClick");
                    }
                } else if (UIUtility.isMiddleMouseButton(e)) {
                    ((LoggableAction) onNodeActionManager.get("CREATE_EDGE")).doAction("MiddleClick");
                } else if (UIUtility.isRightMouseButton(e)) {
                    // A right release the edge handler consumed, which it does for any drag that
                    // ended off its start node, opens no menu; otherwise an unpicked node is
                    // picked before its popup.
                    if (e.isConsumed()) {
                        // DO NOTHING
                    } else {
                        if (!getPickedState().isPicked(v)) {
                            getPickedState().setPicked(v);
                        }
                        onNodeActionManager.showPopup(vv, vv, v, (int) ivt_p.getX(), (int) ivt_p.getY());
                    }
                }
            } else if (edge != null) {
                if (UIUtility.isRightMouseButton(e)) {
                    // Right-clicking an edge picks it and offers only its removal.
                    getPickedState().setPicked(edge);
                    JMenuItem removeEdge = new JMenuItem(new RemoveEdge(vv));
                    JPopupMenu popup = new JPopupMenu();
                    popup.add(removeEdge);
                    popup.show(vv, (int) ivt_p.getX(), (int) ivt_p.getY());
                }
            } else {
                if (UIUtility.isLeftMouseButton(e)) {
                    // On empty ground a double left click creates a script node at the click, and
                    // a right click opens the ground menu with the script-node action tagged as
                    // coming from the context menu.
                    if (e.getClickCount() == 2) {
                        viewerActions.setPoint(e.getPoint());
                        ((LoggableAction) viewerActions.get("CREATE_SCRIPT_NODE")).doAction("DoubleClick");
                    }
                } else if (UIUtility.isRightMouseButton(e) && !e.isConsumed()) {
                    ((LoggableAction) viewerActions.get("CREATE_SCRIPT_NODE")).putValue("logparameter", "ContextMenu");
                    viewerActions.showOnGroundPopup(e.getPoint());
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Hovering a comment icon opens the comment popup once and keeps it while the pointer
            // stays on the icon; leaving the icon closes it. The roll-over comment and node are
            // updated on every move.
            FlowViewer vv = (FlowViewer) e.getSource();
            Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
            FlowPickSupport pickSupport = vv.getPickSupport();
            FlowState state = flowModel.getState();

            FlowNode commentIconNode = pickSupport.getCommentIcon(ivt_p.getX(), ivt_p.getY());
            state.setPoppedComment(commentIconNode);
            if (commentIconNode != null) {
                // show the comment popup only once while hovering over the icon
                if (state.getPopup() == null) {
                    Point2D loc = getLocation(commentIconNode);
                    int x = (int) loc.getX();
                    int y = (int) loc.getY();
                    NodeComment comment = commentIconNode.getComment();
                    CommentPopup popup = new CommentPopup(commentIconNode, comment);
                    Rectangle commentRect = comment.getCommentRect(x, y);
                    // The popup sits over the comment's rectangle, shifted into screen
                    // coordinates. Example: a viewer at screen (300,200) and a rectangle at
                    // (40,60) give (340,260).
                    Point screenOrigin = new Point();
                    SwingUtilities.convertPointToScreen(screenOrigin, vv);
                    state.setPopup(PopupFactory.getSharedInstance().getPopup(vv, popup,
                            commentRect.x + screenOrigin.x, commentRect.y + screenOrigin.y));
                }
            } else {
                state.setPopup(null);
            }
            state.setRollOverCommentNode(pickSupport.getComment(ivt_p.getX(), ivt_p.getY()));
            state.setRollOverNode((FlowNode) pickSupport.getVertex(ivt_p.getX(), ivt_p.getY()));
        }

        private class RemoveEdge extends LoggableAction {
            private FlowViewer vv;

            public RemoveEdge(FlowViewer vv) {
                super(Messages.getString("Action.remove_edge"));
                this.vv = vv;
            }

            /*
             * (non-Javadoc)
             * 
             * @see com.cysalix.rflow.ui.common.component.LoggableAction#action(java.awt.event.ActionEvent)
             */
            @Override
            public void action(ActionEvent e) {
                // Vertices are unpicked first because delete() removes picked nodes before it
                // looks at picked edges.
                vv.getPickedState().clearPickedVertices();
                vv.delete();
            }
        }

        private class CommentPopup extends JPanel implements MouseListener {
            private CellRendererPane cellRendererPane;
            private FlowNode node;
            private NodeComment comment;

            public CommentPopup(FlowNode node, NodeComment comment) {
                // Stamps the comment's text component through a CellRendererPane instead of adding
                // it, at the component's preferred size.
                cellRendererPane = new CellRendererPane();
                this.node = node;
                this.comment = comment;
                setPreferredSize(comment.getCommentComponent().getPreferredSize());
                addMouseListener(this);
            }

            /*
             * (non-Javadoc)
             * 
             * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
             */
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                JTextComponent textComponent = comment.getCommentComponent();
                Dimension size = textComponent.getPreferredSize();
                cellRendererPane.paintComponent(g, textComponent, this, 0, 0, size.width, size.height, true);
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseClicked(MouseEvent ev) {
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
             */
            @Override
            public void mousePressed(MouseEvent ev) {
                // A press closes the hover popup, keeps the node as roll-over comment node and
                // opens the comment through setCommentState, which records an undo edit.
                flowModel.getState().setPopup(null);
                flowModel.getState().setPoppedComment(null);
                flowModel.getState().setRollOverCommentNode(node);
                setCommentState(node, "opened");
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseReleased(MouseEvent ev) {
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseEntered(MouseEvent ev) {
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseExited(MouseEvent ev) {
            }
        }

    }

    private static class OnBreakpointActions extends Actions {
        private FlowViewer viewer;
        private FlowNode node;

        /**
         * viewer and node are set by showPopup before the menu can run Remove.
         */
        public OnBreakpointActions() {
            put(new Remove());
        }

        public void showPopup(FlowViewer viewer, FlowNode node, int x, int y) {
            this.viewer = viewer;
            this.node = node;
            JPopupMenu breakpointPopup = new JPopupMenu();
            breakpointPopup.add(get(Remove.class));
            breakpointPopup.show(viewer, x, y);
        }

        private class Remove extends LoggableAction {
            public Remove() {
                putValue(NAME, Messages.getString("Action.unset_breakpoint"));
            }

            @Override
            public void action(ActionEvent e) {
                // Clears the breakpoint with state 0 and refreshes the breakpoint explorer; no
                // undo edit is posted.
                node.setBreakpointState(0);
                Rflow.mainView().getBreakpointExplorer().update();
                viewer.repaint();
            }
        }
    }

    /**
     * Viewer-wide commands. As selection, busy, breakpoint and node-model listener it recomputes
     * enabled states and labels in update(); p, set from mouse presses and popups, is where
     * creation and paste actions place new nodes.
     */
    public static class ViewerActions extends Actions implements FlowNodeSelectionEventHandler, BusyListener,
            NodeBreakpointChangeListener, PopupMenuListener, NodeModelChangeListener {
        public static final String UNDO = "UNDO";
        public static final String REDO = "REDO";
        public static final String CUT = "CUT";
        public static final String COPY = "COPY";
        public static final String EDIT_NODE = "EDIT_NODE";
        public static final String REMOVE_NODE = "REMOVE_NODE";
		/** RUN Action command */
		public static final String RUN = "RUN";
		/** RUN CLEAR Action command */
		public static final String RUN_CLEAR = "RUN_CLEAR";
		/** RUN SELECTION Action command */
		public static final String RUN_SELECTED = "RUN_SELECTED";
		/** ADD TO TASK Action command */
		public static final String ADD_TO_TASK = "ADD_TO_TASK";
		/** EXPORT R SCRIPT Action command */
		public static final String EXPORT_SCRIPT = "EXPORT_SCRIPT";
		/** CLEAN CACHE Action command */
		public static final String CLEAN_CACHE = "CLEAN_CACHE";
		/** MOVE UP Action command */
		public static final String MOVE_UP = "MOVE_UP";
		/** MOVE DOWN Action command */
		public static final String MOVE_DOWN = "MOVE_DOWN";
		/** MOVE LEFT Action command */
		public static final String MOVE_LEFT = "MOVE_LEFT";
		/** MOVE RIGHT Action command */
		public static final String MOVE_RIGHT = "MOVE_RIGHT";
		private static final String CREATE_SCRIPT_NODE = "CREATE_SCRIPT_NODE";
		private static final String CREATE_SUBFLOW_NODE = "CREATE_SUBFLOW_NODE";
		private static final String CREATE_IF_NODE = "CREATE_IF_NODE";
		private static final String CREATE_FOR_NODE = "CREATE_FOR_NODE";
		private static final String CREATE_WHILE_NODE = "CREATE_WHILE_NODE";
		private static final String CREATE_REPEAT_NODE = "CREATE_REPEAT_NODE";
		private static final String CREATE_FUNCTION_NODE = "CREATE_FUNCTION_NODE";
		private static final String CREATE_COMMENT_NODE = "CREATE_COMMENT_NODE";
		private static final String INSERT_SOURCE = "INSERT_SOURCE";
		private static final String INSERT_CLIPBOARD = "INSERT_CLIPBOARD";
		private static final String PASTE = "PASTE";
		private static final String SELECT_ALL = "SELECT_ALL";
		private static final String PROPERTY = "PROPERTY";
		private static final String DISABLE = "DISABLE";
		private static final String ENABLE = "ENABLE";
		/** EDGE MODE Action command */
		public static final String EDGE_MODE = "EDGE_MODE";
		/**
		 * Null until a point is set; creation actions then hand null to the viewer, which places
		 * the node by itself.
		 */
		private Point p;
		private FlowViewer viewer;
		/**
		 * False while the console reports a non-zero busy state; the run actions need it true.
		 */
		private boolean notBusy = true;

		/**
		 * Class constructor, initializes actions for the given
		 * {@link FlowViewer}.
		 * 
		 * @param viewer
		 *            the given viewer
		 */
		public ViewerActions(FlowViewer viewer) {
			// Actions that need a selection, an undo history or an idle console start disabled;
			// update() and updateUndoState() enable them later.
			this.viewer = viewer;
			put("UNDO", new UndoAction());
			put("REDO", new RedoAction());
			put("CUT", new CutAction());
			put("COPY", new CopyAction());
			put("EDIT_NODE", new EditNodeAction());
			put("REMOVE_NODE", new RemoveNodeAction());
			put(SELECT_ALL, new SelectAllAction());
			put(RUN, new RunAction());
			put(RUN_CLEAR, new RunClearAction());
			put(RUN_SELECTED, new RunSelectedAction());
			put(ADD_TO_TASK, new AddToTaskAction());
			put(EXPORT_SCRIPT, new ExportScriptAction());
			put(CLEAN_CACHE, new CleanCacheAction());
			put(MOVE_UP, new MoveNodeAction(MoveNodeAction.UP));
			put(MOVE_DOWN, new MoveNodeAction(MoveNodeAction.DOWN));
			put(MOVE_LEFT, new MoveNodeAction(MoveNodeAction.LEFT));
			put(MOVE_RIGHT, new MoveNodeAction(MoveNodeAction.RIGHT));
			put(CREATE_SCRIPT_NODE, new CreateScriptNodeAction());
			put(CREATE_SUBFLOW_NODE, new CreateSubflowNodeAction());
			put(CREATE_IF_NODE, new CreateIfNodeAction());
			put(CREATE_FOR_NODE, new CreateForNode());
			put(CREATE_WHILE_NODE,
					new CreateLoopNodeAction(LoopType.WHILE, Messages
							.getString("Action.box_while")));
			put(CREATE_REPEAT_NODE,
					new CreateLoopNodeAction(LoopType.REPEAT, Messages
							.getString("Action.box_repeat")));
			put(CREATE_FUNCTION_NODE, new CreateFunctionNodeAction());
			put(INSERT_SOURCE, new InsertSourceAction());
			put(INSERT_CLIPBOARD, new InsertClipBoardAction());
			put(PASTE, new PasteAction());
			put(PROPERTY, new PropertyAction());
			put(CREATE_COMMENT_NODE, new CreateCommentNodeAction());
			put(DISABLE, new Disable());
			put(ENABLE, new Enable());
			put(new FlowPropertiesAction());
			put(EDGE_MODE, new EdgeMode());
			get("UNDO").setEnabled(false);
			get("REDO").setEnabled(false);
			get("CUT").setEnabled(false);
			get("COPY").setEnabled(false);
			get("REMOVE_NODE").setEnabled(false);
			get("EDIT_NODE").setEnabled(false);
			get(RUN).setEnabled(false);
			get(RUN_CLEAR).setEnabled(false);
			get(RUN_SELECTED).setEnabled(false);
			get(EDGE_MODE).setEnabled(false);
		}

		private FlowViewer getViewer() {
			return viewer;
		}

		/**
		 * Each action resolves the viewer when it runs and does nothing if there is none.
		 */
		abstract private class ViewerAction extends LoggableAction {
			@Override
			public void action(ActionEvent e) {
				FlowViewer viewer = getViewer();
				if (viewer != null)
					viewerAction(viewer, e);
			}

			abstract void viewerAction(FlowViewer viewer, ActionEvent e);
		}

		private class UndoAction extends ViewerAction {

			UndoAction() {
				putValue(NAME, Messages.getString("Action.undo"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.undo();
			}

		}

		private class RedoAction extends ViewerAction {

			RedoAction() {
				putValue(NAME, Messages.getString("Action.redo"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.redo();
			}

		}

		private class CutAction extends ViewerAction {

			CutAction() {
				putValue(NAME, Messages.getString("Action.cut"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.cut();
			}

		}

		private class CopyAction extends ViewerAction {

			CopyAction() {
				putValue(NAME, Messages.getString("Action.copy"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.copy();
			}

		}

		private class EditNodeAction extends ViewerAction {

			EditNodeAction() {
				putValue(NAME, Messages.getString("Action.open"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.openNode(viewer.getPickedState().getSelectedNode(),
						false, false);
			}
		}

		private class RemoveNodeAction extends ViewerAction {

			RemoveNodeAction() {
				putValue(NAME, Messages.getString("Action.remove_node"));
				putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.delete();
			}
		}

		private class SelectAllAction extends ViewerAction {

			SelectAllAction() {
				putValue(NAME, Messages.getString("Action.select_all"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.selectAll();
			}

		}

		private void runSelected(boolean clear)
				throws OperationFailedException {
			// Runs from the segment's start to its end when the picked nodes form a segment;
			// otherwise nothing runs. clear picks the clearing run option.
			FlowViewer viewer = getViewer();
			if (viewer != null) {
				FlowSegment flowSegment = FlowUtil.getFlowSegment(viewer
						.getPickedState().getPickedVertices());
				if (flowSegment != null) {
					FlowRunOption option = FlowRunOption
							.createRunSelectedNodeOption(clear);
					viewer.getFlowModel()
							.getExecutor()
							.runNode(flowSegment.getEnd(),
									flowSegment.getStart(), option);
				}
			}
		}

		private class RunAction extends ViewerAction {

			RunAction() {
				putValue(NAME, Messages.getString("Action.run_flow"));
				putValue(SMALL_ICON, Icons.getIcon("16/go.png"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R,
								UIUtility.MENU_AND_SHIFT_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// One picked node runs that node alone; any other selection runs the selected
				// segment without clearing.
				try {
					SubflowState pickedState = viewer.getPickedState();
					if (pickedState.getPickedVertices().size() == 1) {
						FlowRunOption option = FlowRunOption
								.createRunNodeOption();
						viewer.getFlowModel().getExecutor()
								.runNode(pickedState.getSelectedNode(), null, option);
					} else {
						runSelected(false);
					}
				} catch (OperationFailedException ex) {
					LOGGER.log(Level.SEVERE, "Failed to run flow.", ex);
					UIUtility.showErrorDialog(viewer, ex.getMessage());
				}
			}

		}

		private class RunClearAction extends ViewerAction {

			RunClearAction() {
				putValue(NAME, Messages.getString("Action.run_clear"));
				putValue(SMALL_ICON, Icons.getOverlaidIcon(
						Icons.getIcon("16/go.png"),
						"16/asterisk_yellow.png", 8, 0, 0));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// Like RunAction, but with the clear-and-run option for a single node and clearing
				// for a segment.
				try {
					SubflowState pickedState = viewer.getPickedState();
					if (pickedState.getPickedVertices().size() == 1) {
						FlowRunOption option = FlowRunOption
								.createClearAndRunNodeOption();
						viewer.getFlowModel().getExecutor()
								.runNode(pickedState.getSelectedNode(), null, option);
					} else {
						runSelected(true);
					}
				} catch (OperationFailedException ex) {
					LOGGER.log(Level.SEVERE, "Failed to run flow.", ex);
					UIUtility.showErrorDialog(viewer, ex.getMessage());
				}
			}

		}

		private class RunSelectedAction extends ViewerAction {

			RunSelectedAction() {
				putValue(NAME, Messages.getString("Action.run_selection"));
				putValue(SMALL_ICON, Icons.getIcon("16/bullet_arrow_right.png"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				try {
					runSelected(false);
				} catch (OperationFailedException ex) {
					LOGGER.log(Level.SEVERE, "Failed to run node.", ex);
					UIUtility.showErrorDialog(viewer, ex.getMessage());
				}
			}

		}

		private class AddToTaskAction extends ViewerAction {

			AddToTaskAction() {
				putValue(NAME, Messages.getString("Action.add_to_task"));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// Adds the picked nodes to a task; nothing happens when none is picked.
				if (!viewer.getPickedState().getPickedVertices().isEmpty()) {
					Rflow.mainView().getTaskExplorer()
							.addTask(viewer.getPickedState().getPickedVertices());
				}
			}

		}

		private class ExportScriptAction extends ViewerAction {

			ExportScriptAction() {
				putValue(NAME, Messages.getStringWithDots("Action.copy_export_r_script"));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// Needs an executable segment. The single-node entry is offered only for one
				// executable node whose parent is not a subflow that isOpenSubflow reports as
				// closed and which has a previous node or is a tunnel in node; the segment entry
				// is always passed.
				FlowSegment flowSegment = FlowUtil.getFlowSegment(viewer
						.getPickedState().getPickedVertices());
				if (!FlowUtil.isExecutable(flowSegment))
					return;
				FlowNode parentNode = flowSegment.getEnd().getParentNode();
				boolean isInsideProtectedSubflow =
					(parentNode != null && parentNode.getModel().isSubflow() && !parentNode.getModel().isOpenSubflow());
				boolean hasNoPreviousNode =
					(flowSegment.getEnd().getPreviousNode() == null && flowSegment.getEnd().getModel() != TunnelNodeModel.inModel);
				NodeTaskEntry entry = (isInsideProtectedSubflow || !flowSegment.isSingleNode() || !flowSegment.getEnd().isExecutable() || hasNoPreviousNode)
					? null
					: new NodeTaskEntry(flowSegment.getEnd());
				NodeTaskEntry taskEntry = new NodeTaskEntry(
						flowSegment.getEnd(), flowSegment.getStart());
				RScriptExportView.show(Rflow.getInstance().getMainFrame(), viewer.getFlowModel(), entry,
						taskEntry);
			}

		}

		private class CleanCacheAction extends ViewerAction {

			CleanCacheAction() {
				putValue(NAME, "");
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// Cleans the flow's caches through the cache handler, regardless of the selection.
				viewer.getFlowModel().getCacheHandler().cleanCaches();
			}

		}

		private class MoveNodeAction extends ViewerAction {

			private static final int UP = 0;
			private static final int DOWN = 1;
			private static final int LEFT = 2;
			private static final int RIGHT = 3;
			private int type;

			/**
			 * Any type other than UP, DOWN and LEFT binds the right arrow.
			 */
			MoveNodeAction(int type) {
				this.type = type;
				int keycode;
				switch (type) {
				case UP:
					keycode = KeyEvent.VK_UP;
					break;
				case DOWN:
					keycode = KeyEvent.VK_DOWN;
					break;
				case LEFT:
					keycode = KeyEvent.VK_LEFT;
					break;
				default:
					keycode = KeyEvent.VK_RIGHT;
					break;
				}
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(keycode, 0));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				Set<FlowNode> selected = viewer.getPickedState()
						.getPickedVertices();
				// Moves every picked node by one grid distance. Example: grid 20 and LEFT move a
				// node at (100,40) to (80,40).
				if (selected.isEmpty())
					return;
				FlowLayout layout = viewer.getGraphLayout();
				int gd = layout.getGridDistance();
				int dx = 0;
				int dy = 0;
				switch (type) {
				case UP:
					dy = -gd;
					break;
				case DOWN:
					dy = gd;
					break;
				case LEFT:
					dx = -gd;
					break;
				default:
					dx = gd;
					break;
				}

				// Old positions are cloned before moving so the move edit keeps the earlier
				// values; the move bracket is closed in finally.
				layout.beginNodesMove();
				try {
					Map<FlowNode, Point2D> oldLocations = new HashMap<FlowNode, Point2D>(
							selected.size());
					for (FlowNode n : selected) {
						Point2D loc = layout.getLocation(n);
						oldLocations.put(n, (Point2D) loc.clone());
						if (viewer.isUseGrid()) {
							layout.forceMoveOnGrid(n, loc.getX() + dx, loc.getY() + dy);
						} else {
							layout.forceMove(n, loc.getX() + dx, loc.getY() + dy);
						}
					}
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory
							.createMoveNodeEdit(new HashMap<>(oldLocations)));
				} finally {
					layout.endNodesMove();
				}

			}

		}

		private Set<FlowNode> getSelectedNodes() {
			FlowViewer viewer = getViewer();
			if (viewer == null)
				return Collections.<FlowNode> emptySet();
			return viewer.getPickedState().getPickedVertices();
		}

		private class Disable extends ViewerAction {
			Disable() {
				putValue(NAME, Messages.getString("Action.disable"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
						UIUtility.MENU_AND_SHIFT_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// modify stays true only if every selected node that can be disabled is already
				// disabled; then all are enabled, otherwise all are disabled. Example: one
				// disabled and one enabled node give modify false, so both end disabled.
				boolean modify = true;
				for (FlowNode n : getSelectedNodes()) {
					if (n.getModel().canBeDisabled()) {
						if (!n.getModel().isDisabled()) {
							modify = false;
						}
					}
				}
				viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
						(String) getValue(NAME)));
				try {
					for (FlowNode n : getSelectedNodes()) {
						if (!n.getModel().canBeDisabled()) {
							continue;
						}
						// Only nodes whose state actually changes fire a model change and get an
						// edit; the group takes the action's name.
						if (n.getModel().isDisabled() != !modify) {
							n.getModel().setDisabled(!modify);
							n.fireNodeModelChanged(n);
							viewer.fireUndoableEditUpdate(viewer.undoableEditFactory
									.createNodeModelEnabledEdit(n, modify));
						}
					}
					viewer.repaint();
				} finally {
					viewer.undoableEditSupport.endUpdate();
				}
			}
		}

		private class Enable extends ViewerAction {
			Enable() {
				putValue(NAME, Messages.getString("Action.enable"));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
						(String) getValue(NAME)));
				try {
					// Enables every disabled selected node in one named group, without checking
					// canBeDisabled.
					for (FlowNode n : getSelectedNodes()) {
						if (!n.getModel().isDisabled()) {
							continue;
						}
						n.getModel().setDisabled(false);
						n.fireNodeModelChanged(n);
						viewer.fireUndoableEditUpdate(viewer.undoableEditFactory
								.createNodeModelEnabledEdit(n, true));
					}
					viewer.repaint();
				} finally {
					viewer.undoableEditSupport.endUpdate();
				}
			}
		}

		private class CreateUINodeAction extends ViewerAction {
			private Operation uiModel;

			public CreateUINodeAction(OpTreeNode node) {
				// Keeps the operation from the operation tree; each run wraps a fresh copy of it
				// in a new UI node model.
				uiModel = node.getModel();
				putValue(NAME, uiModel.getTitle());
				putValue(SMALL_ICON, node.getSmallIcon());
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// The new node is connected after a single other selected node and then picked.
				UINodeModel model = new UINodeModel(uiModel.copy());
				FlowNode node = viewer.addNode(new FlowNode(model), p, true);
				viewer.getPickedState().setPicked(node);
			}

		}

		private class CreateScriptNodeAction extends ViewerAction {

			CreateScriptNodeAction() {
				putValue(NAME, Messages.getString("Action.new_sentence_node"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// With exactly one node picked the point is dropped, so the script node goes right
				// of that node and is connected to it when both are connectable; otherwise it goes
				// to the stored point.
				viewer.createOneLinerNode((viewer.getPickedState().getPickedVertices().size() == 1) ? null : p, true);
			}

		}

		private class CreateSubflowNodeAction extends ViewerAction {

			CreateSubflowNodeAction() {
				putValue(NAME, Messages.getString("Action.create_box"));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// Subflow, if, for and function nodes are created at the stored point and
				// connected after a single other selected node.
				viewer.createNode(SubflowNodeModel.class, p, true);
			}
		}

        private class CreateIfNodeAction extends ViewerAction {
            CreateIfNodeAction() {
                putValue(Action.NAME, Messages.getString("Action.box_if"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.createNode(IfNodeModel.class, p, true);
            }
        }

        private class CreateForNode extends ViewerAction {
            CreateForNode() {
                putValue(Action.NAME, Messages.getString("Action.box_for"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.createNode(ForNodeModel.class, p, true);
            }
        }

        private class CreateLoopNodeAction extends ViewerAction {
            private LoopType type;

            CreateLoopNodeAction(LoopType type, String name) {
                this.type = type;
                putValue(Action.NAME, name);
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.createLoopNode(type, p);
            }
        }

        private class CreateFunctionNodeAction extends ViewerAction {
            CreateFunctionNodeAction() {
                putValue(Action.NAME, Messages.getString("Action.box_function"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.createNode(FunctionNodeModel.class, p, true);

            }
        }

        private class CreateCommentNodeAction extends ViewerAction {
            CreateCommentNodeAction() {
                putValue(Action.NAME, Messages.getString("Action.create_comment"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                // Comment nodes are created without connecting.
                viewer.createNode(CommentNodeModel.class, p, false);
            }
        }

        private class InsertSourceAction extends ViewerAction {
            InsertSourceAction() {
                putValue(Action.NAME, Messages.getString("Action.file") + "...");
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                // Imports an R file as a script node at the stored point.
                viewer.importScript(p);
            }
        }

        private class InsertClipBoardAction extends ViewerAction {
            InsertClipBoardAction() {
                putValue(Action.NAME, Messages.getString("Action.clipboard"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                // Pastes clipboard text as a script node, never a copied layout.
                viewer.pasteScript(p);
            }
        }

        private class PasteAction extends ViewerAction {
            PasteAction() {
                putValue(Action.NAME, Messages.getString("Action.paste"));
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtility.MENU_KEY_MASK));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                // Passes the stored point, which may be null; paste then falls back to the last
                // click point or (50,50).
                viewer.paste(p);
            }
        }

        private class PropertyAction extends ViewerAction {
            PropertyAction() {
                putValue(Action.NAME, Messages.getString("Action.property"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/cog.png"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                // Edits the node that owns this viewer's graph, so it acts on the enclosing
                // subflow rather than on a picked node.
                FlowNode node = viewer.getGraph().getParentNode();
                viewer.editProperty(node);
            }
        }

        private class FlowPropertiesAction extends ViewerAction {
            FlowPropertiesAction() {
                putValue(Action.NAME, Messages.getStringWithDots("View.FlowProperties.title"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                FlowActions.editFlowProperties(viewer.getFlowModel());
            }
        }

        private class EdgeMode extends ViewerAction {

            public EdgeMode() {
                putValue(Action.NAME, Messages.getString("Action.draw_edge"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/pencil.png"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                // Starts edge mode from the single selected node; with none it does nothing.
                FlowNode node = viewer.getPickedState().getSelectedNode();
                if (node == null)
                    return;
                viewer.edgeConnectionHandler.startEdgeConnection(node);
            }

        }

        public void setPoint(Point p) {
            this.p = p;
        }

        /**
         * Show popup menu
         *
         * @param p the point to popup
         */
        public void showOnGroundPopup(Point p) {
            // Builds a fresh ground menu for each right click at the given point, with undo labels
            // refreshed and file import disabled while the application is busy.
            setPoint(p);
            updateUndoState();

            get(INSERT_SOURCE).setEnabled(!Rflow.getInstance().isBusy());

            JMenu insertMenu = new JMenu(Messages.getString("Action.import_r_scripts_from"));
            insertMenu.add(get(INSERT_SOURCE));
            insertMenu.add(get(INSERT_CLIPBOARD));

            JPopupMenu menu = new JPopupMenu();
            menu.add(get(CREATE_SCRIPT_NODE));
            menu.add(OpPopupMenu.createOnFlowMenu(n -> new CreateUINodeAction(n)));
            menu.addSeparator();
            menu.add(get(CREATE_SUBFLOW_NODE));

            // Special boxes
            JMenu specialBoxMenu = new JMenu(Messages.getString("Menu.create_special_box"));
            specialBoxMenu.add(get(CREATE_FUNCTION_NODE));

            specialBoxMenu.add(get(CREATE_IF_NODE));

            specialBoxMenu.add(get(CREATE_FOR_NODE));

            specialBoxMenu.add(get(CREATE_WHILE_NODE));

            specialBoxMenu.add(get(CREATE_REPEAT_NODE));
            menu.add(specialBoxMenu);

            menu.add(get(CREATE_COMMENT_NODE));
            menu.addSeparator();

            menu.add(get(UNDO));
            menu.add(get(REDO));
            menu.addSeparator();
            menu.add(get(PASTE));
            menu.add(get(SELECT_ALL));
            menu.addSeparator();
            menu.add(insertMenu);
            menu.addSeparator();
            menu.add(get(FlowPropertiesAction.class));
            FlowViewer viewer = getViewer();
            if (viewer == null)
                return;
            // The property entry for the enclosing node is added only inside a nested graph.
            if (viewer != null && !viewer.getGraph().isRootGraph()) {
                menu.add(get(PROPERTY));
            }

            // The listener sets paste's enabled state from the clipboard while the menu is open.
            menu.addPopupMenuListener(this);
            menu.show(viewer, p.x, p.y);
        }

        private void update() {
            // Recomputes enabled states and labels from the selection; called for selection, busy,
            // breakpoint and node-model events.
            SubflowState state = viewer.getPickedState();
            boolean hasSelection = state.getPickedVertices().size() > 0;
            get(CUT).setEnabled(hasSelection);
            get(COPY).setEnabled(hasSelection);
            get(REMOVE_NODE).setEnabled(hasSelection || state.getPickedEdges().size() > 0);
            // Edit needs exactly one node whose controller can open or edit it; the label says
            // edit when it can only edit in place, open otherwise.
            boolean hasSingleSelection = hasSelection && state.getPickedVertices().size() == 1;

            // Edit
            NodeModelController controller = null;
            if (hasSingleSelection)
                controller = NodeModelManager.getModelController(
                        state.getSelectedNode().getModel().getClass());
            get(EDIT_NODE).setEnabled(hasSingleSelection && (controller.canOpen() || controller.canEditOnViewer()));

            String actionName = null;
            if (hasSingleSelection && (!controller.canOpen() && controller.canEditOnViewer())) {
                actionName = Messages.getString("Action.edit");
            } else {
                actionName = Messages.getString("Action.open");
            }
            get(EDIT_NODE).putValue(Action.NAME, actionName);

            // Execution
            boolean executable = true;
            // executable ends true only if every picked node is executable, and disabled only if
            // every picked node is disabled; both stay true for an empty selection.
            boolean disabled = true;
            for (FlowNode node : state.getPickedVertices()) {
                if (!node.isExecutable())
                    executable = false;
                if (!node.getModel().isDisabled())
                    disabled = false;
                if (!executable && !disabled)
                    break;
            }
            get(ADD_TO_TASK).setEnabled(hasSelection && executable);

            // Run
            boolean nodeBased = false;
            // Running one node needs it executable and not disabled; running a segment needs an
            // executable segment not made only of disabled nodes; both need an idle console, and
            // edge mode needs one picked node.
            if (hasSingleSelection && !disabled)
                nodeBased = state.getSelectedNode().isExecutable();
            get(EDGE_MODE).setEnabled(hasSingleSelection);
            FlowSegment segment = FlowUtil.getFlowSegment(state.getPickedVertices());
            boolean segmentBased = FlowUtil.isExecutable(segment) && disabled == false;
            get(RUN).setEnabled(nodeBased && notBusy);
            get(RUN_CLEAR).setEnabled(nodeBased && notBusy);
            get(RUN_SELECTED).setEnabled(segmentBased && notBusy);
            get(EXPORT_SCRIPT).setEnabled(segmentBased);
            String clearAndRun = Messages.getString("Action.run_clear");
            String run = Messages.getString("Action.run_flow");
            String runSelection = Messages.getString("Action.run_selection");

            String cacheNotice = Messages.getString("Action.cache_notice");
            String breakpointNotice = Messages.getString("Action.breakpoint_notice");
            // Run labels get the cache or breakpoint notice appended when the planned command
            // would load a cache or browse.
            if (nodeBased) {
                FlowNode node = state.getSelectedNode();

                // Run command plan
                FlowExecutor executor = viewer.getFlowModel().getExecutor();
                CommandPlan planRun = executor.getCommandPlan(node, null, FlowRunOption.createRunNodeOption());
                if (planRun.isLoadCache())
                    run += cacheNotice;
                if (planRun.isBrowse())
                    run += breakpointNotice;

                // Clear and run command plan
                CommandPlan planClearAndRun = executor.getCommandPlan(node, null, FlowRunOption.createClearAndRunNodeOption());
                if (planClearAndRun.isLoadCache())
                    clearAndRun += cacheNotice;
                if (planClearAndRun.isBrowse())
                    clearAndRun += breakpointNotice;
            }
            // The selection run label only gets the breakpoint notice.
            if (segmentBased) {

                // Run selection command plan
                FlowExecutor executor = viewer.getFlowModel().getExecutor();
                CommandPlan planRunSelection = executor.getCommandPlan(segment.getEnd(),
                        segment.getStart(), FlowRunOption.createRunSelectedNodeOption(false));
                if (planRunSelection.isBrowse()) {
                    runSelection += breakpointNotice;
                }
            }
            get(RUN).putValue(Action.NAME, run);
            get(RUN_CLEAR).putValue(Action.NAME, clearAndRun);
            get(RUN_SELECTED).putValue(Action.NAME, runSelection);
        }

        private void updateUndoState() {
            // Reads the loaded layout's undo manager, so it needs a loaded model; labels come from
            // its presentation names.
            UndoManager undoManager = viewer.getViewLayout().getUndoManager();
            get(UNDO).setEnabled(undoManager.canUndo());
            get(REDO).setEnabled(undoManager.canRedo());
            get(UNDO).putValue(Action.NAME, undoManager.getUndoPresentationName());
            get(REDO).putValue(Action.NAME, undoManager.getRedoPresentationName());
        }

        @Override
        public void flowSelectionChanged(FlowNodeSelectionEvent e) {
            update();
        }

        @Override
        public void busyStateChanged(int state) {
            // 0 is the only state treated as not busy.
            notBusy = (state == 0);
            update();
        }

        @Override
        public void nodeBreakpointChanged(FlowNode node, int prev, int current) {
            update();
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Paste is offered in the menu only when the clipboard holds text or flow nodes.
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();
            boolean enable = true; // stays enabled if the clipboard check throws
            try {
                enable = clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
                        || clipboard.isDataFlavorAvailable(LayoutDataFlavor.getInstance());
                get(PASTE).setEnabled(enable);
            } catch (Exception ex) {
                get(PASTE).setEnabled(enable);
            }
        }

        /**
         * After the menu closes paste is enabled again, so the action is not left disabled outside
         * the menu.
         */
        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            get(PASTE).setEnabled(true);
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            get(PASTE).setEnabled(true);
        }

        @Override
        public void nodeModelChanged(FlowNode source) {
            // Refreshes for changes to nodes in this graph or to the node that owns it; nothing
            // happens without a graph.
            if (viewer.getGraph() == null)
                return;

            if (viewer.getGraph() == source.getGraph() || viewer.getGraph().getParentNode() == source) {
                update();
            }
        }

        @Override
        public void subflowNodeModelChanged(FlowNode node) {
            // Subflow model changes are handled like node-model changes.
            nodeModelChanged(node);
        }

    }

    /**
     * Provides actions for selected node of viewer
     */
    private static class OnNodeActions extends Actions {
        /**
         * Actions of the node popup; setState or showPopup sets the viewer and the clicked node
         * they act on, and getSelectedNodes widens that node to the whole selection when it is
         * picked.
         */
        private static final String CREATE_EDGE = "CREATE_EDGE";
        private static final String MARK_CACHE = "MARK_CACHE";
        private static final String CACHE = "CACHE";
        private static final String CLEAR_CACHE = "CLEAR_CACHE";
        private static final String REMOVE_CACHE = "REMOVE_CACHE";
        private static final String REMOVE_EDGE = "REMOVE_EDGE";
        private static final String OPEN_IN_NEW_TAB = "OPEN_IN_NEW_TAB";
        private static final String MERGE_TO_R_SCRIPT = "MERGE_TO_R_SCRIPT";
        private static final String CREATE_BOX = "CREATE_BOX";
        private static final String UNFOLD_BOX = "UNFOLD_BOX";
        private static final String PROPERTY = "PROPERTY";
        private static final String CREATE_COMMENT = "CREATE_COMMENT";
        private static final String REMOVE_COMMENT = "REMOVE_COMMENT";
        private static final String SET_BREAKPOINT = "SET_BREAKPOINT";
        private static final String UNSET_BREAKPOINT = "UNSET_BREAKPOINT";
        private static final String CREATE_LIST = "CREATE_LIST";
        private static final String EDGE_MODE = "EDGE_MODE";

        private FlowViewer viewer;
        private FlowNode node;

        OnNodeActions() {
            put(CREATE_EDGE, new CreateEdge());
            put(EDGE_MODE, new EdgeMode());
            put(CACHE, new CreateCache());
            put(MARK_CACHE, new MarkCache());
            put(CLEAR_CACHE, new ClearCache());
            put(REMOVE_CACHE, new RemoveCache());
            put(REMOVE_EDGE, new RemoveEdgeAction());
            put(OPEN_IN_NEW_TAB, new OpenInNewTab());
            put(MERGE_TO_R_SCRIPT, new MergeToRScript());
            put(CREATE_BOX, new CreateBox());
            put(UNFOLD_BOX, new UnfoldBox());
            put(PROPERTY, new Property());
            put(CREATE_COMMENT, new CreateComment());
            put(REMOVE_COMMENT, new RemoveComment());
            put(SET_BREAKPOINT, new SetBreakPoint());
            put(UNSET_BREAKPOINT, new UnsetBreakPoint());
            put(CREATE_LIST, new CreateList());
        }

        private class CreateEdge extends LoggableAction {

            public CreateEdge() {
            }

            @Override
            public void action(ActionEvent e) {
                // Connects the clicked node after the single other picked node, as one named step.
                viewer.connectNode(node);
            }
        }

        private class EdgeMode extends LoggableAction {

            public EdgeMode() {
                putValue(Action.NAME, Messages.getString("Action.draw_edge"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/pencil.png"));
            }

            @Override
            public void action(ActionEvent e) {
                viewer.edgeConnectionHandler.startEdgeConnection(node);
            }

        }

        private class MarkCache extends LoggableAction {
            MarkCache() {
                putValue(Action.NAME, Messages.getString("Action.cache_mark"));
            }

            @Override
            public void action(ActionEvent e) {
                // Marks without running; nodes already holding cache data are skipped.
                viewer.cache(getSelectedNodes(), false);
            }
        }

        private class CreateCache extends LoggableAction {
            CreateCache() {
                putValue(Action.NAME, Messages.getString("Action.cache_mark_and_run"));
            }

            @Override
            public void action(ActionEvent e) {
                // Marks and runs; offered only for one executable node without cache data while
                // idle.
                viewer.cache(getSelectedNodes(), true);
            }
        }

        private class ClearCache extends LoggableAction {
            ClearCache() {
                putValue(Action.NAME, Messages.getString("Action.cache_clear"));
            }

            @Override
            public void action(ActionEvent e) {
                // Clears only valid caches; the backup setting decides whether the clearing is
                // recorded for undo.
                boolean backup = Rflow.settings().getValue(Settings.USE_CACHE_BACKUP).booleanValue();
                viewer.removeCache(getSelectedNodes(), false, backup, (String) getValue(Action.NAME));
            }
        }

        private class RemoveCache extends LoggableAction {
            RemoveCache() {
                putValue(Action.NAME, Messages.getString("Action.cache_unmark"));
            }

            @Override
            public void action(ActionEvent e) {
                // Forced removal of any cache data, with the same undo rule.
                boolean backup = Rflow.settings().getValue(Settings.USE_CACHE_BACKUP).booleanValue();
                viewer.removeCache(getSelectedNodes(), true, backup, (String) getValue(Action.NAME));
            }
        }

        private class RemoveEdgeAction extends LoggableAction {
            RemoveEdgeAction() {
                putValue(Action.NAME, Messages.getString("Action.remove_edge"));
            }

            @Override
            public void action(ActionEvent e) {
                // Removes only the clicked node's incoming edge and records it.
                FlowEdge inEdge = node.getInEdge();
                if (inEdge != null) {
                    viewer.getGraph().removeEdge(inEdge);
                    viewer.fireUndoableEditUpdate(
                            viewer.undoableEditFactory.createDeleteEdit(null, new FlowEdge[] {inEdge}));
                }
            }
        }

        private class OpenInNewTab extends LoggableAction {
            OpenInNewTab() {
                putValue(Action.NAME, Messages.getString("Action.open_new_tab"));
            }

            @Override
            public void action(ActionEvent e) {
                // Opens with explicitOpen true.
                viewer.openNode(node, false, true);
            }
        }

        private class Property extends LoggableAction {
            Property() {
                putValue(Action.NAME, Messages.getStringWithDots("Action.property"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/cog.png"));
            }

            @Override
            public void action(ActionEvent e) {
                viewer.editProperty(node);
            }

        }

        private class CreateComment extends LoggableAction {
            CreateComment() {
                putValue(Action.NAME, Messages.getString("Action.create_comment"));
            }

            @Override
            public void action(ActionEvent e) {
                // Starts editing only when the node has no comment yet.
                if (!node.getComment().exists())
                    viewer.editComment(node);
            }

        }
		private FlowNode[] getSelectedNodes() {
			// A picked node stands for the whole selection; an unpicked one is handled alone.
			if (viewer.getPickedState().isPicked(node)) {
				return viewer.getPickedState().getPickedVertices().toArray(new FlowNode[0]);
			} else {
				return new FlowNode[] {node};
			}
		}

		public void setState(FlowViewer viewer, FlowNode node) {
			this.viewer = viewer;
			this.node = node;
		}

		private static void addIfEnabled(JPopupMenu menu, Action action) {
			if (action.isEnabled()) {
				menu.add(action);
			}
		}
		private static void addIfEnabled(JMenu menu, Action action) {
			if (action.isEnabled()) {
				menu.add(action);
			}
		}

		public void showPopup(final Component ancestor, FlowViewer viewer, FlowNode node, final int x, final int y) {
			this.viewer = viewer;
			this.node = node;
			// Entries are enabled from the selected nodes: cache entries from whether all or any
			// have cache data and valid caches, breakpoint entries only from nodes that allow
			// breakpoints, enable and disable from disabled and disablable nodes.
			NodeModelController controller = NodeModelManager.getModelController(node.getModel().getClass());

			final FlowNode[] selectedNodes = getSelectedNodes();
			// Example: two selected nodes, one with a valid cache and one with none, and an
			// executable clicked node: allCacheMode false and anyCacheValid true, so mark, clear
			// and remove are offered but mark-and-run is not.
			boolean allCacheMode = true;
			boolean allCacheValid = true;
			boolean anyCacheMode = false;
			boolean anyCacheValid = false;
			for (final FlowNode n: selectedNodes) {
				final boolean hasCache = n.isCacheData();
				final boolean cacheValid = hasCache && n.getCacheData().isValid();
				allCacheMode &= hasCache;
				allCacheValid &= cacheValid;
				anyCacheMode |= hasCache;
				anyCacheValid |= cacheValid;
			}
			boolean isSingleSelection = selectedNodes.length == 1;
			boolean executable = node.isExecutable();
			boolean modelExecutable = node.getModel().isExecutable();
			boolean notBusy = !Rflow.getInstance().isBusy();
			final FlowSegment segment = FlowUtil.getFlowSegment(viewer.getPickedState().getPickedVertices());
			final boolean anyExecutable = modelExecutable && FlowUtil.isExecutable(segment);
			boolean hasComment = node.getComment().exists();
			boolean allBreakpointed = true;
			boolean noBreakpoint = true;
			boolean anyDisabled = false;
			boolean anyCanDisabled = false;
			for (final FlowNode n: viewer.getPickedState().getPickedVertices()) {
				if (n.getModel().canSetBreakpoint()) {
					if (n.isFirstBreakpoint()) {
						noBreakpoint = false;
					} else {
						allBreakpointed = false;
					}
				}
				if (n.getModel().isDisabled()) {
					anyDisabled = true;
				} else if (n.getModel().canBeDisabled()) {
					anyCanDisabled = true;
				}
			}

			get("MERGE_TO_R_SCRIPT").putValue(Action.NAME, isSingleSelection ? Messages.getStringWithDots("Action.convert_to_r_script") : Messages.getStringWithDots("Action.merge_to_r_script"));
			get("REMOVE_EDGE").setEnabled(isSingleSelection);
			get("PROPERTY").setEnabled(isSingleSelection && node.getModel().isProperty());
			get("MARK_CACHE").setEnabled(!allCacheMode && executable);
			get("CACHE").setEnabled(isSingleSelection && executable && !allCacheMode && notBusy);
			get("CLEAR_CACHE").setEnabled(anyCacheValid);
			get("REMOVE_CACHE").setEnabled(anyCacheMode);
			get("UNFOLD_BOX").setEnabled(isSingleSelection && node.getModel().isOpenSubflow());
			get("OPEN_IN_NEW_TAB").setEnabled(isSingleSelection && controller.canOpen());
			get("MERGE_TO_R_SCRIPT").setEnabled(anyExecutable && !(isSingleSelection && (node.getModel() instanceof FreeNodeModel)));
			get("CREATE_COMMENT").setEnabled(modelExecutable && !hasComment);
			get("REMOVE_COMMENT").setEnabled(modelExecutable && hasComment);
			get("CREATE_BOX").setEnabled(modelExecutable);
			get("SET_BREAKPOINT").setEnabled(!allBreakpointed);
			get("UNSET_BREAKPOINT").setEnabled(!noBreakpoint);
			get("EDGE_MODE").setEnabled(isSingleSelection);

			// The current flow is this graph's owner, one level higher in a child view; it decides
			// the open label, and this second setEnabled replaces the one above, disabling opening
			// when the main view keeps the root flow and the current flow is the root.
			FlowNode currentFlow = viewer.getGraph().getParentNode();
			if (viewer.isChildView) {
				currentFlow = currentFlow.getParentNode();
			}

			ViewOpenType openType = Rflow.mainView().getViewOpenType(node, currentFlow, true);
			get("OPEN_IN_NEW_TAB").putValue(Action.NAME, openType == ViewOpenType.OPEN ? Messages.getString("Action.open_this_tab") : Messages.getString("Action.open_new_tab"));
			get("OPEN_IN_NEW_TAB").setEnabled(!Rflow.mainView().keepRootFlow() || !currentFlow.isRootNode());

			// Only enabled actions are added; the run, edit, clipboard and export entries come
			// from the viewer's ViewerActions with the states from its last update.
			final JPopupMenu menu = new JPopupMenu();
			addIfEnabled(menu, viewer.viewerActions.get("RUN_CLEAR"));
			addIfEnabled(menu, viewer.viewerActions.get("RUN"));
			addIfEnabled(menu, viewer.viewerActions.get("RUN_SELECTED"));
			addIfEnabled(menu, get("EDGE_MODE"));
			addIfEnabled(menu, viewer.viewerActions.get("ADD_TO_TASK"));
			menu.addSeparator();

			addIfEnabled(menu, viewer.viewerActions.get("EDIT_NODE"));
			addIfEnabled(menu, get("OPEN_IN_NEW_TAB"));
			menu.addSeparator();

			JMenu cacheMenu = new JMenu(Messages.getString("Menu.cache"));
			cacheMenu.setIcon(FileResource.getIcon("img/node/flag.png"));
			addIfEnabled(cacheMenu, get("MARK_CACHE"));
			addIfEnabled(cacheMenu, get("CACHE"));
			addIfEnabled(cacheMenu, get("CLEAR_CACHE"));
			addIfEnabled(cacheMenu, get("REMOVE_CACHE"));
			// The cache submenu is left out when it has no entries or the node sits in a closed
			// subflow.
			if ((cacheMenu.getMenuComponentCount() == 0) || node.isInClosedSubflow()) {
				cacheMenu.setEnabled(false);
			}
			if (cacheMenu.isEnabled()) {
				menu.add(cacheMenu);
			}

			addIfEnabled(menu, get("CREATE_COMMENT"));
			addIfEnabled(menu, get("REMOVE_COMMENT"));
			addIfEnabled(menu, get("SET_BREAKPOINT"));
			addIfEnabled(menu, get("UNSET_BREAKPOINT"));
			// Disable appears whenever some picked node could be disabled, without checking the
			// action's enabled state; Enable appears only when some node is disabled and the
			// action is enabled.
			if (anyCanDisabled) {
				menu.add(new JMenuItem(viewer.viewerActions.get("DISABLE")));
			}
			if (anyDisabled) {
				addIfEnabled(menu, viewer.viewerActions.get("ENABLE"));
			}
			menu.addSeparator();

			addIfEnabled(menu, get("CREATE_BOX"));
			addIfEnabled(menu, get("UNFOLD_BOX"));
			addIfEnabled(menu, get("MERGE_TO_R_SCRIPT"));
			// The list command appears only in development mode.
			if (Rflow.isDevel()) {
				addIfEnabled(menu, get("CREATE_LIST"));
			}
			menu.addSeparator();

			addIfEnabled(menu, viewer.viewerActions.get("EXPORT_SCRIPT"));
			menu.addSeparator();

			addIfEnabled(menu, viewer.viewerActions.get("CUT"));
			addIfEnabled(menu, viewer.viewerActions.get("COPY"));
			addIfEnabled(menu, viewer.viewerActions.get("REMOVE_NODE"));
			menu.addSeparator();

			addIfEnabled(menu, get("PROPERTY"));

			UIUtility.clearPopupSeparator(menu);
			menu.show(ancestor, x, y);
		}

		private class MergeToRScript extends LoggableAction {
			MergeToRScript() {
				putValue(NAME, Messages.getStringWithDots("Action.merge_to_r_script"));
			}
			public void action(ActionEvent e) {
				// Opens the conversion view for the picked segment; a label ending in three dots
				// loses them before it becomes the view's title.
				final FlowSegment segment = FlowUtil.getFlowSegment(viewer.getPickedState().getPickedVertices());
				final FlowModel flow = viewer.getFlowModel();
				if ((segment != null) && (flow != null)) {
					String name = (String) getValue(NAME);
					if (name.endsWith("...")) {
						name = name.substring(0, name.length() - "...".length());
					}
					RScriptizeView.show(Rflow.mainFrame(), name, viewer, flow, segment);
				}
			}
		}

		private class CreateBox extends LoggableAction {
			CreateBox() {
				putValue(NAME, Messages.getString("Action.box_selected"));
				putValue(SMALL_ICON, FileResource.getIcon("img/node/box.png", 16));
			}
			private void showError(String message) {
				JOptionPane.showMessageDialog(viewer, Messages.getString("Error.create_box") + " : " + message, "", JOptionPane.INFORMATION_MESSAGE);
			}
			public void action(ActionEvent e) {
				// Only modifiable selected nodes go into the box.
				final Set<FlowNode> boxNodes = Sets.newHashSet(Arrays.stream(getSelectedNodes()).filter((n) -> n.getModel().isModifiable()).toArray(FlowNode[]::new));
				if (boxNodes.isEmpty()) {
					return;
				}
				// Per cluster, a connectable root becomes a start node and its outside predecessor
				// an in node; connectable cluster ends split into ends that have successors and
				// leaves that have none.
				List<Set<FlowNode>> clusters = FlowUtil.extractCluster(boxNodes);
				Set<FlowNode> startNodes = new HashSet<>();
				Set<FlowNode> inNodes = new HashSet<>();
				Set<FlowNode> ends = new HashSet<>();
				Set<FlowNode> leaves = new HashSet<>();

				for (Set<FlowNode> cluster: clusters) {
					FlowNode start = FlowUtil.getRootOfCluster(cluster);
					if (start.getModel().isConnectable()) {
						startNodes.add(start);
						inNodes.add(FlowUtil.getInOfCluster(cluster));
					}
					for (FlowNode e2: FlowUtil.getEndsOfCluster(cluster)) {
						if (e2.getModel().isConnectable()) {
							if (e2.outDegree() == 0) {
								leaves.add(e2);
							} else {
								ends.add(e2);
							}
						}
					}
				}

				// A box accepts one entry from outside and one exit with successors; more than one
				// of either is refused with a message.
				if (inNodes.size() > 1) {
					showError(Messages.getString("Error.multistart"));
					return;
				} else if (ends.size() > 1) {
					showError(Messages.getString("Error.multiend"));
					return;
				}
				// If no cluster root was connectable, inNodes is empty and there is no previous
				// node.
				FlowNode previousNode = inNodes.isEmpty() ? null : inNodes.iterator().next();

				// An exit with successors wins over a leaf; with neither nothing is created.
				FlowNode endNode;
				if (!ends.isEmpty()) {
					endNode = ends.iterator().next();
				} else if (!leaves.isEmpty()) {
					endNode = leaves.iterator().next();
				} else {
					return;
				}

				// Successors are read before the selection is removed, since removal drops the
				// edges.
				Set<FlowNode> nextNodes = endNode.getNexts();

				// One named undo step; graph adjusting is switched on and off with recorded edits,
				// the off side in finally, which also keeps GraphEventHandler from changing
				// file-edit registrations of the moved nodes.
				viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit((String) getValue(NAME)));
				viewer.getGraph().setAdjusting(true);
				viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(true, viewer.getGraph()));
				try {
					Set<FlowEdge> removedEdges = new HashSet<>();
					for (FlowNode n: boxNodes) {
						removedEdges.addAll(n.getIncidentEdges());
						viewer.getGraph().removeVertex(n);
					}
					viewer.getPickedState().pick(boxNodes, false);
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createDeleteEdit(boxNodes.toArray(new FlowNode[0]), removedEdges.toArray(new FlowEdge[0])));

					FlowGraph subFlowGraph = new FlowGraph();
					FlowLayout subFlowLayout = new FlowLayout(subFlowGraph);
					FlowLayout fl = viewer.getGraphLayout();
					// Positions inside the box are relative to the selection's bounds snapped down
					// to the grid.
					Rectangle rect = fl.getVertexRect(boxNodes);
					Point offset = new Point(100, 50);
					int grid = fl.getGridDistance();
					// snap the subflow origin to the layout grid
					Point base = new Point(rect.x - rect.x % grid, rect.y - rect.y % grid);
					for (FlowNode n: boxNodes) {
						subFlowGraph.addVertex(n);
						Point2D pos = fl.getLocation(n);
						subFlowLayout.addVertex(n, pos.getX() - base.getX(), pos.getY() - base.getY());
					}
					// Only edges with both ends inside the selection move into the box.
					for (FlowEdge edge: removedEdges) {
						if (boxNodes.contains(edge.getSource()) && boxNodes.contains(edge.getDest())) {
							subFlowGraph.addEdge(edge);
						}
					}
					// The box size is the selection bounds grown by 100 horizontally and 50
					// vertically on every side, with (100,50) as offset. Example: 300x120 bounds
					// give 500x220.
					rect.grow(offset.x, offset.y);
					SubflowNodeModel model = new SubflowNodeModel(new ViewLayout(subFlowLayout, rect.getSize(), offset), startNodes.toArray(new FlowNode[0]), endNode);
					FlowNode boxNode = new FlowNode(model);
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createBoxCreationEdit(subFlowGraph));

					viewer.getGraphLayout().initLocation(boxNode);
					viewer.getGraph().addVertex(boxNode);

					Set<FlowEdge> addedEdges = new HashSet<>();
					// The box is linked from the outside entry and to each former successor still
					// in this graph; successors that went into the box are skipped.
					if (previousNode != null) {
						addedEdges.add((FlowEdge) viewer.getGraph().addEdge(new FlowEdge(previousNode, boxNode)));
					}
					for (FlowNode n: nextNodes) {
						if (viewer.getGraph().getVertices().contains(n)) {
							addedEdges.add((FlowEdge) viewer.getGraph().addEdge(new FlowEdge(boxNode, n)));
						}
					}
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddSublayoutEdit(new FlowNode[] {boxNode}, addedEdges.toArray(new FlowEdge[0])));

					// The box sits at the centroid of the boxed nodes and becomes the selection.
					Point2D pos = viewer.getGraphLayout().getCentroid(boxNodes);
					viewer.getGraphLayout().forceMove(boxNode, pos.getX(), pos.getY());
					viewer.getPickedState().setPicked(boxNode);
					viewer.requestFocusInWindow();
				} finally {
					viewer.getGraph().setAdjusting(false);
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(false, viewer.getGraph()));
					viewer.undoableEditSupport.endUpdate();
				}
			}
		}

        private class UnfoldBox extends LoggableAction {
            UnfoldBox() {
                putValue(Action.NAME, Messages.getString("Action.unfold_box"));
            }

            public void action(ActionEvent event) {
                // Only open subflows can be unfolded.
                if(!node.getModel().isOpenSubflow()) return;

                SubflowNodeModel model = (SubflowNodeModel)node.getModel();
                // nexts are the inner nodes right after the box's in node, without out; innerLast
                // is the node before out, while inFlag marks a box whose in leads straight to out.
                Set<FlowNode> nexts = model.getIn().getNexts();
                nexts.remove(model.getOut());
                FlowNode innerLast = null;
                if(model.getOut().inDegree() > 0) {
                    innerLast = model.getOut().getPreviousNode();
                }
                boolean inFlag = false;
                if(innerLast == model.getIn()) {
                    inFlag = true;
                    innerLast = null;
                }
                // Outside links are read before the box is removed.
                FlowNode outerPrev = null;
                if(node.inDegree() > 0) {
                    outerPrev = node.getPreviousNode();
                }
                Set<FlowNode> outerNexts = node.getNexts();
                // The inner nodes of the first layout, without the in and out nodes, are moved
                // into this graph.
                Set<FlowNode> innerNodes = new HashSet<FlowNode>(
                        model.getLayouts()[0].getGraph().getVertices());
                innerNodes.remove(model.getIn());
                innerNodes.remove(model.getOut());
                ViewLayout layout = model.getLayouts()[0];

                viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
                            Messages.getString("Action.unfold_box")));
                viewer.getGraph().setAdjusting(true);
                viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(
                            true, viewer.getGraph()));
                try {
                    Set<FlowEdge> incidentEdges = new HashSet<FlowEdge>(node.getIncidentEdges());
                    viewer.getGraph().removeVertex(node);
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createDeleteEdit(
                                new FlowNode[] {node},
                                incidentEdges.toArray(new FlowEdge[0])));
                    HashSet<FlowNode> layoutNodes = new HashSet<FlowNode>(layout.getGraph().getVertices());
                    HashSet<FlowEdge> layoutEdges = new HashSet<FlowEdge>(layout.getGraph().getEdges());
                    // The inner graph is emptied after its nodes and edges are saved, and the
                    // saved sets go into the unfold edit.
                    layout.getGraph().removeAllVertices();
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createBoxUnfoldEdit(
                            layout.getGraph(),
                            layoutNodes, layoutEdges));

                    /* 組み込む */
                    if(layout != null) {
                        // minPoint moves only to a location at or left of it and at or above it.
                        // Example: (40,60), (20,80), (10,30) in that order end at (10,30), since
                        // (20,80) is lower.
                        Point2D minPoint = null;
                        for(FlowNode member : innerNodes) {
                            Point2D location = layout.getLocation(member);
                            if(minPoint == null) {
                                minPoint = location;
                            } else {
                                if(minPoint.getX() >= location.getX() &&
                                    minPoint.getY() >= location.getY()) {
                                    minPoint = location ;
                                }
                            }
                        }
                        Point2D location = viewer.getGraphLayout().getLocation(node);
                        // Each member keeps its offset from minPoint, measured from the box's old
                        // location. Example: box at (200,100), minPoint (10,30) and a member at
                        // (40,60) land it at (230,130).
                        for(FlowNode member : innerNodes) {
                            viewer.getGraphLayout().initLocation(member);
                            viewer.getGraph().addVertex(member);
                            Point2D newLocation = layout.getLocation(member);
                            viewer.getGraphLayout().forceMove(member, location.getX() - minPoint.getX()
                                    + newLocation.getX(), location.getY() - minPoint.getY()
                                    + newLocation.getY());
                        }
                        HashSet<FlowEdge> layoutEdgeSet = new HashSet<FlowEdge>();
                        // Only edges between inner nodes are brought over; those touching in or
                        // out are dropped.
                        for(FlowEdge edge : layoutEdges) {
                            if(innerNodes.contains(edge.getSource()) && innerNodes.contains(edge.getDest())) {
                                 viewer.getGraph().addEdge(edge);
                                 layoutEdgeSet.add(edge);
                            }
                        }
                        viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddSublayoutEdit(
                                innerNodes.toArray(new FlowNode[0]),
                                layoutEdgeSet.toArray(new FlowEdge[0])));
                    }

                    Set<FlowEdge> newEdges = new HashSet<FlowEdge>();
                    /* prevからinに */
                    if(outerPrev != null) {
                        // The outer predecessor is linked to each first inner node.
                        for(FlowNode member : nexts) {
                            newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(outerPrev, member)));
                        }
                    }
                    /* 中身の最後からnextsへ */
                    if(innerLast != null) {
                        // The last inner node is linked to each outer successor.
                        for(FlowNode member : outerNexts) {
                            newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(innerLast, member)));
                        }
                    }
                    // A box whose in leads straight to out links the outer predecessor directly to
                    // the outer successors.
                    if(inFlag && outerPrev != null) {
                        for(FlowNode member : outerNexts) {
                            newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(outerPrev, member)));
                        }
                    }
                    if(!newEdges.isEmpty()) {
                        viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddEdgeEdit(
                                    newEdges.toArray(new FlowEdge[0])));
                    }
                } finally {
                    viewer.getGraph().setAdjusting(false);
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(
                                false, viewer.getGraph()));
                    viewer.undoableEditSupport.endUpdate();
                }

                // The unfolded nodes are added to the selection after the group closes.
                viewer.getPickedState().pick(innerNodes, true);
            }
        }

        private class RemoveComment extends LoggableAction {
            RemoveComment() {
                putValue(Action.NAME, Messages.getString("Action.remove_comment"));
            }
            public void action(ActionEvent event) {
                // Removes an existing comment, closing its popup, and records the copy taken
                // before removal for undo.
                if(node.getComment().exists()) {
                    viewer.flowModel.getState().setPoppedComment(null);
                    NodeComment comment = node.getComment().copy();
                    node.getComment().removeComment();
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createNodeCommentChangeEdit(node, comment));
                    FlowNode.fireNodeCommentChanged(node, comment, node.getComment());
                    viewer.revalidate();
                    viewer.repaint();
                }
            }
        }

        private class SetBreakPoint extends LoggableAction {
            SetBreakPoint() {
                putValue(Action.NAME, Messages.getString("Action.set_breakpoint"));
            }

            public void action(ActionEvent event) {
                viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
                            Messages.getString("Action.set_breakpoint")));
                try {
                    // Sets state 2 on each selected node that allows breakpoints, inside one named
                    // group.
                    for(FlowNode node : OnNodeActions.this.getSelectedNodes()) {
                        if(node.getModel().canSetBreakpoint())
                            node.setBreakpointState(2);
                    }
                } finally {
                    viewer.undoableEditSupport.endUpdate();
                }
                Rflow.mainView().getBreakpointExplorer().update();
                viewer.repaint();
            }
        }

        private class UnsetBreakPoint extends LoggableAction {
            UnsetBreakPoint() {
                putValue(Action.NAME, Messages.getString("Action.unset_breakpoint"));
            }

            public void action(ActionEvent event) {
                viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
                            Messages.getString("Action.unset_breakpoint")));
                // Sets state 0 on every selected node, including ones that cannot hold
                // breakpoints.
                for(FlowNode node : OnNodeActions.this.getSelectedNodes()) {
                    node.setBreakpointState(0);
                }
                viewer.undoableEditSupport.endUpdate();
                Rflow.mainView().getBreakpointExplorer().update();
                viewer.repaint();
            }
        }

        private class CreateList extends LoggableAction {
            CreateList() {
                putValue(Action.NAME, Messages.getString(
                            "Action.create_list_node"));
            }

            public void action(ActionEvent event) {
                // Needs a picked segment; nothing happens otherwise.
                FlowSegment flowSegment = FlowUtil.getFlowSegment(
                        viewer.getPickedState().getPickedVertices());
                if(flowSegment == null) return;

                Deque<FlowNode> nodes = new ArrayDeque<FlowNode>();
                // Walks back from the end through previous nodes until the start, so the deque
                // runs start to end. Example: A→B→C gives [A, B, C].
                FlowNode current = flowSegment.getEnd();
                nodes.add(current);
                while(current != null && current != flowSegment.getStart()) {
                    current = current.getPreviousNode();
                    nodes.addFirst(current);
                }
                // The predecessor of the first node and the successors of the last are read before
                // removal.
                FlowNode first = nodes.getFirst().getPreviousNode();
                Set<FlowNode> last = nodes.getLast().getNexts();

                viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
                            (String)getValue(NAME)));
                viewer.getGraph().setAdjusting(true);
                viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(
                            true, viewer.getGraph()));
                try {
                    Set<FlowEdge> edges = new HashSet<FlowEdge>();
                    for(FlowNode node : nodes) {
                        edges.addAll(node.getIncidentEdges());
                        viewer.getGraph().removeVertex(node);
                    }

                    viewer.getPickedState().pick(nodes, false);

                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createDeleteEdit(
                                nodes.toArray(new FlowNode[0]),
                                edges.toArray(new FlowEdge[0])));

                    // The nodes are added to the list model in chain order.
                    ListNodeModel listModel = new ListNodeModel();
                    for(FlowNode node : nodes) {
                        listModel.addNode(node, null);
                    }

                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createBoxCreationEdit(
                                listModel.getViewLayout().getGraph()));

                    FlowNode listNode = new FlowNode(listModel);
                    viewer.getGraphLayout().initLocation(listNode);
                    viewer.getGraph().addVertex(listNode);

                    Set<FlowEdge> newEdges = new HashSet<FlowEdge>();
                    // The list node takes the chain's place between the outer predecessor and
                    // successors and is snapped to the grid at the removed nodes' centroid.
                    if(first != null) {
                        newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(first, listNode)));
                    }
                    for(FlowNode node : last) {
                        newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(listNode, node)));
                    }

                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddSublayoutEdit(
                            new FlowNode[] {listNode}, newEdges.toArray(new FlowEdge[0])));

                    Point2D centroid = viewer.getGraphLayout().getCentroid(nodes);
                    viewer.getGraphLayout().forceMoveOnGrid(listNode, centroid.getX(),
                            centroid.getY());
                } finally {
                    viewer.getGraph().setAdjusting(false);
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(
                                false, viewer.getGraph()));
                    viewer.undoableEditSupport.endUpdate();
                }
            }
        }

    }

    /**
     * Comment popup actions; showPopup stores the viewer, node and comment they act on.
     */
    private static class OnCommentActions extends ActionMap {
        private FlowViewer viewer;
        private FlowNode node;
        private NodeComment comment;

        private static final String EDIT = "EDIT";
        private static final String REMOVE = "REMOVE";

        public OnCommentActions() {
            put(EDIT, new Edit());
            put(REMOVE, new Remove());
        }

        public void showPopup(FlowViewer viewer, FlowNode node, NodeComment comment, int x, int y) {
            this.viewer = viewer;
            this.node = node;
            this.comment = comment;
            JPopupMenu menu = new JPopupMenu();
            menu.add(get(EDIT));
            menu.add(get(REMOVE));
            menu.show(viewer, x, y);
        }

        private class Edit extends LoggableAction {
            public Edit() {
                putValue(NAME, Messages.getString("Action.edit"));
            }
            public void action(ActionEvent event) {
                // Closes the hover popup before opening the editor.
                viewer.flowModel.getState().setPoppedComment(null);
                viewer.repaint();
                viewer.editComment(node);
            }
        }

        private class Remove extends LoggableAction {
            public Remove() {
                putValue(NAME, Messages.getString("Action.remove"));
            }
            public void action(ActionEvent event) {
                viewer.flowModel.getState().setPoppedComment(null);
                viewer.repaint();
                // The copy is taken before removal so the undo edit and the change event carry the
                // old comment.
                NodeComment comment = node.getComment().copy();
                OnCommentActions.this.comment.removeComment();
                viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createNodeCommentChangeEdit(node, comment));
                FlowNode.fireNodeCommentChanged(node, comment, node.getComment());
                viewer.revalidate();
                viewer.repaint();
            }
        }
    }

	/**
	 * Drag and drop support
	 */
	private class DropTargetHandler extends DropTargetAdapter {
		/**
		 * Picks a hovered node after 500 ms while flow nodes are dragged.
		 */
		private RollOverHandler rollOverHandler = new RollOverHandler();

		/**
		 * Dropped flow nodes are copied into this graph; a file opens a flow or becomes a node by
		 * type; text becomes a script node; anything else is refused and previews cleared.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void drop(DropTargetDropEvent e) {
			final Transferable tr = e.getTransferable();
			if (FlowNodeFlavor.isFlowNodeFlavorSupported(tr)) {
				List<FlowNode> flowNodesCopies = FlowNodeFlavor.getFlowNodesCopied(tr);
				// Unreadable node data rejects the drop.
				if (flowNodesCopies == null) {
					e.rejectDrop();
					e.dropComplete(false);
					return;
				}
				ViewLayout copiedLayout = new ViewLayout(flowNodesCopies);

				Point point = e.getLocation();
				FlowLayout layout = getGraphLayout();
				// The drop point is snapped to the grid.
				point = layout.getPointOnGrid(point.x, point.y);

				SubflowState state = getPickedState();
				state.startAdjusting();
				try {
					state.clearPickedVertices();
					// With a connect target from drag-over, the target is picked and the nodes go
					// 80 component pixels right of it, so connectNode below links from it.
					if (state.getConnectTargetNode() != null) {
						state.setPicked(state.getConnectTargetNode());
						Point2D p = getGraphLayout().getLocation(
								state.getConnectTargetNode());
						p = transform(p);
						point.x = (int) p.getX() + 80;
						point.y = (int) p.getY();
					}

					FlowUndoableEditSupport undo = getUndoableEditSupport();
					undo.beginUpdate(new NamedCompoundEdit(Messages
							.getString("Action.new_node")));
					try {
						Map<FlowNode, FlowNode> map = new HashMap<FlowNode, FlowNode>();

						// Copies are added with this map, so the copies of the first and last
						// dragged nodes can be found.
						Set<FlowNode> nodes = addSubLayout(copiedLayout, point,
								false, true, map, null);

						// Dropping on an edge splits it. Example: dropping nodes X..Y on A→B
						// removes it and adds A→X' and Y'→B, where X' and Y' are the copies.
						FlowEdge edge = state.getInsertTargetEdge();
						if (edge != null) {
							getGraph().removeEdge(edge);
							FlowEdge sourceEdge = (FlowEdge) getGraph().addEdge(
									new FlowEdge(edge.getSource(), map
											.get(flowNodesCopies.get(0))));
							FlowEdge destEdge = (FlowEdge) getGraph().addEdge(
									new FlowEdge(map.get(flowNodesCopies
											.get(flowNodesCopies.size() - 1)), edge
											.getDest()));
							fireUndoableEditUpdate(undoableEditFactory
									.createDeleteEdit(null, new FlowEdge[] { edge }));
							fireUndoableEditUpdate(undoableEditFactory
									.createAddEdgeEdit(new FlowEdge[] { sourceEdge,
											destEdge }));
						} else {
							// Otherwise the first copy is linked after the single picked node,
							// when it is connectable.
							FlowNode node = map.get(flowNodesCopies.get(0));
							if (node.getModel().isConnectable()) {
								connectNode(node);
							}
						}
						// The added nodes are picked while the state is adjusting; the outer
						// finally closes it.
						state.pick(nodes, true);
					} finally {
						undo.endUpdate();
					}
					getPickedState().clearConnectTargetNode();
					transparentGraph.clear();
					e.dropComplete(true);
				} finally {
					state.endAdjusting();
				}
			} else if (Flavors.isFileFlavorSupported(tr)) {
				e.acceptDrop(DnDConstants.ACTION_LINK);
				List<File> files = Flavors.getFiles(tr);
				// Exactly one file is accepted; a null or longer list is refused.
				if (files == null || files.size() > 1) {
					e.rejectDrop();
					e.dropComplete(false);
					return;
				}
				File file = files.get(0);
				// A flow file opens as a flow; any other file becomes a node at the drop point.
				if (FlowModel.isRflow(file.getName())) {
					e.dropComplete(true);
					Rflow.getInstance().getActions().openFlow(file, false);
				} else {
					NodeModel model = createNodeModel(WorkingDirectory.toAbstractPath(file), tr);
					if (model == null) {
						e.rejectDrop();
						e.dropComplete(false);
						return;
					}
					e.dropComplete(true);

					FlowNode node = new FlowNode(model);
					addNode(node, e.getLocation(), false);
					getPickedState().setPicked(node);
				}
			} else if (Flavors.isStringFlavorSupported(tr)) {
				String string = Flavors.getString(tr);
				if (StringUtils.isEmpty(string)) {
					e.rejectDrop();
					e.dropComplete(false);
					return;
				} else {
					// Dropped text gets \n line endings like pasted text and is added unconnected.
					if (!IOUtils.LINE_SEPARATOR.equals("\n")) {
						string = StringUtils.replace(string, IOUtils.LINE_SEPARATOR, "\n");
					}
					FlowNode node = new FlowNode(new FreeNodeModel(string));
					addNode(node, e.getLocation(), false);
					e.dropComplete(true);
				}
			} else {
				e.dropComplete(false);

				getPickedState().clearConnectTargetNode();
				transparentGraph.clear();
			}
		}

		private NodeModel createNodeModel(File file, Transferable transferable) {
			// The lowercased extension picks the operation: R scripts, CSV and text tables, RData
			// and RDS objects; any other extension yields a FreeNodeModel whose text
			// RUtility.assignFunction builds from a name made from the base file name, the
			// function name file and the quoted path.
			FileInfo info = FileInfos.getInstance().getFileInfo(file);
			// No file in the info refuses the drop.
			if (info.getFile() == null)
				return null;
			String typeName = null;
			switch (info.getExtension().toLowerCase()) {
			case "r":
				typeName = RScriptFile.class.getName();
				break;
			case "csv":
				typeName = RReadTable.class.getName();
				break;
			case "txt":
				typeName = RReadTable.class.getName();
				break;
			case "rdata":
				typeName = RReadObject.class.getName();
				break;
			case "rds":
				typeName = RReadObject.class.getName();
				break;
			default:
				String programText = RUtility.quotedPath(file.getPath());
				String name = RUtility.makeName(FilenameUtils.removeExtension(file.getName()));
				name = RUtility.assignFunction(name, 
						"file",		// function
						"",		// arguments
						programText);
				return new FreeNodeModel(name);
			}

			// An unregistered operation refuses the drop; otherwise the operation takes its data
			// from the transferable.
			Operation operation = OpManager.getInstance().getInstance(typeName);
			if (operation == null)
				return null;
			operation.importTransferable(transferable);
			return new UINodeModel(operation);
		}

		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
			// A new drag starts with no preview and no connect target.
			getPickedState().clearConnectTargetNode();
			transparentGraph.clear();
		}

		@Override
		@SuppressWarnings("unchecked")
		public void dragOver(DropTargetDragEvent e) {
			boolean bClear = true;
			boolean bClearEdge = true;

			Transferable tr = e.getTransferable();
			// File drags accept at most one file.
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List<File> files = Flavors.getFiles(tr);
				if (files != null && files.size() <= 1) {
					e.acceptDrag(DnDConstants.ACTION_COPY);
				} else {
					e.rejectDrag();
				}
			} else if (FlowNodeFlavor.isFlowNodeFlavorSupported(tr)) {
				// Flow-node drags feed the node under the pointer to the roll-over timer.
				Point2D p = inverseViewTransform(e.getLocation());
				FlowNode node = (FlowNode) getPickSupport().getVertex(p.getX(),
						p.getY());
				rollOverHandler.setRollOver(node);

				// Off a connectable node, the first edge whose drawn shape meets a 40x40 square
				// around the pointer becomes the insert target; over one, a connection preview is
				// shown instead.
				if (node == null || !node.getModel().isConnectable()) {
					int SIZE = 40;
					Rectangle rect = new Rectangle(e.getLocation().x
							- (SIZE / 2), e.getLocation().y - (SIZE / 2), SIZE,
							SIZE);

					for (FlowEdge edge : (Collection<FlowEdge>) getGraph()
							.getEdges()) {
						Shape shape = getRenderer().getEdgeShapes().get(
								edge);
						if (shape == null)
							continue;

						if (shape.intersects(rect)) {
							getPickedState().setInsertTargetEdge(edge);
							bClearEdge = false;
							break;
						}
					}
				} else {
					setTransparentConnection(node, FlowNodeFlavor
							.getFlowNodes(tr));
					bClear = false;
				}
			}

			// Whatever this call did not refresh is cleared, so a preview from an earlier position
			// is removed.
			if (bClear) {
				getPickedState().clearConnectTargetNode();
				transparentGraph.clear();
			}
			if (bClearEdge) {
				getPickedState().clearInsertTargetEdge();
			}
		}

		@Override
		public void dragExit(DropTargetEvent dte) {
			// Leaving the viewer drops both targets, the preview and any pending roll-over.
			getPickedState().clearConnectTargetNode();
			transparentGraph.clear();

			getPickedState().clearInsertTargetEdge();

			rollOverHandler.stop();
		}

		/**
		 * ノードにロールオーバーしたときに500ミリ秒マウスを止めると選択状態にするクラスです。
		 */
		private class RollOverHandler implements ActionListener {

			/**
			 * One-shot 500 ms timer; rollOverNode is the node it picks when it fires.
			 */
			private Timer rollOverTimer;
			private FlowNode rollOverNode;

			public RollOverHandler() {
				rollOverNode = null;
				rollOverTimer = new Timer(500, this);
				rollOverTimer.setRepeats(false);
			}

			public void stop() {
				if (rollOverTimer.isRunning()) {
					rollOverTimer.stop();
				}
				rollOverNode = null;
			}

			/**
			 * ロールオーバーした場合処理するようにタイマーをセットします。
			 * 
			 * @param node
			 *            ロールオーバーしたノード、もしくはnull
			 */
			public void setRollOver(FlowNode node) {
				// Null stops the timer. The same node keeps a running timer; a new node restarts
				// it, unless that node is already picked, in which case nothing is scheduled.
				if (node == null) {
					stop();
					return;
				}

				if (rollOverTimer.isRunning()) {
					if (node == rollOverNode)
						return;
					rollOverTimer.stop();
				}
				rollOverNode = node;

				if (getPickedState().isPicked(rollOverNode))
					return;

				rollOverTimer.start();
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Picks the remembered node with setPicked and forgets it.
				if (rollOverNode == null)
					return;
				getPickedState().setPicked(rollOverNode);
				rollOverNode = null;
			}
		}
	}

	/**
	 * Routes graph events of the loaded graph: every add and remove marks the flow dirty, repaints
	 * and is forwarded to the static listener queue.
	 */
	private class GraphEventHandler implements GraphEventListener,
			FlowGraphEventHandler {
		public void edgeAdded(GraphEvent e) {
			update();
			for (GraphEventListener listener : graphEventListers)
				listener.edgeAdded(e);
			// Edge changes inside a nested graph also notify the owning subflow node, which makes
			// viewers showing that node repaint.
			FlowEdge edge = (FlowEdge) e.getGraphElement();
			fireSubflowNodeChanged(edge);
		}

		public void edgeRemoved(GraphEvent e) {
			update();
			for (GraphEventListener listener : graphEventListers)
				listener.edgeRemoved(e);
			FlowEdge edge = (FlowEdge) e.getGraphElement();
			fireSubflowNodeChanged(edge);
		}

		public void vertexAdded(GraphEvent e) {
			update();
			// Added nodes get this viewer as file-edit handler, except while the graph is
			// adjusting during box creation and unfolding, where nodes only move between graphs.
			if (!((FlowGraph) e.getGraph()).isAdjusting()) {
				FlowNode node = (FlowNode) e.getGraphElement();
				FileEditSupplier supplier = node.getFileEditSupplier();
				if (supplier != null)
					supplier.addFileEditEventHandler(FlowViewer.this);
			}
			for (GraphEventListener listener : graphEventListers)
				listener.vertexAdded(e);
		}

		public void vertexRemoved(GraphEvent e) {
			update();
			// Removed nodes stop notifying this viewer, under the same adjusting rule.
			if (!((FlowGraph) e.getGraph()).isAdjusting()) {
				FlowNode node = (FlowNode) e.getGraphElement();
				FileEditSupplier supplier = node.getFileEditSupplier();
				if (supplier != null)
					supplier.removeFileEditEventHandler(FlowViewer.this);
			}
			for (GraphEventListener listener : graphEventListers)
				listener.vertexRemoved(e);
		}

		private void fireSubflowNodeChanged(FlowEdge edge) {
			FlowNode node = edge.getSource();
			// Only non-root graphs have an owning node to notify.
			if (node.getGraph() != null && !node.getGraph().isRootGraph()) {
				FlowNode.fireSubflowNodeModelChanged(node.getParentNode());
			}
		}

		private void update() {
			getFlowModel().setDirty(true);
			repaint();
		}

		@Override
		public void nodeWillBeRemoved(FlowGraphEvent e) {
			for (FlowGraphEventHandler listener : flowGraphEventListers)
				listener.nodeWillBeRemoved(e);
		}
	}

	/**
	 * ダミーエッジです。
	 */
	static class DummyEdge extends AbstractElement implements DirectedEdge {
		/**
		 * Directed edge drawn only in the drag preview; it belongs to no graph, so equality
		 * lookups in any graph give null.
		 */
		private Vertex from;
		private Vertex to;

		public DummyEdge(Vertex from, Vertex to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public Vertex getOpposite(Vertex vertex) {
			// A vertex that is neither end gives null.
			if (vertex == from)
				return to;
			if (vertex == to)
				return from;
			return null;
		}

		@Override
		public Pair getEndpoints() {
			return new Pair(from, to);
		}

		@Override
		public Set<?> getIncidentVertices() {
			// Ordered source then destination and read-only; identical ends give a set of one.
			Set<Vertex> set = new LinkedHashSet<Vertex>(2);
			set.add(from);
			set.add(to);
			return Collections.unmodifiableSet(set);
		}

		public ArchetypeEdge getEqualEdge(ArchetypeGraph graph) {
			return null;
		}

		public ArchetypeEdge getEquivalentEdge(ArchetypeGraph graph) {
			return getEqualEdge(graph);
		}

		public int numVertices() {
			return getIncidentVertices().size();
		}

		public boolean isIncident(ArchetypeVertex vertex) {
			return getIncidentVertices().contains(vertex);
		}

		public Set<?> getIncidentElements() {
			return getIncidentVertices();
		}

		@Override
		public Vertex getSource() {
			return from;
		}

		@Override
		public Vertex getDest() {
			return to;
		}

		@Override
		public ArchetypeEdge copy(ArchetypeGraph graph) {
			return new DummyEdge(from, to);
		}
	}

	/**
	 * このFlowViewerの表示用レイアウトを返します。
	 * 
	 * @return レイアウト
	 * @see #getViewLayout(int)
	 */
	public ViewLayout getViewLayout() {
		// Same as getViewLayout(0): the loaded layout, null before loadModel.
		return getViewLayout(0);
	}

	/**
	 * このFlowViewerの表示用レイアウトを返します。
	 * 
	 * @param mode
	 *            レイアウトの作成条件、0の場合は現在のレイアウトを、
	 *            それ以外はグラフの全ノードから作成したレイアウトを返します
	 * @return レイアウト
	 * @see ViewLayout
	 */
	public ViewLayout getViewLayout(int mode) {
		// Non-zero modes rebuild a layout from all vertices through getSubLayout, with 1 copying,
		// 2 fully copying and other values reusing the nodes; an empty graph gives a fresh empty
		// layout at the viewer's size.
		if (0 == mode) {
			return model;
		} else {
			if (getGraph().getVertices().size() == 0) {
				return new ViewLayout(new FlowLayout(new FlowGraph()), getSize(),
						new Point());
			}
			return getSubLayout(getGraph().getVertices(), null, mode);
		}
	}
}

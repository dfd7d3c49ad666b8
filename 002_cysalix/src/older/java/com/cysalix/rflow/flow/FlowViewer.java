/*
 * Shows and edits a flow graph of FlowNode vertices and FlowEdge edges on a JUNG
 * VisualizationViewer, and lets the user build, connect, copy, run and cache nodes. Viewers form a
 * tree: the root viewer has no parent and owns the shared FlowState, FlowExecuter, CacheHandler
 * and desktop pane, while child viewers open inside SubflowFrame internal frames and reuse the
 * root's state, executer and cache handler. Each editing method changes the graph first and then
 * posts one UndoableEdit through undoableEditSupport to this viewer's FlowUndoManager. Mouse
 * clicks, drops, popup menus and menu actions reach these methods through the inner handler and
 * action-manager classes. renderGraph paints edges, vertex spaces, vertices and then arrow-only
 * edges, caching each vertex's transformed location for one paint.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.ActionManager.ActionKey;
import com.cysalix.rflow.Constants;
import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.RflowUtil;
import com.cysalix.rflow.Setting;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.explorer.FunctionNode;
import com.cysalix.rflow.explorer.FunctionNodeFlavor;
import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowLayout;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.flow.rendering.FlowRenderer;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelFactory;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.FunctionNodeModel;
import com.cysalix.rflow.node.base.IfNodeModel;
import com.cysalix.rflow.node.base.LoopNodeModel;
import com.cysalix.rflow.node.base.LoopType;
import com.cysalix.rflow.node.base.SentenceNodeModel;
import com.cysalix.rflow.node.base.SubflowFrame;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.util.AbstractActionManager;
import com.cysalix.rflow.util.NamedCompoundEdit;
import com.cysalix.rflow.util.ObjectUtilities;
import com.cysalix.rflow.util.SwingUtils;

import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.ToolTipFunction;
import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;
import edu.uci.ics.jung.graph.event.GraphEventType;
import edu.uci.ics.jung.visualization.Layout;
import edu.uci.ics.jung.visualization.PluggableRenderer;
import edu.uci.ics.jung.visualization.VisualizationModel;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.PluggableGraphMouse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * フロー編集のメインクラス。
 *
 */
public class FlowViewer extends VisualizationViewer
implements NodeModelChangeListener, NodePropertyChangeListener
{
	/**
	 * Application object, used here for settings, the main action manager, the active viewer, the
	 * dirty flag, the group manager and the desktop pane.
	 */
	private Rflow rflow;

	//ルートビューワーでnull
	private FlowViewer parentViewer;

	/**
	 * Keys for the popup shown on empty canvas; OnGroundActionManager fills and shows it, and
	 * ViewerActionManager reuses several of its actions.
	 */
	private enum OnGroundActionKey
	{
		CREATE_SENTENCE_NODE, CREATE_FREE_NODE, CREATE_SUBFLOW_NODE, CREATE_IF_NODE,
		CREATE_FOR_NODE, CREATE_WHILE_NODE, CREATE_REPEAT_NODE,
		CREATE_FUNCTION_NODE, INSERT_SOURCE, INSERT_CLIPBOARD, PASTE, SELECT_ALL, PROPERTY
	}


	/**
	 * Keys for the popup shown on a right-clicked node, managed by OnNodeActionManager.
	 */
	private enum OnNodeActionKey
	{
		MARK_CACHE, CACHE, CLEAR_CACHE, REMOVE_CACHE, TAKE_OUT, BRANCH,
		REMOVE_EDGE, SELECT_DESCENDANT, CREATE_SUBFLOW, UNFOLD_SUBFLOW, PROPERTY
	}

	/**
	 * Public keys for viewer-wide actions; ViewerActionManager maps each key to an action, and
	 * several keys share the OnGroundActionManager actions instead of defining their own.
	 */
	public enum ViewerActionKey
	{
		UNDO, REDO, CUT, COPY, PASTE, COPY_SCRIPT, NEW_NODE, NEW_FREE_NODE,
		CREATE_SUBFLOW_NODE, CREATE_IF_NODE,
		CREATE_FOR_NODE, CREATE_WHILE_NODE, CREATE_REPEAT_NODE,
		CREATE_FUNCTION_NODE, EDIT_NODE, REMOVE_NODE, SELECT_ALL,
		RUN, RUN_CLEAR, RUN_SELECTED, CLEAN_CACHE,
		MINIMIZE_WINDOWS, CLOSE_ALL_WINDOWS
	}

	/**
	 * Filled by registSubflowFrame through the parent's addChildViewer. repaintChildren walks this
	 * list so that repaintFamiliy reaches every open subflow viewer.
	 */
	private List<FlowViewer> childViewers = new ArrayList<FlowViewer>();

	/**
	 * Only the root creates the executer and the cache handler. Each child copies its parent's
	 * references, so the whole tree runs and caches through one pair of instances.
	 */
	private FlowExecuter executer;
	private CacheHandler cacheHandler;
	/**
	 * Static, so a copy or cut in any viewer can be pasted into any other. It is null until the
	 * first non-empty copy, and showPopup enables PASTE only when it is set.
	 */
	private static ViewLayout clipedLayout;
	/**
	 * Each viewer has its own undo history, so undo in a subflow frame reverts only edits posted
	 * by that viewer.
	 */
	private FlowUndoManager undoManager;
	/**
	 * Package-private because the nested action managers build their undo edits with it directly.
	 */
	UndoableEditFactory undoableEditFactory;
	/**
	 * Set only on the root. Children keep null, so code that touches it either checks isRootViewer
	 * first or goes through getRootViewer().desktopPane.
	 */
	private JDesktopPane desktopPane;
	private boolean useGrid;
	/**
	 * When false, renderGraph returns before painting anything; init clears it while the layout is
	 * being rebuilt.
	 */
	private boolean repaintEnabled = true;
	/**
	 * Set by a left-button press in MouseHandler and cleared on focus loss and on copy; paste uses
	 * it when no point is given.
	 */
	private Point lastClickedPoint = null;
	/**
	 * Created as a field initializer, so it exists before the constructor body calls
	 * addUndoableEditListener.
	 */
	private FlowUndoableEditSupport undoableEditSupport
		= new FlowUndoableEditSupport(this);

	//個別のビューワに帰属しないグラフイベントリスナ
	private static List<GraphEventListener> viewerEventListers = new ArrayList<GraphEventListener>();


	/**
	 * Builds a root viewer, one with no parent.
	 */
	public FlowViewer(Rflow rflow)
	{
		this(rflow, null);
	}
//+-----------------------	+

	/**
	 * コンストラクタ
	 *
	 * @param rflow 親
	 * @param parentViewer サブフロー編集用ビューワの場合、ビューワで開かれたノードを持つグラフが帰属する編集ビューワを、
	 *                     そうでない場合nullを設定
	 */
	public FlowViewer(Rflow rflow, FlowViewer parentViewer)
	{
		// Starts with an empty FlowGraph layout; init or setGraphLayout replaces it later.
		super(new FlowLayout(new FlowGraph()), new PluggableRenderer());
		this.rflow = rflow;
		this.parentViewer = parentViewer;
		// The root makes a fresh FlowState and registers that state as its own item listener.
		if (isRootViewer()){
			FlowState state = new FlowState();
			state.addItemListener(state);
			setPickedState(state);
			executer = new FlowExecuter(rflow, this, rflow.receiver);
			cacheHandler = new CacheHandler(rflow, this);
		}else{
			// A child shares the root's FlowState, so picking, highlighting and errors are one
			// state for the whole tree.
			setPickedState(getRootFlowState());
			executer = parentViewer.executer;
			cacheHandler = parentViewer.cacheHandler;
		}
		// The renderer is handed the same state object, which is how picked and highlighted nodes
		// reach the painting code.
		setRenderer(new FlowRenderer(getPickedState()));
		undoManager = new FlowUndoManager(rflow);
		undoableEditFactory = new UndoableEditFactory(this);
		// Every edit posted through fireUndoableEditUpdate reaches this viewer's undo manager
		// through this registration.
		addUndoableEditListener(undoManager);

		setBackground(Color.WHITE);
		// Pick support gets a tolerance of 10.0 for hit-testing vertices and edges.
		setPickSupport(new FlowPickSupport(10.0F));
		// Attaches the state, the cache handler and a GraphEventHandler to the current graph.
		// Because these listeners belong to one graph object, setGraphLayout and setModel call
		// this again after replacing the graph.
		setGraphEventListeners();

		//イベントリスナ設定
		if (this.isRootViewer()){
			// Only the root listens for flag-node changes, and it repaints the whole viewer tree
			// because the flagged node can lie in any viewer.
			getPickedState().addFlagNodeChageListener(
				new FlowState.FlagNodeChangeListener(){
					public void flagNodeChanged(FlowNode newFlagNode)
					{
						FlowViewer.this.repaintFamiliy();
					}
				}
			);
		}

		// Any mouse press makes this the focused and active viewer before the graph mouse and
		// MouseHandler react.
		addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				focusViewer();
			}
		});

		// Dropping the last click on focus loss makes a later paste without a point fall back to
		// the default position instead of an old spot.
		this.addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent e)
			{
				lastClickedPoint = null;
			}
		});

		// The picking plugin gets two masks: the left button alone, and the left button combined
		// with CTRL.
		PluggableGraphMouse graphMouse = new AdjustedPluggableGraphMouse();
		graphMouse.add(new FlowPickingGraphMousePlugin(
			InputEvent.BUTTON1_MASK, InputEvent.BUTTON1_MASK + InputEvent.CTRL_MASK));
		this.setGraphMouse(graphMouse);

		// Added after the graph mouse; it handles click counts, modifier combinations and popups
		// on release.
		addMouseListener(new MouseHandler());

		setToolTipFunction(new ToolTipHandler(getPickedState()));

		//ドロップターゲット設定
		setDropTarget(new DropTarget(this, new DropTargetHandler()));

		// Pulls grid distance and grid use from the current settings into the fresh layout.
		updateFlowSetting();

		// The root wraps whatever DesktopManager the desktop already has in a FlowDesktopManager.
		if (this.isRootViewer()){
			desktopPane = rflow.desktop;
			desktopPane.setDesktopManager(new FlowDesktopManager(desktopPane.getDesktopManager()));
		}
	}
	//-----------------------

	/**
	 * ビューワをフォーカスさせる際に呼ばれる<br>
	 * ビューワにフォーカスを持たせるため，クラスによらず
	 * Requestfocus()しないこと
	 */
	public void focusViewer()
	{
		// Focus is requested first. On the root, every internal frame is then deselected so no
		// subflow frame stays active, this viewer becomes the active one, and picks held in other
		// viewers are cleared.
		requestFocus();
		if (isRootViewer()){
			for (JInternalFrame f : desktopPane.getAllFrames()){
				try {
					f.setSelected(false);
				} catch (PropertyVetoException e1) {
					e1.printStackTrace();
				}
			}

			rflow.setActiveViewer(this);
			getRootFlowState().clearOutsidePickedVertices(this);
		}
	}
//+-----------------------	+

	/**
	 * ビューワを生成し、生成したビューワに持たせるstateをitemListenerに加える。
	 *
	 * @return　作成された編集ビューワ
	 */
	public FlowViewer createNewViewer()
	{
		// Always builds a root viewer with its own FlowState, not a child of this viewer.
		return new FlowViewer(rflow);
	}
	//-----------------------

	/**
	 * このビューワのフローをクリアする。
	 *
	 */
	public void clearFlow()
	{
		// Order matters: edit windows close while the old vertices are still reachable, the old
		// graph stops receiving root-state item events before the layout is swapped, and only then
		// are state and undo history discarded.
		clearEditWindows();
		getRootFlowState().removeItemListener(getGraph());
		setGraphLayout(new FlowLayout(new FlowGraph()));
		getPickedState().clearAllState();
		undoManager.discardAllEdits();
		rflow.actionManager.updateUndoState();
		// On the root, every internal frame is treated as a SubflowFrame; its viewers are
		// unregistered from rflow before the frame is removed and disposed.
		if (isRootViewer()){
			for (JInternalFrame frame : desktopPane.getAllFrames()){
				FlowViewer[] viewers = ((SubflowFrame)frame).getViewer();
				for (FlowViewer viewer : viewers){
					rflow.removeViewer(viewer);
				}
				desktopPane.remove(frame);
				frame.dispose();
			}
		}
		repaint();
	}
	//-----------------------

	/**
	 * 指定されたレイアウトでこのビューワを初期化する。
	 *
	 * @param viewLayout このビューワに設定されるレイアウト。
	 */
	public void init(ViewLayout viewLayout)
	{
		// Repainting stays off while the layout is rebuilt, and the finally block turns it back on
		// even if a step throws.
		this.setRepaintEnabled(false);
		try{
			FlowLayout layout = new FlowLayout(viewLayout.getGraph());
			setGraphLayout(layout);
			// The layout transform is reset so the saved offset is applied from scratch. For
			// example, an offset of (30, -20) shifts the whole view 30 pixels right and 20 pixels
			// up.
			layoutTransformer.setToIdentity();
			for (Map.Entry<Vertex, Point2D> entry : viewLayout.getLocationMap().entrySet()){
				Point2D p = entry.getValue();
				// forceMove puts each vertex at its saved location.
				layout.forceMove(entry.getKey(), p.getX(), p.getY());
			}
			Point offset = viewLayout.getOffset();
			if (offset != null){
				layoutTransformer.translate(offset.x, offset.y);
			}
			updateFlowSetting();
		}finally{
			this.setRepaintEnabled(true);
		}
	}
	//-----------------------

	/**
	 * このビューワのフロー設定を最新の設定に更新する。
	 *
	 */
	public void updateFlowSetting()
	{
		// The casts require the settings to hold an Integer grid distance and a Boolean grid flag.
		FlowSetting flowSettings = rflow.getFlowSetting();
		FlowLayout layout = getGraphLayout();
		layout.setGridDistance((Integer)flowSettings.getProperty
			(FlowSetting.Key.GRID_DISTANCE));
			setUseGrid((Boolean)flowSettings.getProperty
				(FlowSetting.Key.USE_GRID));
	}
	//-----------------------

	/**
	 * このビューワの再描画を設定する。
	 *
	 * @param repaintEnabled これに対しfalseの場合このビューワは再描画されない。
	 */
	public synchronized void setRepaintEnabled(boolean repaintEnabled)
	{
		// Synchronized, so the flag can be set from a thread other than the one that paints.
		this.repaintEnabled = repaintEnabled;
	}
	//-----------------------

	/**
	 * このビューワがルートビューワかどうかを判定する。
	 * trueの場合、このビューワはフレーム内に表示されないメインフロー編集ビューワを意味する。
	 * falseの場合、このビューワはサブフローを編集する子ビューワを意味する。
	 *
	 * @return　このグラフがルートグラフの場合true
	 */
	public boolean isRootViewer()
	{
		// A viewer is the root exactly when it was built without a parent.
		if (parentViewer == null){
			return true;
		}else{
			return false;
		}
	}
	//-----------------------

	/**
	 * このビューワのフローが帰属するビューワを返す。
	 *
	 * このビューワがルートビューワの場合、nullを返す。
	 *
	 * @return　帰属するビューワ
	 */
	public FlowViewer getParentViewer()
	{
		return parentViewer;
	}
	//-----------------------

	/**
	 * ルートグラフを保持したビューワを返す。
	 *
	 * このビューワがルートビューワの場合、自身のインスタンスを返す。
	 *
	 * @return　ルートグラフを保持したビューワ
	 */
	public FlowViewer getRootViewer()
	{
		// Walks up the parent chain; the walk stops because the chain ends at a viewer whose
		// parent is null.
		if (isRootViewer()){
			return this;
		}
		FlowViewer root = getParentViewer();
		while (!root.isRootViewer()){
			root = root.getParentViewer();
		}
		return root;
	}
	//-----------------------

	/**
	 * このグラフのビューワを親ビューワの子ビューワとして追加する。
	 *
	 * このクラスの外からの呼び出しは不適切。
	 *
	 * @param child 追加する子ビューワ
	 */
	void addChildViewer(FlowViewer child)
	{
		// Only registSubflowFrame calls this, on the new viewer's parent.
		childViewers.add(child);
	}
	//-----------------------

	/**
	 * このグラフのビューワに属する子ビューワを帰す。
	 *
	 * このクラスの外からの呼び出しは不適切。
	 *
	 * @return 子ビューワ
	 */
	List<FlowViewer> getChildren()
	{
		// Returns the live list, so callers see viewers added later.
		return childViewers;
	}
	//-----------------------
//+-----------------------	+

	/**
	 * モデルが変更された際に呼ばれる。
	 *
	 * @param node 変更ノード
	 * @param old 変更前のモデル
	 * @param model 変更後のモデル
	 */
	public void nodeModelChanged(
		FlowNode node, NodeModel old, NodeModel model)
	{
		// Only nodes in this viewer's graph are handled, so this viewer posts no edit for nodes
		// that belong to other graphs. The undo edit, built with the old model, is posted before
		// the group is updated with the new model.
		if (getGraph().getVertices().contains(node)){
			fireUndoableEditUpdate(
				undoableEditFactory.createNodeModelChangeEdit(node, old));
			updateGroup(model);
			repaint();
		}
	}
	//-----------------------

	public void subflowNodeModelChanged(FlowNode node)
	{
		// A subflow change can show in the parent and in sibling frames, so the whole tree is
		// repainted, not only this viewer.
		repaintFamiliy();
	}


	/**
	 * プロパティが変更された際に呼ばれる。
	 *
	 * @param node 変更ノード
	 * @param old 変更前のプロパティ
	 * @param property 変更後のプロパティ
	 */
	public void nodePropertyChanged(
		FlowNode node, NodeProperty old, NodeProperty property)
	{
		// As with model changes, only nodes in this graph are handled; the edit carries the old
		// property so undo can restore it.
		if (getGraph().getVertices().contains(node)){
			fireUndoableEditUpdate(
				undoableEditFactory.createNodePropertyChangeEdit(node, old));

			repaint();
		}
	}
//+-----------------------	+

	/**
	 * このビューワに指定されたレイアウトを設定する。
	 *
	 * @param layout 指定されるレイアウト
	 */
	public void setGraphLayout(Layout layout)
	{
		// Keeps the current scale when the layout is replaced.
		setGraphLayout(layout, false);
	}
	//-----------------------

	public void setGraphLayout(Layout layout, boolean scaleToLayout)
	{
		// The parent swaps in the new graph; the listeners are then attached to it, and the group
		// state of every vertex is recomputed.
		super.setGraphLayout(layout, scaleToLayout);
		setGraphEventListeners();
		updateGroup();
	}//-----------------------

	/**
	 * A new model brings a new graph, so the graph listeners are attached again.
	 */
	public void setModel(VisualizationModel model)
	{
		super.setModel(model);
		setGraphEventListeners();
	}

	private void setGraphEventListeners()
	{
		// Each call adds a new GraphEventHandler and registers the graph as an item listener of
		// the root state; clearFlow removes the old graph from the root state before replacing it.
		getGraph().addListener(getPickedState(), GraphEventType.ALL_SINGLE_EVENTS);
		getGraph().addListener(cacheHandler, GraphEventType.ALL_SINGLE_EVENTS);
		getGraph().addListener(new GraphEventHandler(), GraphEventType.ALL_SINGLE_EVENTS);

		getRootFlowState().addItemListener(getGraph());
	}
//+-----------------------	+

	/**
	 * このビューワに属するグラフを返す。
	 *
	 * @return このビューワに属するグラフ
	 */
	public FlowGraph getGraph()
	{
		// The cast holds because every layout built in this class wraps a FlowGraph.
		return (FlowGraph)getGraphLayout().getGraph();
	}
	//-----------------------

	/**
	 * このビューワに属するレンダラを返す。
	 *
	 * @return このビューワに属するレンダラ
	 */
	public FlowRenderer getRenderer()
	{
		return (FlowRenderer)super.getRenderer();
	}
	//-----------------------

	/**
	 * このビューワに属するレイアウトを返す。
	 *
	 * @return このビューワに属するレイアウト
	 */
	public FlowLayout getGraphLayout()
	{
		return (FlowLayout)super.getGraphLayout();
	}
	//-----------------------

	/**
	 * このビューワに属するstateを返す。
	 *
	 * @return このビューワに属するstate
	 */
	public FlowState getPickedState()
	{
		return (FlowState)super.getPickedState();
	}
	//-----------------------

	/**
	 * ルートビューワと関連付けられたstateを返す。
	 *
	 * @return ルートビューワに関連付けられたstate
	 */
	public FlowState getRootFlowState()
	{
		// For a child this is the same object as getPickedState, since the constructor installed
		// the root's state.
		return getRootViewer().getPickedState();
	}
	//-----------------------

	/**
	 * ビューワと関連づけられたフロー実行を司る実行者を返す。
	 *
	 * ルートビューワの本クラスの実行メソッドを呼び出してフローを実行する。
	 *
	 * @return フロー実行者
	 */
	public FlowExecuter getFlowExecuter()
	{
		return executer;
	}
	//-----------------------

	public CacheHandler getCacheHandler()
	{
		return cacheHandler;
	}
	//-----------------------


	public void setUseGrid(boolean useGrid)
	{
		this.useGrid = useGrid;
	}
	//-----------------------

	public boolean isUseGrid()
	{
	    return useGrid;
	}
	//-----------------------

	public void updateGroup()
	{
		// Updates the group of each vertex's model first and repaints once at the end, not once
		// per vertex.
		for (Object o : getGraph().getVertices()){
			updateGroup(((FlowNode)o).getModel());
		}
		repaint();
	}

	public void updateGroup(NodeModel model)
	{
		// Brings the model up to date with the application's group manager.
		model.update(rflow.groupManager);
	}
	//-----------------------

	public void setDirty(boolean isDirty)
	{
		rflow.setDirty(isDirty);
	}

	public FlowUndoManager getUndoManager()
	{
		return undoManager;
	}
	//-----------------------

	public FlowUndoableEditSupport getUndoableEditSupport()
	{
		return undoableEditSupport;
	}
	//-----------------------

	public void addUndoableEditListener(UndoableEditListener listener)
	{
		undoableEditSupport.addUndoableEditListener(listener);
	}
	//-----------------------

	public void removeUndoableEditListener(UndoableEditListener listener)
	{
		undoableEditSupport.removeUndoableEditListener(listener);
	}
	//-----------------------

	void fireUndoableEditUpdate(UndoableEdit e)
	{
		// Delivers the edit to every registered UndoableEditListener, including this viewer's undo
		// manager.
		undoableEditSupport.postEdit(e);
	}

	public static void addGraphEventListener(GraphEventListener l)
	{
		// These static listeners receive every graph event from every viewer's GraphEventHandler,
		// whichever viewer it came from.
		viewerEventListers.add(l);
	}
	//-----------------------

	public static void removeGraphEventListener(GraphEventListener l)
	{
		viewerEventListers.remove(l);
	}
	//-----------------------

	/**
	 * すべてのノードの編集ウィンドウをクローズする。
	 *
	 */
	public void clearEditWindows()
	{
		// Closes the edit windows of this graph's own vertices; nested subflow graphs are closed
		// by GraphEventHandler.clearFrame when their node is removed.
		for (Object o : getGraph().getVertices()){
			((FlowNode)o).clearEditWindow();
		}
	}
	//-----------------------

	public boolean cache(FlowNode node, boolean create)
	{
		// The node is marked first. When create is true it is executed with the same arguments
		// RunClearAction uses. The method returns false only after an IOException, once the error
		// dialog has been shown.
		try {
			cacheHandler.markCache(node);
			if (create){
				executer.execute(node, null, false, true, true);
			}
			return true;
		} catch (IOException e) {
			if (Rflow.DEBUG > 0){
				e.printStackTrace();
			}
			JOptionPane.showMessageDialog(this,
				Messages.getString("Error.create_cache"),
				Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	//-----------------------

	public void removeCache(FlowNode node, boolean removeMark, boolean backup)
	{
		// Forwards to the shared cache handler; removeMark and backup are passed through
		// unchanged.
		cacheHandler.removeCache(node, removeMark, backup);
	}
	//-----------------------

	/**
	 * このビューワ内でノードが実行可能かどうかを判定する。
	 *
	 * @param node 対象のノード
	 * @return 実行可能な場合true
	 */
	public boolean isExecutable(FlowNode node)
	{
		// Defaults to true and is restricted only in a child viewer whose graph's parent node is a
		// subflow, and only for nodes other than the tunnel out model. There a node is refused
		// only when it is both inside a closed subflow and a head-in node. In the root viewer the
		// answer is therefore always true.
		boolean canExec = true;

		//サブフロー編集ビューワでのヘッド、テールの実行は禁止
		if (node.getModel() != TunnelNodeModel.outModel
		  && !this.isRootViewer() && getGraph().getParentNode().getModel().isSubflow()){
			canExec = !node.isInClosedSubflow() || !FlowUtil.isHeadInNode(node);
		}

		return canExec;
	}
	//-----------------------

	public void copyScript(FlowNode node)
	{
		// A null node, for example when nothing single is selected, is ignored.
		if (node == null){
			return;
		}
		executer.copyCommandToClipBoard(node);
	}
	//-----------------------

	public void createNode(
		Class<? extends NodeModel> modelClass, Point2D p, boolean connect)
	{
		// The controller for the class builds the model, addNode places it and connects it if
		// asked, and the node's editor is opened right away.
		NodeModel model = NodeModelManager.getModelController(modelClass).createNewModel();
		FlowNode node = addNode(new FlowNode(model), p, connect);

		node.editNode(this, false, true);
	}
	//-----------------------

	public void editNode()
	{
		// Edits the state's selected node; editNode(FlowNode, boolean) returns when that is null.
		editNode(getPickedState().getSelectedNode());
	}
	//-----------------------

	public void editNode(FlowNode node)
	{
		editNode(node, false);
	}
	//-----------------------

	public void editNode(FlowNode node, boolean editProperty)
	{
		if (node == null) return;

		// A subflow node opens its frame unless the property editor was asked for; with
		// editProperty true even a subflow node goes to its property editor.
		if (editProperty == false && node.getModel().isSubflow()){
			showBox(node);
		}else{
			node.editNode(this, editProperty, false);
		}
	}
	//-----------------------

	public void undo()
	{
		// The undo state is refreshed even when nothing was undone, so menu items always match the
		// manager.
		if (undoManager.canUndo()){
			undoManager.undo();
		}
		rflow.actionManager.updateUndoState();
	}
	//-----------------------

	public void redo()
	{
		if (undoManager.canRedo()){
			undoManager.redo();
		}
		rflow.actionManager.updateUndoState();
	}
	//-----------------------

	public void delete()
	{
		// The picked set is copied first because delete_internal unpicks each node, which would
		// change the set while it is being walked.
		Set<FlowNode> nodes = new HashSet<FlowNode>(getPickedState().getPickedVertices());
		delete_internal(nodes.toArray(new FlowNode[0]));
	}
	//-----------------------

	private void delete_internal(FlowNode[] nodes)
	{
		// Tunnel nodes are kept in the graph but still unpicked. Incident edges are collected
		// before removeVertex because removing a vertex also drops its edges, and the set records
		// an edge between two deleted nodes only once.
		Set<FlowEdge> deletedEdges = new HashSet<FlowEdge>();
		Collection<FlowNode> unmods = getUnmodifiableNodes(Arrays.asList(nodes));
		for (FlowNode node : nodes){
			if (unmods.contains(node) == false){
				for (Object o : node.getIncidentEdges()){
					deletedEdges.add((FlowEdge)o);
				}
				getGraph().removeVertex(node);
			}
			getPickedState().pick(node, false);
		}
		// Tunnel nodes are removed from the array so the undo edit lists only removed nodes. For
		// example, picking one tunnel node and two sentence nodes removes two nodes and records
		// two.
		if (unmods.size() > 0){
			List<FlowNode> nodeList2 = new ArrayList<FlowNode>();
			Collections.addAll(nodeList2, nodes);
			nodeList2.removeAll(unmods);
			nodes = nodeList2.toArray(new FlowNode[0]);
		}
		// No edit is posted when every picked node was a tunnel node.
		if (nodes.length > 0){
			fireUndoableEditUpdate(
				undoableEditFactory.createDeleteEdit
					(nodes, deletedEdges.toArray(new FlowEdge[0])));
		}
	}
	//-----------------------

	private void deleteEdge(final FlowEdge edge)
	{
		getGraph().removeEdge(edge);
		// If the removed edge was part of the selected edge flow, the whole pick is cleared. The
		// undo edit gets a null node array because only an edge was deleted.
		if (getPickedState().getSelectionEdgeFlow().contains(edge)){
			getPickedState().clearPickedVertices();
		}
		this.repaint();
		fireUndoableEditUpdate(undoableEditFactory.createDeleteEdit(null, new FlowEdge[]{edge}));
	}
	//-----------------------

	public void cut()
	{
		copy_internal(true);
	}
	//-----------------------

	public void copy()
	{
		copy_internal(false);
	}
	//-----------------------

	private void copy_internal(boolean delete)
	{
		// The last click is forgotten, so a later paste without a point goes to the default spot.
		// getSubLayout with copy true builds detached copies, so later edits do not change the
		// clipboard. An empty selection yields null, and then nothing is stored and cut deletes
		// nothing.
		lastClickedPoint = null;
		ViewLayout layout = getSubLayout(getPickedState().getPickedVertices(), true, null);
		if (layout != null){
			clipedLayout = layout;
			rflow.actionManager.getAction(ActionKey.PASTE).setEnabled(true);
			if (delete){
				delete();
			}
		}
	}
	//-----------------------

	/**
	 * この編集ビューワに対してビューワをペーストする。
	 *
	 * @param p ペーストする位置、nullの場合、最後のクリック位置又は既定の位置
	 */
	public void paste(Point p)
	{
		// With nothing copied yet, paste does nothing.
		if (clipedLayout == null){
			return;
		}
		ViewLayout layout = clipedLayout;

		// With no point given, the last click snapped to the grid is used, or (50, 50) if there is
		// none.
		if (p == null){
			if (lastClickedPoint != null){
				p = getGraphLayout()
					.getPointOnGrid(lastClickedPoint.x, lastClickedPoint.y);
			}else{
				p = new Point(50, 50);
			}
		}

		// A new ViewLayout with offset (0, 0) wraps the clipboard graph and locations; the static
		// clipboard itself is not changed, and addSubLayout copies its nodes, so the same
		// clipboard can be pasted again.
		layout = new ViewLayout(clipedLayout.getGraph(),
			clipedLayout.getLocationMap(), clipedLayout.getSize(), new Point(0, 0));

		// Finds the saved location nearest the origin by squared distance; it marks where the
		// pasted group's top-left node will land.
		double minDist = Double.MAX_VALUE;
		Point2D minPoint = new Point2D.Double(0, 0);
		for (Point2D point : layout.getLocationMap().values()){
			if (minDist > point.distanceSq(0, 0)){
				minDist = point.distanceSq(0, 0);
				minPoint = point;
			}
		}

		Point pasteP = new Point();
		pasteP.setLocation(this.inverseTransform(p));

		// pasteP becomes the layout position of that nearest node. For example, if p maps to (100,
		// 100) and the nearest location is (50, 50), pasteP is (150, 150).
		pasteP.translate((int)(minPoint.getX() + 0.5), (int)(minPoint.getY() + 0.5));
		// The step is 50 rounded up to a multiple of the grid distance, which must be nonzero
		// here. With grid 20: mod is 10 and the step is 50 − 10 + 20 = 60; with grid 25: mod is 0
		// and the step is 50.
		int mod = 50 % getGraphLayout().getGridDistance();
		int offset = (mod == 0) ? 50 : 50 - (mod) + getGraphLayout().getGridDistance();

		// If an existing vertex sits exactly on pasteP, the point moves down one step and the scan
		// restarts; only exact coincidence counts, not overlap. Once free, the nearest node's
		// offset is removed again and the point is turned back into screen coordinates, because
		// addSubLayout expects screen coordinates.
		LOOP : while (true){
			for (Object viewP : getGraph().getVertices()){
				Point2D vertexP = getGraphLayout().getLocation((Vertex)viewP);
				if (vertexP.getX() == pasteP.getX() && vertexP.getY() == pasteP.getY()){
					pasteP.setLocation(pasteP.getX(), pasteP.getY() + offset);
					continue LOOP;
				}
			}
			pasteP.translate(-(int)(minPoint.getX() + 0.5), -(int)(minPoint.getY() + 0.5));
			p.setLocation(this.transform(pasteP));
			Set<FlowNode> set = addSubLayout(layout, p, true, null);
			// The pasted nodes replace the previous pick.
			getPickedState().clearPickedVertices();
			for (FlowNode node : set){
				getPickedState().pick(node, true);
			}
			break;
		}
	}
	//-----------------------

	private Collection<FlowNode> getUnmodifiableNodes(Collection<FlowNode> nodeList)
	{
		// Tunnel nodes are the ones treated as unmodifiable; delete, paste and subflow creation
		// all skip them.
		Set<FlowNode> unmodNodes = new HashSet<FlowNode>();
		for (FlowNode node : nodeList){
			if (node.getModel() instanceof TunnelNodeModel){
				unmodNodes.add(node);
			}
		}
		return unmodNodes;
	}
	//-----------------------

	public void selectAll()
	{
		// Picks every vertex of this graph only, not those in subflow graphs.
		for (Object o : getGraph().getVertices()){
			getPickedState().pick((ArchetypeVertex)o, true);
		}
	}
	//-----------------------

	public FlowNode addNode(FlowNode node, Point2D p, boolean connect)
	{
		// The location is initialised before addVertex so the graph events raised by the add find
		// a position. All later steps go into one compound edit, so a single undo removes both the
		// node and the edge connectNode may add.
		getGraphLayout().initLocation(node);
		getGraph().addVertex(node);

		CompoundEdit edit = new DefaultUndoableEdits.NewNodeEdit();
		edit.addEdit(undoableEditFactory.createAddNodeEdit(node));

		// Recorded before p is reassigned, since only a caller that gave no point gets the overlap
		// shifting below.
		boolean pointWasNull = (p == null);

		FlowNode src = null;
		if (connect){
			src = connectNode(node, edit);
			// When connected to a source and no point was given, the node goes 100 screen pixels
			// to the right of the source.
			if (p == null && src != null){
				p = transform(getGraphLayout().getLocation(src));
				p.setLocation(p.getX() + 100, p.getY());
			}
		}

		if (p == null){
			p = new Point(50, 50);
		}
		// p is in screen coordinates until here and is converted to layout coordinates for
		// placement, snapped to the grid if enabled.
		p = inverseTransform(p);
		if (isUseGrid()){
			getGraphLayout().forceMoveOnGrid(node, p.getX(), p.getY());
		}else{
			getGraphLayout().forceMove(node, p.getX(), p.getY());
		}
		if (pointWasNull){
			// Only for automatic placement: the node moves down 80 units at a time until its
			// bounding box no longer meets another node's.
			while (intersects(node)){
				p.setLocation(p.getX(), p.getY() + 80);
				getGraphLayout().forceMove(node, p.getX(), p.getY());
			}
		}
		this.repaint();
		// The compound edit is closed before it is posted.
		edit.end();
		fireUndoableEditUpdate(edit);
		return node;
	}
	//-----------------------

	/**
	 * 指定された位置に指定されたレイアウトグラフをこのグラフに追加する。
	 *
	 * @param layout 追加されるレイアウト
	 * @param p 追加位置
	 * @return 追加されたノードのセット
	 */
	public Set<FlowNode> addSubLayout(ViewLayout layout, Point p)
	{
		// Adds every node, including tunnel nodes, with a fresh node map.
		return addSubLayout(layout, p, false, null);
	}
	//-----------------------

	/**
	 * 指定された位置に指定されたレイアウトグラフの指定されたノードのみをこのグラフに追加する。
	 *
	 * @param layout 対象のレイアウト
	 * @param p 追加位置
	 * @param modiableOnly trueの場合変更不可のノードとそれに接続するエッジを追加しない
	 * @param nodeMap 元のノードから追加されたノードへの対応を格納するマップ、nullも可
	 * @return 追加されたノードのセット
	 */
	public Set<FlowNode> addSubLayout(ViewLayout layout, Point p, boolean modiableOnly,
			Map<FlowNode, FlowNode> nodeMap)
	{
		// With no point, the layout is centred vertically at x = 0. For example, a 600-pixel-high
		// viewer and a 200-pixel-high layout give y = 200.
		if (p == null){
			int y = this.getSize().height / 2 - layout.getSize().height / 2;
			p = new Point(0, y);
		}
		if (nodeMap == null){
			nodeMap = new HashMap<FlowNode, FlowNode>();
		}
		FlowGraph subGraph = layout.getGraph();
		// Each source node is copied and the copy added at the layout's offset location plus p,
		// converted from screen to layout coordinates. nodeMap receives original-to-copy entries,
		// so a caller passing its own map can find the new nodes; UnfoldSubflowAction relies on
		// this.
		Set<FlowNode> newNodes = new HashSet<FlowNode>(subGraph.getVertices().size());
		Collection<FlowNode> unmods = getUnmodifiableNodes(subGraph.getVertices());
		for (Object o : subGraph.getVertices()){
			FlowNode node = (FlowNode)o;
			if (modiableOnly && unmods.contains(node)){
				continue;
			}
			FlowNode newNode = node.copy();
			getGraphLayout().initLocation(newNode);
			getGraph().addVertex(newNode);
			newNodes.add(newNode);
			nodeMap.put(node, newNode);
			Point2D subP = layout.getOffsetLocation(node);
			Point2D newP =
				new Point2D.Double(subP.getX() + p.getX(), subP.getY() + p.getY());
			newP = inverseTransform(newP);
			getGraphLayout().forceMove(newNode, newP.getX(), newP.getY());
		}
		Set<FlowEdge> newEdges = new HashSet<FlowEdge>(subGraph.getEdges().size());
		// Edges are rebuilt between the mapped copies. With modiableOnly, edges touching a tunnel
		// node are skipped because those nodes were never copied; otherwise every endpoint has a
		// map entry.
		for (Object o : subGraph.getEdges()){
			FlowEdge e = (FlowEdge)o;
			if (modiableOnly && (unmods.contains(e.getSource()) || unmods.contains(e.getDest()))){
				continue;
			}
			FlowEdge newEdge = (FlowEdge)
				getGraph().addEdge(
					new FlowEdge(nodeMap.get(e.getSource()), nodeMap.get(e.getDest())));
			newEdges.add(newEdge);
		}
		// One undo edit covers all added nodes and edges; when nothing was added, no edit is
		// posted.
		if (newNodes.size() > 0){
			fireUndoableEditUpdate(
				undoableEditFactory.createAddSublayoutEdit
					(newNodes.toArray(new FlowNode[0]), newEdges.toArray(new FlowEdge[0])));
		}
		return newNodes;
	}
	//-----------------------

	private ViewLayout getSubLayout(
			Collection<FlowNode> accept, boolean copy, Map<FlowNode, FlowNode> nodeMap)
	{
		// Uses a default margin of 50 on each side.
		return getSubLayout(accept, new Point(50, 50), copy, nodeMap);
	}
	//-----------------------

	private ViewLayout getSubLayout(Collection<FlowNode> accept, Point space, boolean copy, Map<FlowNode, FlowNode> nodeMap)
	{
		// An empty selection gives null, which copy_internal and the unfold action both check.
		if (accept.size() < 1){
			return null;
		}
		if (nodeMap == null){
			nodeMap = new HashMap<FlowNode, FlowNode>();
		}
		FlowGraph newGraph;
		// With copy, the accepted nodes go into a new graph instance along with every edge whose
		// two ends are both accepted. Without copy, the live graph itself is used and the location
		// map is keyed by the original nodes.
		if (copy){
			newGraph = (FlowGraph)getGraph().newInstance();
			for (FlowNode node : accept){
				FlowNode newNode = node.copy();
				newGraph.addVertex(newNode);
				nodeMap.put(node, newNode);
			}
			for (Object o : getGraph().getEdges()){
				FlowEdge e = (FlowEdge)o;
				if (accept.containsAll(e.getIncidentVertices())){
					newGraph.addEdge(
						new FlowEdge(nodeMap.get(e.getSource()), nodeMap.get(e.getDest())));
				}
			}
		}else{
			newGraph = getGraph();
		}

		FlowLayout layout = getGraphLayout();
		Rectangle rect = layout.getVertexRect(accept);
		//左上をグリッドにあわせるためのずれ
		int gridDist = layout.getGridDistance();
		// The top-left of the bounding box is rounded to the grid so pasted nodes keep their grid
		// alignment. For example, x = 137 with grid 20 gives 120. Java's % keeps the sign, so x =
		// −7 gives 0, rounding toward zero.
		Point zeroPoint = new Point(rect.x - rect.x % gridDist, rect.y - rect.y % gridDist);
		Map<Vertex, Point2D> locationMap = new HashMap<Vertex, Point2D>();
		for (FlowNode node : accept){
			Point2D p = layout.getLocation(node);
			Vertex v = (Vertex)(copy ? nodeMap.get(node) : node);
			locationMap.put(v, new Point2D.Double(p.getX() - zeroPoint.getX(), p.getY() - zeroPoint.getY()));
		}
		Dimension size;
		Point offset;
		// With a margin, the box grows on every side. A 200×100 box with margin (50, 50) becomes
		// 300×200, and the offset is the margin. With no margin, the viewer's size is used, and
		// the offset measures the box corner against the layout point at the screen's top-left,
		// which is the current view position.
		if (space != null){
			rect.grow(space.x, space.y);
			size = new Dimension((int)rect.getWidth(), (int)rect.getHeight());
			offset = new Point(space.x, space.y);
		}else{
			size = this.getSize();
			Point2D screenZeroP = inverseTransform(new Point2D.Float(0, 0));
			offset = new Point(zeroPoint.x - (int)screenZeroP.getX(), zeroPoint.y - (int)screenZeroP.getY());
		}
		return new ViewLayout(newGraph, locationMap, size, offset);
	}
	//-----------------------
	private void connectNode(Vertex v)
	{
		// Wraps a single connection in its own named undo step.
		CompoundEdit edit = new NamedCompoundEdit(Messages.getString("Action.new_edge"));
		connectNode(v, edit);
		edit.end();
		fireUndoableEditUpdate(edit);
	}
	//-----------------------

	private FlowNode connectNode(Vertex v, CompoundEdit edit)
	{
		// Connects only when exactly one other node is picked; the new target then becomes the
		// sole pick and the source is returned. In every other case v just becomes the sole pick
		// and null is returned, so a later Alt-click can connect from it.
		if (pickedState.getPickedVertices().size() == 1 && !pickedState.isPicked(v)){
			FlowNode selectedNode = (FlowNode)pickedState.getPickedVertices().iterator().next();
			connectNode(selectedNode, v, edit);
			pickedState.clearPickedVertices();
			pickedState.pick(v, true);
			return selectedNode;
		}else{
			pickedState.clearPickedVertices();
			pickedState.pick(v, true);
		}
		return null;
	}
	//-----------------------

	private void connectNode(Vertex src, Vertex dest, CompoundEdit edit)
	{
		FlowEdge e = new FlowEdge(src, dest);
		// FlowUtil.makeEdgeAddable is given the same compound edit, so anything it records joins
		// this undo step. If it refuses, a warning is shown and no edge is added.
		if (FlowUtil.makeEdgeAddable(e, this, edit)){
			getGraph().addEdge(e);
			this.repaint();
			edit.addEdit(undoableEditFactory.createAddEdgeEdit(new FlowEdge[] { e }));

		}else{
			JOptionPane.showMessageDialog(this, Messages.getString("Error.unable_to_add"),
				Messages.getString("Error.title.error"), JOptionPane.WARNING_MESSAGE);
		}
	}
	//-----------------------

	private boolean intersects(Vertex node)
	{
		// Compares bounding rectangles of the vertex shapes in layout-transformed coordinates, not
		// the exact shapes. A vertex with no location counts as not overlapping.
		Point2D nodeP = layoutTransform(getGraphLayout().getLocation(node));
		if (nodeP == null){
			return false;
		}
		Shape nodeShape = getRenderer().getVertexShapeFunction().getShape(node);
		nodeShape = AffineTransform.getTranslateInstance(nodeP.getX(), nodeP.getY())
			.createTransformedShape(nodeShape);
		Rectangle nodeRect = nodeShape.getBounds();
		for (Object o : getGraph().getVertices()){
			Vertex v = (Vertex)o;
			if (node.equals(v)){
				continue;
			}
			Shape shape = getRenderer().getVertexShapeFunction().getShape(v);
			Point2D p = layoutTransform(getGraphLayout().getLocation(v));
			if (p == null){
				continue;
			}
			shape = AffineTransform.getTranslateInstance(p.getX(), p.getY())
				.createTransformedShape(shape);
			Rectangle rect = shape.getBounds();
			if (nodeRect.intersects(rect)){
				return true;
			}
		}
		return false;
	}
	//-----------------------

	private void insertSource(Point p, boolean fromClipboard)
	{
		// Imports from a file or from the clipboard; a null result means the import was cancelled
		// and nothing is added.
		ViewLayout layout;
		if (fromClipboard){
			layout = RflowUtil.importSourceFromClipboard(rflow.frame);
		}else{
			layout = RflowUtil.importSource(rflow.frame);
		}
		if (layout == null){
			return;
		}
		Point offset = ViewLayout.getDefaultFirstnodePoint();
		// p is cloned because it is the popup's stored point, and translate would otherwise shift
		// every later action from that popup.
		p = (Point)p.clone();	//前によこすとさっきのを変えてしまう
		// Subtracting the default first-node point makes the imported flow's first node land on
		// the clicked point.
		p.translate(-offset.x, -offset.y);
		addSubLayout(layout, p);
	}
	//-----------------------

	private void createSubflowNode(Class<? extends SubflowNodeModel> modelClass, Point2D p)
	{
		// The node is added and connected like any other, and its subflow frame is opened at once.
		NodeModelController controller = NodeModelManager.getModelController(modelClass);
		SubflowNodeModel model = (SubflowNodeModel)controller.createNewModel();
		FlowNode node = addNode(new FlowNode(model), p, true);
		registSubflowFrame(model.getSubflowFrame(rflow, this, node));
	}
	//-----------------------

	private void createLoopNode(LoopType type, Point2D p)
	{
		// Loop nodes are built directly from their type instead of through a model controller.
		LoopNodeModel model = new LoopNodeModel(type);
		FlowNode node = addNode(new FlowNode(model), p, true);
		registSubflowFrame(model.getSubflowFrame(rflow, this, node));
	}
	//-----------------------

	private void showBox(FlowNode node)
	{
		// Opens, or brings back, the frame for an existing subflow node.
		SubflowNodeModel boxNodeModel = (SubflowNodeModel)node.getModel();
		registSubflowFrame(boxNodeModel.getSubflowFrame(rflow, this, node));
	}

	/**
	 * A null frame is ignored. Frames always go onto the root's desktop at layer 1, whichever
	 * viewer opened them.
	 */
	private void registSubflowFrame(SubflowFrame frame){
		if (frame != null){
			getRootViewer().desktopPane.add(frame);
			getRootViewer().desktopPane.setLayer(frame, 1);

			// Each viewer in the frame is registered with rflow and with its own parent viewer, so
			// repaintFamiliy reaches it.
			for (FlowViewer viewer : frame.getViewer()){
				rflow.addViewer(viewer);
				viewer.getParentViewer().addChildViewer(viewer);

				viewer.addKeyListener(new KeyAdapter(){
					public void keyPressed(KeyEvent e)
					{
						//ESCストップ
						if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
							// Escape in a subflow viewer stops the run through the main action
							// manager.
							rflow.actionManager.stop();
						}
					}
				});
				viewer.addFocusListener(new FocusAdapter(){
					public void focusGained(FocusEvent e)
					{
						FlowViewer viewer = (FlowViewer)e.getSource();
						// The guard skips the work when the viewer is already active. Otherwise
						// picks outside it are cleared and its parent node is highlighted on the
						// shared state.
						if (rflow.getActiveViewer() != viewer){
							rflow.setActiveViewer(viewer);
							getRootFlowState().clearOutsidePickedVertices(viewer);
							getPickedState()
								.setHighlightNode(viewer.getGraph().getParentNode());
							repaint();
						}
					}
				});
			}
			frame.addInternalFrameListener(new InternalFrameAdapter(){

				public void internalFrameActivated(InternalFrameEvent e)
				{
					// Activating a frame makes its active viewer the application's active viewer
					// and highlights that viewer's parent node.
					SubflowFrame frame = (SubflowFrame)e.getInternalFrame();
					FlowViewer activeViewer = frame.getActiveViewer();
					rflow.setActiveViewer(activeViewer);
					getRootFlowState().clearOutsidePickedVertices(activeViewer);
					getPickedState()
						.setHighlightNode(activeViewer.getGraph().getParentNode());
					repaint();
				}

				public void internalFrameDeactivated(InternalFrameEvent e)
				{
					// Deactivating a frame removes the highlight.
					getPickedState().setHighlightNode(null);
					repaint();
				}
			});

			frame.addComponentListener(new ComponentAdapter(){

				public void componentHidden(ComponentEvent e)
				{
					// Hiding a frame clears the highlight and gives focus back to the root viewer.
					getPickedState().setHighlightNode(null);
					getRootViewer().focusViewer();
					repaint();
				}
			});

			// The frame is shown and its first viewer takes focus.
			frame.setVisible(true);
			frame.getViewer()[0].focusViewer();
		}
	}
	//-----------------------

	/**
	 * 表示中のサブフロー編集ウィンドウをアイコン化する。
	 *
	 * すべてアイコン化されている場合は元に戻す。
	 */
	public void minimizeSubflowFrames()
	{
		// Iconifies all visible frames if any visible frame is still open. Only when every visible
		// frame is already an icon, or none is visible, are they restored. A child viewer hands
		// the call to the root.
		if (isRootViewer()){
			boolean icon = true;
			for (JInternalFrame f : desktopPane.getAllFrames()){
				if (f.isVisible() && !f.isIcon()){
					icon = false;
					break;
				}
			}

			for (JInternalFrame f : desktopPane.getAllFrames()){
				if (f.isVisible()){
					if (icon){
						try {
							f.setIcon(false);
						} catch (PropertyVetoException e1) {
							e1.printStackTrace();
						}
					}else{
						try {
							f.setIcon(true);
						} catch (PropertyVetoException e) {
							e.printStackTrace();
						}
					}
				}
			}
			focusViewer();
		}else{
			getRootViewer().minimizeSubflowFrames();
		}
	}

	//-----------------------

	/**
	 * すべてのサブフロー編集ウィンドウを非表示にする。
	 *
	 */
	public void closeSubflowFrames()
	{
		// Frames are only hidden, not disposed, so showBox can show them again; a child viewer
		// hands the call to the root.
		if (isRootViewer()){
			for (JInternalFrame f : desktopPane.getAllFrames()){
				f.setVisible(false);

			}
		}else{
			getRootViewer().closeSubflowFrames();
		}
	}
	//-----------------------

	public void checkError()
	{
		// Breadth-first over this graph and the graphs of nested subflow nodes at any depth,
		// checking the syntax of each node through the state.
		LinkedList<Vertex> list = new LinkedList<Vertex>(getGraph().getVertexList());
		while (!list.isEmpty()){
			FlowNode node = (FlowNode)list.poll();
			getPickedState().checkSyntax(node);
			if (node.getModel().isSubflow()){
				SubflowNodeModel model = (SubflowNodeModel)node.getModel();
				for (FlowGraph g : model.getGraphs()){
					list.addAll(g.getVertexList());
				}
			}
		}
	}

	/**
	 * One pair of popup managers per viewer, reused for every click.
	 */
	private class MouseHandler extends MouseAdapter
	{
		private final OnNodeActionManager onNodeActionManager = new OnNodeActionManager();
		private final OnGroundActionManager onGroundActionManager
			= new OnGroundActionManager(FlowViewer.this);

		//最後に左クリックした位置(ペースト用)
		@Override
		public void mousePressed(MouseEvent e)
		{
			// Stores the left-press point for paste.
			if (SwingUtilities.isLeftMouseButton(e)){
				lastClickedPoint = (Point)e.getPoint();
			}
		}
	    @Override
	    public void mouseReleased(MouseEvent e)
	    {
			@SuppressWarnings("hiding")
			FlowViewer viewer = (FlowViewer)e.getSource();

	        // Hit-testing uses the inverse view transform. A vertex under the pointer wins over an
	        // edge.
	        Point2D p = viewer.inverseViewTransform(e.getPoint());
	        FlowNode v = (FlowNode)viewer.getPickSupport().getVertex(p.getX(), p.getY());
	        final Edge edge = viewer.getPickSupport().getEdge(p.getX(), p.getY());
	        int cc = e.getClickCount();
	        int x = (int)p.getX();
	        int y = (int)p.getY();

			if (v != null){
		        if (SwingUtilities.isLeftMouseButton(e)){
					// Modifiers are compared exactly, so Shift+left selects an interval and
					// Alt+left connects only when no other key is held. The order means a shift
					// double-click selects an interval instead of editing.
					if (e.getModifiers() == InputEvent.SHIFT_MASK + InputEvent.BUTTON1_MASK)
					{
						viewer.getPickedState().selectInterval(v);
					}else if (cc == 2){
						editNode(v);
					}else if (e.getModifiers() == InputEvent.ALT_MASK + InputEvent.BUTTON1_MASK)
					{
						connectNode(v);
					}
		        }else if (SwingUtilities.isMiddleMouseButton(e)){
					// The middle button connects as Alt+left does.
					connectNode(v);
				}else if (SwingUtilities.isRightMouseButton(e)){

					// A right click on an unpicked node first makes it the sole pick, so the popup
					// acts on that node rather than on an older selection.
					if (getPickedState().isPicked(v) == false){
						getPickedState().clearPickedVertices();
						getPickedState().pick(v, true);
					}
					onNodeActionManager
						.showPopup(viewer, viewer, rflow, v, x, y);
				}
			}else if (edge != null){

				// A right-clicked edge gets a one-item popup that deletes it as an undoable step.
				if (SwingUtilities.isRightMouseButton(e)){
					final FlowViewer fviewer = viewer;

					Action delete = new AbstractAction(){
						{
							putValue(NAME, Messages.getString(
								"Action.remove_edge"));
						}
						@SuppressWarnings("hiding")
						public void actionPerformed(ActionEvent e)
						{
							fviewer.deleteEdge((FlowEdge)edge);
						}
					};
					JPopupMenu popup = new JPopupMenu();
					popup.add(delete);
					popup.show(viewer, x, y);
				}
			}else{
				if (SwingUtilities.isLeftMouseButton(e)){
					if (cc == 2){
						// A double click on empty canvas creates a sentence node at the click and
						// connects it from the single picked node, if there is one.
						createNode(
							SentenceNodeModel.class, e.getPoint(), true);
					}
				}else if (SwingUtilities.isRightMouseButton(e)){
					// A right click on empty canvas opens the ground popup at the click point.
					onGroundActionManager.showPopup(
						(int)e.getPoint().getX(), (int)e.getPoint().getY());
				}
			}
	    }
	}
	//-----------------------

	public static class ViewerActionManager extends
		AbstractActionManager<ViewerActionKey>
	{
		/**
		 * setViewer retargets these actions to the active viewer. The shared ground actions are
		 * never given a popup point by this manager, so their point stays null: paste falls back
		 * to the last click or (50, 50), and new nodes take addNode's default placement.
		 */
		private FlowViewer viewer;
		private OnGroundActionManager groundActionManager;

		public ViewerActionManager(FlowViewer viewer)
		{
			this.viewer = viewer;
			groundActionManager = new OnGroundActionManager(viewer);
			putAction(ViewerActionKey.UNDO, new UndoAction());
			putAction(ViewerActionKey.REDO, new RedoAction());
			putAction(ViewerActionKey.CUT, new CutAction());
			putAction(ViewerActionKey.COPY, new CopyAction());
			putAction(ViewerActionKey.PASTE,
				groundActionManager.getAction(OnGroundActionKey.PASTE));
			putAction(ViewerActionKey.COPY_SCRIPT, new CopyScriptAction());

			putAction(ViewerActionKey.NEW_NODE,
				groundActionManager.getAction(OnGroundActionKey.CREATE_SENTENCE_NODE));
			putAction(ViewerActionKey.NEW_FREE_NODE,
				groundActionManager.getAction(OnGroundActionKey.CREATE_FREE_NODE));
			putAction(ViewerActionKey.CREATE_SUBFLOW_NODE,
				groundActionManager.getAction(OnGroundActionKey.CREATE_SUBFLOW_NODE));
			putAction(ViewerActionKey.CREATE_IF_NODE,
				groundActionManager.getAction(OnGroundActionKey.CREATE_IF_NODE));
			putAction(ViewerActionKey.CREATE_FOR_NODE,
				groundActionManager.getAction(OnGroundActionKey.CREATE_FOR_NODE));
			putAction(ViewerActionKey.CREATE_WHILE_NODE,
				groundActionManager.getAction(OnGroundActionKey.CREATE_WHILE_NODE));
			putAction(ViewerActionKey.CREATE_REPEAT_NODE,
				groundActionManager.getAction(OnGroundActionKey.CREATE_REPEAT_NODE));
			putAction(ViewerActionKey.CREATE_FUNCTION_NODE,
				groundActionManager.getAction(OnGroundActionKey.CREATE_FUNCTION_NODE));

			putAction(ViewerActionKey.EDIT_NODE, new EditNodeAction());
			putAction(ViewerActionKey.REMOVE_NODE, new RemoveNodeAction());
			putAction(ViewerActionKey.SELECT_ALL, new SelectAllAction());
			putAction(ViewerActionKey.RUN, new RunAction());
			putAction(ViewerActionKey.RUN_CLEAR, new RunClearAction());
			putAction(ViewerActionKey.RUN_SELECTED, new RunSelectedAction());
			putAction(ViewerActionKey.CLEAN_CACHE, new CleanCacheAction());

			putAction(ViewerActionKey.MINIMIZE_WINDOWS, new MinimizeWindowsAction());
			putAction(ViewerActionKey.CLOSE_ALL_WINDOWS, new CloseAllWindowsAction());
		}
		//-----------------------

		public void setViewer(FlowViewer viewer)
		{
			this.viewer = viewer;
			groundActionManager.setViewer(viewer);
		}
		//-----------------------

		public InputMap getInputMap()
		{
			// Builds the key bindings from the accelerators of every key's action.
			return getInputMap(ViewerActionKey.values());
		}
		//-----------------------

		private class UndoAction extends AbstractAction
		{
			UndoAction()
			{
				putValue(NAME, Messages.getString("Action.undo"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_Z, Constants.MENU_KEY_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Each action here forwards to whichever viewer setViewer installed last.
				viewer.undo();
			}
		}
		//-----------------------

		private class RedoAction extends AbstractAction
		{
			RedoAction()
			{
				putValue(NAME, Messages.getString("Action.redo"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_Y, Constants.MENU_KEY_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.redo();
			}
		}
		//-----------------------

		private class CutAction extends AbstractAction
		{
			CutAction()
			{
				putValue(NAME, Messages.getString("Action.cut"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_X, Constants.MENU_KEY_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.cut();
			}
		}
		//-----------------------

		private class CopyAction extends AbstractAction
		{
			CopyAction()
			{
				putValue(NAME, Messages.getString("Action.copy"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_C, Constants.MENU_KEY_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.copy();
			}
		}
		//-----------------------

		private class CopyScriptAction extends AbstractAction
		{
			CopyScriptAction()
			{
				putValue(NAME, Messages.getString("Action.copy_script"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Copies the script of the state's selected node; copyScript ignores null.
				viewer.copyScript(viewer.getPickedState().getSelectedNode());
			}

		}
		//-----------------------

		private class EditNodeAction extends AbstractAction
		{
			EditNodeAction()
			{
				putValue(NAME, Messages.getString("Action.edit_node"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_ENTER, 0));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.editNode();
			}
		}
		//-----------------------

		private class RemoveNodeAction extends AbstractAction
		{
			RemoveNodeAction()
			{
				putValue(NAME,
					Messages.getString("Action.remove_node"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_DELETE, 0));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.delete();
			}
		}
		//-----------------------

		private class SelectAllAction extends AbstractAction
		{
			SelectAllAction()
			{
				putValue(NAME, Messages.getString("Action.select_all"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_A, Constants.MENU_KEY_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.selectAll();
			}
		}
		//-----------------------

		private class RunAction extends AbstractAction
		{
			RunAction()
			{
				putValue(NAME, Messages.getString("Action.run"));
				putValue(SMALL_ICON, FileResource.ACTION_RUN);
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_R, Constants.MENU_KEY_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Runs from the selected node with the argument pattern false/true/true after the
				// null start node; RunClearAction and cache(node, true) use a different pattern.
				viewer.getFlowExecuter().execute(
					viewer.getPickedState().getSelectedNode(),
					null, true, false, true);
			}
		}
		//-----------------------

		private class RunClearAction extends AbstractAction
		{
			RunClearAction()
			{
				putValue(NAME, Messages.getString("Action.run_clear"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_R, InputEvent.ALT_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.getFlowExecuter().execute(
					viewer.getPickedState().getSelectedNode(), null, false, true, true);
			}
		}
		//-----------------------

		private class RunSelectedAction extends AbstractAction
		{
			RunSelectedAction()
			{
				putValue(NAME, Messages.getString("Action.run_selected"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// The selection info gives the node to run and the node to start from; a null
				// result means the pick is not a runnable range, and nothing happens.
				NodeSelectionInfo info = FlowExecuter.getExecutableSelectionInfo(
					viewer.getPickedState().getPickedVertices());
				if (info != null){
					FlowNode invokeNode = info.getOut();
					FlowNode startNode = info.getSource();
					viewer.getFlowExecuter().execute(
						invokeNode, startNode, false, false, false);
				}
			}
		}
		//-----------------------

		private class CleanCacheAction extends AbstractAction
		{
			CleanCacheAction()
			{
				putValue(NAME, "");
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Asks the shared cache handler to clean its caches.
				viewer.getCacheHandler().cleanCaches();
			}
		}
		//-----------------------

		private class MinimizeWindowsAction extends AbstractAction
		{
			MinimizeWindowsAction()
			{
				putValue(NAME, Messages.getString("Action.window_minimize_all"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_M, Constants.MENU_KEY_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Works from either kind of viewer, because minimizeSubflowFrames hands the call
				// to the root.
				viewer.minimizeSubflowFrames();
			}
		}
		//-----------------------

		private class CloseAllWindowsAction extends AbstractAction
		{
			CloseAllWindowsAction()
			{
				putValue(NAME, Messages.getString("Action.window_close_all"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.closeSubflowFrames();
			}
		}
		//-----------------------
	}
	//-----------------------

	private static class OnGroundActionManager
		extends AbstractActionManager<OnGroundActionKey>
	{
		/**
		 * p holds the last popup point in viewer coordinates; the create, insert and paste actions
		 * read it when invoked.
		 */
		private FlowViewer viewer;
		private Point p;

		OnGroundActionManager(FlowViewer viewer)
		{
			this.viewer = viewer;
			putAction(OnGroundActionKey.CREATE_SENTENCE_NODE,
				new CreateSentenceNodeAction());
			putAction(OnGroundActionKey.CREATE_FREE_NODE,
				new CreateFreeNodeAction());
			putAction(OnGroundActionKey.CREATE_SUBFLOW_NODE,
				new CreateSubflowNodeAction());
			putAction(OnGroundActionKey.CREATE_IF_NODE,
				new CreateIfNodeAction());
			putAction(OnGroundActionKey.CREATE_FOR_NODE,
				new CreateLoopNodeAction(
					LoopType.FOR, Messages.getString("Action.box_for")));
			putAction(OnGroundActionKey.CREATE_WHILE_NODE,
				new CreateLoopNodeAction(
					LoopType.WHILE, Messages.getString("Action.box_while")));
			putAction(OnGroundActionKey.CREATE_REPEAT_NODE,
				new CreateLoopNodeAction(
					LoopType.REPEAT, Messages.getString("Action.box_repeat")));
			putAction(OnGroundActionKey.CREATE_FUNCTION_NODE,
				new CreateFunctionNodeAction());
			putAction(OnGroundActionKey.INSERT_SOURCE,
				new InsertSourceAction());
			putAction(OnGroundActionKey.INSERT_CLIPBOARD,
				new InsertClipBoardAction());
			putAction(OnGroundActionKey.PASTE, new PasteAction());
			putAction(OnGroundActionKey.SELECT_ALL, new SelectAllAction());
			putAction(OnGroundActionKey.PROPERTY, new PropertyAction());
		}
		//-----------------------

		public void setViewer(FlowViewer viewer)
		{
			this.viewer = viewer;
		}
		//-----------------------

		public void showPopup(int x, int y)
		{
			// The point is stored before the menu opens so the chosen action uses the click
			// position.
			p = new Point(x, y);

			// Inserting a source is disabled while the application is busy, and paste while the
			// clipboard is empty.
			getAction(OnGroundActionKey.INSERT_SOURCE).setEnabled(!Rflow.isBusy());
			getAction(OnGroundActionKey.PASTE).setEnabled(clipedLayout != null);

			JPopupMenu popup = new JPopupMenu();
			popup.add(getAction(OnGroundActionKey.CREATE_SENTENCE_NODE));
			popup.add(getAction(OnGroundActionKey.CREATE_FREE_NODE));
			popup.addSeparator();

			popup.add(getAction(OnGroundActionKey.CREATE_SUBFLOW_NODE));
			JMenu special = new JMenu(Messages.getString("Menu.create_special_box"));
			special.add(getAction(OnGroundActionKey.CREATE_FUNCTION_NODE));
			special.add(getAction(OnGroundActionKey.CREATE_IF_NODE));
			special.add(getAction(OnGroundActionKey.CREATE_FOR_NODE));
			special.add(getAction(OnGroundActionKey.CREATE_WHILE_NODE));
			special.add(getAction(OnGroundActionKey.CREATE_REPEAT_NODE));
			popup.add(special);
			popup.addSeparator();
			popup.add(getAction(OnGroundActionKey.PASTE));
			popup.add(getAction(OnGroundActionKey.SELECT_ALL));
			popup.addSeparator();
			popup.add(getAction(OnGroundActionKey.INSERT_SOURCE));
			popup.add(getAction(OnGroundActionKey.INSERT_CLIPBOARD));
			// The property item edits the parent node of this graph, so it appears only in child
			// viewers.
			if (viewer.isRootViewer() == false){
				popup.addSeparator();
				popup.add(getAction(OnGroundActionKey.PROPERTY));
			}
			popup.show(viewer, x, y);

		}
		//-----------------------

		private class CreateSentenceNodeAction extends AbstractAction
		{
			CreateSentenceNodeAction()
			{
				putValue(NAME, Messages.getString("Action.new_sentence_node"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					(char)KeyEvent.VK_ENTER, Constants.MENU_KEY_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// The create actions connect the new node from the single picked node, if there is
				// one.
				viewer.createNode(SentenceNodeModel.class, p, true);
			}
		}
		//-----------------------

		private class CreateFreeNodeAction extends AbstractAction
		{
			CreateFreeNodeAction()
			{
				putValue(NAME, Messages.getString("Action.new_free_node"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.createNode(FreeNodeModel.class, p, true);
			}
		}
		//-----------------------

		private class CreateSubflowNodeAction extends AbstractAction
		{
			CreateSubflowNodeAction()
			{
				putValue(NAME,
					Messages.getString("Action.create_box"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.createSubflowNode(SubflowNodeModel.class, p);
			}
		}
		//-----------------------

		private class CreateIfNodeAction extends AbstractAction
		{
			CreateIfNodeAction()
			{
				putValue(NAME, Messages.getString("Action.box_if"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.createSubflowNode(IfNodeModel.class, p);
			}
		}
		//-----------------------

		private class CreateLoopNodeAction extends AbstractAction
		{
			private LoopType type;
			//-----------------------

			CreateLoopNodeAction(LoopType type, String title)
			{
				this.type = type;
				putValue(NAME, title);
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// The loop type chosen at construction decides which loop node is built.
				viewer.createLoopNode(type, p);
			}
		}
		//-----------------------

		private class CreateFunctionNodeAction extends AbstractAction
		{
			CreateFunctionNodeAction()
			{
				putValue(NAME, Messages.getString("Action.box_function"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.createSubflowNode(FunctionNodeModel.class, p);
			}
		}
		//-----------------------

		private class InsertSourceAction extends AbstractAction
		{
			InsertSourceAction()
			{
				putValue(NAME, Messages.getString("Action.insert_source"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.insertSource(p, false);
			}
		}
		//-----------------------

		private class InsertClipBoardAction extends AbstractAction
		{
			InsertClipBoardAction()
			{
				putValue(NAME, Messages.getString("Action.insert_clipboard"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.insertSource(p, true);
			}
		}
		//-----------------------

		private class PasteAction extends AbstractAction
		{
			PasteAction()
			{
				putValue(NAME, Messages.getString("Action.paste"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_V, Constants.MENU_KEY_MASK));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.paste(p);
			}
		}
		//-----------------------

		private class SelectAllAction extends AbstractAction
		{
			SelectAllAction()
			{
				putValue(NAME, Messages.getString("Action.select_all"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.selectAll();
			}
		}
		//-----------------------

		private class PropertyAction extends AbstractAction
		{
			PropertyAction()
			{
				putValue(NAME, Messages.getString("Action.property"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Edits the properties of the subflow node that owns this viewer's graph.
				viewer.editNode(viewer.getGraph().getParentNode(), true);
			}
		}
		//-----------------------
	}

	private static class OnNodeActionManager
		extends AbstractActionManager<OnNodeActionKey>
	{
		/**
		 * viewer and node are reset on every showPopup; the actions then act on the latest
		 * right-clicked node.
		 */
		private FlowViewer viewer;
		private FlowNode node;

		OnNodeActionManager()
		{
			putAction(OnNodeActionKey.CACHE, new CreateCacheAction());
			putAction(OnNodeActionKey.MARK_CACHE, new MarkCacheAction());
			putAction(OnNodeActionKey.CLEAR_CACHE, new ClearCacheAction());
			putAction(OnNodeActionKey.REMOVE_CACHE, new RemoveCacheAction());
			putAction(OnNodeActionKey.TAKE_OUT, new TakeOutAction());
			putAction(OnNodeActionKey.BRANCH, new BranchAction());
			putAction(OnNodeActionKey.REMOVE_EDGE,
				new RemoveEdgeAction());
			putAction(OnNodeActionKey.SELECT_DESCENDANT,
				new SelectDescendantAction());
			putAction(OnNodeActionKey.CREATE_SUBFLOW,
				new CreateSubflowNodeAction());
			putAction(OnNodeActionKey.UNFOLD_SUBFLOW, new UnfoldSubflowAction());
			putAction(OnNodeActionKey.PROPERTY, new PropertyAction());
		}
		//-----------------------

		private FlowNode[] getNodeSelected()
		{
			// If the clicked node is part of the pick, the action covers the whole pick; otherwise
			// only the clicked node.
			if (viewer.getPickedState().isPicked(node)){
				Set<FlowNode> picked = viewer.getPickedState().getPickedVertices();
				return picked.toArray(new FlowNode[0]);
			}else{
				return new FlowNode[]{ node };
			}
		}
		//-----------------------

		private static boolean TEST = false; //テスト用
		/**
		 * Uses a non-short-circuit |; with TEST false only enabled actions are added.
		 */
		private static void addIfEnabled(JPopupMenu c, Action action)
		{
			if (TEST | action.isEnabled()){
				c.add(action);
			}
		}
		//-----------------------

		private static void addIfEnabled(JMenu c, Action action)
		{
			if (TEST | action.isEnabled()){
				c.add(action);
			}
		}
		//-----------------------

		public void showPopup(Component invoker, FlowViewer viewer, Rflow rflow,
			FlowNode node, int x, int y)
		{
			this.viewer = viewer;
			this.node = node;

			// Enablement flags for the popup. For example, a single node with valid cache data
			// enables clear and remove and disables mark and run-to-cache.
			boolean single = getNodeSelected().length == 1;
			boolean canExec = viewer.isExecutable(node);
			boolean isCache = (single && node.isCacheData());
			boolean isCacheFile = (isCache && node.getCacheData().isValid());
			boolean notBusy = !Rflow.isBusy();

			getAction(OnNodeActionKey.REMOVE_EDGE).setEnabled(single);
			getAction(OnNodeActionKey.PROPERTY).setEnabled(single);

			getAction(OnNodeActionKey.MARK_CACHE).setEnabled(single && !isCache);
			getAction(OnNodeActionKey.CACHE).setEnabled(single && canExec && !isCache && notBusy);
			getAction(OnNodeActionKey.CLEAR_CACHE).setEnabled(isCacheFile);
			getAction(OnNodeActionKey.REMOVE_CACHE).setEnabled(isCache);
			getAction(OnNodeActionKey.UNFOLD_SUBFLOW).setEnabled(
				single && node.getModel().isOpenSubflow());

			JPopupMenu popup = new JPopupMenu();

			addIfEnabled(popup, rflow.actionManager.getAction(ActionKey.RUN));
			addIfEnabled(popup, rflow.actionManager.getAction(ActionKey.RUN_CLEAR));
			addIfEnabled(popup, rflow.actionManager.getAction(ActionKey.RUN_SELECTED));

			popup.addSeparator();

			Action markCache = getAction(OnNodeActionKey.MARK_CACHE);
			Action cache = getAction(OnNodeActionKey.CACHE);
			Action clearCache = getAction(OnNodeActionKey.CLEAR_CACHE);
			Action removeCache = getAction(OnNodeActionKey.REMOVE_CACHE);
			JMenu cacheMenu = new JMenu(Messages.getString("Menu.cache"));
			cacheMenu.setIcon(FileResource.FLAG_IMAGE);
			addIfEnabled(cacheMenu, markCache);
			addIfEnabled(cacheMenu, cache);
			addIfEnabled(cacheMenu, clearCache);
			addIfEnabled(cacheMenu, removeCache);
			// The cache submenu is left out when it would be empty or when the node sits inside a
			// closed subflow.
			if (cacheMenu.getMenuComponentCount() == 0 || node.isInClosedSubflow()){
				cacheMenu.setEnabled(false);
			}
			if (cacheMenu.isEnabled()){
				popup.add(cacheMenu);
				popup.addSeparator();
			}

			addIfEnabled(popup, rflow.actionManager.getAction(ActionKey.EDIT_NODE));
			popup.addSeparator();
			addIfEnabled(popup, rflow.actionManager.getAction(ActionKey.CUT));
			addIfEnabled(popup, rflow.actionManager.getAction(ActionKey.COPY));
			addIfEnabled(popup, rflow.actionManager.getAction(ActionKey.REMOVE_NODE));
			popup.addSeparator();
			addIfEnabled(popup, getAction(OnNodeActionKey.TAKE_OUT));
			addIfEnabled(popup, getAction(OnNodeActionKey.BRANCH));
			addIfEnabled(popup, getAction(OnNodeActionKey.SELECT_DESCENDANT));

			popup.addSeparator();
			Action createSubflow = getAction(OnNodeActionKey.CREATE_SUBFLOW);
			Action unfoldSubflow = getAction(OnNodeActionKey.UNFOLD_SUBFLOW);
			addIfEnabled(popup, createSubflow);
			addIfEnabled(popup, unfoldSubflow);

			popup.addSeparator();
			addIfEnabled(popup, getAction(OnNodeActionKey.PROPERTY));
			SwingUtils.clearPopupSeparator(popup);
			popup.show(invoker, x, y);
		}
		//-----------------------

		private class MarkCacheAction extends AbstractAction
		{
			MarkCacheAction()
			{
				putValue(NAME, Messages.getString("Action.cache_mark"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.cache(node, false);
			}
		}
		//-----------------------

		private class CreateCacheAction extends AbstractAction
		{
			CreateCacheAction()
			{
				putValue(NAME, Messages.getString("Action.cache_mark_and_run"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.cache(node, true);
			}
		}
		//-----------------------

		private class ClearCacheAction extends AbstractAction
		{
			ClearCacheAction()
			{
				putValue(NAME, Messages.getString("Action.cache_clear"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// With backup on, any older clear-cache edit for this node is dropped from the
				// undo manager before a new one is posted.
				boolean backup = (Boolean)Rflow.setting.getProperty(
					Setting.Key.USE_CACHE_BACKUP);
				viewer.removeCache(node, false, backup);
				if (backup){
					viewer.undoManager.removeOldClearCacheEdit(node);
					viewer.fireUndoableEditUpdate(
						viewer.undoableEditFactory
							.createClearCache(node, false, true));
				}
			}
		}
		//-----------------------

		private class RemoveCacheAction extends AbstractAction
		{
			RemoveCacheAction()
			{
				putValue(NAME, Messages.getString("Action.cache_unmark"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				boolean backup = (Boolean)Rflow.setting.getProperty(
					Setting.Key.USE_CACHE_BACKUP);
				viewer.removeCache(node, true, backup);
				// The edit is posted only if, after removal, the node still reports valid cache
				// data with backup on.
				if (backup && node.isCacheData() && node.getCacheData().isValid()){
					viewer.undoManager.removeOldClearCacheEdit(node);
					viewer.fireUndoableEditUpdate(
						viewer.undoableEditFactory
							.createClearCache(node, true, true));
				}
			}
		}
		//-----------------------

		private class TakeOutAction extends AbstractAction
		{
			TakeOutAction()
			{
				putValue(NAME, Messages.getString("Action.take_out"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Takes the nodes out with FlowUtil.takeOut(false) and clears the pick;
				// BranchAction passes true and keeps the pick.
				FlowNode[] nodes = getNodeSelected();
				CompoundEdit edit = new NamedCompoundEdit(getValue(NAME).toString());
				FlowUtil.takeOut(nodes, false, viewer.undoableEditFactory, edit);
				viewer.getPickedState().clearPickedVertices();
				edit.end();
				viewer.fireUndoableEditUpdate(edit);
			}
		}
		//-----------------------

		private class BranchAction extends AbstractAction
		{
			BranchAction()
			{
				putValue(NAME, Messages.getString("Action.branch"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				CompoundEdit edit = new NamedCompoundEdit(getValue(NAME).toString());
				FlowUtil.takeOut(getNodeSelected(), true, viewer.undoableEditFactory, edit);
				edit.end();
				viewer.fireUndoableEditUpdate(edit);
			}
		}
		//-----------------------

		private class RemoveEdgeAction extends AbstractAction
		{
			RemoveEdgeAction()
			{
				putValue(NAME, Messages.getString("Action.remove_edge"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Removes only the first incoming edge given by the iterator; a node with no
				// incoming edge is left unchanged.
				if (node.getInEdges().isEmpty() == false){
					FlowEdge edge = (FlowEdge)node.getInEdges().iterator().next();
					viewer.getGraph().removeEdge(edge);
					viewer.fireUndoableEditUpdate(
						viewer.undoableEditFactory
							.createDeleteEdit(null, new FlowEdge[]{ edge }));
				}
			}
		}
		//-----------------------

		private class SelectDescendantAction extends AbstractAction
		{
			SelectDescendantAction()
			{
				putValue(NAME, Messages.getString("Action.select_children"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// The pick is replaced by the children FlowUtil finds for the selected nodes.
				FlowNode[] selected = getNodeSelected();
				viewer.getPickedState().clearPickedVertices();
				for (FlowNode node : FlowUtil.getChildren(selected)){
					viewer.getPickedState().pick(node, true);
				}
				viewer.repaint();
			}
		}
		//-----------------------

		private class CreateSubflowNodeAction extends AbstractAction
		{

			CreateSubflowNodeAction()
			{
				putValue(NAME, Messages.getString("Action.box_selected"));
			}

			private void showError(String s)
			{
				JOptionPane.showMessageDialog(viewer,
					Messages.getString("Error.create_box") + " : " + s, "", JOptionPane.INFORMATION_MESSAGE);
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Tunnel nodes are dropped from the selection first. If no selection info is
				// found, an error with no detail is shown.
				FlowNode[] selected = getNodeSelected();
				Set<FlowNode> nodeSet = new HashSet<FlowNode>(Arrays.asList(selected));
				Collection<FlowNode> unmods = viewer.getUnmodifiableNodes(nodeSet);
				if (unmods.isEmpty() == false){
					nodeSet.removeAll(unmods);
					selected = nodeSet.toArray(new FlowNode[0]);
				}
				NodeSelectionInfo[] infos = FlowUtil.getNodeSelectionInfos(selected, false);
				if (infos.length < 1){
					showError("");
					return;
				}
				List<FlowNode> srcList = new ArrayList<FlowNode>();
				FlowNode in0 = infos[0].getIn();
				FlowNode last0 = infos[0].getLast();
				srcList.add(infos[0].getSource());
				// Every info must share the same in node, where null counts as equal to null, or a
				// multistart error is shown. Non-null lasts must also agree, or a multiend error
				// is shown. The first non-null last is adopted.
				for (int i = 1;i < infos.length;i++){
					if (ObjectUtilities.equals(in0, infos[i].getIn()) == false){
						showError(Messages.getString("Error.multistart"));
						return;
					}
					srcList.add(infos[i].getSource());
					if (last0 != null && infos[i].getLast() != null
							&& last0.equals(infos[i].getLast()) == false){
						showError(Messages.getString("Error.multiend"));
						return;
					}
					if (last0 == null && infos[i].getLast() != null){
						last0 = infos[i].getLast();
					}
				}

				FlowNode last = last0;
				// With no last found, one is taken from the first cluster: its source, then any of
				// that source's last children.
				if (last == null){
					//見つからなければ任意のlastを使う。とりあえず
					List<Set<FlowNode>> clusters = FlowUtil.extractCluster(nodeSet);
					Set<FlowNode> cluster = clusters.get(0);
					FlowNode src = FlowUtil.getSource(cluster.iterator().next(), cluster);
					Set<FlowNode> lasts = FlowUtil.getLastChildren(src, cluster);
					last = lasts.iterator().next();
				}
				Map<FlowNode, FlowNode> nodeMap = new HashMap<FlowNode, FlowNode>();
				// The selection is copied with a margin of (100, 50); nodeMap links each original
				// to its copy so the sources and the last can be turned into nodes of the new
				// subflow model.
				ViewLayout layout = viewer.getSubLayout(nodeSet, new Point(100, 50), true, nodeMap);
				FlowNode[] srcArray = new FlowNode[srcList.size()];
				for (int i = 0;i < srcArray.length;i++){
					srcArray[i] = nodeMap.get(srcList.get(i));
				}
				SubflowNodeModel model = new SubflowNodeModel(layout, srcArray, nodeMap.get(last));
				FlowNode newNode = new FlowNode(model);
				CompoundEdit edit = new NamedCompoundEdit((String)getValue(NAME));

				// The cache state stays locked for the whole change. Each lock change is also
				// recorded as an edit, so undo replays the lock around the reverted steps.
				viewer.getCacheHandler().setCacheStateLock(true);
				edit.addEdit(viewer.undoableEditFactory.createLockCacheStateEdit(true));

				viewer.getGraphLayout().initLocation(newNode);
				viewer.getGraph().addVertex(newNode);

				Set<FlowEdge> newEdges = new HashSet<FlowEdge>();
				// The new node takes an edge from the shared in node and edges to each successor
				// of last.
				if (in0 != null){
					newEdges.add((FlowEdge)viewer.getGraph()
						.addEdge(new FlowEdge(in0, newNode)));
				}
				Set<FlowNode> outs = last.getSuccessors();
				for (FlowNode out : outs){
					newEdges.add((FlowEdge)viewer.getGraph()
						.addEdge(new FlowEdge(newNode, out)));
				}
				edit.addEdit(viewer.undoableEditFactory.createAddSublayoutEdit
					(new FlowNode[]{ newNode }, newEdges.toArray(new FlowEdge[0])));

				FlowState state = viewer.getRootFlowState();
				// Each original node passes its state to its copy, and that hand-over is recorded
				// so undo can reverse it.
				for (FlowNode old : nodeMap.keySet()){
					FlowNode nNode = nodeMap.get(old);
					state.passState(old, nNode);
				}
				edit.addEdit(viewer.undoableEditFactory.createInheritStateEdit(nodeMap));
				Set<FlowEdge> deletedEdges = new HashSet<FlowEdge>();
				// The originals go last, with their incident edges recorded for undo, and the new
				// node is placed at the centroid of the originals.
				for (FlowNode node : nodeSet){
					deletedEdges.addAll(node.getIncidentEdges());
					viewer.getGraph().removeVertex(node);
					viewer.getPickedState().pick(node, false);
				}
				edit.addEdit(viewer
					.undoableEditFactory.createDeleteEdit
						(nodeSet.toArray(new FlowNode[0]), deletedEdges.toArray(new FlowEdge[0])));
				Point2D p = viewer.getGraphLayout().getCentroid(nodeSet);
				viewer.getGraphLayout().forceMove(newNode, p.getX(), p.getY());
				viewer.getCacheHandler().setCacheStateLock(false);
				edit.addEdit(viewer.undoableEditFactory.createLockCacheStateEdit(false));

				edit.end();
				viewer.fireUndoableEditUpdate(edit);
			}
		}
		//-----------------------

		private class UnfoldSubflowAction extends AbstractAction
		{
			UnfoldSubflowAction()
			{
				putValue(NAME, Messages.getString("Action.unfold_box"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				// Only open subflows can be unfolded.
				if (node.getModel().isOpenSubflow() == false){
					return;
				}
				SubflowNodeModel model = (SubflowNodeModel)node.getModel();
				// The start nodes are the successors of the subflow's in tunnel, leaving out the
				// out tunnel.
				Set<FlowNode> startSet = new HashSet<FlowNode>(model.getIn().getSuccessors());
				startSet.remove(model.getOut());

				FlowNode end = null;
				// The end is the first predecessor of the out tunnel. If that is the in tunnel
				// itself, the subflow passes in straight to out: direct is set and there is no
				// inner end.
				if (model.getOut().inDegree() > 0){
					end = (FlowNode)model.getOut().getPredecessors().iterator().next();
				}
				boolean direct = false;
				if (end == model.getIn()){
					direct = true;
					end	= null;
				}
				FlowNode in = null;
				if (node.inDegree() > 0){
					in = (FlowNode)node.getPredecessors().iterator().next();
				}
				Set<FlowNode> outs = new HashSet<FlowNode>(node.getSuccessors());

				// The inner nodes are those of the first inner layout, minus the two tunnels.
				Set<FlowNode> nodeSet = new HashSet<FlowNode>(model.getLayouts()[0].getGraph().getVertices());

				nodeSet.remove(model.getIn());
				nodeSet.remove(model.getOut());
				// A throw-away child viewer is set up with the inner layout only so getSubLayout
				// can read positions and copy the inner nodes.
				FlowViewer dummy = new FlowViewer(viewer.rflow, viewer);
				dummy.init(model.getLayouts()[0]);
				Map<FlowNode, FlowNode> nodeMap = new HashMap<FlowNode, FlowNode>();
				ViewLayout layout = dummy.getSubLayout(nodeSet, new Point(0, 0), true, nodeMap);

				// beginUpdate groups every edit posted until endUpdate into one named undo step.
				viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(Messages.getString("Action.unfold_box")));

				viewer.getCacheHandler().setCacheStateLock(true);
				viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createLockCacheStateEdit(true));

				Point2D p = viewer.transform(viewer.getGraphLayout().getLocation(node));
				if (layout != null){
					// Inner nodes are added at the subflow node's screen position. The same map
					// receives copy-to-new entries, so nodeMap.get(nodeMap.get(x)) leads from an
					// inner node to its node in this viewer.
					viewer.addSubLayout(layout, new Point((int)p.getX(), (int)p.getY()), false, nodeMap);
				}
				Set<FlowEdge> deletedEdges = new HashSet<FlowEdge>(node.getIncidentEdges());
				viewer.getGraph().removeVertex(node);

				viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createDeleteEdit
					(new FlowNode[]{ node }, deletedEdges.toArray(new FlowEdge[0])));

				Set<FlowEdge> addedEdges = new HashSet<FlowEdge>();
				// Rewiring: the outer predecessor goes to each start node, and the inner end goes
				// to each outer successor. For a direct subflow, the predecessor goes straight to
				// each successor.
				if (in != null){
					for (FlowNode fn : startSet){
						addedEdges.add((FlowEdge)viewer.getGraph()
							.addEdge(new FlowEdge(in, nodeMap.get(nodeMap.get(fn)))));
					}
				}
				if (end != null){
					for (FlowNode out : outs){
						addedEdges.add((FlowEdge)viewer.getGraph()
							.addEdge(new FlowEdge(nodeMap.get(nodeMap.get(end)), out)));
					}
				}
				if (direct && in != null){
					for (FlowNode out : outs){
						addedEdges.add((FlowEdge)viewer.getGraph()
							.addEdge(new FlowEdge(in, out)));
					}
				}
				if (addedEdges.isEmpty() == false){
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory
						.createAddEdgeEdit(addedEdges.toArray(new FlowEdge[0])));
				}
				viewer.getCacheHandler().setCacheStateLock(false);
				viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createLockCacheStateEdit(false));

				viewer.undoableEditSupport.endUpdate();
				// The unfolded nodes are picked after the undo step is closed.
				for (FlowNode fn : nodeSet){
					viewer.getPickedState().pick(nodeMap.get(nodeMap.get(fn)), true);
				}
			}

		}
		//-----------------------

		private class PropertyAction extends AbstractAction
		{
			PropertyAction()
			{
				putValue(NAME, Messages.getString("Action.property"));
			}
			//-----------------------

			public void actionPerformed(ActionEvent e)
			{
				viewer.editNode(node, true);
			}
		}
		//-----------------------
	}
	//-----------------------

	private class DropTargetHandler extends DropTargetAdapter
	{
		/**
		 * Drag preview for dropped layouts: created in dragEnter, moved in dragOver, removed on
		 * drop or exit.
		 */
		ImagePaintable partsDragImage;
		//-----------------------

		public void drop(DropTargetDropEvent dtde)
		{
			Transferable trans = dtde.getTransferable();
			// Accepts exactly one function; several nodes, or one without a function, reject the
			// drop.
			if (trans.isDataFlavorSupported(FunctionNodeFlavor.getInstance())){
				try {
					FunctionNode[] nodes = (FunctionNode[])trans
						.getTransferData(FunctionNodeFlavor.getInstance());
					FunctionNode node = nodes[0];
					if ((nodes.length > 1) | (node.hasFunction() ==  false)){
						dtde.rejectDrop();
						dtde.dropComplete(false);
						return;
					}
					NodeModel nodeModel = new SentenceNodeModel();
					try {
						// The command is the function name followed by "()"; for a function mean
						// it becomes mean().
						nodeModel.setCommand(node.getFunction() + "()");
					} catch (IncompatibleCommandException e) {
						e.printStackTrace();
					}
					Point p = dtde.getLocation();
					FlowNode newNode = new FlowNode(nodeModel);
					// The node is connected from the single picked node and its editor is opened.
					addNode(newNode, p, true);
					newNode.editNode(FlowViewer.this, false, true);
				} catch (UnsupportedFlavorException e) {
					dtde.dropComplete(false);
				} catch (IOException e) {
					dtde.dropComplete(false);
				}
			}else if (trans.isDataFlavorSupported(LayoutDataFlavor.getInstance())){
				try {
					ViewLayout layout = (ViewLayout)trans
						.getTransferData(LayoutDataFlavor.getInstance());
					Point p = dtde.getLocation();
					// Subtracting half the layout's size centres the dropped layout on the
					// pointer.
					p.translate(-layout.getSize().width / 2, -layout.getSize().height / 2);
					addSubLayout(layout, p);
					removeDragImage();
				} catch (UnsupportedFlavorException e) {
					dtde.dropComplete(false);
				} catch (IOException e) {
					dtde.dropComplete(false);
				}
			}else if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
				// A file drop is accepted as a link, and only a single file is handled.
				dtde.acceptDrop(DnDConstants.ACTION_LINK);
				@SuppressWarnings("unchecked")
				List<File> list;
				try {
					list = (List<File>)trans.getTransferData(DataFlavor.javaFileListFlavor);
				}catch (Exception e){
					dtde.rejectDrop();
					dtde.dropComplete(false);
					return;
				}
				if (list.size() > 1){
					dtde.dropComplete(false);
					return;
				}
				File file = list.get(0);

				// A project file replaces the current flow, unless it is already the working file
				// or the user cancels the save prompt.
				if (file.getName().endsWith(".rflow")){
					if (rflow.getWorkingFile() != null
							&& rflow.getWorkingFile().equals(file)){
						return;
					}
					if (!rflow.actionManager.askSave()){	//保存しないと閉じれない
						return;
					}
					rflow.actionManager.open(file, false);

				}else{
					// Other files become a node through NodeModelFactory; null means the file is
					// not supported. Unlike other drops, this node is not connected.
					NodeModel model = NodeModelFactory.createNodeModel(file, Prefs.WORKING_DIRECTORY);

					if (model == null){
						dtde.dropComplete(false);
						return;
					}
					FlowNode newNode = new FlowNode(model);
					addNode(newNode, dtde.getLocation(), false);
					newNode.editNode(FlowViewer.this, false, true);
					dtde.dropComplete(true);
				}
			}
			dtde.dropComplete(false);
		}
		//-----------------------

		public void dragEnter(DropTargetDragEvent dtde)
		{
			Transferable trans = dtde.getTransferable();
			// A preview is shown only when the layout is also offered as an image.
			if (trans.isDataFlavorSupported(LayoutDataFlavor.getInstance())
					&& trans.isDataFlavorSupported(DataFlavor.imageFlavor)){
				Image image;
				try {
					image = (Image)trans.getTransferData(
						DataFlavor.imageFlavor);
					partsDragImage = new ImagePaintable(image);
					partsDragImage.setPoint(dtde.getLocation());
					addPostRenderPaintable(partsDragImage);
					repaint();
				} catch (UnsupportedFlavorException e) {
					dtde.rejectDrag();
				} catch (IOException e) {
					dtde.rejectDrag();
				}
			}else if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
				@SuppressWarnings("unchecked")
				List<File> list;
				try {
					list = (List<File>)trans.getTransferData(DataFlavor.javaFileListFlavor);
				}catch (Exception e){
					dtde.rejectDrag();
					return;
				}
				// Multiple files are refused, and so is a single file that is neither a project
				// file nor supported by NodeModelFactory.
				if (list.size() > 1){
					dtde.rejectDrag();
					return;
				}
				File file = list.get(0);
				if (!(file.getName().endsWith(".rflow") || NodeModelFactory.isModelCreationSupported(file))){
					dtde.rejectDrag();
				}
			}
		}
		//-----------------------

		public void dragOver(DropTargetDragEvent dtde)
		{
			// While the application is busy, every drag is refused.
			if (Rflow.isBusy()){
				dtde.rejectDrag();
				return;
			}
			if (partsDragImage != null){
				partsDragImage.setPoint(dtde.getLocation());
				repaint();
			}
		}
		//-----------------------

		public void dragExit(DropTargetEvent dte)
		{
			removeDragImage();
			repaint();
		}
		//-----------------------

		private void removeDragImage()
		{
			// Does nothing when no preview is shown, so both drop and dragExit may call it.
			if (partsDragImage != null){
				removePostRenderPaintable(partsDragImage);
				partsDragImage.flushImage();
				partsDragImage = null;
			}
		}
		//-----------------------
	}
	//-----------------------

	private class GraphEventHandler implements GraphEventListener
	{
		/**
		 * Each graph change marks the flow dirty and repaints, then reaches the static listeners.
		 */
		public void edgeAdded(GraphEvent event)
		{
			update();
			for (GraphEventListener l : viewerEventListers){
				l.edgeAdded(event);
			}
			// For an edge whose source lies in a subflow graph, the change is reported on that
			// graph's parent node, which makes listeners such as subflowNodeModelChanged repaint
			// the whole tree.
			this.fireSubflowNodeChanged((FlowEdge) event.getGraphElement());
		}

		public void edgeRemoved(GraphEvent event)
		{
			update();
			for (GraphEventListener l : viewerEventListers){
				l.edgeRemoved(event);
			}
			this.fireSubflowNodeChanged((FlowEdge) event.getGraphElement());
		}

		public void vertexAdded(GraphEvent event)
		{
			FlowNode node = (FlowNode)event.getGraphElement();
			// Group state is updated before the repaint so the new node is drawn with it.
			updateGroup(node.getModel());
			update();
			for (GraphEventListener l : viewerEventListers){
				l.vertexAdded(event);
			}
		}

		public void vertexRemoved(GraphEvent event)
		{
			FlowNode node = (FlowNode)event.getGraphElement();
			// A removed node's edit window closes, and for a subflow node every frame nested
			// inside it closes too.
			node.clearEditWindow();
			if (node.getModel().isSubflow()){
				clearFrame((SubflowNodeModel)node.getModel());
			}
			update();
			for (GraphEventListener l : viewerEventListers){
				l.vertexRemoved(event);
			}
		}
		private void fireSubflowNodeChanged(FlowEdge e)
		{
			FlowNode node = (FlowNode) e.getSource();
			if (!node.getGraph().isRootGraph()){
				FlowNode.fireSubflowNodeModelChanged(node.getGraph().getParentNode());
			}
		}




		/**
		 * Depth-first: inner subflow frames and edit windows close before the model's own frame.
		 */
		private void clearFrame(SubflowNodeModel model)
		{
			for (FlowGraph graph : model.getGraphs()){
				for (Object o : graph.getVertices()){
					FlowNode node = (FlowNode)o;
					node.clearEditWindow();
					NodeModel nm = node.getModel();
					if (nm.isSubflow()){
						clearFrame((SubflowNodeModel)nm);
					}
				}
			}
			model.clearFrame();
		}
		//-----------------------

		private void update()
		{
			rflow.setDirty(true);
			FlowViewer.this.repaint();
		}
		//-----------------------
	}
	//-----------------------

	private static class ToolTipHandler implements ToolTipFunction
	{
		private FlowState state;

		ToolTipHandler(FlowState state)
		{
			this.state = state;
		}
		//-----------------------

		public String getToolTipText(Vertex v){
			// Errors take priority over the comment, one message per line; a node with no errors
			// and no comment has no tooltip.
			FlowNode node = (FlowNode)v;
			Set<FlowError> errors = state.getError(node);
			if (errors != null){
				StringBuffer msg = new StringBuffer();
				for (FlowError err : errors){
					msg.append(err.getMessage());
					msg.append('\n');
				}
				return convertToHTML(msg.toString());
			}
			String s = node.getProperty().getComment();
			if (s == null) return null;
			return convertToHTML(s);
		}
		//-----------------------

		public String getToolTipText(Edge e){
			return null;
		}
		//-----------------------

		public String getToolTipText(MouseEvent event){
			return null;
		}
		//-----------------------

		private String convertToHTML(String s)
		{
			// Text is escaped first, then wrapped in html tags, and each newline becomes <br>. For
			// text with nothing to escape, "a\nb" becomes "<html>a<br>b</html>".
			s = SwingUtils.replaceCharForHtml(s);

			String html = "<html>" + s + "</html>";
			html = html.replaceAll("\\n", "<br>");

			return html;
		}
		//-----------------------
	}
	//-----------------------

	/**
	 * 現在のグラフ全体に対応するレイアウトを返す。
	 *
	 * @return このビューワに対応したレイアウト
	 */
	public ViewLayout getViewLayout()
	{
		// An empty graph gives an empty layout with the viewer's size and a (0, 0) offset.
		// Otherwise the live graph is used without copying, and the null margin makes the offset
		// record the current view position, which init applies as a translation.
		if (getGraph().getVertices().size() == 0){
			return new ViewLayout(new FlowGraph(),
				new HashMap<Vertex, Point2D>(),this.getSize(), new Point());	//空のレイアウト
		}
		return getSubLayout(getGraph().getVertices(), null, false, null);
	}
	//-----------------------

	/**
	 * 指定されたグラフィックコンテキストに画像を描く。
	 *
	 * @param g 描く対象のグラフィック
	 */
	public void paintToGraphics(Graphics2D g)
	{
		renderGraph(g);
	}
	//-----------------------

	private class ImagePaintable implements VisualizationViewer.Paintable
	{
		/**
		 * Painted centred on p in screen coordinates, since useTransform is false; this matches
		 * the drop locations given by DropTargetDragEvent.
		 */
		private Image image;
		private Point p = new Point();

		public ImagePaintable(Image image)
		{
			this.image = image;
		}
		//-----------------------

		public void paint(Graphics g)
		{
			ImageObserver observer = FlowViewer.this;
			g.drawImage(image, p.x - image.getWidth(observer) / 2,
				p.y - image.getHeight(observer) / 2, observer);
		}
		//-----------------------

		public void setPoint(Point p)
		{
			this.p = p;
		}
		//-----------------------

		public void flushImage()
		{
			image.flush();
		}
		//-----------------------

		public boolean useTransform()
		{
			return false;
		}
		//-----------------------
	}
	//-----------------------

	/**
	 * グラフを示すグラフィックを指定されたグラフィックに描画する。
	 *
	 * JUNGの実装と違い、（つまり、矢だけのエッジを含む）すべてのエッジを描画する。
	 *
	 * @param g2d 描画対象のグラフィック
	 */
	protected void renderGraph(Graphics2D g2d)
	{
		// With repainting off, nothing is painted, not even the background.
		if (!repaintEnabled){
			return;
		}
		FlowLayout layout = getGraphLayout();

		g2d.setRenderingHints(renderingHints);

		Dimension d = this.getSize();
        g2d.setColor(this.getBackground());
        g2d.fillRect(0,0,d.width,d.height);

        // The view transform is laid on top of the existing one; paintables that do not want it
        // are painted with the original transform, which is restored afterwards.
        AffineTransform oldXform = g2d.getTransform();
        AffineTransform newXform = new AffineTransform(oldXform);
        newXform.concatenate(viewTransformer.getTransform());
        g2d.setTransform(newXform);
        for (Iterator iterator = preRenderers.iterator(); iterator.hasNext();)
        {
        	VisualizationViewer.Paintable paintable = (VisualizationViewer.Paintable)iterator.next();
            if(paintable.useTransform())
                paintable.paint(g2d);
            else
            {
                g2d.setTransform(oldXform);
                paintable.paint(g2d);
                g2d.setTransform(newXform);
            }
        }

        // The location cache and the renderer's arrow-only list are reset for each paint. Edges
        // drawn first leave vertices on top; arrow-only edges are drawn after the vertices, on top
        // of them.
        locationMap.clear();
        getRenderer().clearArrowOnlyEdges();

        try{
			for (Iterator iter = layout.getGraph().getEdges().iterator(); iter.hasNext();) {
				Edge e = (Edge) iter.next();
				Vertex v1 = (Vertex)e.getEndpoints().getFirst();
				Vertex v2 = (Vertex) e.getEndpoints().getSecond();
				Point2D p = this.getLocation(v1);
				Point2D q = this.getLocation(v2);

				if (p == null || q == null) continue;

				renderer.paintEdge(g2d, e, (int) p.getX(), (int) p.getY(), (int) q
						.getX(), (int) q.getY());
			}
		}catch(ConcurrentModificationException cme){
			// If the graph changes while being painted, the rest of that pass is skipped and
			// another repaint is requested.
			repaint();
		}

		try{
			for (Iterator iter = layout.getGraph().getVertexIterator(); iter.hasNext();) {
				Vertex v = (Vertex) iter.next();
				Point2D p = this.getLocation(v);
				if (p == null) continue;

				// A first vertex pass paints the vertex spaces for every vertex before any vertex
				// body is drawn.
				getRenderer().paintVertexSpaces(g2d, v, (int) p.getX(), (int) p.getY());
			}
		}catch(ConcurrentModificationException cme){
			repaint();
		}

        try{
		    for (Iterator iter = layout.getGraph().getVertexIterator(); iter.hasNext();) {
		        Vertex v = (Vertex) iter.next();
		        Point2D p = this.getLocation(v);
		        if (p == null) continue;

		        renderer.paintVertex(g2d, v, (int) p.getX(), (int) p.getY());
		    }
		}catch(ConcurrentModificationException cme){
		    repaint();
		}



        try{
			// Paints whatever the renderer collected as arrow-only edges during the passes above.
			for (Edge e: getRenderer().getArrowOnlyEdges()) {
				Vertex v1 = (Vertex) e.getEndpoints().getFirst();
				Vertex v2 = (Vertex) e.getEndpoints().getSecond();
				Point2D p = this.getLocation(v1);
				Point2D q = this.getLocation(v2);

				if (p == null || q == null) continue;

				getRenderer().paintArrowOnlyEdge(g2d, e, (int) p.getX(), (int) p.getY(), (int) q
						.getX(), (int) q.getY());
			}
		}catch(ConcurrentModificationException cme){
			repaint();
		}

        for (Iterator iterator = postRenderers.iterator(); iterator.hasNext();)
        {
        	VisualizationViewer.Paintable paintable = (VisualizationViewer.Paintable)iterator.next();
            if(paintable.useTransform())
                paintable.paint(g2d);
            else
            {
                g2d.setTransform(oldXform);
                paintable.paint(g2d);
                g2d.setTransform(newXform);
            }
        }
        // Restores the caller's transform.
        g2d.setTransform(oldXform);
	}
	//-----------------------

    private Point2D getLocation(Vertex v) {
        // Each vertex's layout position is converted once per paint and then served from the
        // cache.
        Point2D p = (Point2D) locationMap.get(v);
        if (p == null) {
            p = getGraphLayout().getLocation(v);
            p = layoutTransformer.transform(p);
			locationMap.put(v, p);
        }
        return p;
    }
	//-----------------------

	public void repaintFamiliy()
	{
		// Starts at the root so every viewer in the tree repaints, whichever viewer called it.
		repaintChildren(getRootViewer());
	}
	//-----------------------

	private void repaintChildren(FlowViewer viewer)
	{
		// Children repaint before their parent, depth-first.
		for (FlowViewer child : viewer.getChildren()){
			repaintChildren(child);
		}
		viewer.repaint();
	}
	//-----------------------
}

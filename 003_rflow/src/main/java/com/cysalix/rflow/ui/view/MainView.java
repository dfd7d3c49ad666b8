/*
 * Arranges the main window as a multi-split layout of tabbed panes and tracks which view, file
 * edit, resource and flow viewer is active. Logical pane names such as Explorer, Flow or Console
 * map through tabPositions to layout leaf names "V<row>-<col>". Any name whose leaf the current
 * layout lacks resolves to the shared "V0-0" pane. Tab selection and keyboard focus both go
 * through setActiveView, which updates the active state, dispatches an ActiveViewEvent and
 * notifies ActiveViewerListeners. Flow and node events close or retitle tabs. The Flow pane's tabs
 * are saved as a ProjectSession and reopened from one.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.App;
import com.cysalix.rflow.core.app.file.FileSessionEntry;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditEvent;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.base.ProjectSession;
import com.cysalix.rflow.core.base.ProjectsManager;
import com.cysalix.rflow.core.base.Resource;
import com.cysalix.rflow.core.base.ResourceEvent;
import com.cysalix.rflow.core.base.ResourceEventHandler;
import com.cysalix.rflow.core.base.ResourceManager;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.base.SessionEntrySupplier;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.feature.history.HistoryManager;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowSessionEntry;
import com.cysalix.rflow.core.flow.FlowStateEvent;
import com.cysalix.rflow.core.flow.FlowStateEventHandler;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.util.ReadException;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.SubflowNodeView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.base.HasApp;
import com.cysalix.rflow.ui.app.r.RHelpView;
import com.cysalix.rflow.ui.app.r.object.RObjectExplorer;
import com.cysalix.rflow.ui.base.ActiveViewerListener;
import com.cysalix.rflow.ui.base.LogView;
import com.cysalix.rflow.ui.base.ProjectView;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemSelectable;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.util.LoggableAction;
import com.cysalix.rflow.ui.common.util.PlatformUtility;
import com.cysalix.rflow.ui.common.util.SwingXUtility;
import com.cysalix.rflow.ui.common.view.RflowViewTabbedPane;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.feature.backup.BackupView;
import com.cysalix.rflow.ui.feature.history.HistoryTableView;
import com.cysalix.rflow.ui.feature.history.HistoryView;
import com.cysalix.rflow.ui.feature.search.SearchExplorer;
import com.cysalix.rflow.ui.flow.FlowBrowseView;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.flow.HighlightChangedEvent;
import com.cysalix.rflow.ui.flow.task.NodeTaskExplorer;
import com.cysalix.rflow.ui.util.UIUtility;

import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.collections.CollectionUtils;
import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;
import org.jdesktop.swingx.MultiSplitLayout.ColSplit;
import org.jdesktop.swingx.MultiSplitLayout.Divider;
import org.jdesktop.swingx.MultiSplitLayout.Leaf;
import org.jdesktop.swingx.MultiSplitLayout.Node;
import org.jdesktop.swingx.MultiSplitLayout.RowSplit;

/**
 * Is itself the split pane and the listener for its panes' selection changes, focus changes, graph
 * removals, node changes, resource unloads and settings changes; all of these feed the active-view
 * state or open and close tabs.
 */
public class MainView extends JXMultiSplitPane implements
		ChangeListener, PropertyChangeListener, GraphEventListener, NodePropertyChangeListener,
		NodeModelChangeListener, SimpleEventHandler, RflowEventHandler,
		FlowStateEventHandler, ResourceEventHandler, ChangeEventHandler {
	private static final Logger LOGGER = Logger.getLogger(MainView.class.getName());

	/**
	 * Logical pane names; tabPositions maps each one to a leaf suffix, and several names may share
	 * a leaf, as NodePreview and Script share "2-2".
	 */
	public static final String POS_TAB_EXPLORER = "Explorer";
	public static final String POS_TAB_FLOW = "Flow";
	public static final String POS_TAB_SCRIPT = "Script";
	public static final String POS_TAB_OBJECT = "Object";
	public static final String POS_TAB_CONSOLE = "Console";
	public static final String POS_TAB_PREVIEW = "Preview";
	public static final String POS_TAB_NODE_PREVIEW = "NodePreview";


	private FileExplorer fileExplorer;
	private RObjectExplorer objectExplorer;
	private NodeTaskExplorer taskExplorer;
	private BreakpointExplorer breakpointExplorer;
	private SearchExplorer searchExplorer;
	private BackupView backupView;

	/**
	 * The view last activated by a tab change or by focus; it stays set while focus is outside
	 * this component.
	 */
	private View activeView;
	private View lastActiveView;
	private ViewTabbedPane activeViewTabbedPane;
	/**
	 * Resource and file edit of the last activated ResourceView and FileEditView; activating a
	 * view of another kind leaves them as they were, and only unload events clear them.
	 */
	private Resource activeResource;
	private FileEdit activeFileEdit;
	private ResourceView activeResourceView;
	/**
	 * Root flow views, most recently activated first, kept to at most ten displayable entries by
	 * setActiveView.
	 */
	private Deque<SubflowNodeView> flowHistory = new ArrayDeque<SubflowNodeView>();
	private List<ActiveViewerListener> activeViewerListenerList =
			new ArrayList<ActiveViewerListener>();
	private MainViewTabActions actions;
	private RHelpView rHelpView;
	/**
	 * Logical pane name to "row-col" suffix; getKey prefixes "V" to form the layout constraint.
	 */
	private Map<String, String> tabPositions;
	/**
	 * Settings tab key to the optional view it controls; entries are shown or hidden by
	 * refreshViewShowing according to INVISIBLE_TABS.
	 */
	private Map<String, View> keyToViewClassMap;
	/**
	 * Set only in devel mode; refreshDevelViewShowing relies on it, and it is reached only through
	 * the handler registered in that mode.
	 */
	private List<DevelEntry> develEntries;


	/**
	 * Registers with the global event sources, builds the layout model, adds one empty pane per
	 * leaf, fills the panes with the fixed views and applies the visibility settings. The model
	 * must be set before the panes are added, because each add uses a leaf name as its constraint.
	 */
	public MainView() {
		super();
		actions = new MainViewTabActions();

		EventManager.getInstance().registerEventHandler(HighlightChangedEvent.class, this);
		// Focus changes reach propertyChange, so clicking into a view activates its pane even when
		// no tab selection changes.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().
				addPropertyChangeListener("focusOwner", this);
		Rflow.getInstance().addRflowEventHandler(this);
		EventManager.getInstance().registerEventHandler(FlowStateEvent.class, this);
		ResourceManager.getInstance().addEventHandler(this);
		FileEditManager.getInstance().addEventHandler(this::fileEditStateChanged);
		FlowNode.addNodeModelChangeListener(this);
		FlowNode.addNodePropertyChangeListener(this);		
		FlowViewer.addGraphEventListener(this);
		

		// Must be filled before the first getTabbedPaneByTab call below, or every lookup would use
		// the key "Vnull".
		tabPositions = new HashMap<String, String>();
		tabPositions.put(POS_TAB_EXPLORER, "1-1");
		tabPositions.put(POS_TAB_FLOW, "2-1");
		tabPositions.put(POS_TAB_CONSOLE, "3-2");
		tabPositions.put(POS_TAB_NODE_PREVIEW, "2-2");
		tabPositions.put(POS_TAB_OBJECT, "3-1");
		tabPositions.put(POS_TAB_PREVIEW, "1-2");
		tabPositions.put(POS_TAB_SCRIPT, "2-2");	

		//Default View
		int defaultViewIndex = 3;
		Node rootNode;
		switch(defaultViewIndex){
		case 1:
			rootNode = MultiSplitLayout
					.parseModel("(ROW "
							+ "(COLUMN weight=0.25 "
							+ "(LEAF name=V1-1 weight=0.5) "
							+ "(LEAF name=V1-2 weight=0.5)) "
							
							+ "(COLUMN weight=0.35 "
							+ "(LEAF name=V2-1 weight=0.5) "
							+ "(LEAF name=V2-2 weight=0.5)) "
							
							+ "(COLUMN weight=0.4 "
							+ "(LEAF name=V3-1 weight=0.65) "
							+ "(LEAF name=V3-2 weight=0.35))");
			break;
			
		case 2 :
			rootNode = MultiSplitLayout
					.parseModel("(ROW "
							+ "(COLUMN weight=0.6 "
							+ "(ROW weight=0.5 (LEAF name=V1-1 weight=0.25) (LEAF name=V1-2 weight=0.75))"
							+ "(ROW weight=0.5 (LEAF name=V2-1 weight=0.5) (LEAF name=V2-2 weight=0.5))) "
							
							+ "(COLUMN weight=0.4 "
							+ "(LEAF name=V3-1 weight=0.65) "
							+ "(LEAF name=V3-2 weight=0.35))");
			break;
		case 3 :
			
			// Example: SPLIT_MAIN 0.3 gives the left column weight 0.3 and V0-0 weight 0.7.
			// SPLIT_CONTROL 0.6 splits that column into 0.6 for V1-1 and 0.4 for V3-2.
			double horizontalRatio = Rflow.settings().getRatio(Settings.SPLIT_MAIN);
			double verticalRatio = Rflow.settings().getRatio(Settings.SPLIT_CONTROL);
			
			// The weights come from the saved ratios, so the last divider positions written by
			// rflowWillShutdown are restored here.
			Leaf v11 = new Leaf("V1-1");
			v11.setWeight(verticalRatio);
			
			Leaf v32 = new Leaf("V3-2");
			v32.setWeight(1 - verticalRatio);
			
			// ColSplit stacks V1-1 above V3-2 into a left column; the RowSplit puts that column
			// beside V0-0.
			Node cols = new ColSplit(new Node[]{	
					v11,
					new Divider(),  
					v32
			});
			cols.setWeight(horizontalRatio);
			
			Leaf v00 = new Leaf("V0-0");
			v00.setWeight(1 - horizontalRatio);
			rootNode = new RowSplit(new Node[]{
					cols,
					new Divider(),
					v00
			});
			break;
		case 4:
			rootNode = MultiSplitLayout
					.parseModel("(ROW "
							+ "(COLUMN weight=0.5 "		
								+ "(ROW weight=0.5 "
				
									+ "(LEAF name=V1-1 weight=0.4) "
									+ "(LEAF name=V1-2 weight=0.6)) "
									+ "(LEAF name=V3-2 weight=0.5)) "
							+ "(LEAF name=V0-0 weight=0.5))");
			break;
			
		case 5:
			rootNode = MultiSplitLayout
					.parseModel("(ROW "
							+ "(COLUMN weight=0.5 "		
								+ "(ROW weight=0.5 "
				
									+ "(LEAF name=V1-1 weight=0.4) "
									+ "(LEAF name=V1-2 weight=0.6)) "
									+ "(LEAF name=V3-2 weight=0.5)) "
									
							+"(COLUMN weight=0.5 "
								+"(LEAF name=V0-0 weight=0.7) "
								+"(LEAF name=V2-2 weight=0.3)))");
								
			break;

		default:
			rootNode = null;
			break;
		}

		// Lays out by weight without minimum sizes, so the saved ratios are applied as they are
		// even when a pane's content would want more room.
		MultiSplitLayout msl = new MultiSplitLayout(true);
		msl.setFloatingDividers(false);
		msl.setLayoutMode(MultiSplitLayout.NO_MIN_SIZE_LAYOUT);
		msl.setModel(rootNode);
		setLayout(msl);

		setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		setDividerSize(5);

		switch(defaultViewIndex){
		case 1:
		case 2:
			// key puts y first, so i = 0..5 gives V1-1, V1-2, V2-1, V2-2, V3-1 and V3-2, one pane
			// for each leaf of models 1 and 2.
			for (int i = 0; i < 6; i++) {
				int x = i % 2 + 1;
				int y = i / 2 + 1;
				setViewTabbedPane(new RflowViewTabbedPane(), x, y);
			}
			break;
		
		case 3:

			
			// key(x, y) yields "V<y>-<x>": (1,1) gives V1-1, (2,3) gives V3-2, (0,0) gives V0-0.
			// With this model Explorer resolves to V1-1 and Console to V3-2, and every other pane
			// name falls back to V0-0.
			setViewTabbedPane(new RflowViewTabbedPane(), 1, 1);
			setViewTabbedPane(new RflowViewTabbedPane(), 2, 3);		
			setViewTabbedPane(new RflowViewTabbedPane(), 0, 0);
			break;
			
		case 4:	
			setViewTabbedPane(new RflowViewTabbedPane(), 1, 1);
			setViewTabbedPane(new RflowViewTabbedPane(), 2, 1);
			setViewTabbedPane(new RflowViewTabbedPane(), 2, 3);		
			setViewTabbedPane(new RflowViewTabbedPane(), 0, 0);
			break;
			
		case 5:	
			setViewTabbedPane(new RflowViewTabbedPane(), 1, 1);
			setViewTabbedPane(new RflowViewTabbedPane(), 2, 1);
			setViewTabbedPane(new RflowViewTabbedPane(), 2, 2);
			setViewTabbedPane(new RflowViewTabbedPane(), 2, 3);		
			setViewTabbedPane(new RflowViewTabbedPane(), 0, 0);
			break;
		}



		fileExplorer = new FileExplorer(FileManager.getInstance());
		objectExplorer = new RObjectExplorer();
		taskExplorer = new NodeTaskExplorer();
		breakpointExplorer = new BreakpointExplorer();
		searchExplorer = new SearchExplorer();
		backupView = new BackupView();
		PreviewRunView previewRunView = new PreviewRunView();

		// Needs the panes added above; each of these views gets its own tab in the Explorer pane.
		ViewTabbedPane explorerTabbedPane = getTabbedPaneByTab(POS_TAB_EXPLORER);
		explorerTabbedPane.openView(fileExplorer);
		explorerTabbedPane.openView(objectExplorer);
		explorerTabbedPane.openView(searchExplorer);
		explorerTabbedPane.openView(backupView);
		explorerTabbedPane.openView(previewRunView);

		// A LinkedHashMap keeps the insertion order, so shown views are opened in this order.
		keyToViewClassMap = new LinkedHashMap<String, View>();
		keyToViewClassMap.put("TAB_TASK", taskExplorer);
		keyToViewClassMap.put("TAB_BREAKPOINT", breakpointExplorer);
		refreshViewShowing();

		if (Rflow.isDevel()) {
			ProjectView projectView = new ProjectView(ProjectsManager.getInstance());
			// Created by class name; when the result is null, no entry is made for it.
			View objectTreeView = (View) Utility.createInstance(
					"com.cysalix.rflow.ui.object.ObjectTreeView");
			HistoryView classicLogView = new HistoryView(
					HistoryManager.getInstance().getTreeModel());
			HistoryView sessionLogView = new HistoryView(
					HistoryManager.getInstance().getOldTreeModel());
			PreviewView previewView = new PreviewView();
			HistoryTableView runLogView = new HistoryTableView(
					HistoryManager.getInstance().getTreeTableModel());
			LogView appLogView = new LogView();

			// Later changes to the devel settings arrive in handleChanged, which shows or hides
			// these views again.
			Rflow.getInstance().getDevelSettings().addChangeEventHandler(this);
			develEntries = new ArrayList<DevelEntry>();
			develEntries.add(new DevelEntry(projectView, DevelSettings.KEY_PROJECT_VIEW,
					POS_TAB_EXPLORER));
			if (objectTreeView != null) {
				develEntries.add(new DevelEntry(objectTreeView, DevelSettings.KEY_VIEW_OBJECT,
						POS_TAB_EXPLORER));
			}
			develEntries.add(new DevelEntry(classicLogView, DevelSettings.KEY_VIEW_RUN_LOG_CLASSIC,
					POS_TAB_CONSOLE));
			develEntries.add(new DevelEntry(sessionLogView, DevelSettings.KEY_VIEW_SESSION_LOG,
					POS_TAB_CONSOLE));
			develEntries.add(new DevelEntry(previewView, DevelSettings.KEY_VIEW_PREVIEW,
					POS_TAB_OBJECT));
			develEntries.add(new DevelEntry(runLogView, DevelSettings.KEY_VIEW_RUN_LOG,
					POS_TAB_CONSOLE));
			develEntries.add(new DevelEntry(appLogView, DevelSettings.KEY_VIEW_APP_LOG,
					POS_TAB_CONSOLE));
			refreshDevelViewShowing();
		}

		// The search explorer hears of every active viewer change through fireActiveViewerChanged.
		addActiveViewerListener(searchExplorer);

		// Reacts only to changes of INVISIBLE_TABS; see SettingsHandler.
		Rflow.settings().addEventHandler(new SettingsHandler());
	}


	public FileExplorer getFileExplorer() {
		return fileExplorer;
	}


	public NodeTaskExplorer getTaskExplorer() {
		return taskExplorer;
	}


	public RObjectExplorer getObjectExplorer() {
		return objectExplorer;
	}


	public BreakpointExplorer getBreakpointExplorer() {
		return breakpointExplorer;
	}


	public SearchExplorer getSearchExplorer() {
		return searchExplorer;
	}


	/**
	 * Sets up a pane like setViewTabbedPane but places it by pane name; the name must resolve to a
	 * leaf of the current model for add to place it.
	 */
	public void setViewTabbedPaneByTab(ViewTabbedPane viewTabbedPane, String tabName) {
		String key = getKey(tabName);
		viewTabbedPane.setFocusable(false);
		viewTabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		viewTabbedPane.addChangeListener(this);
		add(viewTabbedPane, key);
	}


	/**
	 * Panes are not focusable themselves. They wrap tabs into rows, and they report tab selection
	 * changes to stateChanged.
	 */
	public void setViewTabbedPane(ViewTabbedPane viewTabbedPane, int x, int y) {
		String key = key(x, y);
		viewTabbedPane.setFocusable(false);
		viewTabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		viewTabbedPane.addChangeListener(this);
		add(viewTabbedPane, key);
	}


	/**
	 * An unknown name gives "Vnull", which matches no leaf, so lookups fall back to V0-0.
	 */
	private String getKey(String tabName) {
		return "V" + tabPositions.get(tabName);
	}


	public ViewTabbedPane getDefaultExplorerPane() {
		return getTabbedPaneByTab(POS_TAB_EXPLORER);
	}


	public ViewTabbedPane getDefaultObjectPane() {
		return getTabbedPaneByTab(POS_TAB_OBJECT);
	}


	public ViewTabbedPane getDefaultFlowPane() {
		return getTabbedPaneByTab(POS_TAB_FLOW);
	}


	private ViewTabbedPane getDefaultScriptPane() {
		return getTabbedPaneByTab(POS_TAB_SCRIPT);
	}


	public ViewTabbedPane getDefaultConsolePane() {
		return getTabbedPaneByTab(POS_TAB_CONSOLE);
	}

	/**
	 * A view whose key is already open in any pane is brought to front instead of being opened a
	 * second time.
	 */
	public void openViewAtDefaultObjectPane(View view, ViewOpenType type, boolean select) {
		View v = getView(view.getKey());
		if (v != null) {
			v.toFront();
		} else {
			getDefaultObjectPane().openView(view, type, select);
		}
	}


	/**
	 * The row comes first in the name: key(2, 3) is "V3-2".
	 */
	private static String key(int x, int y) {
		return "V" + y + "-" + x;
	}


	public ViewTabbedPane getTabbedPane(int x, int y) {
		return getTabbedPane(key(x, y));
	}


	public ViewTabbedPane getTabbedPaneByTab(String tabName) {		
		return getTabbedPane(getKey(tabName));
	}


	/**
	 * Returns the pane of the named leaf, or the V0-0 pane when the model has no such leaf.
	 * Returns null only when V0-0 is missing too.
	 */
	private ViewTabbedPane getTabbedPane(String constraint) {
		Node node = getMultiSplitLayout().getNodeForName(constraint);
		if (node == null) {
			// positions missing from the current layout fall back to the shared pane
			node = getMultiSplitLayout().getNodeForName("V0-0");
			if (node == null) {
				return null;
			}
		}
		return (ViewTabbedPane) getMultiSplitLayout().getComponentForNode(node);
	}


	/**
	 * Does nothing when no pane resolves; the view is opened in a new tab and selected.
	 */
	public void addView(View view, int x, int y) {
		ViewTabbedPane viewTabbedPane = getTabbedPane(key(x, y));
		if (viewTabbedPane == null) {
			return;
		}
		viewTabbedPane.openView(view, ViewOpenType.OPEN_NEW, true);
	}


	public void addViewByTab(View view, String tabName, int index) {
		ViewTabbedPane viewTabbedPane = getTabbedPane(getKey(tabName));		
		if (viewTabbedPane == null) {
			return;
		}
		viewTabbedPane.openView(view, ViewOpenType.OPEN_NEW, true, index);
	}


	/**
	 * Walks the panes in component order and each pane's tabs in index order; tabs whose component
	 * is not a View are skipped.
	 */
	public List<View> getAllViews() {
		List<View> views = new ArrayList<View>();
		for (Component component : getComponents()) {
			if (component instanceof ViewTabbedPane) {
				ViewTabbedPane viewTabbedPane = (ViewTabbedPane) component;
				for (int i = 0; i < viewTabbedPane.getTabCount(); i++) {
					Component c = viewTabbedPane.getComponentAt(i);
					if (c instanceof View) {
						views.add((View) c);
					}
				}
			}
		}
		return views;
	}


	/**
	 * Lists at most one view per pane, the selected one; panes with no selection add nothing.
	 */
	public List<View> getAllSelectedViews() {
		List<View> views = new ArrayList<View>();
		for (Component component : getComponents()) {
			if (component instanceof ViewTabbedPane) {
				View view = ((ViewTabbedPane) component).getSelectedView();
				if (view != null) {
					views.add(view);
				}
			}
		}
		return views;
	}


	public List<ViewTabbedPane> getAllViewTabbedPanes() {
		List<ViewTabbedPane> viewTabbedPanes = new ArrayList<ViewTabbedPane>();
		for (Component component : getComponents()) {
			if (component instanceof ViewTabbedPane) {
				viewTabbedPanes.add((ViewTabbedPane) component);
			}
		}
		return viewTabbedPanes;
	}


	/**
	 * The first pane in component order with a tab for the key wins; returns null when no pane has
	 * it.
	 */
	public View getView(Object key) {
		for (ViewTabbedPane viewTabbedPane : getAllViewTabbedPanes()) {
			int i = viewTabbedPane.getIndexOfKey(key);
			if (i >= 0) {
				return viewTabbedPane.getViewAt(i);
			}
		}
		return null;
	}


	public View getActiveView() {
		return activeView;
	}


	public View getLastActiveView() {
		return lastActiveView;
	}


	/**
	 * Derived from the active view's parent, not from the activeViewTabbedPane field, so it
	 * follows the view if the view moves to another pane.
	 */
	public ViewTabbedPane getActiveViewTabbedPane() {
		View view = getActiveView();
		if (view == null) {
			return null;
		}
		return view.getParentTabbedPane();
	}


	/**
	 * The active view is asked first. If it gives no item, the selected view of each pane is asked
	 * in component order, and the first non-null item is returned.
	 */
	public Item getSelectedItem() {
		Item item = getItem(getActiveView());
		if (item != null) {
			return item;
		} else {
			for (View view : getAllSelectedViews()) {
				item = getItem(view);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}


	private Item getItem(View view) {
		if (view != null && view instanceof ItemSelectable) {
			return ((ItemSelectable) view).getSelectedItem();
		}
		return null;
	}


	/**
	 * Same order as getSelectedItem: the active view first, then each pane's selected view.
	 */
	public App getSelectedApp() {
		App app = getApp(getActiveView());
		if (app != null) {
			return app;
		} else {
			for (View view : getAllSelectedViews()) {
				app = getApp(view);
				if (app != null) {
					return app;
				}
			}
		}
		return null;
	}


	private App getApp(View view) {
		if (view != null && view instanceof HasApp) {
			return ((HasApp) view).getApp();
		}
		return null;
	}


	public Resource getActiveResource() {
		return activeResource;
	}


	public ResourceView getActiveResourceView() {
		return activeResourceView;
	}


	/**
	 * Null when the last active file edit is not a flow, or after it was unloaded.
	 */
	public FlowModel getActiveFlowModel() {
		if (activeFileEdit instanceof FlowModel) {
			return (FlowModel) activeFileEdit;
		}
		return null;
	}


	public FileEditView getActiveFileEditView() {
		if (activeView instanceof FileEditView) {
			return (FileEditView) activeView;
		}
		return null;
	}


	/**
	 * A flow view loaded another node in place: its viewer is the active one now.
	 */
	public void activeFlowNodeChanged(FlowNode node) {
		if (activeView instanceof FlowBrowseView && ((FlowBrowseView) activeView).getNode() == node) {
			fireActiveViewerChanged();
		}
		projectSessionChanged();
	}


	/**
	 * In the custom open mode the devel settings choose by the kind of node (box or node) and
	 * where it is opened from (the root flow or inside a box); otherwise the open mode setting
	 * does. A node opened from the kept root flow always gets its own tab; an explicit open (Ctrl,
	 * or the menu's other entry) takes the other type.
	 */
	public ViewOpenType getViewOpenType(FlowNode node, FlowNode parentNode, boolean explicit) {
		// A null parent counts as top level as well, so a node with no parent is treated like one
		// opened from the root flow.
		boolean top = parentNode == null || parentNode.isRootNode();
		if (top && keepRootFlow()) {
			return ViewOpenType.OPEN_NEW;
		}
		DevelSettings devel = Rflow.develSettings();
		ViewOpenType type;
		if (devel.getValue(DevelSettings.CUSTOM_OPEN_MODE)) {
			if (node.getModel().isSubflow()) {
				type = devel.getViewOpenType(top ? DevelSettings.KEY_OPEN_BOX_IN_TOP : DevelSettings.KEY_OPEN_BOX_IN_BOX);
			} else {
				type = devel.getViewOpenType(top ? DevelSettings.KEY_OPEN_NODE : DevelSettings.KEY_OPEN_IN_NODE);
			}
		} else {
			type = Rflow.settings().isOpenModeCurrentTab() ? ViewOpenType.OPEN : ViewOpenType.OPEN_NEW;
		}
		// Only OPEN turns into OPEN_NEW; any other type becomes OPEN. Example: with the
		// current-tab setting on and custom mode off, the type is OPEN, and an explicit open makes
		// it OPEN_NEW.
		if (explicit) {
			type = type == ViewOpenType.OPEN ? ViewOpenType.OPEN_NEW : ViewOpenType.OPEN;
		}
		return type;
	}


	/**
	 * The root flow keeps its tab (closing it closes the file) unless the custom open mode says
	 * otherwise.
	 */
	public boolean keepRootFlow() {
		DevelSettings devel = Rflow.develSettings();
		return !devel.getValue(DevelSettings.CUSTOM_OPEN_MODE) || devel.getValue(DevelSettings.KEY_KEEP_ROOT_FLOW);
	}


	/**
	 * Whether a flow's primary tab is titled with the file, as the custom open mode may choose.
	 */
	public boolean usePrimaryFlowTab() {
		DevelSettings devel = Rflow.develSettings();
		return devel.getValue(DevelSettings.CUSTOM_OPEN_MODE)
				&& DevelSettings.TAB_TITLE_FILE.equals(devel.getValue(DevelSettings.KEY_TAB_TITLE));
	}


	/**
	 * UPPER_LEFT and LOWER_LEFT map to the Explorer and Console panes; every other position maps
	 * to the Flow pane.
	 */
	public ViewTabbedPane getTabbedPane(ViewPosition position) {
		switch (position) {
		case UPPER_LEFT:
			return getDefaultExplorerPane();
		case LOWER_LEFT:
			return getDefaultConsolePane();
		default:
			return getDefaultFlowPane();
		}
	}


	/**
	 * The position of a pane, or defaultValue for a pane that has none.
	 */
	public ViewPosition getPosition(ViewTabbedPane pane, ViewPosition defaultValue) {
		// The first value in declaration order whose pane is this one wins, so all positions that
		// share the Flow pane report the first of them.
		for (ViewPosition position : ViewPosition.values()) {
			if (getTabbedPane(position) == pane) {
				return position;
			}
		}
		return defaultValue;
	}


	/**
	 * Opens a view again from its session entry (a flow or a file); returns false when it can't.
	 * A null pane means the entry's own position.
	 */
	public boolean openSessionEntry(SessionEntry entry, ViewTabbedPane pane) {
		// The position is used only for file entries; flows are reopened wherever openFlowFile and
		// restoreFromBackup place them.
		ViewPosition position = pane == null ? entry.getPosition() : getPosition(pane, entry.getPosition());
		try {
			if (entry instanceof FlowSessionEntry) {
				FlowSessionEntry flowEntry = (FlowSessionEntry) entry;
				if (flowEntry.isNewFlow()) {
					// A new, never-saved flow lives only as a recovery file in the project's temp
					// dir; the last argument to restoreFromBackup is true unless that file is a
					// state save file.
					File file = FlowModel.getRecoveryFile(new File(Rflow.project().getTempDir(), flowEntry.getNewFlow()));
					return Rflow.getInstance().restoreFromBackup(FlowModel.createEmptyFlowModel(), file,
							!FlowModel.isStateSaveFile(file));
				}
				File file = new File(flowEntry.getFile(Rflow.project()));
				if (!file.exists()) {
					return false;
				}
				Rflow.getInstance().getActions().openFlowFile(file, file, false, null, null);
				return true;
			} else if (entry instanceof FileSessionEntry) {
				File file = new File(((FileSessionEntry) entry).getFile(Rflow.project()));
				return file.exists() && Rflow.getInstance().getActions()
						.openFileEditView(file.toPath(), entry, true, -1, position) != null;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to open session entry.", e);
		}
		return false;
	}


	public MainViewTabActions getActions() {
		return actions;
	}


	/**
	 * Repaints only the selected flow view in each pane; hidden tabs repaint when they are shown.
	 */
	public void repaintFlow() {
		for (ViewTabbedPane viewTabbedPane : getAllViewTabbedPanes()) {
			View view = viewTabbedPane.getSelectedView();
			if (view instanceof FlowBrowseView) {
				view.repaint();
			}
		}
	}


	public FlowViewer getActiveFlowViewer() {
		if (activeView instanceof FlowBrowseView) {
			return ((FlowBrowseView) activeView).getActiveViewer();
		}
		return null;
	}


	/**
	 * Falls back to the selected flow view when it is the only one across all panes; with two or
	 * more panes showing a flow, no viewer is taken as primary and null is returned.
	 */
	public FlowViewer getPrimaryFlowViewer() {
		FlowViewer viewer = getActiveFlowViewer();
		if (viewer != null) {
			return viewer;
		}

		FlowBrowseView flowBrowseView = null;
		for (ViewTabbedPane viewTabbedPane : getAllViewTabbedPanes()) {
			View view = viewTabbedPane.getSelectedView();
			if (view instanceof FlowBrowseView) {
				if (flowBrowseView != null) {
					return null;
				}
				flowBrowseView = (FlowBrowseView) view;
			}
		}
		if (flowBrowseView == null) {
			return null;
		}
		return flowBrowseView.getActiveViewer();
	}


	/**
	 * flowHistory is newest first, so this is the most recently activated root flow view that is
	 * still displayable.
	 */
	public SubflowNodeView getLastActiveFlowView() {
		for (SubflowNodeView subflowNodeView : flowHistory) {
			if (subflowNodeView.isDisplayable()) {
				return subflowNodeView;
			}
		}
		return null;
	}


	public void addActiveViewerListener(ActiveViewerListener listener) {
		activeViewerListenerList.add(listener);
	}


	public void removeActiveViewerListener(ActiveViewerListener listener) {
		activeViewerListenerList.remove(listener);
	}


	/**
	 * Includes the viewers of flow views in tabs that are not selected; only views whose node view
	 * is a SubflowNodeView give viewers.
	 */
	private List<FlowViewer> getAllFlowViewers() {
		List<FlowViewer> viewers = new ArrayList<FlowViewer>();
		for (View view : getAllViews()) {
			if (!(view instanceof FlowBrowseView)) {
				continue;
			}
			FlowBrowseView flowBrowseView = (FlowBrowseView) view;
			if(flowBrowseView.getFlowNodeView() instanceof SubflowNodeView) {
				CollectionUtils.addAll(viewers, ((SubflowNodeView) 
					flowBrowseView.getFlowNodeView()).getViewers());
			}
		}
		return viewers;
	}


	public View openViewer(FlowNode flowNode, ViewOpenType type) {
		return openViewer(flowNode, type, null);
	}


	/**
	 * OPEN reuses the active view or the target pane's selected flow view; OPEN_NEW and
	 * OPEN_OR_MOVE bring an existing view of the node to front. Otherwise a new FlowBrowseView is
	 * opened, the source node's nearest ancestor in the active viewer is picked, and the new view
	 * gets focus.
	 */
	public View openViewer(
			final FlowNode flowNode, ViewOpenType type, FlowNodeView sourceFlowNodeView) {
		if (type == ViewOpenType.OPEN) {
			if (activeView != null && activeView.getKey() == flowNode) {
				return activeView;
			}
		}

		// Boxes go to the Flow pane and other nodes to the Script pane; with layout 3 both names
		// resolve to V0-0.
		ViewTabbedPane viewTabbedPane = flowNode.getModel().isSubflow() ?
				getDefaultFlowPane() : getDefaultScriptPane();

		View alreadyActiveView = null;
		View selectedView = viewTabbedPane.getSelectedView();
		// Keys are compared by identity. A selected flow view showing another node is reloaded in
		// place with this node, so OPEN replaces the tab's content rather than adding a tab.
		if (selectedView != null && type == ViewOpenType.OPEN) {
			if (selectedView.getKey() == flowNode) {
				alreadyActiveView = selectedView;
			} else {
				if (selectedView instanceof FlowBrowseView) {
					((FlowBrowseView) selectedView).load(flowNode);
					return selectedView;
				}
			}
		}
		if (alreadyActiveView != null) {
			return alreadyActiveView;
		}

		// A view that allows no duplicates is always opened with OPEN_NEW, which reuses an
		// existing tab for the node.
		final FlowBrowseView flowBrowseView = new FlowBrowseView(flowNode);
		if (!flowBrowseView.allowDuplicate()) {
			type = ViewOpenType.OPEN_NEW;
		}

		// A move: the existing view for the node comes to front and the tab it was opened from is
		// closed.
		if (type == ViewOpenType.OPEN_OR_MOVE) {
			View existingView = getView(flowNode);
			if (existingView != null) {
				existingView.toFront();
				if (sourceFlowNodeView != null) {
					sourceFlowNodeView.closeTab();
				}
				return existingView;
			}
		}
		if (type == ViewOpenType.OPEN_NEW) {
			View existingView = getView(flowNode);
			if (existingView != null) {
				existingView.toFront();
				return existingView;
			}
		}

		viewTabbedPane.openView(flowBrowseView, type, true);

		// Walks up from the source node to the first ancestor that the active viewer's graph
		// contains and picks it. Example: a node opened from inside box B shown in the root flow
		// picks B there.
		if (sourceFlowNodeView != null && getActiveFlowViewer() != null) {
			FlowViewer activeFlowViewer = getActiveFlowViewer();
			FlowNode node = sourceFlowNodeView.getNode();
			while (node != null) {
				if (activeFlowViewer.getGraph().contains(node)) {
					activeFlowViewer.getPickedState().setPicked(node);
					break;
				}
				node = node.getParentNode();
			}
		}

		// Deferred so the focus request runs after the current event is handled and the new tab
		// has been added.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				flowBrowseView.focus();
			}
		});

		return flowBrowseView;
	}


	/**
	 * Matches by identity across all flow viewers; returns null for a null graph or when no viewer
	 * shows it.
	 */
	public FlowViewer getViewer(FlowGraph flowGraph) {
		if (flowGraph == null) {
			return null;
		}
		for (FlowViewer viewer : getAllFlowViewers()) {
			if (viewer.getGraph() == flowGraph) {
				return viewer;
			}
		}
		return null;
	}


	/**
	 * With reuseView, a single RHelpView, created on first use, is reloaded each time; otherwise
	 * each call opens a new browser tab.
	 */
	public void openBrowser(String url, boolean reuseView, boolean select) {
		FXBrowserView browserView;
		if (reuseView) {
			if (rHelpView == null) {
				rHelpView = new RHelpView();
				rHelpView.setSavePosition(true);
			}
			browserView = rHelpView;
		} else {
			browserView = new FXBrowserView();
		}
		browserView.load(url);

		// When the view is reused, the single help view is reloaded and moved to the configured
		// pane.
		int position = Rflow.settings().getValue(Settings.POSITION_HELP);
		ViewTabbedPane tabbedPane = getTabPane(position);
		tabbedPane.openView(browserView, ViewOpenType.OPEN_NEW, select);
	}


	/**
	 * The graphics view always opens in a new tab and is selected, in the pane chosen by the
	 * POSITION_GD setting.
	 */
	public void openGraphicDevice(View graphicView) {
		int position = Rflow.settings().getValue(Settings.POSITION_GD);
		ViewTabbedPane tabbedPane = getTabPane(position);
		tabbedPane.openView(graphicView, ViewOpenType.OPEN_NEW, true);
	}


	// settings position: 1 = explorer, 2 = console, anything else = flow
	private ViewTabbedPane getTabPane(int position) {
		switch (position) {
		case 1:
			return getDefaultExplorerPane();
		case 2:
			return getDefaultConsolePane();
		default:
			return getDefaultFlowPane();
		}
	}


	/**
	 * The inverse of getTabPane: 1 for Explorer, 2 for Console, and 0 for any other pane,
	 * including the Flow pane.
	 */
	public int getSettingsTabPanePosition(ViewTabbedPane tabbedPane) {
		if (tabbedPane == getDefaultExplorerPane()) {
			return 1;
		} else if (tabbedPane == getDefaultConsolePane()) {
			return 2;
		}
		return 0;
	}


	/**
	 * Sends the current active viewer, which is null when the active view is not a flow view.
	 */
	public void fireActiveViewerChanged() {
		FlowViewer viewer = getActiveFlowViewer();
		for (ActiveViewerListener l : activeViewerListenerList) {
			l.activeViewerChanged(viewer);
		}
	}


	/**
	 * Reached from stateChanged and from focus changes; the early return keeps a repeated
	 * activation from sending a second event.
	 */
	private void setActiveView(ViewTabbedPane viewTabbedPane, View view) {
		if (activeView == view) {
			return;
		}
		lastActiveView = activeView;
		activeView = view;

		// Only RflowViewTabbedPanes are marked, and exactly one of them is marked active.
		if (activeViewTabbedPane != viewTabbedPane) {
			activeViewTabbedPane = viewTabbedPane;
			for (ViewTabbedPane vtp : getAllViewTabbedPanes()) {
				if (vtp instanceof RflowViewTabbedPane) {
					((RflowViewTabbedPane) vtp).setActive((RflowViewTabbedPane) vtp == activeViewTabbedPane);
				}
			}
		}

		if (activeView instanceof FlowBrowseView) {
			FlowNodeView flowNodeView = ((FlowBrowseView) activeView).getFlowNodeView();
			if (flowNodeView instanceof SubflowNodeView) {
				SubflowNodeView subflowNodeView = (SubflowNodeView) flowNodeView;

				// Only root flows enter the history; the view is moved to the front, closed views
				// are dropped, and the list is cut to ten from the oldest end.
				if (subflowNodeView.getNode().isRootNode()) {
					// clean history
					flowHistory.remove(subflowNodeView);
					flowHistory.addFirst(subflowNodeView);
					for (Iterator<SubflowNodeView> it = flowHistory.iterator(); it.hasNext();) {
						SubflowNodeView view1 = it.next();
						if (!view1.isDisplayable()) {
							it.remove();
						}
					}
					while (flowHistory.size() > 10) {
						flowHistory.removeLast();
					}
				}
			}
		}

		// Forced whenever the resource or the file edit changes. The event carries activeFileEdit
		// even when the new view is not a FileEditView, because that field is kept across such
		// views.
		boolean force = false;
		if (activeView instanceof ResourceView) {
			activeResourceView = (ResourceView) activeView;
			if (activeResource != activeResourceView.getResource()) {
				force = true;
			}
			activeResource = activeResourceView.getResource();
		}
		if (activeView instanceof FileEditView) {
			FileEdit fileEdit = ((FileEditView) activeView).getFileEdit();
			force |= fileEdit != activeFileEdit;
			activeFileEdit = fileEdit;
		}
		FlowNode activeNode = activeView instanceof FlowBrowseView ? ((FlowBrowseView) activeView).getNode() : null;
		EventManager.getInstance().dispatchEvent(
				new ActiveViewEvent(activeView, activeFileEdit, force, activeNode));

		fireActiveViewerChanged();
	}


	/**
	 * Tab selection changes activate the newly selected view and save the session, so the session
	 * follows each tab switch.
	 */
	@Override
	public void stateChanged(ChangeEvent event) {
		ViewTabbedPane viewTabbedPane = (ViewTabbedPane) event.getSource();
		setActiveView(viewTabbedPane, viewTabbedPane.getSelectedView());
		projectSessionChanged();
	}


	@Override
	public void flowStateChanged(FlowStateEvent event) {
		repaint();
	}


	/**
	 * From the focus owner, walks up to the component directly inside this view. When that
	 * component is a pane, its selected view becomes active and is marked read. Focus outside this
	 * component reaches a parentless ancestor and changes nothing.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (!"focusOwner".equals(event.getPropertyName())) {
			return;
		}
		if (event.getNewValue() instanceof Component) {
			Component component = (Component) event.getNewValue();
			while (component != null) {
				Component parent = component.getParent();
				if (parent == null) {
					break;
				}
				if (parent instanceof MainView) {
					if (component instanceof ViewTabbedPane) {
						ViewTabbedPane viewTabbedPane = (ViewTabbedPane) component;
						View view = viewTabbedPane.getSelectedView();
						setActiveView(viewTabbedPane, view);
						if (view != null) {
							view.setUnread(false);
						}
					}
					break;
				}
				component = parent;
			}
		}
	}


	@Override
	public void edgeAdded(GraphEvent event) {}


	@Override
	public void edgeRemoved(GraphEvent event) {}


	@Override
	public void vertexAdded(GraphEvent event) {}


	/**
	 * Removing a node from a graph closes the tabs of that node and of all its descendants.
	 */
	@Override
	public void vertexRemoved(GraphEvent event) {
		closeTabs((FlowNode) event.getGraphElement());
	}


	public boolean isTab(Collection<FlowNode> nodes) {
		for (FlowNode node : nodes) {
			if (isTab(node)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * True when an open flow view shows the node or any of its descendants, checking every tab,
	 * not only the selected ones.
	 */
	public boolean isTab(FlowNode node) {
		Set<FlowNode> nodes = FlowUtil.getAllDescendants(node);
		nodes.add(node);

		for (View view : getAllViews()) {
			if (view instanceof FlowBrowseView) {
				FlowBrowseView flowBrowseView = (FlowBrowseView) view;
				if (nodes.contains(flowBrowseView.getNode())) {
					return true;
				}
			}
		}

		return false;
	}


	public void closeTabs(FlowNode node) {
		Set<FlowNode> nodes = FlowUtil.getAllDescendants(node);
		nodes.add(node);

		for (View view : getAllViews()) {
			if (!(view instanceof FlowBrowseView)) {
				continue;
			}
			FlowBrowseView flowBrowseView = (FlowBrowseView) view;
			if (nodes.contains(flowBrowseView.getNode())) {
				flowBrowseView.closeTab();
			}
		}
	}


	/**
	 * Matches by equals; a null resource or a view with no resource matches nothing.
	 */
	public Set<ResourceView> getViews(Resource resource) {
		Set<ResourceView> views = new HashSet<ResourceView>();
		if (resource == null) {
			return views;
		}
		for (View view : getAllViews()) {
			if (!(view instanceof ResourceView)) {
				continue;
			}
			Resource r = ((ResourceView) view).getResource();
			if (r == null || !r.equals(resource)) {
				continue;
			}
			views.add((ResourceView) view);
		}
		return views;
	}


	/**
	 * The views editing the FileEdit, matched with equals. A null FileEdit gives an empty set.
	 */
	public Set<FileEditView> getViews(FileEdit fileEdit) {
		Set<FileEditView> views = new HashSet<FileEditView>();
		if (fileEdit == null) {
			return views;
		}
		for (View view : getAllViews()) {
			if (view instanceof FileEditView && fileEdit.equals(((FileEditView) view).getFileEdit())) {
				views.add((FileEditView) view);
			}
		}
		return views;
	}


	@Override
	public void nodeModelChanged(FlowNode node) {
		repaint();
	}


	/**
	 * Box tabs are titled from their node, so a box's model change retitles its tab.
	 */
	@Override
	public void subflowNodeModelChanged(FlowNode node) {
		updateNodeTitle(node);
	}


	@Override
	public void nodePropertyChanged(FlowNode node) {
		updateNodeTitle(node);
		repaint();
	}


	/**
	 * Only box nodes are shown as tab keys; only the first pane holding the node's tab is updated.
	 */
	private void updateNodeTitle(FlowNode node) {
		if (!node.getModel().isSubflow()) {
			return;
		}

		for (ViewTabbedPane viewTabbedPane : getAllViewTabbedPanes()) {
			int index = viewTabbedPane.getIndexOfKey(node);
			if (index >= 0) {
				viewTabbedPane.updateTab(index);
				viewTabbedPane.repaint();
				return;
			}
		}
	}


	/**
	 * Compares the exact class, so subclasses of HighlightChangedEvent do not trigger a repaint.
	 */
	@Override
	public void onEvent(SimpleEvent event) {
		if (event.getClass().equals(HighlightChangedEvent.class)) {
			repaint();
		}		
	}


	/**
	 * Reads back the ratios that the constructor uses for layout 3: the root's first child is the
	 * left column, whose ratio is saved as SPLIT_MAIN, and that column's first child, V1-1, gives
	 * SPLIT_CONTROL. An early return leaves the remaining setting as it was.
	 */
	@Override
	public void rflowWillShutdown() {		
		MultiSplitLayout.Node node = SwingXUtility.getFirstChild(getMultiSplitLayout().getModel());
		if (node == null) {
			return;
		}
		Rflow.settings().putValue(Settings.SPLIT_MAIN,
		                          Double.valueOf(SwingXUtility.getHorizontalRatio(node)));
		node = SwingXUtility.getFirstChild(node);
		if (node == null) {
			return;
		}
		Rflow.settings().putValue(Settings.SPLIT_CONTROL,
		                          Double.valueOf(SwingXUtility.getVerticalRatio(node)));		
	}


	@Override
	public void rflowProjectDidStart() {}


	/**
	 * Closes every closable view except the shared help view, which stays open across projects.
	 */
	@Override
	public void rflowProjectWillEnd() {
		for (View view : getAllViews()) {
			if (view == rHelpView) {
				continue;
			}
			if (view.isClosable()) {
				view.closeTab();
			}
		}
	}


	/**
	 * On unload, the active resource is cleared and a forced event without a file edit is sent;
	 * then every view of that resource is closed.
	 */
	@Override
	public void resourceStateChanged(ResourceEvent event) {
		if (event.isUnload()) {
			if (activeResource == event.getResource()) {
				activeResource = null;
				activeResourceView = null;
				EventManager.getInstance().dispatchEvent(
						new ActiveViewEvent(activeView, null, true, null));
			}

			for (ResourceView view: getViews(event.getResource())) {
				view.closeTab(true);
			}
		}
	}


	/**
	 * The active file edit is kept while other views are active; when it is unloaded, a forced
	 * event without it is sent, so listeners let go of it.
	 */
	private void fileEditStateChanged(FileEditEvent event) {
		if (event.isUnload() && activeFileEdit == event.getResource()) {
			activeFileEdit = null;
			EventManager.getInstance().dispatchEvent(new ActiveViewEvent(activeView, null, true, null));
		}
	}


	public void projectWillEnd() {
		projectSessionChanged();
	}


	/**
	 * Called on each tab switch and on flow changes, so the manager always holds the current Flow
	 * pane state.
	 */
	public void projectSessionChanged() {
		ProjectSession session = getProjectSession();
		// FileEditManager loads the session (Rflow.loadProject) and saves it at project end.
		FileEditManager.getInstance().setProjectSession(session);
	}


	/**
	 * Only the Flow pane is saved. Each view that supplies a session entry (the flow views are
	 * FileEditViews, not ResourceViews) gives it, and views that return null are left out. With
	 * the three-pane layout this is the shared "V0-0" pane, so views in it that are not flows are
	 * included too.
	 */
	private ProjectSession getProjectSession() {
		List<SessionEntry> entries = new ArrayList<SessionEntry>();
		for (View view : getTabbedPaneByTab(POS_TAB_FLOW).getViews()) {
			if (view instanceof SessionEntrySupplier) {
				SessionEntry entry = ((SessionEntrySupplier) view).getSessionEntry(true);
				if (entry != null) {
					entries.add(entry);
				}
			}
		}
		return new ProjectSession(entries);
	}


	/**
	 * Only flow entries are handled: new flows are restored from their recovery files and saved
	 * flows are reopened, each file at most once. The tab marked selected is then selected. Any
	 * new-flow backups not named in the session are restored, and a new project with none restored
	 * gets an empty flow. An entry that fails is logged and skipped.
	 */
	public void loadProjectSession(ProjectSession session, Boolean restore) {
		List<SessionEntry> entries = session.getEntries();

		int selectedIndex = -1;
		Set<File> openedFiles = new HashSet<File>();
		Set<File> backupFiles = new HashSet<File>();
		for (SessionEntry entry : entries) {
			try {
				if (!(entry instanceof FlowSessionEntry)) {
					continue;
				}
				FlowSessionEntry sessionEntry = (FlowSessionEntry) entry;

				if (sessionEntry.isNewFlow()) {
					File file = new File(Rflow.project().getTempDir(), sessionEntry.getNewFlow());
					File recoveryFile = FlowModel.getRecoveryFile(file);
					// Recorded even when the file is missing, so the backup scan below does not
					// restore a file this session names.
					backupFiles.add(recoveryFile);
					if (!recoveryFile.exists() || openedFiles.contains(recoveryFile)) {
						continue;
					}
					FlowModel flowModel = FlowModel.createEmptyFlowModel();
					Rflow.getInstance().restoreFromBackup(
							flowModel, recoveryFile,
							!FlowModel.isStateSaveFile(recoveryFile));
					if (sessionEntry.isSelected()) {
						// The flow just opened is taken to be the last tab of the Flow pane; the
						// name "Flow" is used directly as a leaf name, and with no leaf of that
						// name the lookup falls back to V0-0.
						selectedIndex = getTabbedPane(POS_TAB_FLOW).getTabCount() - 1;
					}
					openedFiles.add(recoveryFile);

				} else {
					File file = new File(sessionEntry.getFile(Rflow.project()));
					if (!file.exists() || openedFiles.contains(file)) {
						continue;
					}
					try {
						Rflow.getInstance().getActions().openFlowFile(file, file, false, null, null);
						if (sessionEntry.isSelected()) {
							selectedIndex = getTabbedPane(POS_TAB_FLOW).getTabCount() - 1;
						}
						openedFiles.add(file);
					} catch (ReadException | IOException e) {
						LOGGER.log(Level.WARNING,"Failed to load flow file", e);
					}
				}

			} catch(Throwable e) {
				LOGGER.log(Level.WARNING,"Failed to open session entry.", e);
			}
		}
		if (selectedIndex >= 0) {
			getTabbedPane(POS_TAB_FLOW).setSelectedIndex(selectedIndex);
		}

		// Counts only backups found by this scan, not flows restored from session entries, when
		// deciding whether an empty flow is needed.
		boolean restored = false;
		for (File file : FlowModel.searchAndCleanUpNewFlowBackupFiles(Rflow.project())) {
			if (!backupFiles.contains(file)) {
				try {
					FlowModel flowModel = FlowModel.createEmptyFlowModel();
					restored |= Rflow.getInstance().restoreFromBackup(
							flowModel, file, !FlowModel.isStateSaveFile(file));
				} catch(Throwable e) {
					LOGGER.log(Level.SEVERE,"Failed to restore from backup.", e);
				}
			}
		}

		if (!restored && Rflow.project().isNewProject()) {
			Rflow.getInstance().loadEmptyFlow(false);
		}
	}


	/**
	 * INVISIBLE_TABS lists the keys of the hidden views. Each optional view is opened in the
	 * Explorer pane without being selected, or closed, only when its current state differs from
	 * the setting.
	 */
	private void refreshViewShowing() {
		List<String> tabKeys = Rflow.settings().getValue(Settings.INVISIBLE_TABS);
		List<View> allViews = getAllViews();
		for (Entry<String, View> entry : keyToViewClassMap.entrySet()) {
			boolean show = !tabKeys.contains(entry.getKey());
			// Example: with INVISIBLE_TABS ["TAB_BREAKPOINT"], the task view opens if not already
			// shown and the breakpoint view closes if shown; views already in the wanted state are
			// left alone. The snapshot taken before the loop is the one compared.
			if (show == allViews.contains(entry.getValue())) {
				continue;
			} else if (show) {
				getTabbedPaneByTab(POS_TAB_EXPLORER)
							.openView(entry.getValue(), ViewOpenType.OPEN_NEW, false);
			} else {
				entry.getValue().closeTab(true);
			}
		}
	}


	/**
	 * Uses isDisplayable as the test for whether a devel view currently sits in a pane; shown
	 * views open unselected in the pane named by their entry.
	 */
	private void refreshDevelViewShowing() {
		DevelSettings settings = Rflow.getInstance().getDevelSettings();
		for (DevelEntry e : develEntries) {
			if (settings.getValue(e.getKey())) {
				if (!e.getView().isDisplayable()) {
					getTabbedPaneByTab(e.getPosition())
							.openView(e.getView(), ViewOpenType.OPEN_NEW, false);
				}
			} else {
				if (e.getView().isDisplayable()) {
					e.getView().closeTab(true);
				}
			}
		}
	}


	/**
	 * Reacts only to INVISIBLE_TABS; other settings changes are ignored here.
	 */
	private class SettingsHandler implements ValueChangeEventHandler {
		@Override
		public void valueChanged(ValueChangeEvent event) {
			if (Settings.INVISIBLE_TABS.equals(event.getKey())) {
				refreshViewShowing();
			}
		}
	}


	/**
	 * Window-level actions. FILE and OBJECT bring the file and object explorers to front with
	 * Alt+1 and Alt+2; the others run the action with the same key on the active pane.
	 */
	public class MainViewTabActions extends Actions {
		public static final String FILE = "FILE";
		public static final String OBJECT = "OBJECT";

		public MainViewTabActions() {
			put(FILE, new SelectFile());
			put(OBJECT, new SelectObject());

			putActivePaneAction("ViewTabbedPane.CLOSE", Messages.getString("Action.close_tab"),
	        		KeyStroke.getKeyStroke(KeyEvent.VK_W, UIUtility.MENU_KEY_MASK)); //$NON-NLS-1$
			putActivePaneAction("ViewTabbedPane.PREVIOUS_TAB",
	        		Messages.getString("Action.previous_tab"), KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, PlatformUtility.getAltMask())); //$NON-NLS-1$
			putActivePaneAction("ViewTabbedPane.NEXT_TAB", Messages.getString("Action.next_tab"),
	        		KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, PlatformUtility.getAltMask()));
			putActivePaneAction("OPEN_GD", Messages.getString("Action.new_graphics"), null); //$NON-NLS-1$
		}

		/**
		 * The key is also the action key on the pane side, so it must match a key that the pane's
		 * own Actions holds.
		 */
		private void putActivePaneAction(Object key, String name, KeyStroke keyStroke) {
			ActivePaneAction a = new ActivePaneAction(key);
			a.putValue(Action.NAME, name);
			if (keyStroke != null) {
				a.putValue(Action.ACCELERATOR_KEY, keyStroke);
			}
			put(key, a);
		}

		/**
		 * Does nothing when there is no active view, because then no active pane can be found.
		 */
		private class ActivePaneAction extends AbstractAction {
			private Object key;
			public ActivePaneAction(Object key) {
				this.key = key;
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				ViewTabbedPane activeViewTabbedPane = getActiveViewTabbedPane();
				if (activeViewTabbedPane != null) {
					activeViewTabbedPane.getActions().doAction(key);
				}
			}
		}

		/**
		 * Matches the exact class, so subclasses are not selected; every matching view is brought
		 * to front, the last one ending on top.
		 */
		private void selectView(Class<? extends View> clazz) {
			for (View view : getAllViews()) {
				if (clazz.equals(view.getClass())) {
					view.toFront();
				}
			}
		}

		private class SelectFile extends LoggableAction {
			public SelectFile() {
				putValue(Action.NAME, Messages.getString("Explorer.file"));
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_1, PlatformUtility.getAltMask()));
			}
			@Override
			public void action(ActionEvent e) {
				selectView(FileExplorer.class);
			}
		}

		private class SelectObject extends LoggableAction {
			public SelectObject() {
				putValue(Action.NAME, Messages.getString("Explorer.objects"));
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_2, PlatformUtility.getAltMask()));
			}
			@Override
			public void action(ActionEvent e) {
				selectView(RObjectExplorer.class);
			}
		}
	}


	/**
	 * A devel view, the devel setting that switches it on, and the name of the pane where it
	 * opens.
	 */
	private static class DevelEntry {
		private View view;
		private BoolKey key;
		private String position;

		public DevelEntry(View view, BoolKey key, String position) {
			this.view = view;
			this.key = key;
			this.position = position;
		}

		public View getView() {
			return view;
		}

		public BoolKey getKey() {
			return key;
		}

		public String getPosition() {
			return position;
		}
	}


	/**
	 * Called for devel settings changes, which are registered only in devel mode, when
	 * develEntries is set.
	 */
	@Override
	public void handleChanged(com.cysalix.rflow.ui.common.event.ChangeEvent event) {
		refreshDevelViewShowing();
	}
}

/*
 * Provides a find-and-replace panel that searches the node models of the active flow and lists the
 * hits in a tree that mirrors the subflow nesting. A search starts on Enter, F5, focus leaving the
 * search field or a change of option. refresh cancels any running search, clears the tree and
 * submits a SearchWorker to a single background thread; its done step installs the new tree only
 * if its context is still current. Previous and next walk the tree in preorder, using
 * inNodeSelectionIndex as a cursor into one node's results, and open the node's viewer to select
 * the match; cursor events from views move the same cursor. Replacement goes through the node
 * model, and the two lock flags keep the model-change, cursor and highlight events caused by the
 * explorer's own edits and view openings from feeding back into it.
 */
package com.cysalix.rflow.ui.feature.search;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchCursorEvent;
import com.cysalix.rflow.core.feature.search.SearchNode;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.SearchStateChangedEvent;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.RequestNodeModelNotifyEvent;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.SubflowNodeView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.ActiveViewerListener;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.ClearableTextField;
import com.cysalix.rflow.ui.common.component.FloatLayout;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.RflowScrollPane;
import com.cysalix.rflow.ui.common.component.RflowTree;
import com.cysalix.rflow.ui.common.component.ShapeIconFactory;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.common.view.ViewSelectionEvent;
import com.cysalix.rflow.ui.flow.FlowBrowseView;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.flow.HighlightChangedEvent;
import com.cysalix.rflow.ui.flow.rendering.NodeRendering;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.ActiveViewEvent;
import com.cysalix.rflow.ui.view.ActiveViewEventHandler;
import com.cysalix.rflow.ui.view.FlowNodePreviewView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.math.NumberUtils;

public class SearchExplorer extends View implements NodeModelChangeListener, ItemListener, SimpleEventHandler, ActiveViewerListener, ActiveViewEventHandler {

    private static final Logger LOGGER = Logger.getLogger(SearchExplorer.class.getName());
    /**
     * Title of an empty container root, also used to reset the root title when no count is shown.
     */
    private static final String ROOT = "";

    /**
     * Background shown while the tree holds no finished search; FILL_COLOR keeps the tree's own
     * background, which is restored when a search result is installed.
     */
    private final Color EMPTY_FILL_COLOR = new Color(250, 250, 250);
    private final Color FILL_COLOR;

    // Fields
    private ClearableTextField searchField;
    private ClearableTextField replaceField;

    // Check boxes
    private JCheckBox checkObject;
    private JCheckBox checkMatchCase;
    private JCheckBox checkRegex;
    private JCheckBox checkSearchAll;
    private JCheckBox checkScriptSearch;

    // Search tree
    private RflowTree tree;
    /**
     * Its enabled flag lets nextMatch and the double-click handler move the tree selection without
     * the handler resetting the cursor and highlights.
     */
    private SearchTreeSelectionHandler treeSelectionHandler = new SearchTreeSelectionHandler();
    /**
     * Kept as a field so the selection handler can unregister and re-register this same instance
     * around clearing highlights.
     */
    private HighlightChangedHandler highlightChangedHandler = new HighlightChangedHandler();

    // Search state
    private SearchContext context;
    /**
     * Maps flow nodes to their result nodes in the current tree; refreshNode uses it to find the
     * node to re-search, and each state change event carries a copy.
     */
    private Map<FlowNode, SearchNode> searchNodeMap = new HashMap<FlowNode, SearchNode>();

    /**
     * Cursor into the result list of the selected tree node; null means no match is current, so
     * the next navigation starts at the first or last result.
     */
    private Integer inNodeSelectionIndex;
    /**
     * Set from a cursor event when the caret sits before the indexed match; the next forward step
     * then stays on that index instead of advancing, and replace stays disabled.
     */
    private boolean inNodeSelectionIndexBefore;
    /**
     * View that last showed the current match; replace requires it to be displayable and showing.
     */
    private View lastSelectionView;

    /**
     * Node of the active browse view, or the active node; it is the search root unless search-all
     * is on.
     */
    private FlowNode currentNode;

    /**
     * Total hits shown in the root title; a single replace lowers it by one.
     */
    private int hitCount;

    /**
     * True while this explorer writes replacements, so its own model-change notifications do not
     * schedule a re-search of the node being edited.
     */
    private boolean lockNodeModelChanged;
    /**
     * True while opening a node or replacing, so the cursor and highlight events this causes do
     * not move the tree selection or the cursor.
     */
    private boolean lockSearchCursorChanged;

    /**
     * Created on the first search as a single-thread executor, so a full search and later per-node
     * re-searches run one at a time in submission order.
     */
    private ExecutorService executorService;
    /**
     * Handle of the latest full search; cancelling it interrupts the worker thread, which search()
     * checks before visiting each node.
     */
    private Future<?> executionFuture;

    private NodeRendering nodeRendering;
    private FlowModel model;

    /**
     * Builds search and replace fields, option check boxes, and navigation and replace buttons
     * above a results tree, then registers for model changes and for selection, cursor,
     * active-view and highlight events.
     */
    public SearchExplorer() {
        setTitle(Messages.getString("Action.find_replace"));
        setIconOnly(true);
        setIcon(Icons.getIcon("16/magnifier.png"));

        setFocusable(true);

        // Actions
        SearchActions actions = new SearchActions();
        actions.installActions(this, false);
        // Previous and next get window-wide accelerators, so F3 and Shift+F3 work while focus is
        // in another component of the window.
        actions.installAcceleratorKeys(this, WHEN_IN_FOCUSED_WINDOW, SearchActions.PREVIOUS, SearchActions.NEXT);

        // Search field
        searchField = new ClearableTextField("Enter search word");
        searchField.getActionMap().put(SearchActions.REFRESH, actions.get(SearchActions.REFRESH));
        // Enter in the search field runs REFRESH, which searches for the field's text; typing
        // alone only clears old results.
        searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), SearchActions.REFRESH);
        FontSupport.setCodeFont(searchField);

        // One handler clears results on every edit and starts a search when focus leaves the field
        // with a changed query.
        SearchFieldHandler handler = new SearchFieldHandler();
        searchField.addFocusListener(handler);
        searchField.getDocument().addDocumentListener(handler);

        // Replace field
        replaceField = new ClearableTextField(Messages.getString("View.FindReplace.replace_prompt"));
        FontSupport.setCodeFont(replaceField);
        replaceField.setToolTipText(null);
        replaceField.getDocument().addDocumentListener(new ReplaceFieldHandler());

        // Check box
        checkObject = new JCheckBox(actions.get(SearchActions.CHECK_WHOLEWORD));
        checkMatchCase = new JCheckBox(actions.get(SearchActions.CheckMatchCase.class));
        checkRegex = new JCheckBox(actions.get(SearchActions.CHECK_REGEX));
        checkSearchAll = new JCheckBox(actions.get(SearchActions.CHECK_SEARCHALL));
        checkScriptSearch = new JCheckBox(actions.get(SearchActions.CheckScriptSearch.class));

        JPanel seachPanel = new JPanel(new MigLayout("fillx, insets 5, gap 5 5"));
        seachPanel.add(searchField, "growx, wrap");
        seachPanel.add(replaceField, "growx");

        JPanel checkPanel = new JPanel(new FloatLayout(FlowLayout.LEFT, 2));
        checkPanel.add(checkObject);
        checkPanel.add(checkMatchCase);
        checkPanel.add(checkRegex);
        checkPanel.add(new RegexHelp());
        checkPanel.add(checkSearchAll);
        checkPanel.add(checkScriptSearch);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(seachPanel, BorderLayout.CENTER);
        topPanel.add(checkPanel, BorderLayout.SOUTH);

        // Buttons
        final JButton previousButton = new JButton(actions.get(SearchActions.PREVIOUS));
        final JButton nextButton = new JButton(actions.get(SearchActions.NEXT));
        JButton replaceButton = new JButton(actions.get(SearchActions.REPLACE));
        JButton replaceAndFindButton = new JButton(actions.get(SearchActions.REPLACE_AND_FIND));
        JButton replaceAllButton = new JButton(actions.get(SearchActions.REPLACE_ALL));

        previousButton.setHideActionText(true);
        nextButton.setHideActionText(true);
        JButton findButton = new JButton(actions.get(SearchActions.NEXT));
        Math.max(NumberUtils.max(replaceButton.getPreferredSize().width, replaceAndFindButton.getPreferredSize().width, replaceAllButton.getPreferredSize().width), findButton.getPreferredSize().width);
        JButton deleteButton = new JButton(actions.get(SearchActions.CLEAR));

        // Tree
        SearchNode root = SearchNode.createContainerNode(ROOT);
        tree = new RflowTree(new DefaultTreeModel(root, true));
        tree.setFontFamily("Monospaced");
        tree.setCellRenderer(new SearchTreeRenderer());
        UIUtility.insertMouseListener(tree, new SearchTreeMouseHandler());
        tree.addTreeSelectionListener(treeSelectionHandler);

        // Captures the look-and-feel background before switching to the empty colour, so
        // SearchWorker.done can restore it.
        FILL_COLOR = tree.getBackground();
        tree.setBackground(EMPTY_FILL_COLOR);
        RflowScrollPane scrollPane = new RflowScrollPane(tree);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        JPanel midPanel = new JPanel(new MigLayout("fillx, insets 5, gap 5 5"));
        midPanel.add(previousButton, "w 24!,h 24!, split 5");
        midPanel.add(nextButton, "w 24!,h 24!");
        midPanel.add(replaceButton, "h 24!");
        midPanel.add(replaceAndFindButton, "h 24!");
        midPanel.add(replaceAllButton, "h 24!");
        midPanel.add(deleteButton, "h 24!, alignx right, wrap");
        midPanel.add(scrollPane, "span 2, growx");

        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        add(midPanel, BorderLayout.CENTER);

        FlowNode.addNodeModelChangeListener(this);
        EventManager.getInstance().registerEventHandler(ViewSelectionEvent.class, this);
        EventManager.getInstance().registerEventHandler(SearchCursorEvent.class, this);
        EventManager.getInstance().registerEventHandler(ActiveViewEvent.class, this);
        EventManager.getInstance().registerEventHandler(HighlightChangedEvent.class, highlightChangedHandler);
    }

    /**
     * Setting the text fires the document listener, which clears the current results; the search
     * itself runs on Enter or when focus is lost.
     */
    public void setSearchWord(String string) {
        searchField.setText(string);
    }

    public void requestFocusOnSearchField() {
        this.toFront();
        searchField.requestFocusInWindow();
    }

    private DefaultTreeModel getTreeModel() {
        return (DefaultTreeModel) tree.getModel();
    }

    private SearchNode getRootNode() {
        return (SearchNode) getTreeModel().getRoot();
    }

    /**
     * Updates the replace buttons before publishing, so listeners reacting to the event see the
     * explorer's buttons already in step.
     */
    private void fireSearchStateChanged() {
        updateReplaceButton();
        EventManager.getInstance().dispatchEvent(createStateChangedEvent());
    }

    /**
     * Copies searchNodeMap for every event, so later clears and refills of the map never change
     * what a receiver holds.
     */
    public SearchStateChangedEvent createStateChangedEvent() {
        return new SearchStateChangedEvent(new HashMap<FlowNode, SearchNode>(searchNodeMap));
    }

    /**
     * Returns null without an active model; otherwise the root is currentNode, or the parent node
     * of the model layout's graph, combined with the five option flags. focusLost compares a fresh
     * context with the current one to decide whether a new search is needed, so this relies on
     * SearchContext equality.
     */
    private SearchContext createSearchContext(String word) {
        if (model == null) {
            return null;
        }
        FlowNode temp = currentNode;
        if (temp == null) {
            temp = model.getLayout().getGraph().getParentNode();
        }
        return new SearchContext(temp, word, checkObject.isSelected(), checkMatchCase.isSelected(), checkRegex.isSelected(), checkSearchAll.isSelected(), checkScriptSearch.isSelected());
    }

    /**
     * Cancels the running search and, if a search was active, resets the tree, count and map and
     * announces the empty state; it then searches unless word is empty or no model is active. An
     * empty word is how edits and model switches clear results without searching. A cancelled
     * worker that still finishes is dropped in done because context has been replaced.
     */
    private void refresh(String word) {
        if (executionFuture != null) {
            executionFuture.cancel(true);
        }

        // Clear search
        if (context != null) {
            context = null;
            // Replacing the root discards the whole old tree in one model event.
            getTreeModel().setRoot(SearchNode.createContainerNode(ROOT));
            tree.setBackground(EMPTY_FILL_COLOR);
            setTotalHitCount(null);
            searchNodeMap.clear();
            fireSearchStateChanged();
        }

        if (word.isEmpty() || model == null) {
            return;
        }

        // Start search
        context = createSearchContext(word);
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor(ThreadUtility.threadFactory("Search-%d", true));
        }
        // SearchWorker is a Runnable, so the executor runs it on the search thread while
        // SwingWorker still delivers done on the event dispatch thread.
        executionFuture = executorService.submit(new SearchWorker(context));
    }

    /**
     * Null resets the root title to empty and leaves hitCount at 0; a number is appended in
     * brackets to the root title, so a root for a flow titled Main with 7 hits reads "Main [7]".
     * Next, previous and replace-all are enabled only for a count above zero.
     */
    private void setTotalHitCount(Integer count) {
        hitCount = 0;
        if (getRootNode() == null) {
            return;
        }
        if (count == null) {
            getRootNode().setTitle(ROOT);
        } else {
            hitCount = count;
            if (getRootNode().isFlowNode()) {
                String title = getRootNode().getFlowNode().getTitle();
                getRootNode().setTitle(title + " [" + count + "]");
            } else {
                getRootNode().setTitle(" [" + count + "]");
            }
        }
        // nodeChanged makes the tree repaint the root with its new title.
        getTreeModel().nodeChanged(getRootNode());
        boolean enabled = count != null && count.intValue() > 0;
        getActionMap().get(SearchActions.NEXT).setEnabled(enabled);
        getActionMap().get(SearchActions.PREVIOUS).setEnabled(enabled);
        getActionMap().get(SearchActions.REPLACE_ALL).setEnabled(enabled);
        updateReplaceButton();
    }

    /**
     * Opens only flow nodes that still sit in a graph, in the viewer of their parent node, and in
     * a new window when asked. In the browse view it finds the subflow viewer holding the node,
     * picks it, and records the preview view's content view as lastSelectionView. The match is
     * selected in a task queued with invokeLater, and lockSearchCursorChanged stays set until that
     * task runs. Every path after the lock is set clears it, either directly or in that task.
     */
    private void openNode(final SearchNode searchNode, final int inNodeSelectionIndex, final boolean newWindow) {
        if (searchNode.isFlowNode() && searchNode.getFlowNode().getGraph() != null) {
            FlowNode openNode = searchNode.getFlowNode().getParentNode();
            if (openNode == null) {
                return;
            }
            lockSearchCursorChanged = true;

            // Open editor
            View view = Rflow.mainView().openViewer(openNode, newWindow ? ViewOpenType.OPEN_NEW : ViewOpenType.OPEN);

            // Select node;
            boolean select = false;
            if (view instanceof FlowBrowseView) {
                FlowNodeView nodeView = ((FlowBrowseView) view).getFlowNodeView();
                if (nodeView instanceof SubflowNodeView) {
                    for (FlowViewer viewer : ((SubflowNodeView) nodeView).getViewers()) {
                        if (viewer.getGraph().contains(searchNode.getFlowNode())) {
                            // Pick the node unless it is already the only picked one.
                            Set<FlowNode> selected = viewer.getPickedState().getPickedVertices();
                            if (selected.size() != 1 || !selected.contains(searchNode.getFlowNode())) {
                                viewer.getPickedState().setPicked(searchNode.getFlowNode());
                            }

                            FlowNodePreviewView previewView = ((FlowBrowseView) view).getPreviewView();
                            if (previewView != null) {
                                lastSelectionView = previewView.getView();
                                if (lastSelectionView != null) {
                                    select = true;
                                    // Stops at the first viewer that holds the node and has a
                                    // preview view to select in.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (!select) {
                lockSearchCursorChanged = false;
                return;
            }

            // Select search word
            if (searchNode.getHitCount() > 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (lastSelectionView != null) {
                            lastSelectionView.select(searchNode.getSearchResult(inNodeSelectionIndex));
                        }
                        updateReplaceButton();
                        lockSearchCursorChanged = false;
                    }
                });
            } else {
                lockSearchCursorChanged = false;
            }
        }
    }

    /**
     * Takes the selected tree node, or the root when nothing is selected, and returns it only if
     * the cursor points at an enabled, replaceable result of a flow node in a live view; otherwise
     * returns null. A cursor flagged as before its index, or out of range, also gives null: index
     * 3 on a node with 3 results fails the upper bound. updateReplaceButton and
     * replaceCurrentMatch share this one check.
     */
    private SearchNode canReplace() {
        SearchNode searchNode;
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null) {
            searchNode = (SearchNode) getTreeModel().getRoot();
        } else {
            searchNode = (SearchNode) selectionPath.getLastPathComponent();
        }

        // Only when an enabled, replaceable match is selected in a showing view
        if (lastSelectionView == null || !lastSelectionView.isDisplayable() || !lastSelectionView.isShowing() || !searchNode.isFlowNode() || inNodeSelectionIndex == null || inNodeSelectionIndexBefore
                        || inNodeSelectionIndex.intValue() < 0 || inNodeSelectionIndex >= searchNode.getResultCount() || !searchNode.getSearchResult(inNodeSelectionIndex).isEnabled()
                        || !searchNode.getSearchResult(inNodeSelectionIndex).canReplace()) {
            return null;
        }

        return searchNode;
    }

    /**
     * With a replaceable match, asks the node's model to replace the result at the cursor while
     * both locks are held; the finally block releases them even if the model throws. A successful
     * replace disables that result so navigation skips it, then either recounts the whole tree
     * when the node has no hits left or lowers the total by one, from 7 to 6 for example. Without
     * a replaceable match it only moves to the next match.
     */
    private void replaceCurrentMatch(boolean nextMatch) {
        SearchNode searchNode = canReplace();
        if (searchNode != null) {
            boolean result = false;
            lockNodeModelChanged = true;
            lockSearchCursorChanged = true;
            try {
                result = searchNode.getFlowNode().getModel().replace(context, replaceField.getText(), searchNode.getSearchResults(), inNodeSelectionIndex);
                if (result) {
                    // Notifies model listeners, this explorer among them; lockNodeModelChanged
                    // keeps refreshNode from re-searching the node just edited.
                    FlowNode.fireNodeModelChanged(searchNode.getFlowNode());
                    EventManager.getInstance().dispatchEvent(RequestNodeModelNotifyEvent.getInstance());
                }
            } finally {
                lockNodeModelChanged = false;
                lockSearchCursorChanged = false;
            }
            if (result) {
                searchNode.getSearchResult(inNodeSelectionIndex).setEnabled(false);
            }
            // Moving on before the counts are updated works because the replaced result is already
            // disabled and is skipped.
            if (nextMatch) {
                nextMatch(false);
            }

            if (result) {
                if (searchNode.getHitCount() == 0) {
                    refreshTree();
                } else {
                    setTotalHitCount(--hitCount);
                    getTreeModel().nodeChanged(searchNode);
                    fireSearchStateChanged();
                }
            } else {
                fireSearchStateChanged();
            }
        } else {
            nextMatch(false);
        }
    }

    /**
     * After a yes/no confirmation, walks the whole tree in preorder and replaces each enabled
     * result of every node with hits, one index at a time, disabling each result that was
     * replaced. A node with at least one replacement gets one model-changed notification, and a
     * single notify request follows the walk before refreshTree recounts. Both locks are held
     * throughout and are released in the finally block.
     */
    private void replaceAll() {
        int result = JOptionPane.showConfirmDialog(SearchExplorer.this, Messages.getString("View.FindReplace.confirm_replace_all"), Messages.getString("Error.title.warning"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        lockNodeModelChanged = true;
        lockSearchCursorChanged = true;
        try {
            Enumeration<?> enumeration = getRootNode().preorderEnumeration();
            while (enumeration.hasMoreElements()) {
                SearchNode searchNode = (SearchNode) enumeration.nextElement();
                if (searchNode.getHitCount() > 0) {
                    boolean replaced = false;
                    for (int i = 0; i < searchNode.getResultCount(); i++) {
                        SearchResult searchResult = searchNode.getSearchResult(i);
                        // Passes the whole result array and index i, as a single replace does; a
                        // false return leaves the result enabled.
                        if (searchResult.isEnabled() && searchNode.getFlowNode().getModel().replace(context, replaceField.getText(), searchNode.getSearchResults(), i)) {
                            searchResult.setEnabled(false);
                            replaced = true;
                        }
                    }
                    // As for a single replace, the changed node marks its flow changed.
                    if (replaced) {
                        FlowNode.fireNodeModelChanged(searchNode.getFlowNode());
                    }
                }
            }
            EventManager.getInstance().dispatchEvent(RequestNodeModelNotifyEvent.getInstance());
            refreshTree();
        } finally {
            lockNodeModelChanged = false;
            lockSearchCursorChanged = false;
        }
    }

    /**
     * Starts at the selected tree node, or the root, and moves the cursor one result forward or
     * back, skipping disabled results. When a node runs out, the cursor resets and the walk moves
     * to the next or previous node in preorder. At the end it wraps once, to the root going
     * forward or to the last leaf going back; a second wrap returns without selecting, so a tree
     * with no enabled hits cannot loop forever.
     */
    private void nextMatch(boolean previous) {
        TreePath selectionPath = tree.getSelectionPath();
        SearchNode searchNode;
        if (selectionPath == null) {
            searchNode = getRootNode();
        } else {
            searchNode = (SearchNode) selectionPath.getLastPathComponent();
        }
        boolean wrap = false;
        while (true) {
            if (searchNode.getHitCount() > 0) {
                // First Invoke
                if (inNodeSelectionIndex == null) {
                    // Without a cursor, start at the first result going forward or the last going
                    // back, for example index 2 for a node with 3 results.
                    inNodeSelectionIndex = previous ? searchNode.getResultCount() - 1 : 0;
                } else if (previous) {
                    inNodeSelectionIndex--;
                    inNodeSelectionIndexBefore = false;
                } else if (inNodeSelectionIndexBefore) {
                    inNodeSelectionIndexBefore = false;
                } else {
                    inNodeSelectionIndex++;
                }
                while (inNodeSelectionIndex >= 0 && inNodeSelectionIndex < searchNode.getResultCount()) {
                    if (!searchNode.getSearchResult(inNodeSelectionIndex).isEnabled()) {
                        inNodeSelectionIndex += previous ? -1 : 1;
                        continue;
                    }

                    // Select for tree
                    // Selection by cursor without selection event
                    TreePath path = new TreePath(getTreeModel().getPathToRoot(searchNode));
                    // With the handler off, valueChanged cannot null the cursor just set or clear
                    // the highlights.
                    treeSelectionHandler.enabled = false;
                    tree.setSelectionPath(path);
                    treeSelectionHandler.enabled = true;
                    tree.scrollPathToVisible(path);

                    // Open
                    openNode(searchNode, inNodeSelectionIndex, false);

                    updateReplaceButton();
                    return;
                }
            }

            // This node is exhausted; clear the cursor so the next node starts fresh.
            inNodeSelectionIndex = null;
            inNodeSelectionIndexBefore = false;
            lastSelectionView = null;
            // getNextNode and getPreviousNode step through the whole tree in preorder, across
            // parents.
            SearchNode next = previous ? (SearchNode) searchNode.getPreviousNode() : (SearchNode) searchNode.getNextNode();
            if (next == null) {
                searchNode = getRootNode();
                if (previous) {
                    searchNode = (SearchNode) searchNode.getLastLeaf();
                }
                // wrap records that the end was already reached once during this call.
                if (wrap) {
                    return;
                }
                wrap = true;
                continue;
            }
            searchNode = next;
        }
    }

    /**
     * Removes each selected node except the root, together with its subtree, then recounts hits
     * and rebuilds the map from what remains.
     */
    private void delete() {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null) {
            return;
        }
        for (TreePath path : paths) {
            SearchNode searchNode = (SearchNode) path.getLastPathComponent();
            if (searchNode.getParent() != null) {
                getTreeModel().removeNodeFromParent(searchNode);
            }
        }
        refreshTree();
    }

    /**
     * Walks backward from the last leaf with getPreviousNode until it passes the root, so every
     * node, the root included, is summed and mapped. The total is the sum of each node's own
     * getHitCount, so nodes with 2, 0 and 3 hits give 5.
     */
    private void refreshTree() {
        searchNodeMap.clear();
        SearchNode searchNode = (SearchNode) getRootNode().getLastLeaf();
        int totalHitCount = 0;
        while (searchNode != null) {
            SearchNode temp = searchNode;
            searchNode = (SearchNode) searchNode.getPreviousNode();
            totalHitCount += temp.getHitCount();
            searchNodeMap.put(temp.getFlowNode(), temp);
        }
        setTotalHitCount(totalHitCount);
        fireSearchStateChanged();
    }

    /**
     * Runs after every cursor, selection and viewer change, so both replace actions follow
     * canReplace.
     */
    private void updateReplaceButton() {
        Action replaceAction = getActionMap().get(SearchActions.REPLACE);
        Action replaceAndFindAction = getActionMap().get(SearchActions.REPLACE_AND_FIND);
        boolean enabled = canReplace() != null;
        replaceAction.setEnabled(enabled);
        replaceAndFindAction.setEnabled(enabled);
    }

    /**
     * Shows the search scope in the prompt: the current node's title, or the model's title when
     * search-all is on or no node is current.
     */
    private void updateSearchFieldPrompt() {
        String name = "";
        if (currentNode != null && !checkSearchAll.isSelected()) {
            name = currentNode.getTitle();
        } else if (model != null) {
            name = model.getTitle();
        }
        searchField.setPrompt(Messages.getString("View.FindReplace.find_prompt") + ": " + name);
        searchField.setToolTipText(null);
    }

    /**
     * Clear is enabled while either field has text or one of the listed options is checked.
     */
    private void updateClearButton() {
        boolean enabled = !searchField.getText().isEmpty() || !replaceField.getText().isEmpty() || checkObject.isSelected() || checkMatchCase.isSelected() || checkRegex.isSelected()
                        || checkSearchAll.isSelected();
        getActionMap().get("CLEAR").setEnabled(enabled);
    }

    // Handlers
    @Override
    public void itemStateChanged(ItemEvent e) {
        updateSearchFieldPrompt();
        refresh(searchField.getText());
        updateClearButton();
    }

    @Override
    public void nodeModelChanged(FlowNode node) {
        refreshNode(node);
    }

    @Override
    public void subflowNodeModelChanged(FlowNode node) {
        refreshNode(node);
    }

    /**
     * Ignored while the explorer's own replace holds the lock. Otherwise a node already in the
     * results is re-searched on the search thread, queued behind any running full search. Nodes
     * outside the map, and any change before the first search, are ignored.
     */
    private void refreshNode(FlowNode node) {
        if (lockNodeModelChanged) {
            return;
        }
        SearchNode searchNode = searchNodeMap.get(node);
        if (searchNode != null && executorService != null) {
            executorService.execute(new SingleSearchWorker(searchNode));
        }
    }

    /**
     * Called by Selection Event.
     */
    @Override
    public void onEvent(SimpleEvent e) {
        if (SearchCursorEvent.class.equals(e.getClass())) {
            if (lockSearchCursorChanged) {
                return;
            }
            SearchCursorEvent event = (SearchCursorEvent) e;
            TreePath path = new TreePath(event.getNode().getPath());
            tree.setSelectionPath(path);
            inNodeSelectionIndex = event.getIndex();
            inNodeSelectionIndexBefore = event.isBeforeIndex();
            lastSelectionView = event.getView();
            updateReplaceButton();
        }
    }

    @Override
    public void activeViewChanged(ActiveViewEvent event) {
        FlowModel model = event.getActiveFileEdit(FlowModel.class);
        if (this.model != model) {
            this.model = model;
            nodeRendering = this.model == null ? null : new NodeRendering(this.model.getState());
            searchField.clearText();
            currentNode = null;
            // An empty word only clears results and never starts a search.
            refresh("");
        }
        View view = event.getActiveView();
        if (view instanceof FlowBrowseView) {
            currentNode = ((FlowBrowseView) view).getNode();
        } else if (this.model != null && this.model.contains(event.getActiveNode())) {
            currentNode = event.getActiveNode();
        }
        updateSearchFieldPrompt();
    }

    @Override
    public void activeViewerChanged(FlowViewer viewer) {
        updateReplaceButton();
    }

    /**
     * Re-searches one node with the context that was current when the worker was created. On the
     * event thread it then swaps in the new results and recounts the whole tree.
     */
    private class SingleSearchWorker extends SwingWorker<Void, Void> {

        private SearchNode node;

        public SingleSearchWorker(SearchNode node) {
            this.node = node;
        }

        /**
         * Initialised during construction, so a later change of query does not affect this worker.
         */
        private SearchContext searchContext = context;
        private SearchResult[] results;

        @Override
        protected Void doInBackground() throws Exception {
            results = node.getFlowNode().getModel().search(searchContext);
            return null;
        }

        @Override
        protected void done() {
            node.setSearchResults(results);
            getTreeModel().nodeChanged(node);
            refreshTree();
        }
    }

    /**
     * Builds a complete result tree off the event thread in its own fields, and touches the shared
     * tree and map only in done on the event dispatch thread.
     */
    private class SearchWorker extends SwingWorker<Void, Void> {

        private SearchContext context;
        private SearchNode root;
        private int hitCount;
        private Map<FlowNode, SearchNode> nodeMap = new HashMap<FlowNode, SearchNode>();

        public SearchWorker(SearchContext searchContext) {
            this.context = searchContext;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // A null context comes from createSearchContext when no model was active.
            if (context == null) {
                return null;
            }
            try {
                nodeMap.clear();
                if (model == null) {
                    return null;
                }

                // Start search from the focused node, or from the top when searching all.
                root = search(null, context.isSearchAll() ? model.getLayout().getGraph().getParentNode() : context.getSearchRootNode());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while searching.", e);
                // Rethrown after logging so the failure stays recorded in the worker's future.
                throw e;
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        private SearchNode search(SearchNode parent, FlowNode vertex) throws InterruptedException {
            // Checked at every node so cancel(true) stops a long search promptly.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            NodeModel model = vertex.getModel();
            SearchNode hitNode = null;

            SearchResult[] results = model.search(context);
            // Only a null result means no hits; any returned array creates a hit node.
            if (results != null) {
                hitNode = SearchNode.createHitFlowNode(vertex, results);
                if (parent != null) {
                    parent.add(hitNode);
                }
                hitCount += hitNode.getHitCount();
                // Only nodes with results enter this map, so refreshNode re-searches just these
                // until refreshTree remaps the whole tree.
                nodeMap.put(vertex, hitNode);
            }
            if (model.isSubflow()) {
                if (hitNode == null) {
                    hitNode = SearchNode.createNoHitFlowNode(vertex);
                    if (parent != null) {
                        parent.add(hitNode);
                    }
                }
                for (ViewLayout l : ((SubflowNodeModel) model).getLayouts()) {
                    for (FlowNode fnode : FlowUtil.smartSort((Set<FlowNode>) Utility.cast(l.getGraph().getVertices()), l.getLayout())) {
                        search(hitNode, fnode);
                    }
                }
                // Remove if empty
                if (hitNode.getHitCount() == 0 && hitNode.getChildCount() == 0) {
                    hitNode.removeFromParent();
                }
            }
            if (hitNode == null) {
                hitNode = SearchNode.createNoHitFlowNode(vertex);
            }
            return hitNode;
        }

        @Override
        protected void done() {
            // Drops the result when the search produced no root, because it was cancelled or
            // failed, or when a newer refresh has replaced context, so a slow old search cannot
            // overwrite newer results.
            if (root == null || context != SearchExplorer.this.context) {
                return;
            }
            searchNodeMap.clear();
            searchNodeMap.putAll(nodeMap);
            getTreeModel().setRoot(root);
            tree.setBackground(FILL_COLOR);
            setTotalHitCount(hitCount);
            fireSearchStateChanged();
            // reload makes the tree re-read the whole new structure.
            getTreeModel().reload();
        }
    }

    /**
     * Any edit to the query clears the results at once, so the tree never shows hits for text that
     * is no longer in the field.
     */
    private class SearchFieldHandler implements DocumentListener, FocusListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            refresh("");
            updateClearButton();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            refresh("");
            updateClearButton();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            refresh("");
            updateClearButton();
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        /**
         * Searches when the field loses focus unless nothing would change: no results and empty
         * text, or a current context equal to a fresh one built from the text and options.
         */
        @Override
        public void focusLost(FocusEvent e) {
            String word = searchField.getText();
            if (context == null && word.isEmpty()) {
                return;
            }
            if (context != null && context.equals(createSearchContext(word))) {
                return;
            }
            refresh(word);
        }
    }

    /**
     * Editing the replacement text only updates Clear's enabled state; it never reruns the search.
     */
    private class ReplaceFieldHandler implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            updateClearButton();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateClearButton();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateClearButton();
        }

    }

    /**
     * Registers each action under a key, or under its class for match case and script search.
     * Navigation, replace and clear start disabled until a search result or input enables them.
     */
    private class SearchActions extends Actions {

        private static final String CHECK_WHOLEWORD = "CHECK_WHOLEWORD";
        private static final String CHECK_REGEX = "CHECK_REGEX";
        private static final String CHECK_SEARCHALL = "CHECK_SEARCHALL";
        private static final String REFRESH = "REFRESH";
        private static final String PREVIOUS = "PREVIOUS";
        private static final String NEXT = "NEXT";

        private static final String REPLACE = "REPLACE";
        private static final String REPLACE_AND_FIND = "REPLACE_AND_FIND";
        private static final String REPLACE_ALL = "REPLACE_ALL";
        private static final String DELETE = "DELETE";
        private static final String CLEAR = "CLEAR";

        public SearchActions() {
            put(CHECK_WHOLEWORD, new CheckWholeWord());
            put(new CheckMatchCase());
            put(CHECK_REGEX, new CheckRegex());
            put(CHECK_SEARCHALL, new CheckSearchAll());
            put(new CheckScriptSearch());
            put(REFRESH, new Refresh());
            put(PREVIOUS, new Previous());
            put(NEXT, new Next());
            put(REPLACE, new Replace());
            put(REPLACE_AND_FIND, new ReplaceAndFind());
            put(REPLACE_ALL, new ReplaceAll());
            put(DELETE, new Delete());
            put(CLEAR, new Clear());

            get(PREVIOUS).setEnabled(false);
            get(NEXT).setEnabled(false);
            get(REPLACE).setEnabled(false);
            get(REPLACE_AND_FIND).setEnabled(false);
            get(REPLACE_ALL).setEnabled(false);
            get(CLEAR).setEnabled(false);
        }

        /**
         * Logs the box's new state as on or off, then reruns the search so a changed option takes
         * effect at once.
         */
        private abstract class CheckAction extends LoggableAction {

            @Override
            public void prepareLog(ActionEvent e) {
                putValue("logparameter", ((JCheckBox) e.getSource()).isSelected() ? "on" : "off");
            }

            @Override
            public void action(ActionEvent e) {
                updateSearchFieldPrompt();
                refresh(searchField.getText());
                updateClearButton();
            }
        }

        private class CheckWholeWord extends CheckAction {

            public CheckWholeWord() {
                putValue(NAME, Messages.getString("View.FindReplace.whole_word"));
            }
        }

        private class CheckMatchCase extends CheckAction {

            public CheckMatchCase() {
                putValue(NAME, Messages.getString("View.FindReplace.match_case"));
            }
        }

        private class CheckRegex extends CheckAction {

            public CheckRegex() {
                putValue(NAME, Messages.getString("View.FindReplace.regex"));
            }
        }

        private class CheckSearchAll extends CheckAction {

            public CheckSearchAll() {
                putValue(NAME, Messages.getString("View.FindReplace.search_all"));
            }
        }

        private class CheckScriptSearch extends CheckAction {

            public CheckScriptSearch() {
                putValue(NAME, Messages.getString("View.FindReplace.script_search"));
            }
        }

        private class Refresh extends LoggableAction {

            public Refresh() {
                putValue(NAME, Messages.getString("Action.refresh_latest"));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, false));
            }

            @Override
            public void action(ActionEvent e) {
                refresh(searchField.getText());
            }
        }

        private class Previous extends LoggableAction {

            public Previous() {
                putValue(NAME, Messages.getString("Action.previous_match"));
                putValue(SMALL_ICON, ShapeIconFactory.create(1, 12, Color.BLACK));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK, false));
                UIUtility.setShortDescription(this);
            }

            @Override
            public void action(ActionEvent e) {
                nextMatch(true);
            }
        }

        private class Next extends LoggableAction {

            public Next() {
                putValue(NAME, Messages.getString("Action.next_match"));
                putValue(SMALL_ICON, ShapeIconFactory.create(0, 12, Color.BLACK));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, false));
                UIUtility.setShortDescription(this);
            }

            @Override
            public void action(ActionEvent e) {
                nextMatch(false);
            }
        }

        private class Replace extends LoggableAction {

            public Replace() {
                putValue(NAME, Messages.getString("Action.replace"));
            }

            @Override
            public void action(ActionEvent e) {
                replaceCurrentMatch(false);
            }
        }

        private class ReplaceAndFind extends LoggableAction {

            public ReplaceAndFind() {
                putValue(NAME, Messages.getString("Action.replace_and_find"));
            }

            @Override
            public void action(ActionEvent e) {
                replaceCurrentMatch(true);
            }
        }

        private class ReplaceAll extends LoggableAction {

            public ReplaceAll() {
                putValue(NAME, Messages.getString("Action.replace_all"));
            }

            @Override
            public void action(ActionEvent e) {
                replaceAll();
            }
        }

        private class Delete extends LoggableAction {

            public Delete() {
                putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
            }

            @Override
            public void action(ActionEvent e) {
                delete();
            }
        }

        /**
         * Clearing the fields fires their document listeners, which drop the results and update
         * Clear's enabled state.
         */
        private class Clear extends LoggableAction {

            public Clear() {
                putValue(NAME, Messages.getString("Action.clear"));
            }

            @Override
            public void action(ActionEvent e) {
                SearchExplorer.this.searchField.clearText();
                SearchExplorer.this.replaceField.clearText();
                SearchExplorer.this.checkObject.setSelected(false);
                SearchExplorer.this.checkMatchCase.setSelected(false);
                SearchExplorer.this.checkRegex.setSelected(false);
                SearchExplorer.this.checkSearchAll.setSelected(false);
            }

        }
    }

    // Renderer
    private class SearchTreeRenderer extends DefaultTreeCellRenderer {

        /**
         * Uses the model's small icon for flow nodes and no icon for containers, and disables the
         * row when containsHit is false so it is drawn greyed out.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            SearchNode searchNode = (SearchNode) value;
            if (searchNode.isFlowNode()) {
                if (nodeRendering != null) {
                    setIcon(nodeRendering.getSmallIcon(searchNode.getFlowNode()));
                }
            } else {
                setIcon(null);
            }
            setEnabled(searchNode.containsHit());
            return this;
        }
    }

    // Event handlers
    private class SearchTreeMouseHandler extends MouseAdapter {

        /**
         * A left double click opens the clicked node at its first match, in a new window when the
         * menu-shortcut modifier is held. The row is then selected without running the selection
         * handler, so the cursor set to 0 survives.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            JTree tree = (JTree) e.getSource();
            TreePath path = tree.getPathForLocation(e.getPoint().x, e.getPoint().y);
            if (path == null) {
                return;
            }

            if (e.getClickCount() == 2 && UIUtility.isLeftMouseButton(e)) {
                SearchNode searchNode = (SearchNode) path.getLastPathComponent();
                inNodeSelectionIndex = 0;
                boolean shift = (e.getModifiers() & UIUtility.MENU_KEY_MASK) == UIUtility.MENU_KEY_MASK;
                openNode(searchNode, inNodeSelectionIndex, shift);
                e.consume();

                // Selection by cursor without selection event
                treeSelectionHandler.enabled = false;
                tree.setSelectionPath(path);
                treeSelectionHandler.enabled = true;
            }
        }

    }

    /**
     * On a user selection change, clears the match cursor and collects, breadth-first through the
     * selected nodes and all their descendants, each non-root flow node that contains a hit. These
     * replace the model's task highlights, and the set skips flow nodes already collected.
     */
    private class SearchTreeSelectionHandler implements TreeSelectionListener {

        private boolean enabled = true;

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            if (!enabled || model == null) {
                return;
            }

            inNodeSelectionIndex = null;
            inNodeSelectionIndexBefore = false;
            lastSelectionView = null;

            TreePath[] selectionPaths = tree.getSelectionPaths();
            Deque<SearchNode> searchNodes = new ArrayDeque<SearchNode>();
            if (selectionPaths != null) {
                for (TreePath path : selectionPaths) {
                    searchNodes.add((SearchNode) path.getLastPathComponent());
                }
            }
            Set<FlowNode> objects = new HashSet<FlowNode>();
            while (!searchNodes.isEmpty()) {
                SearchNode searchNode = searchNodes.removeFirst();
                if (searchNode.isFlowNode()) {
                    if (objects.contains(searchNode.getFlowNode())) {
                        continue;
                    }
                    if (!searchNode.getFlowNode().isRootNode() && searchNode.containsHit()) {
                        objects.add(searchNode.getFlowNode());
                    }
                }
                if (searchNode.getChildCount() > 0) {
                    Enumeration<?> enumeration = searchNode.children();
                    while (enumeration.hasMoreElements()) {
                        searchNodes.add((SearchNode) enumeration.nextElement());
                    }
                }
            }
            // The highlight handler is unregistered while clearing, so a HighlightChangedEvent
            // raised by the clearing cannot make it clear the selection being processed.
            EventManager.getInstance().removeEventHandler(HighlightChangedEvent.class, highlightChangedHandler);
            model.getState().clearTaskHighlightNode();
            EventManager.getInstance().registerEventHandler(HighlightChangedEvent.class, highlightChangedHandler);

            if (!objects.isEmpty()) {
                model.getState().addTaskHighlightNode(objects);
            }
            tree.repaint();
            updateReplaceButton();
        }
    }

    /**
     * When the highlight state changes to one that is not a task highlight, the search selection
     * no longer matches what is shown, so the tree selection is cleared. This is skipped while the
     * explorer itself is opening or replacing.
     */
    private class HighlightChangedHandler implements SimpleEventHandler {

        @Override
        public void onEvent(SimpleEvent event) {
            if (event.getClass().equals(HighlightChangedEvent.class) && !lockSearchCursorChanged && !((HighlightChangedEvent) event).getState().isTaskHighlight()) {
                tree.clearSelection();
            }
        }
    }
}

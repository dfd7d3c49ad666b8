/*
 * Shows the R script generated for a segment of flow nodes in a read-only editor with folding,
 * search, an error strip and a status bar, and can add a toolbar action that runs the segment.
 * Refreshing builds the script in refreshWork from the executor of the nodes' FlowModel for the
 * segment's end and start nodes, and refreshWorkDone puts the text into the editor. While the view
 * is displayable it is registered as a node model listener, and it refreshes only when a changed
 * node is in its node set. The node set must not be empty, because refreshWork and the Run action
 * both take an arbitrary node from it to reach the shared FlowModel.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.RScriptExporter;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.util.OperationFailedException;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.script.RCodingScrollPane;
import com.cysalix.rflow.ui.app.r.script.RCodingTextAreaEx;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.CodingSearchBar;
import com.cysalix.rflow.ui.common.component.CodingStatusBar;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;

import org.fife.ui.rsyntaxtextarea.ErrorStrip;

public class RMultiNodesScriptView extends View implements NodeModelChangeListener, MenuActionProvider{

    private static final Logger LOGGER = Logger.getLogger(RMultiNodesScriptView.class.getName());
    
    private RCodingTextAreaEx textArea;
    
    /**
     * The node set filters change events and gives access to the FlowModel. The segment supplies
     * the start and end nodes that are exported and run.
     */
    private Set<FlowNode> nodes;
    private FlowSegment segment;
    
    public RMultiNodesScriptView(Set<FlowNode> nodes, FlowSegment segment, boolean addRunMenu){
        this.nodes = nodes;
        this.segment = segment;
        
        setIcon(Icons.getIcon("16/script.png"));
        setIconOnly(true);
        setTitle(Messages.getString("Widget.R.script"));
        
        // The editor starts empty and gets the script once refreshWorkDone runs.
        textArea = new RCodingTextAreaEx("");
        textArea.setEditable(false);
        textArea.setCodeFoldingEnabled(true);
        textArea.setUneditableBackgroundColor();
        textArea.setHighlightCurrentLine(false);
        textArea.setHighlightCurrentLineOnFocus(true);
        
        RCodingScrollPane scrollPane = new RCodingScrollPane(textArea, null);
        scrollPane.setPreferredSize(new Dimension(500, 300));

        ErrorStrip errorStrip = RScriptUtility.createErrorStrip(textArea);
        CodingStatusBar statusBar = new CodingStatusBar(textArea);
        
        CodingSearchBar findBar = new CodingSearchBar(textArea);
        
        // The find bar sits under the editor. The error strip runs along the right of both, and
        // the status bar spans the bottom.
        JPanel f = new JPanel(new BorderLayout());
        f.add(scrollPane, BorderLayout.CENTER);
        f.add(findBar, BorderLayout.SOUTH);
        
        JPanel p = new JPanel(new BorderLayout());
        p.add(f, BorderLayout.CENTER);
        p.add(errorStrip, BorderLayout.EAST);
        p.add(statusBar, BorderLayout.SOUTH);
        
        add(p, BorderLayout.CENTER);
        // Only views created with addRunMenu get the toolbar holding the Run action.
        if(addRunMenu){
            NodesActions actions = new NodesActions();
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.add(createToolBarButton(actions.get(NodesActions.Run.class)));
            
            add(toolBar, BorderLayout.NORTH);
        }
        
        // The first refresh fills the editor as soon as the view is built.
        refresh();
    }
    
    private JButton createToolBarButton(Action action){
        JButton btn = new JButton(action);
        // Actions without a NAME show as icon-only buttons. Run sets a name, so its button shows
        // text.
        String name = (String) action.getValue(Action.NAME);
        if(name == null)
            btn.setHideActionText(true);
        
        // Non-focusable buttons leave keyboard focus in the editor when clicked.
        btn.setFocusable(false);
        return btn;
    }
    
    @Override
    public void select(SearchResult searchResult) {
        if(!(searchResult instanceof TextSearchResult) && textArea != null){
            return;
        }
        
        TextSearchResult tsr = (TextSearchResult) searchResult;
        // doInBackground does nothing. The worker applies the selection in done, which SwingWorker
        // runs on the event dispatch thread once the view's executor has run the worker.
        SwingWorker w = new SwingWorker<Void, Void>(){

            @Override
            protected Void doInBackground() throws Exception {
                return null;
            }

            @Override
            protected void done() {
                textArea.select(tsr.getOffset(), tsr.getEnd());
                textArea.requestFocusInWindow();
            }
            
        };
        
        getExecutor().submit(w);
    }

    @Override
    protected void viewDidBecomeDisplayable() {
        super.viewDidBecomeDisplayable();

        // Registration happens only while the view is displayable and is undone in
        // viewDidBecomeUndisplayable. Hidden views therefore stop refreshing, and the static
        // FlowNode listener list does not keep holding them.
        FlowNode.addNodeModelChangeListener(this);
    }

    @Override
    protected void viewDidBecomeUndisplayable() {
        super.viewDidBecomeUndisplayable();

        FlowNode.removeNodeModelChangeListener(this);
    }

    @Override
    protected Object refreshWork() throws Exception {
        
        // Any node is enough because all nodes in the set belong to the same FlowModel.
        FlowNode anyTopNode = this.nodes.iterator().next();
        
        Optional<FlowModel> OFlowModel = anyTopNode.getFlowModel();
        // A node not attached to a FlowModel produces an empty script instead of an error.
        if(OFlowModel.isPresent()){
            // NodeTaskEntry takes the segment's end node first and its start node second.
            return RScriptExporter.buildScript(
                OFlowModel.get().getExecutor(), 
                new NodeTaskEntry(segment.getEnd(), segment.getStart())
            );
        } else {
            return "";
        }
    }

    @Override
    protected void refreshWorkDone(Object retVal) {
        String script = "";
        // Any result that is not a String, including null, shows as an empty script.
        if (retVal instanceof String) {
            script = (String) retVal;
        }
        textArea.setText(script);
        // The caret goes back to the top so each refreshed script is shown from its beginning.
        textArea.setCaretPosition(0);
    }
    
    /**
     * NodesActions holds a single Run action, which the constructor looks up by its class.
     */
    private class NodesActions extends Actions {

        public NodesActions() {
            put(new Run());
        }

        private class Run extends LoggableAction {

            public Run() {
                super();

                putValue(Action.NAME, Messages.getString("Action.run"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/resultset_next.png"));
            }

            @Override
            public void action(ActionEvent e) {
                try {
                    //All nodes are from the same FlowModel
                    FlowNode anyTopNode = RMultiNodesScriptView.this.nodes.iterator().next();
                    Optional<FlowModel> OFlowModel = anyTopNode.getFlowModel();
                    if(OFlowModel.isPresent()){
                        // Runs the segment from its end node back to its start node with the
                        // run-selected-node option set to false. If the node has no FlowModel,
                        // nothing happens, and an OperationFailedException is logged and shown in
                        // an error dialog over the main frame.
                        OFlowModel.get().getExecutor().runNode(
                            segment.getEnd(), 
                            segment.getStart(), 
                            FlowRunOption.createRunSelectedNodeOption(false)
                        );
                    }
                } catch (OperationFailedException ex) {
                    LOGGER.log(Level.SEVERE, "Failed to run node.", ex);
                    UIUtility.showErrorDialog(Rflow.mainFrame(), ex.getMessage());
                }
            }
        }
    }

    @Override
    public void nodeModelChanged(FlowNode node) {
        // Changes to nodes outside this view's set are ignored. Both this and
        // subflowNodeModelChanged trigger a full script rebuild.
        if(this.nodes.contains(node)){
            refresh();
        }
    }

    @Override
    public void subflowNodeModelChanged(FlowNode node) {
        if(this.nodes.contains(node)){
            refresh();
        }
    }

    @Override
    public Action getAction(String actionName) {
        // Passes action lookups from menus through to the editor, so actions such as copy or
        // select-all act on the script text.
        if(textArea != null)
            return textArea.getAction(actionName);
        else
            return null;
    }
}

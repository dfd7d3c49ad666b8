/*
 * Box node that keeps a nested flow as a ViewLayout containing only an out tunnel node. Its
 * command is the script of the stream ending at the one node that feeds out. The constructors
 * start an empty 300x200 canvas, wrap an existing node by linking it to a new out, or find out in
 * a loaded layout. showContentsDialog opens a small FlowViewer on the layout, and the layout is
 * read back from that viewer by getLayout and update while it is visible, and when the viewer is
 * removed.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.flow.FlowUtil;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class SubflowNodeModel extends AbstractNodeModel {
    // contents_data
    private ViewLayout layout;
    // contents
    private FlowNode out;
    // temp
    private JDialog contentsDialog;
    /**
     * Set only while the contents dialog shows it; the ancestor listener clears it once the viewer
     * leaves the dialog.
     */
    private FlowViewer smallViewer;

    public SubflowNodeModel() {
        // initialize
        out = new FlowNode(TunnelNodeModel.outModel);
        FlowGraph graph = new FlowGraph();
        graph.addVertex(out);
        Map<Vertex, Point2D> map = new HashMap<Vertex, Point2D>();
        map.put(out, new Point2D.Double(250.0, 100.0));
        layout = new ViewLayout(graph, map, new Dimension(300, 200), new Point(0, 0));
    }

    /**
     * out is fed from model and placed 50 px to its right at the same height, so a node at
     * (120,80) puts out at (170,80).
     */
    public SubflowNodeModel(ViewLayout layout, FlowNode from, FlowNode model) {
        this.layout = layout;
        // outModel
        out = (FlowNode)layout.getGraph().addVertex( new FlowNode(TunnelNodeModel.outModel) );
        layout.getGraph().addEdge( new FlowEdge(model, out) );

        final int OFFSET = 50;
        Point2D model_pos = layout.getLocationMap().get(model);
        layout.getLocationMap().put( out, new Point2D.Double(model_pos.getX() + OFFSET, model_pos.getY()) );
    }

    public SubflowNodeModel(ViewLayout layout) {
        this.layout = layout;
        // out
        for (Object vertex : layout.getGraph().getVertices()) {
            FlowNode model = (FlowNode)vertex;
            // The first vertex whose model equals the out singleton is taken; out stays null if
            // the layout has none.
            if (model.getModel().equals(TunnelNodeModel.outModel)) {
                this.out = model;
                break;
            }
        }
    }

    // copy
    private SubflowNodeModel(SubflowNodeModel model) {
        super(model);
        // The copy shares the original's layout object, so it finds the very same out node.
        this.layout = model.layout;
        // out
        for (Object vertex : layout.getGraph().getVertices()) {
            FlowNode m = (FlowNode)vertex;
            if (m.getModel().equals(TunnelNodeModel.outModel)) {
                this.out = m;
                break;
            }
        }
    }

    protected String getDefaultTitle() {
        return "BOX";
    }

    public String getCommand() {
        // A command comes only from exactly one incoming edge; no edge or several edges give an
        // empty string.
        if (out.inDegree() != 1)
            return "";

        FlowNode from = (FlowNode)out.getPredecessors().iterator().next();
        return FlowUtil.getCommandFromStream( FlowUtil.getStream(from), false);
    }

    @Override
    public NodeModel showConfigDialog(Window parentWindow) throws CanceledException {
        throw new CanceledException();
    }

    public void showContentsDialog(FlowViewer parentViewer, Rflow rflow, Point bottomPoint) {
        // A second call while the dialog is visible only requests focus, so no second viewer is
        // built.
        if (contentsDialog != null && contentsDialog.isVisible()) {
            contentsDialog.requestFocus();
            return;
        }
        // contents viewer
        smallViewer = new FlowViewer(rflow, parentViewer.getPickedState());
        smallViewer.setPreferredSize(layout.getSize());
        smallViewer.init(layout);
        smallViewer.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {}

                public void ancestorMoved(AncestorEvent event) {}

                public void ancestorRemoved(AncestorEvent event) {
                    // Removing the viewer copies its edited layout back into the model before the
                    // viewer is dropped.
                    layout = smallViewer.getViewLayout();
                    smallViewer = null;
                }
            });
        contentsDialog = new JDialog(rflow.frame, this.getTitle());
        contentsDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        contentsDialog.getContentPane().add(smallViewer);
        contentsDialog.pack();
        // Centers the dialog horizontally on bottomPoint and places it 50 px below it.
        contentsDialog.setLocation(bottomPoint.x - contentsDialog.getWidth() / 2, bottomPoint.y + 50);
        contentsDialog.setVisible(true);
    }

    // copy
    public NodeModel copy() {
        SubflowNodeModel copy = new SubflowNodeModel(this);
        return copy;
    }

    public ViewLayout getLayout() {
        // update runs first, so the edits of a visible viewer are returned.
        update();
        return layout;
    }

    public void update() {
        if (smallViewer != null && smallViewer.isVisible())
            layout = smallViewer.getViewLayout();
    }

    @Override
        public int hashCode() {
        return super.hashCode();
    }

    @Override
        public boolean equals(Object o) {
        return false;
    }
}

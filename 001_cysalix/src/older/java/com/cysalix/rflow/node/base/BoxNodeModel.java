/*
 * Models a box node that wraps a sub-flow. It keeps its own ViewLayout (a graph with node
 * locations and a size), and in and out tunnel nodes mark the ends of that sub-flow. The box's
 * command is built by following the stream that ends at the out tunnel. The contents can be opened
 * in a dialog with a smaller viewer over the same graph. While that viewer is showing, update and
 * getLayout take the layout from it, and removing the viewer from the dialog stores its layout
 * back.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.flow.FlowLayout;
import com.cysalix.rflow.flow.FlowUtil;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;

import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.VertexLocationFunction;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class BoxNodeModel extends AbstractNodeModel {
    
    /**
     * Graph and node locations of the contents; replaced by the dialog viewer's layout on update
     * and when the viewer is removed from its dialog.
     */
    private ViewLayout layout;

    /**
     * Tunnel nodes at the entry and exit of the contents; the loading constructor sets only out.
     */
    private FlowNode in, out;

    private JDialog contentsDialog;

    private FlowViewer smallViewer;

    /**
     * 新規ノード作成時
     */
    public BoxNodeModel(ViewLayout layout, FlowNode in, FlowNode out) {
        this.layout = layout;
        // Adds an in tunnel and an out tunnel to the given graph, then wires them so the in tunnel
        // feeds the given first node and the given last node feeds the out tunnel.
        this.in = (FlowNode) layout.getGraph().addVertex(new FlowNode(TunnelNodeModel.getInTunnelModel()));
        this.out = (FlowNode) layout.getGraph().addVertex(new FlowNode(TunnelNodeModel.getOutTunnelModel()));
        layout.getGraph().addEdge(new FlowEdge(this.in, in));
        layout.getGraph().addEdge(new FlowEdge(out, this.out));

        // The tunnels sit 50 units outside the given nodes horizontally: with in at (200, 100) and
        // out at (400, 100), the tunnels go to (150, 100) and (450, 100).
        int offset = 50;
        Point2D inPoint = (Point2D) layout.getLocationMap().get(in);
        Point2D outPoint = (Point2D) layout.getLocationMap().get(out);
        layout.getLocationMap().put(this.in, new Point2D.Double(inPoint.getX() - offset, inPoint.getY()));
        layout.getLocationMap().put(this.out, new Point2D.Double(outPoint.getX() + offset, outPoint.getY()));
    }

    /**
     * 読み込み、コピー、ペーストなど
     */
    public BoxNodeModel(ViewLayout layout) {
        this.layout = layout;
        
        // Takes the first vertex whose model equals the out tunnel model.
        for (Object v: layout.getGraph().getVertices()) {
            FlowNode i = (FlowNode)v;
            if (i.getModel().equals(TunnelNodeModel.getOutTunnelModel())) {
                out = i;
                break;
            }
        }
    }

    @Override
    protected String getDefaultTitle() {
        return "BOX";
    }

    public String getCommand() {
        return FlowUtil.getCommandFromStream(FlowUtil.getStream(out));
    }

    public NodeModel showConfigDialog(Window window) throws CanceledException {
        // 設定項目は無いので常にキャンセル扱いにする
        throw new CanceledException();
    }
    
    public void showContentsDialog(FlowViewer parentViewer, Rflow rf, Point location) {
        // A second request while the dialog is open only brings it to the front instead of
        // building another viewer.
        if (contentsDialog != null && contentsDialog.isVisible()) {
            contentsDialog.requestFocus();
            return;
        }
        // The small layout shares the box's graph and starts from the box's stored locations, so
        // moves in the dialog act on the same vertices.
        FlowLayout slayout = new FlowLayout(layout.getGraph());
        slayout.initialize(layout.getSize(), new VertexLocationFunction() {
            public Point2D getLocation(ArchetypeVertex v) {
                return (Point2D) layout.getLocationMap().get(v);
            }
            public Iterator getVertexIterator() {
                return layout.getGraph().getVertices().iterator();
            }
        });
        
        // Shares the parent viewer's picked state, so selection is common to both views.
        smallViewer = new FlowViewer(rf, parentViewer.getPickedState());
        smallViewer.setPreferredSize(layout.getSize());
        smallViewer.setGraphLayout(slayout, false);
        smallViewer.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                FlowViewer viewer = (FlowViewer) e.getSource();
                // Keeps the layout's area matched to the viewer when the dialog is resized.
                viewer.getGraphLayout().resize(viewer.getSize());
            }
        });
        smallViewer.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
            }
            public void ancestorMoved(AncestorEvent event) {
            }
            public void ancestorRemoved(AncestorEvent event) {
                // ダイアログを閉じるときにレイアウトを設定しなおす
                layout = smallViewer.getViewLayout();
            }
        });
        contentsDialog = new JDialog(rf.frame);
        contentsDialog.getContentPane().add(smallViewer);
        contentsDialog.pack();
        // Centers the dialog horizontally on the given point and places it 50 pixels below that
        // point.
        contentsDialog.setLocation(location.x - contentsDialog.getWidth()/2, location.y + 50);
        contentsDialog.setVisible(true);
    }

    /**
     * The copy is given its own graph: each node is copied with its model, with its location and
     * edges, so editing one box leaves the other as it is. The title is carried over only when
     * isTitle is true.
     */
    public NodeModel copy() {
        FlowGraph graph = new FlowGraph();
        Map<Vertex, Point2D> locationMap = new HashMap<Vertex, Point2D>();
        Map<FlowNode, FlowNode> copies = new HashMap<FlowNode, FlowNode>();
        for (Object v : layout.getGraph().getVertices()) {
            FlowNode node = (FlowNode) v;
            // newInstance yields each node copy; the copies map then lets each edge be rebuilt
            // between the copied ends.
            FlowNode nodeCopy = (FlowNode) graph.addVertex(node.newInstance());
            copies.put(node, nodeCopy);
            Point2D point = layout.getLocationMap().get(node);
            if (point != null) {
                locationMap.put(nodeCopy, (Point2D) point.clone());
            }
        }
        for (Object e : layout.getGraph().getEdges()) {
            FlowEdge edge = (FlowEdge) e;
            graph.addEdge(new FlowEdge(copies.get(edge.getSource()), copies.get(edge.getDest())));
        }
        // Built with the loading constructor, which finds the out tunnel in the new graph.
        BoxNodeModel copy = new BoxNodeModel(new ViewLayout(graph, locationMap, layout.getSize()));
        if(isTitle()){
            copy.setTitle(new String(getTitle()));
        }
        return copy;
    }

    public ViewLayout getLayout() {
        // Pulls in the open viewer's layout first, so callers see edits made in the dialog.
        update();
        return layout;
    }
    
    public void update() {
        if (smallViewer != null && smallViewer.isVisible()) {
            layout = smallViewer.getViewLayout();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for every argument, this box included, so no box compares equal through
        // this method.
        return false;
    }

}

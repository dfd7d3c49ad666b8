package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.rendering.NodeRendering;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.HasGraphLayout;
import edu.uci.ics.jung.visualization.HasShapeFunctions;
import edu.uci.ics.jung.visualization.Layout;
import edu.uci.ics.jung.visualization.ShapePickSupport;
import edu.uci.ics.jung.visualization.transform.LayoutTransformer;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.ListIterator;

public class FlowPickSupport extends ShapePickSupport {

    /**
     * Create an instance with defaults.
     * 
     * @param pickSize     the size of the circle used to identify vertices to pick
     */
    public FlowPickSupport(float pickSize) {
        super(pickSize);
    }

    /**
     * Create an instance with passed values.
     * 
     * @param hasGraphLayout
     * @param layoutTransformer
     * @param hasShapeFunctions
     * @param pickSize     the size of the circle used to identify vertices to pick
     */
    public FlowPickSupport(HasGraphLayout hasGraphLayout, LayoutTransformer layoutTransformer, HasShapeFunctions hasShapeFunctions,
            float pickSize) {
        super(hasGraphLayout, layoutTransformer, hasShapeFunctions, pickSize);
    }

	/**
	 * Walks the vertex list from its end, so later vertices win. The first vertex hit is tested
	 * against its glass shape. If its body also contains the point, it is returned at once;
	 * otherwise it is kept as a fallback. Later vertices are then tested against the body shape
	 * only, and the first such hit is returned.
	 */
	@Override
	public Vertex getVertex(double x, double y) {
	  	Layout layout = hasGraphLayout.getGraphLayout();
        Vertex closest = null;

        // If the vertex list changes during iteration, the whole scan is restarted.
        while (true) {
        	try {
	            // note that this could be more efficient if the Layout could
	            // provide a quadtree, etc.
	            // for the moment, we just iterate through the vertex list
	        	LinkedList<Vertex> list = ((FlowGraph)layout.getGraph()).getVertexList();
	        	ListIterator<Vertex> iter = list.listIterator(list.size());

	            while (iter.hasPrevious()) {

	                if (hasShapeFunctions != null) {
	                	Vertex v = iter.previous();

	                	NodeRendering nodeRendering = (NodeRendering)hasShapeFunctions.getVertexShapeFunction();

	                	//skin
	                	Shape shape = (closest == null) ?
	                			nodeRendering.getGlassShape(v) :
	                			nodeRendering.getShape(v);
	                	Point2D p = layout.getLocation(v);
	                			p = layoutTransformer.layoutTransform(p);
	                	// Vertices without a transformed location cannot be picked.
	                	if (p == null) continue;
	                	AffineTransform xform = AffineTransform.getTranslateInstance(p.getX(), p.getY());
	                	shape = xform.createTransformedShape(shape);
	                	if (shape.contains(x, y)) {
	                		boolean was = (closest != null);
	                		closest = v;
	                		//body
	                		if (was  || xform.createTransformedShape(nodeRendering.getShape(v)).contains(x, y)) {
	                			return closest;
	                		}
	                	}
	                }
	            }
	            return closest;
        	} catch (ConcurrentModificationException e) {
        	}
        }
	}


}

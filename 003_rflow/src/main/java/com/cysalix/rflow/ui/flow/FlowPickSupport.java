/*
 * Hit-tests screen points against the nodes of a flow graph for breakpoint icons, open comments,
 * comment icons and node shapes. Each method walks the graph's vertices through
 * getReverseVertexIterator and maps each layout location through layoutTransformer. Each method
 * tests the point against a rectangle or shape placed at that location. When the graph changes
 * during a walk and raises ConcurrentModificationException, the walk restarts from the first
 * vertex until it finishes. A method returns the first node that matches, or null when nothing
 * matches.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.ui.flow.rendering.NodeRendering;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.Layout;
import edu.uci.ics.jung.visualization.ShapePickSupport;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class FlowPickSupport extends ShapePickSupport {
	 
	 public FlowPickSupport() {
		 
		 super(30.0f);
		 
	 }
	 
     /**
      * Only nodes whose isFirstBreakpoint is true are tested, against the breakpoint rectangle
      * their model computes at the node's transformed position.
      */
     public FlowNode getBreakpointIcon(double x, double y) {
    	 
         Layout layout = hasGraphLayout.getGraphLayout();
         FlowNode picked = null;
     	 
         while (true) {

         	try {
         		
             	FlowGraph graph = (FlowGraph)layout.getGraph();
                 Iterator<?> iterator = graph.getReverseVertexIterator();
                 FlowNode current = null;
                 while (iterator.hasNext()) {
                     
                 	current = (FlowNode) iterator.next();
                 	
             		if (current.isFirstBreakpoint()) {
             			
                     	// Nodes without a transformed location are skipped, not treated as a miss
                     	// of the whole search.
                     	Point2D p = layoutTransformer.layoutTransform(layout.getLocation(current));
                     	if (p == null) {
                     		
                     		continue;
                     		
                     	}
                     	Rectangle r = current.getModel().getBreakpointRectangle((int)p.getX(), (int)p.getY());
                         if (r.contains(x, y)) {
                         	
                         	return current;
                         	
                         }
                     	
             		}
                 	
                 }
                 // Reached only after a full pass without ConcurrentModificationException; picked
                 // is still null here.
                 break;
                 
         	} catch (ConcurrentModificationException cme) {
         		
         	}
         }
         return picked;
     }

    /**
     * Tests only comments that exist and are open, using the full comment rectangle at the node's
     * position.
     */
    public FlowNode getComment(double x, double y) {

        Layout layout = hasGraphLayout.getGraphLayout();
        FlowNode picked = null;

        while (true) {

            try {

                FlowGraph graph = (FlowGraph)layout.getGraph();
                Iterator<?> iterator = graph.getReverseVertexIterator();
                FlowNode current = null;
                while (iterator.hasNext()) {

                    current = (FlowNode) iterator.next();

                    NodeComment nodeComment = current.getComment();
                    if (nodeComment.exists() && nodeComment.isCommentOpened()) {

                        Point2D p = layoutTransformer.layoutTransform(layout.getLocation(current));
                        if (p == null) {

                            continue;

                        }
                        Rectangle r = nodeComment.getCommentRect((int) p.getX(), (int) p.getY());
                        if (r.contains(x, y)) {

                            return current;

                        }

                    }

                }
                break;

            } catch (ConcurrentModificationException cme) {

            }

        }

        return picked;

    }

    /**
     * The opposite case to getComment: a comment that exists but is closed is hit through its
     * small icon rectangle.
     */
    public FlowNode getCommentIcon(double x, double y) {

        Layout layout = hasGraphLayout.getGraphLayout();
        FlowNode picked = null;

        while (true) {

            try {

                FlowGraph graph = (FlowGraph)layout.getGraph();
                Iterator<?> iterator = graph.getReverseVertexIterator();
                FlowNode current = null;
                while (iterator.hasNext()) {

                    current = (FlowNode) iterator.next();

                    NodeComment nodeComment = current.getComment();
                    if (nodeComment.exists() && !nodeComment.isCommentOpened()) {

                        Point2D p = layoutTransformer.layoutTransform(layout.getLocation(current));
                        if (p == null) {

                            continue;

                        }
                        Rectangle r = nodeComment.getCommentIconRect((int) p.getX(), (int) p.getY());
                        if (r.contains(x, y)) {

                            return current;

                        }

                    }

                }
                break;

            } catch (ConcurrentModificationException cme) {

            }

        }

        return picked;

    }

	 @Override
     public Vertex getVertex(double x, double y) {
		 
		 return getVertex(x, y, null);
         
     }
	 
     /**
      * Nodes are tested against the glass shape until a first hit, then against the real shape
      * only. Example: the point falls in node A's glass shape but not its real shape, so A is
      * kept. A later node B whose real shape holds the point replaces A and the loop stops. If no
      * such B follows, A is returned. ignoreVertex is skipped by identity. Without shape functions
      * nothing can be tested, so the result is null.
      */
     public Vertex getVertex(double x, double y, Vertex ignoreVertex) {
    	 
         if (hasShapeFunctions == null) {
        	 
             return null;
             
         }
         Layout layout = hasGraphLayout.getGraphLayout();
         FlowNode picked = null;
         
         while (true) {

         	try {
         		
             	FlowGraph graph = (FlowGraph)layout.getGraph();
                 Iterator<?> iterator = graph.getReverseVertexIterator();
                 FlowNode current = null;
                 while (iterator.hasNext()) {
                     
                 	current = (FlowNode) iterator.next();
     
                 	if (current == ignoreVertex) {
                 		
                 		continue;
                 		
                 	}
             		// The shape function is cast to NodeRendering because only that type supplies
             		// both getGlassShape and getShape.
             		@SuppressWarnings("unchecked")
					NodeRendering s = (NodeRendering)hasShapeFunctions.getVertexShapeFunction();
                 	Shape shape = (picked == null) ? s.getGlassShape(current) : s.getShape(current);
                 	
                 	Point2D p = layoutTransformer.layoutTransform(layout.getLocation(current));
                 	if (p == null) {
                 		
                 		continue;
                 		
                 	}
                 	// Shapes are defined around the origin, so each one is moved to the node's
                 	// transformed position before it is tested.
                 	AffineTransform xform = AffineTransform.getTranslateInstance(p.getX(), p.getY());
                    shape = xform.createTransformedShape(shape);
                    if (shape.contains(x, y)) {
                    	
                    	/* A hit on the glass shape alone is only kept as a fallback;
                    	 * a later hit or a hit on the real shape is taken at once.
                    	 */ 
                    	boolean conflicted = (picked != null);
                    	picked = current;
                    	shape = xform.createTransformedShape(s.getShape(current));
                        if (conflicted ||  shape.contains(x, y)) {
                        	
                            break;
                            
                        }
                    	
                    }
                 	
                 }
                 break;
                 
         	} catch (ConcurrentModificationException cme) {
         		
         	}
         }
         return picked;
         
     }

}

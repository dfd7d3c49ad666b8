/*
 * Mouse handling for the flow viewer. A press picks a node or starts a rubber-band selection. A
 * drag moves all picked nodes together and marks an edge that a lone unconnected node overlaps. A
 * release splits that edge around the node and records one undo step. Starting positions of the
 * picked nodes are held in beforeMap from the first drag event until release. Press, drag and
 * release share the inherited down, vertex and rect fields.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowLayout;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.util.NamedCompoundEdit;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.Layout;
import edu.uci.ics.jung.visualization.PickSupport;
import edu.uci.ics.jung.visualization.PickedState;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.PickingGraphMousePlugin;

import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class FlowPickingGraphMousePlugin extends PickingGraphMousePlugin {

	/**
	 * True from the first drag event of a gesture until release; it makes the position snapshot
	 * happen once.
	 */
	private boolean dragStarted = false;
	/**
	 * Press point in graph coordinates, captured on the first drag event; every later offset is
	 * measured from it.
	 */
	private Point2D dragStartPoint = null;
	/**
	 * Creates a new instance with the default mouse event
	 * modifiers.
	 */
	public FlowPickingGraphMousePlugin(){
		super();
		
	}

	/**
     * Creates a new instance with the specified modifiers for
     * adding to a selection and for selection.
     * @param selectionModifiers for primary selection
     * @param addToSelectionModifiers for selection additions
     */
    public FlowPickingGraphMousePlugin(int selectionModifiers, int addToSelectionModifiers) {
    	super(selectionModifiers, addToSelectionModifiers);
    }


	/**
	 * Picked nodes' positions before the drag, cloned so later layout moves do not alter them. It
	 * stays empty when no drag happened, so release then records no move edit.
	 */
	private Map<Vertex, Point2D> beforeMap = new HashMap<Vertex, Point2D>();

	/**
	 * If a vertex is being dragged, move all selected vertices with the drag.
	 * Otherwise, draw the rubber band to select multiple elements.
	 * <p>A single unconnected node dragged over an edge marks that edge
	 * as the insert target.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void mouseDragged(MouseEvent e) {
		// No recorded press, so there is nothing to drag.
		if(down == null) return;
		if(locked == false) {
			FlowViewer viewer = (FlowViewer) e.getSource();
			Set<Vertex> nodes = viewer.getGraph().getVertices();

			if(vertex != null){
				Point p = e.getPoint();
				Point2D graphPoint = viewer.inverseTransform(p);
				Point2D graphDown = viewer.inverseTransform(down);
				FlowLayout layout = viewer.getGraphLayout();

				double dx = (graphPoint.getX() - graphDown.getX());
				double dy = (graphPoint.getY() - graphDown.getY());

				PickedState ps = viewer.getPickedState();
				if (!dragStarted) {
					for(Object v : ps.getPickedVertices()) {
						// Only vertices that belong to this graph are snapshotted.
						if (nodes.contains(v)) beforeMap.put((Vertex)v, (Point2D)layout.getLocation((Vertex)v).clone());
					}
					dragStartPoint = graphDown;
				}

				// Overrides the offset above: it is measured from the press point to the
				// current point, because down is advanced at the end of each event.
				dx = graphPoint.getX() - dragStartPoint.getX();
				dy = graphPoint.getY() - dragStartPoint.getY();

				Point2D p1 = beforeMap.get(vertex);
				// With no starting position for the grabbed node, nothing is moved.
				if (p1 == null) return;
				// Each part is truncated separately. Example: a start x of 100.6 and dx of 12.7
				// give 100 + 12 = 112.
				int x =(int)(p1.getX()) + (int)dx;
				int y =(int)(p1.getY()) + (int)dy;

				boolean moved = true;

				// A grid move can be refused, and then the other nodes stay put as well.
				if(viewer.isUseGrid())
					moved = layout.forceMoveOnGrid(vertex, x, y);
				else
					layout.forceMove(vertex, x, y);

				if (moved) {
					Point2D p2 = layout.getLocation(vertex);
					// The other nodes follow the grabbed node's actual displacement after
					// snapping, not the raw mouse offset. Example: a node snapped from (100,50) to
					// (110,50) shifts every other picked node by (10,0).
					double v_dx = p2.getX() - p1.getX();
					double v_dy = p2.getY() - p1.getY();

					for (Vertex v : beforeMap.keySet()) {
						if (v == vertex) continue;
						Point2D vp = beforeMap.get(v);
						layout.forceMove(v, vp.getX()+v_dx,vp.getY()+v_dy);
					}

					viewer.setDirty(true);
				}
				// down is advanced on every event, which is why the offset is taken from
				// dragStartPoint instead.
				down = p;
				dragStarted = true;

			} else {

				Point2D out = e.getPoint();
				// The rubber band grows only when the modifiers exactly match one of the two
				// selection settings.
				if(e.getModifiers() == addToSelectionModifiers || e.getModifiers() == modifiers) {
					rect.setFrameFromDiagonal(down, out);
				}

			}
			if(vertex != null) {
				e.consume();
			}
		}
		FlowViewer sv = (FlowViewer)e.getSource();
		// The insert target is recomputed on every drag event, so it lasts only while the node
		// overlaps an edge.
		sv.getPickedState().clearInsertTargetEdge();

		if (vertex != null && sv.getPickedState().getPickedVertices().size() == 1) {
			// Only a single picked node with no edges that is not a tunnel node can be dropped
			// into an edge.
			if (!vertex.getIncidentEdges().isEmpty() || ((FlowNode)vertex).getModel() instanceof TunnelNodeModel) return;
			Shape vShape = sv.getRenderer().getVertexShapeFunction().getShape(vertex);
			Point2D p = sv.getGraphLayout().getLocation(vertex);
			p =  sv.layoutTransform(p);
			// The node's shape is moved to its layout-transformed position; the first edge whose
			// shape intersects its bounding box becomes the target.
			vShape = AffineTransform.getTranslateInstance(p.getX(), p.getY()).createTransformedShape(vShape);
			Rectangle2D rect = vShape.getBounds2D();

			for (Object o : sv.getGraph().getEdges()) {
				FlowEdge edge =  (FlowEdge)o;
				Shape eShape = (Shape)sv.getRenderer().getEdgeShapes().get(edge);
				if (eShape == null || !eShape.intersects(rect)) continue;

				sv.getPickedState().setInsertTargetEdge(edge);
				break;
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		FlowViewer sv = (FlowViewer)e.getSource();
		sv.getPickedState().clearInsertTargetEdge();
		// Stored in screen coordinates; mouseDragged converts it.
		down= e.getPoint();
		VisualizationViewer vv = (VisualizationViewer)e.getSource();
		PickSupport pickSupport = vv.getPickSupport();
		PickedState pickedState = vv.getPickedState();
		if(pickSupport != null && pickedState != null) {
			Layout layout = vv.getGraphLayout();

			// On a plain press, an unpicked node replaces the selection, while a picked node keeps
			// it so the whole group can be dragged.
			if(e.getModifiers() == modifiers) {
				vv.addPostRenderPaintable(lensPaintable);
				
				rect.setFrameFromDiagonal(down, down);
		        // p is the screen point for the mouse event
		        Point2D p = e.getPoint();

		        Point2D ip = vv.inverseViewTransform(p);
				vertex = pickSupport.getVertex(ip.getX(), ip.getY());

				if(vertex != null) {
					if(pickedState.isPicked(vertex) == false) {
						pickedState.clearPickedVertices();
						pickedState.pick(vertex, true);
					}
					Point2D q = layout.getLocation(vertex);
					Point2D gp = vv.inverseLayoutTransform(ip);
			        // Offset from the node's location to the pointer, in layout coordinates.
			        offsetx = (float)(gp.getX()-q.getX());
			        offsety = (float)(gp.getY()-q.getY());
			        
				} else {
					// A press on empty space clears both node and edge selection.
					pickedState.clearPickedEdges();
					pickedState.clearPickedVertices();
				}
			} else if(e.getModifiers() == addToSelectionModifiers) {
				vv.addPostRenderPaintable(lensPaintable);
				rect.setFrameFromDiagonal(down, down);
		        // p is the screen point for the mouse event
		        Point2D p = e.getPoint();

		        Point2D ip = vv.inverseViewTransform(p);
				vertex = pickSupport.getVertex(ip.getX(), ip.getY());

				if(vertex != null) {
					// This toggles the node; when pick reports the node was already picked, it has
					// just been unpicked, so vertex is cleared and no drag follows.
					boolean wasThere = pickedState.pick(vertex, !pickedState.isPicked(vertex));
					if(wasThere) {
						vertex = null;
					} else {
						Point2D q = layout.getLocation(vertex);
						Point2D gp = vv.inverseLayoutTransform(ip);
						offsetx = (float)(gp.getX()-q.getX());
						offsety = (float)(gp.getY()-q.getY());
					}
				}
			}
		}

		
		if(vertex != null) {
			e.consume();
		}
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
		FlowViewer fv = (FlowViewer)e.getSource();
		// Set by mouseDragged while a lone node overlapped an edge.
		FlowEdge edge = (FlowEdge)fv.getPickedState().getInsertTargetEdge();
		CompoundEdit insertEdit =null;
		
		if (edge != null && vertex != null
				&& !(((FlowNode)vertex).getModel() instanceof TunnelNodeModel)) {

			// The edge is split into source-to-node and node-to-dest edges.
			fv.getGraph().removeEdge(edge);
			FlowEdge e1 = (FlowEdge)fv.getGraph().addEdge(new FlowEdge(edge.getSource(), vertex));
			FlowEdge e2 = (FlowEdge)fv.getGraph().addEdge(new FlowEdge(vertex, edge.getDest()));

			// Delete, add and move edits are grouped so one undo reverses the whole drop.
			insertEdit = new NamedCompoundEdit(Messages.getString("Action.insert"));
			insertEdit.addEdit(fv.undoableEditFactory.createDeleteEdit(null, new FlowEdge[]{edge}));
			insertEdit.addEdit(fv.undoableEditFactory.createAddEdgeEdit(new FlowEdge[]{e1, e2}));
		}
		
		fv.getPickedState().clearInsertTargetEdge();
		if (!beforeMap.isEmpty()) {
			// Passed a copy because beforeMap is cleared below.
			UndoableEdit moveEdit = fv.undoableEditFactory.createMoveNodeEdit(new HashMap<Vertex, Point2D>(beforeMap));
			if (insertEdit == null) fv.fireUndoableEditUpdate(moveEdit);
			else insertEdit.addEdit(moveEdit);
		}
		if (insertEdit != null) {
			insertEdit.end();
			fv.fireUndoableEditUpdate(insertEdit);
		}
		// Resets the gesture state before the inherited release handling runs.
		dragStarted = false;
		beforeMap.clear();
		super.mouseReleased(e);
	}
}

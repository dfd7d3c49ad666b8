/*
 * Supplies JUNG's edge paint, shape and stroke from a shared FlowState. The draw colour is chosen
 * by priority: the insert-target edge is red even while picked, a picked edge is cyan, and every
 * other edge is dark gray. Edges have no fill, are drawn as straight lines, and use a stroke 1.5
 * wide.
 */
package com.cysalix.rflow.flow.rendering;

import com.cysalix.rflow.flow.FlowState;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.decorators.EdgePaintFunction;
import edu.uci.ics.jung.graph.decorators.EdgeShape;
import edu.uci.ics.jung.graph.decorators.EdgeShapeFunction;
import edu.uci.ics.jung.graph.decorators.EdgeStrokeFunction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

public class EdgeRendering implements EdgePaintFunction, EdgeShapeFunction,
		EdgeStrokeFunction {

	private static final Paint DRAW_PAINT = new Color(0.3f, 0.3f, 0.3f);
	private static final Paint PICKED_DRAW_PAINT = Color.cyan;
	private static final Paint INSERT_TARGET_PAINT = Color.RED;

	private static final Stroke EDGE_STROKE = new BasicStroke(1.5f);

	private static final EdgeShapeFunction lineEdgeShapeFunction = new EdgeShape.Line();
	private FlowState state;

	public EdgeRendering(FlowState pickedInfo) {
		state = pickedInfo;
	}

	public Paint getDrawPaint(Edge e) {
		// equals is called on the edge itself, so a null insert target simply fails this test and
		// picking decides.
		if (e.equals(state.getInsertTargetEdge())) {
			return INSERT_TARGET_PAINT;
		} else if (state.isPicked(e)) {
			return PICKED_DRAW_PAINT;
		} else {
			return DRAW_PAINT;
		}
	}

	public Paint getFillPaint(Edge e) {
		return null;
	}

	public Shape getShape(Edge e) {
		// Delegates to a shared straight-line shape function, so every edge is drawn as a line.
		return lineEdgeShapeFunction.getShape(e);
	}

	public Stroke getStroke(Edge e) {
		return new BasicStroke(1.5f);
	}

}

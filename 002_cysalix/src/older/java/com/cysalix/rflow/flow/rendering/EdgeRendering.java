/*
 * Gives the graph renderer the paint, shape and stroke for each edge. Colour depends on the shared
 * FlowState: insert target, pick and flow selection are checked in that order. Every edge gets the
 * same straight-line shape and the same 1.5-wide stroke.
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

public class EdgeRendering implements EdgePaintFunction, EdgeShapeFunction, EdgeStrokeFunction {

	private static final Paint DRAW_PAINT = new Color(0.3f, 0.3f, 0.3f);
	private static final Paint DRAW_PAINT_LIGHT = new Color(0.8f, 0.8f, 0.8f);
	private static final Paint PICKED_DRAW_PAINT = Color.CYAN;
	private static final Paint INSERT_TARGET_PAINT = Color.RED;

	private static final Stroke EDGE_STROKE = new BasicStroke(1.5f);
	private static final EdgeShapeFunction lineEdgeShapeFunction = new EdgeShape.Line();

	private FlowState state;

	public EdgeRendering(FlowState pickedInfo) {
		this.state = pickedInfo;
	}

	/**
	 * The insert target is checked first, so it stays red even when picked. While a flow is
	 * selected, edges in that flow are orange and all others light grey; with no selection, edges
	 * use the default dark grey.
	 */
	public Paint getDrawPaint(Edge e) {
		if(e.equals(state.getInsertTargetEdge())) return INSERT_TARGET_PAINT;
		else if(state.isPicked(e)) return PICKED_DRAW_PAINT;
		else if(state.isFlowSelected()) {
			if(state.getSelectionEdgeFlow().contains(e)) return Color.ORANGE;
			else return DRAW_PAINT_LIGHT;
		}
		return DRAW_PAINT;
	}

	/**
	 * No fill paint is given, so edges are drawn with stroke only.
	 */
	public Paint getFillPaint(Edge e) {
	    return null;
	}

	public Shape getShape(Edge e) {
		return lineEdgeShapeFunction.getShape(e);
	}

	public Stroke getStroke(Edge e) {
		return EDGE_STROKE;
	}
}

/*
 * Supplies JUNG with the colour, shape and stroke of each flow edge, with one object acting as all
 * three functions. Every edge gets the same straight line shape and 1.4-wide stroke. Only the
 * colour varies, and it is read from the FlowState and SubflowState given at construction.
 */
package com.cysalix.rflow.ui.flow.rendering;

import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.core.flow.SubflowState;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.decorators.EdgePaintFunction;
import edu.uci.ics.jung.graph.decorators.EdgeShape;
import edu.uci.ics.jung.graph.decorators.EdgeShapeFunction;
import edu.uci.ics.jung.graph.decorators.EdgeStrokeFunction;
import edu.uci.ics.jung.visualization.ArrowFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * エッジ描画用クラス
 */
public class EdgeRendering implements EdgePaintFunction, EdgeShapeFunction, EdgeStrokeFunction{

	/** 通常のスタイル */
	final static Paint DRAW_PAINT = new Color(0.3f, 0.3f, 0.3f);
	/** フロー選択・タスク表示選択時のスタイル */
	private final static Paint DRAW_PAINT_LIGHT = new Color(0.8f, 0.8f, 0.8f);
	/** 選択時のスタイル */
	private final static Paint PICKED_DRAW_PAINT = new Color(0xFF9900);
	/** 接続対象となるときのスタイル */
	private final static Paint INSERT_TARGET_PAINT = new Color(0xFF9900);
	/** 線のスタイル */
	final static Stroke EDGE_STROKE = new BasicStroke(1.4f);
	/** ライン */
	private final static EdgeShapeFunction lineEdgeShapeFunction = new EdgeShape.Line();

	static Line2D EDGE_LINE = new Line2D.Float(0, 0, 1, 0);
	static Shape ARROW = ArrowFactory.getNotchedArrow(8, 10, 4);

	private FlowState state;
	private SubflowState subflowState;

	/** コンストラクタ */
	public EdgeRendering(FlowState state, SubflowState subflowState) {
		this.state = state;
		this.subflowState=subflowState;
	}

	/* (非 Javadoc)
	 * @see edu.uci.ics.jung.graph.decorators.EdgePaintFunction#getDrawPaint(edu.uci.ics.jung.graph.Edge)
	 */
	public Paint getDrawPaint(Edge e) {
		// 接続対象エッジのとき
		if( e.equals( subflowState.getInsertTargetEdge()) || e.equals( state.getCreatingEdge())) {
			// The subflow's insert target and the edge being created take priority over every
			// other state. This paint has the same value as the picked colour.
			return INSERT_TARGET_PAINT;
		}
		// 選択状態のとき
		if( subflowState.isPicked(e)) {
			// Checked before flow selection and task highlight, so a picked edge inside a selected
			// flow keeps the picked colour instead of turning orange.
			return PICKED_DRAW_PAINT;
		}

		// フロー選択のとき
		if( subflowState.isFlowSelected()) {
			// While a flow is selected, edges of that flow turn orange and all other edges are
			// dimmed to light grey; task highlighting is not consulted then.
			if( subflowState.getSelectionEdgeFlow().contains(e)) {
				return Color.ORANGE;
			} else {
				return DRAW_PAINT_LIGHT;
			}
		}
		// タスクを表示しているとき
		if( state.isTaskHighlight()) {
			if( state.getTaskHighlightEdgeFlow().contains(e)) {
				return Color.ORANGE;
			} else {
				return DRAW_PAINT_LIGHT;
			}
		}
		// Reached only when no insert target, pick, flow selection or task highlight applies.
		return DRAW_PAINT;
	}

	/* エッジの中を塗るPaintは指定しない。 */
	public Paint getFillPaint(Edge e) {
		// No fill paint is supplied for edges.
		return null;
	}

	/* (非 Javadoc)
	 * @see edu.uci.ics.jung.graph.decorators.EdgeShapeFunction#getShape(edu.uci.ics.jung.graph.Edge)
	 */
	public Shape getShape(Edge e) {
		return lineEdgeShapeFunction.getShape(e);
	}

	/* (非 Javadoc)
	 * @see edu.uci.ics.jung.graph.decorators.EdgeStrokeFunction#getStroke(edu.uci.ics.jung.graph.Edge)
	 */
	public Stroke getStroke(Edge e) {
		return EDGE_STROKE;
	}
}

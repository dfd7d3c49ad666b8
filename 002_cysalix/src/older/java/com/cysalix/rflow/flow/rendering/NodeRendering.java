/*
 * Answers JUNG's per-vertex shape, paint, stroke, label, font and icon queries for flow nodes,
 * casting every vertex to FlowNode. Shapes come from the node's appearance group when it has one
 * and from its model otherwise. Paints and icon tints are chosen on each call from the shared
 * FlowState, so picking or highlighting a node changes its look on the next repaint without any
 * state kept here. Tunnel-model nodes are drawn as a bold coloured outline with a transparent
 * fill, and other nodes the other way round.
 */
package com.cysalix.rflow.flow.rendering;

import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.flow.FlowState;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.util.ColorMaskedIcon;

import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.VertexFontFunction;
import edu.uci.ics.jung.graph.decorators.VertexIconFunction;
import edu.uci.ics.jung.graph.decorators.VertexPaintFunction;
import edu.uci.ics.jung.graph.decorators.VertexShapeFunction;
import edu.uci.ics.jung.graph.decorators.VertexStringer;
import edu.uci.ics.jung.graph.decorators.VertexStrokeFunction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * グラフ上の頂点に関する情報を提供
 */
public class NodeRendering implements VertexShapeFunction,
		VertexPaintFunction, VertexStrokeFunction, VertexStringer,
		VertexFontFunction, VertexIconFunction {

	public static final ImageIcon FLAG_IMAGE_INVALID = FileResource.FLAG_IMAGE;
	/**
	 * Marks valid cache data: the same flag image wrapped with red at 0.5, while the plain image
	 * marks invalid data.
	 */
	public static final ImageIcon FLAG_IMAGE_VALID = new ColorMaskedIcon(
			FLAG_IMAGE_INVALID, Color.RED, 0.5f);

	public static final Color FILLPAINT = new Color(0, 120, 120);
	public static final Color PICKED_FILLPAINT = new Color(100, 200, 100);
	public static final Color PICKED_FILLPAINT_LIGHT = new Color(0, 180, 160);
	public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	public static final Stroke DEFAULT_STROKE = new BasicStroke(1.0f);
	public static final Stroke BOLDSTROKE = new BasicStroke(2.5f);

	private FlowState state;

	public NodeRendering(FlowState state) {
		this.state = state;
	}

	@Override
	public Shape getShape(Vertex v) {
		FlowNode node = (FlowNode) v;
		// An appearance group set on the node overrides the model's shape, so grouped nodes take
		// the group's shape instead.
		AppearanceGroup group = node.getProperty().getAppearanceGroup();

		if (group == null) {
			return node.getModel().getShape();
		} else {
			return group.getShape();
		}
	}

	/**
	 * The glass shape is the larger area that FlowRenderer keeps edge ends and labels out of; it
	 * follows the same group-over-model rule as getShape.
	 */
	public Shape getGlassShape(Vertex v) {
		FlowNode node = (FlowNode) v;
		AppearanceGroup group = node.getProperty().getAppearanceGroup();

		if (group == null) {
			return node.getModel().getGlassShape();
		} else {
			return group.getGlassShape();
		}
	}

	public Icon getIcon(ArchetypeVertex v) {
		return colorIcon(((FlowNode) v).getIcon(), v);
	}

	public Icon getSmallIcon(Vertex v) {
		return colorIcon(((FlowNode) v).getSmallIcon(), v);
	}

	/**
	 * A null icon stays null; picked wins over highlighted, so a node that is both picked and
	 * highlighted gets the yellow tint, not the blue.
	 */
	private Icon colorIcon(Icon icon, ArchetypeVertex v) {
		if (icon == null) {
			return null;
		}

		if (state.isPicked(v)) {
			return new ColorMaskedIcon(icon, Color.YELLOW, 0.3f);
		} else if (state.isHighlightNode((FlowNode) v)) {
			return new ColorMaskedIcon(icon, Color.BLUE, 0.3f);
		} else {
			return icon;
		}
	}

	// 頂点輪郭のペイント
	public Paint getDrawPaint(Vertex v) {
		if (((FlowNode) v).getModel() instanceof TunnelNodeModel) {
			if (state.isPicked(v)) {
				return PICKED_FILLPAINT;
			} else {
				return FILLPAINT;
			}
		} else {
			return TRANSPARENT;
		}
	}

	public Stroke getStroke(Vertex v) {
		if (((FlowNode) v).getModel() instanceof TunnelNodeModel) {
			return BOLDSTROKE;
		} else {
			return DEFAULT_STROKE;
		}
	}

	/**
	 * Mirrors getDrawPaint: tunnel nodes are hollow, and other nodes are filled with the picked,
	 * highlighted or plain colour, in that priority.
	 */
	public Paint getFillPaint(Vertex v) {
		if (((FlowNode) v).getModel() instanceof TunnelNodeModel) {
			return TRANSPARENT;
		} else {
			if (state.isPicked(v)) {
				return PICKED_FILLPAINT;
			} else if (state.isHighlightNode((FlowNode) v)) {
				return PICKED_FILLPAINT_LIGHT;
			} else {
				return FILLPAINT;
			}
		}
	}

	@Override
	public String getLabel(ArchetypeVertex v) {
		return ((FlowNode) v).getTitle();
	}

	public Font getFont(Vertex v) {
		return Prefs.CODE_FONT;
	}

}

/*
 * Answers JUNG's per-vertex questions about shape, colours, stroke, label, font and icon. It
 * treats each vertex as a FlowNode and reads selection from a shared FlowState. The shape, glass
 * shape and both icons come from the model's appearance group when it has one, otherwise from the
 * model itself. Icons then pass through colorIcon, which tints them while the vertex is picked.
 * The fill follows the picked state, while the outline colour and width follow the pin-node state.
 */
package com.cysalix.rflow.flow.rendering;

import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.flow.FlowState;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.group.AppearanceGroup;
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
 * ノードの図形、ペイントなどを決定するためのrendering処理を提供する。
 * 
 */
public class NodeRendering implements VertexShapeFunction,
		VertexPaintFunction, VertexStrokeFunction, VertexStringer,
		VertexFontFunction, VertexIconFunction {

	/**
	 * Loaded from a relative file path, so it resolves against the working directory.
	 */
	public static final ImageIcon FLAG_IMAGE = new ImageIcon(
			"img/node/flag.png");

	/**
	 * Public so that NodeShape fills its small icons with the same colour as unpicked nodes.
	 */
	public static final Color FILLPAINT = new Color(0, 120, 120);
	private static final Color PICKED_FILLPAINT = new Color(100, 200, 100);
	private static final Color PICKED_FILLPAINT_LIGHT = new Color(0, 180, 160);
	private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	private static final Stroke DEFAULT_STROKE = new BasicStroke(1.0f);
	private static final Stroke BOLDSTROKE = new BasicStroke(5);
	private static final Stroke BOLDSTROKE2 = new BasicStroke(3);

	private FlowState pickedState;

	/**
	 * コンストラクタ.
	 * 
	 * @param pickedState
	 */
	public NodeRendering(FlowState pickedState) {
		this.pickedState = pickedState;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * edu.uci.ics.jung.graph.decorators.VertexShapeFunction#getShape(edu.uci
	 * .ics.jung.graph.Vertex)
	 */
	public Shape getShape(Vertex v) {
		// The cast assumes every vertex is a FlowNode; any other vertex throws ClassCastException.
		FlowNode node = (FlowNode) v;
		AppearanceGroup group = node.getModel().getProperty()
				.getAppearanceGroup();
		// A group, when present, overrides the model's own shape for every node that belongs to
		// it.
		if (group == null) {
			return node.getModel().getShape();
		}
		return group.getShape();
	}

	public Shape getGlassShape(Vertex v) {
		FlowNode node = (FlowNode) v;
		AppearanceGroup group = node.getModel().getProperty()
				.getAppearanceGroup();
		if (group == null) {
			return node.getModel().getGlassShape();
		}
		return group.getGlassShape();
	}

	public Icon getIcon(ArchetypeVertex v) {
		FlowNode node = (FlowNode) v;
		AppearanceGroup group = node.getModel().getProperty()
				.getAppearanceGroup();

		Icon icon;
		if (group == null) {
			icon = node.getModel().getIcon();
		} else {
			icon = group.getIcon();
		}
		return colorIcon(icon, v);
	}

	public Icon getSmallIcon(Vertex v) {
		FlowNode node = (FlowNode) v;
		AppearanceGroup group = node.getModel().getProperty()
				.getAppearanceGroup();

		Icon icon;
		if (group == null) {
			icon = node.getModel().getSmallIcon();
		} else {
			icon = group.getSmallIcon();
		}
		return colorIcon(icon, v);
	}

	/**
	 * A null icon returns null instead of being wrapped. A picked vertex gets a new yellow
	 * ColorMaskedIcon at strength 0.3 on every call, and an unpicked one gets the icon as is.
	 */
	private Icon colorIcon(Icon icon, ArchetypeVertex v) {
		if (icon == null) {
			return null;
		}
		if (pickedState.isPicked(v)) {
			return new ColorMaskedIcon(icon, Color.YELLOW, 0.3f);
		} else {
			return icon;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * edu.uci.ics.jung.graph.decorators.VertexPaintFunction#getDrawPaint(edu
	 * .uci.ics.jung.graph.Vertex)
	 */
	public Paint getDrawPaint(Vertex v) {
		// Pinned nodes get a light gray outline, drawn with the width-3 stroke from getStroke. All
		// other nodes get a fully transparent colour, so no border shows.
		if (pickedState.isPinNode((FlowNode) v)) {
			return Color.LIGHT_GRAY;
		} else {
			return TRANSPARENT;
		}

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * edu.uci.ics.jung.graph.decorators.VertexStrokeFunction#getStroke(edu.
	 * uci.ics.jung.graph.Vertex)
	 */
	public Stroke getStroke(Vertex v) {
		if (pickedState.isPinNode((FlowNode) v)) {
			return BOLDSTROKE2;
		} else {
			return DEFAULT_STROKE;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * edu.uci.ics.jung.graph.decorators.VertexPaintFunction#getFillPaint(edu
	 * .uci.ics.jung.graph.Vertex)
	 */
	public Paint getFillPaint(Vertex v) {
		// Only the picked state matters here; pinning changes the outline, not the fill.
		if (pickedState.isPicked(v)) {
			return PICKED_FILLPAINT;
		} else {
			return FILLPAINT;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see edu.uci.ics.jung.graph.decorators.VertexStringer#getLabel(edu.uci
	 * .ics.jung.graph.ArchetypeVertex)
	 */
	public String getLabel(ArchetypeVertex v) {
		// The model's title is used directly as the label.
		return ((FlowNode) v).getModel().getTitle();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * edu.uci.ics.jung.graph.decorators.VertexFontFunction#getFont(edu.uci.
	 * ics.jung.graph.Vertex)
	 */
	public Font getFont(Vertex v) {
		// Every vertex uses the same code font from Prefs.
		return Prefs.CODE_FONT;
	}

}

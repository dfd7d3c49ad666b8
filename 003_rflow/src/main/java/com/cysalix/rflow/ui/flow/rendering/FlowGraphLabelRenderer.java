/*
 * Draws vertex labels as plain text with no icon and no focus border, switching to the
 * picked-vertex colour when a vertex is selected.
 */
package com.cysalix.rflow.ui.flow.rendering;

import com.cysalix.rflow.core.flow.FlowState;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.DefaultGraphLabelRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;

/**
 * ラベル表示用クラス。
 */
public class FlowGraphLabelRenderer extends DefaultGraphLabelRenderer  {
	public FlowGraphLabelRenderer(FlowState state) {
		super(Color.BLUE, Color.CYAN, false);
		setIcon(null);
		setBorder(noFocusBorder);
	}


	/**
	 * ラベル文字描画処理
	 */
	public Component getGraphLabelRendererComponent(JComponent vv, Object value, Font font, boolean isSelected, Vertex v) {
		// The same component is returned for every label, so foreground, background, font and
		// value are reset on each call.
		setForeground(isSelected ? pickedVertexLabelColor : vv.getForeground());
		setBackground(vv.getBackground());

		setFont(font != null ? font : vv.getFont());
		setValue(value);
		return this;
	}
}

/*
 * JTextArea used as a vertex label renderer that lays label text out on one line, or over two
 * wrapped rows when it is wide. Each call restyles the same component and returns it. Edge labels
 * get null from this renderer, and edge label rotation is always reported as off.
 */
package com.cysalix.rflow.ui.flow.rendering;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.GraphLabelRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * 複数行のラベルのレンダリングを行うクラス
 */
@Deprecated
public class MultiLineGraphLabelRenderer extends JTextArea implements GraphLabelRenderer {

	/**
	 * {@link MultiLineGraphLabelRenderer}を構築する
	 */
	public MultiLineGraphLabelRenderer() {
		super();
		// The area is transparent, borderless, non-focusable and read-only, so only its text shows
		// when it is painted as a label.
		setOpaque(false);
		setBorder(null);
		setFocusable(false);
		setEditable(false);
	}

	@Override
    public Dimension getPreferredSize() {
		return super.getPreferredSize();
	}
	
	@Override
	public Component getGraphLabelRendererComponent(
		JComponent jComp,
		Object value,
		Font font,
		boolean isSelected,
		Vertex vertex)
	{
        setForeground(isSelected ? Color.BLUE : jComp.getForeground());
        setBackground(jComp.getBackground());
        setFont(font != null ? font : jComp.getFont());
        
        // Wrapping is switched off before measuring, so that the preferred width reflects the
        // whole text on one line rather than the previous call's wrapped layout.
        setLineWrap(false);
        setText(value == null ? "" : value.toString());
        // ノードの幅を超える場合は2行に折り返す
        if (this.getPreferredSize().width > 64) {
            setLineWrap(true);
        	setRows(2);
        } else {
        	// Zero rows lets the height follow the text itself.
        	setRows(0);
        }
 
        return this;
	}

	public Component getGraphLabelRendererComponent(JComponent jComp, Object value,
			Font font, boolean isSelected, Edge e) {
		// Edge labels are not rendered by this class.
		return null;
	}

	public boolean isRotateEdgeLabels() {
		return false;
	}

	public void setRotateEdgeLabels(boolean rotate) {
	}
	
}

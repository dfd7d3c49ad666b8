/*
 * Renders each node title as centred, wrapped text of a few lines, cut short with "..." when it
 * does not fit. One JTextPane is reused for every node. Each call sets colours and font, replaces
 * the document text, and takes the line count and width from the node's model. It then sizes
 * itself to that box in getPreferredSize and trims by probing offsets with viewToModel. A custom
 * editor kit gives text views no minimum width, so lines can break inside long words.
 */
package com.cysalix.rflow.ui.flow.rendering;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.ui.flow.FlowViewer;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.GraphLabelRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * JTextPane を使用し折り返しラベル描画用のJung表示クラス
 * 複数行、折り返しで文を表示することができる
 */
public class TextPaneGraphLabelRenderer extends JTextPane implements GraphLabelRenderer {
	/** 無効ノードの選択色 */
	private static final Color DISABLED_SELECTED = new Color( 134, 134, 211);

	/** ラベルの行数 */
	private int lineCount = 2;

	/** ラベル描画用文字の横幅 */
	private int width = 100;

	/**
	 * コンストラクタ
	 */
	public TextPaneGraphLabelRenderer() {
		super();
		setOpaque( false);
		setBorder( null);
		setFocusable( false);
		setEditable( false);
		setSize( 64, 1000); // Hidden height
		setEditorKit( new WrapEditorKit());
	}

	/**
	 * 事前サイズ計算
	 * ノードの領域計算はこのサイズを使用する
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension superSize = super.getPreferredSize();

		int maxWidth = width;
		FontMetrics fm = getFontMetrics( getFont());

		// Resizing here is a side effect the trimming relies on, since viewToModel then works on
		// this width and lineCount font lines.
		this.setSize( maxWidth, fm.getHeight() * lineCount);

		superSize.width = Math.min( superSize.width, width);
		// For a font height of 15 and two lines, the height is capped at 30 and the width at the
		// model's title width.
		superSize.height = Math.min( superSize.height, fm.getHeight() * lineCount);
		return superSize;
	}


	/**
	 * ラベル文字描画処理
	 */
	public Component getGraphLabelRendererComponent(JComponent vv, Object value, Font font, boolean isSelected, Vertex v) {
		FlowViewer viewer = (FlowViewer)vv;
		FlowNode node = (FlowNode)v;

		// 選択、選択エリアにあるとき
		if( isSelected || viewer.getPickedState().isRectangleSelectionNode(node)) {
			// Selected or rectangle-selected nodes get blue text, or DISABLED_SELECTED when
			// disabled; all others get black, or grey when disabled.
			setForeground(node.getModel().isDisabled() ? DISABLED_SELECTED : Color.BLUE);
		} else {
			setForeground(node.getModel().isDisabled() ? Color.GRAY: Color.BLACK);
		}

		setFont(font != null ? font : vv.getFont());

		String text = value == null ? "" : value.toString();
		AbstractDocument doc = (AbstractDocument)getDocument();
		try {
			doc.replace( 0, doc.getLength(), text, null);
		} catch( BadLocationException e) {
		}

		// 文字は中心寄せ
		SimpleAttributeSet attr = new SimpleAttributeSet();
		attr.addAttribute( StyleConstants.Alignment,StyleConstants.ALIGN_CENTER);
		attr.addAttribute( StyleConstants.Foreground,getForeground());
		attr.addAttribute( StyleConstants.LineSpacing,new Float(0));
		// Alignment, colour and zero line spacing are applied together. Passing true replaces the
		// attributes left from the previous node.
		setParagraphAttributes( attr, true);

		lineCount = node.getModel().getTitleLineCount();
		// These must be set before getPreferredSize below, which sizes the pane from them.
		width = node.getModel().getTitleWidth();

		// 長すぎればトリムして、折り返しだけでは足りなければ最後にドットを付け加え
		Dimension size = getPreferredSize();
		// The offset under the bottom-right corner of the last allowed line is less than the text
		// length only when text runs past that line.
		if ( viewToModel( new Point(width, size.height - 2)) < doc.getLength()){
			int trimLength = SwingUtilities.computeStringWidth( getFontMetrics( getFont()), "...") + 2;

			Point endPoint = new Point( width - trimLength, size.height-2);
			// This is the offset on the last line that leaves room for "..." plus 2 pixels; the
			// text is cut there and the dots appended.
			int lastOffset = viewToModel( endPoint);
			String temp = text.substring( 0, lastOffset);

			temp += "...";
			try {
				doc.replace( 0, doc.getLength(), temp, null);
			} catch( BadLocationException e) {
			}
			// それでもさらにあふれる場合
			if ( viewToModel( new Point(width, size.height - 2)) < doc.getLength()){
				// One more character is dropped, only once, if the shortened text still overflows.
				String temp2 = text.substring( 0, lastOffset - 1);
				temp2 += "...";
				try {
					doc.replace( 0, doc.getLength(), temp2, null);
				} catch( BadLocationException e) {
				}
			}
		}

		return this;
	}

	/**
	 * エッジへの描画時表示。エッジ表示は無いので無し。
	 */
	public Component getGraphLabelRendererComponent(JComponent vv, Object value, Font font, boolean isSelected, Edge e) {
		return null;
	}

	/**
	 * エッジへの描画時回転。エッジ表示は無いので無し。
	 */
	public boolean isRotateEdgeLabels() {
		return false;
	}

	/** エッジへの描画時回転。エッジ表示は無いので無し。 */
	public void setRotateEdgeLabels(boolean rotateEdgeLabels) {
	}

	private static class WrapEditorKit extends StyledEditorKit {
		private ViewFactory defaultFactory = new WrapFactory();

		public ViewFactory getViewFactory() {
			return defaultFactory;
		}

	}

	private static class WrapFactory implements ViewFactory {

		public View create( Element elem) {
			String kind = elem.getName();
			if( kind != null) {
				if ( kind.equals( AbstractDocument.ContentElementName)) {
					// Content runs get the wrapping label view and the other named kinds get the
					// standard Swing views. Unnamed or unknown elements fall back to LabelView.
					return new WrapLabelView( elem);
				} else if ( kind.equals( AbstractDocument.ParagraphElementName)) {
					return new ParagraphView( elem);
				} else if ( kind.equals( AbstractDocument.SectionElementName)) {
					return new BoxView( elem, View.Y_AXIS);
				} else if ( kind.equals( StyleConstants.ComponentElementName)) {
					return new ComponentView( elem);
				} else if ( kind.equals( StyleConstants.IconElementName)) {
					return new IconView( elem);
				}
			}
			return new LabelView( elem);
		}

	}

	private static class WrapLabelView extends LabelView {
		public WrapLabelView( Element elem) {
			super( elem);
		}
		public float getMinimumSpan( int axis) {
			switch( axis) {
			case View.X_AXIS:
				// A zero minimum width along X lets ParagraphView break a run at any point, so a
				// word wider than the title width still wraps.
				return 0;
			case View.Y_AXIS:
				return super.getMinimumSpan( axis);
			default:
				throw new IllegalArgumentException( "Invalid axis: " + axis);
			}
		}
	}
}

/*
 * Turns each FlowNode into what JUNG needs to draw it: shape, outline paint and stroke, fill,
 * label, font and icon. Every method casts the vertex to FlowNode and mostly delegates to the
 * node's model. It passes along view state from the shared FlowState (roll-over, highlight, task
 * highlight) and SubflowState (picks, active nodes, rectangle selection, connect target). An
 * appearance group on the node's property, when set, replaces the model's shape and glass shape.
 */
package com.cysalix.rflow.ui.flow.rendering;

import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.node.group.AppearanceGroup;
import com.cysalix.rflow.ui.base.Prefs;
import com.cysalix.rflow.ui.common.component.ColorMaskedIcon;
import com.cysalix.rflow.ui.util.UIUtility;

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
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class NodeRendering implements
			VertexShapeFunction,
			VertexPaintFunction,
			VertexStrokeFunction,
			VertexStringer,
			VertexFontFunction, VertexIconFunction {

	public static final ImageIcon FLAG_IMAGE_INVALID = FileResource.getIcon("img/node/flag.png");
	/**
	 * The plain flag icon with a red mask laid over it at half strength.
	 */
	public static final ImageIcon FLAG_IMAGE_VALID = new ColorMaskedIcon(FLAG_IMAGE_INVALID, Color.RED, 0.5f);

	/** 塗りつぶし色 */
	public static final Color FILLPAINT = new Color( 0, 120, 120);
	/** 選択状態の塗りつぶし色 */
	public static final Color PICKED_FILLPAINT = new Color( 100,200, 100);
	/** 選択状態の塗りつぶし色 */
	public static final Color PICKED_FILLPAINT_LIGHT = new Color( 0,180, 160);
	/** 透明 */
	public static final Color TRANSPARENT = new Color(0,0,0,0);

	public static final Stroke DEFAULT_STROKE = new BasicStroke(1.0f);
	public static final Stroke BOLDSTROKE = new BasicStroke(2.5f);
	public static final Font BOLD_FONT;
	static
	{
		// Same face and size as the code font, only bold.
		BOLD_FONT = new Font( Prefs.CODE_FONT.getName(), Font.BOLD, Prefs.CODE_FONT.getSize() );
	}

	/** ノード状態 */
	private FlowState state;
	/** サブフロー状態 */
	private SubflowState subflowState;

	/** コンストラクタ。 */
	public NodeRendering(FlowState state) {
		// Creates a new SubflowState of its own, shared with no other object.
		this( state, new SubflowState());
	}

	/** コンストラクタ。 */
	public NodeRendering(FlowState state, SubflowState subflowState) {
		this.state=state;
		this.subflowState=subflowState;
	}

	/**
	 * ノードコンポーネントの取得
	 *
	 * @param v ノード
	 * @return コンポーネント
	 */
	public Component getComponent( FlowNode v){
		// The model builds the component from two flags: whether the subflow state has the node
		// picked, and whether the flow state marks it as rolled over.
		return v.getModel().getComponent( subflowState.isPicked(v), state.isRollOverNode(v));
	}

	/*
	 * 外観グループがあればその形状を、無ければノードモデルの形状を返す。
	 */
	public Shape getShape(Vertex v) {
		// Every vertex drawn must be a FlowNode; any other vertex type throws ClassCastException
		// at this cast.
		FlowNode fv = (FlowNode)v;
		AppearanceGroup group = fv.getProperty().getAppearanceGroup();
		if( group == null) {
			return fv.getModel().getShape();
		} else {
			return group.getShape();
		}
	}

	/**
	 * ガラス形状の取得
	 *
	 * @param v ノード
	 * @return ガラス形状
	 */
	public Shape getGlassShape( Vertex v){
		FlowNode fv = (FlowNode)v;
		AppearanceGroup group = fv.getProperty().getAppearanceGroup();
		if( group == null) {
			return fv.getModel().getGlassShape();
		} else {
			return group.getGlassShape();
		}

	}

	/** ノードのアイコン表示色変更 */
	public Icon getIcon(ArchetypeVertex v) {
		return colorIcon( ((FlowNode)v).getIcon(), v);
	}

	/** ノードのスモールアイコン表示色変更 */
	public Icon getSmallIcon(Vertex v) {
		return colorIcon( ((FlowNode)v).getSmallIcon(), v);
	}

	/* ノードを薄色にしたりする */
	private Icon colorIcon( Icon icon, ArchetypeVertex v) {
		// A node without an icon yields null before any tinting.
		if( icon == null) {
			return null;
		}
		FlowNode node = (FlowNode)v;

		// disabledイメージを塗る
		if (node.getModel().isDisabled()){
			if( icon instanceof ImageIcon) {
				Image image = ((ImageIcon)icon).getImage();
				// A disabled node gets a greyed copy of its image; icons that are not ImageIcon
				// skip this step.
				icon = new ImageIcon(UIUtility.createDisabledImage(image, 70));
			}
		}

		// Highlight and active state are checked before selection, so a node that is both
		// highlighted and picked gets the blue 0.15 mask, not the yellow one.
		if( state.isHighlightNode(node) || subflowState.isActiveNode(node)) {
			return new ColorMaskedIcon( icon, Color.BLUE, 0.15f);
		}
		if( isNodeSelectionColor(node)) {
			// Disabled nodes get a lighter yellow mask, 0.2 instead of 0.3, over their greyed
			// image.
			return new ColorMaskedIcon( icon, Color.YELLOW, node.getModel().isDisabled() ? 0.2f: 0.3f);
		}
		return icon;
	}

	/* ノード枠線の色設定部。ノードの種類によって色を変える */
	public Paint getDrawPaint(Vertex v) {
		return ((FlowNode)v).getModel().getDrawPaint(subflowState.isPicked(v));
	}

	/** 枠線の描画 */
	public Stroke getStroke(Vertex v) {
		return ((FlowNode)v).getModel().getStroke();
	}

	/* ノード内部色設定部。 */
	public Paint getFillPaint(Vertex v) {
		FlowNode node = (FlowNode)v;
		// The two flags follow the same rules as the yellow and blue icon masks, so a node's fill
		// and icon tint agree.
		return node.getModel().getFillPaint( isNodeSelectionColor(node)
				, state.isHighlightNode(node) || subflowState.isActiveNode(node));
	}


	public String getLabel(ArchetypeVertex v) {
		return ((FlowNode)v).getTitle();
	}

	public Font getFont(Vertex v) {
		// Every node uses the plain code font; BOLD_FONT is not returned here.
		return Prefs.CODE_FONT;
	}

	/** 選択状態時の色を使うべきノードかを判定 */
	private boolean isNodeSelectionColor(FlowNode node){
		// The connect target is matched by identity, not by equals.
		return subflowState.isPicked(node)
		       || state.isTaskHighlightNode(node)
		       || subflowState.isRectangleSelectionNode(node)
		       || subflowState.getConnectTargetNode() == node
		       ;
	}

}

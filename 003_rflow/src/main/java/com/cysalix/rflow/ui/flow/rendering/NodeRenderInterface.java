package com.cysalix.rflow.ui.flow.rendering;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.ui.flow.FlowViewer;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * ノード描画用インターフェース。
 */
public interface NodeRenderInterface {

	/** グループが同じもの、を判定するための機能名称の取得。 */
	String getFunctionForGroup();

	/** アイコンの取得 */
	Icon getIcon();

	/** スモールアイコンの取得 */
	Icon getSmallIcon();

	/** 形の取得 */
	Shape getShape();

	/** Glass領域の取得 */
	Shape getGlassShape();

	/**ノードの枠線描画色の取得 */
	Paint getDrawPaint(boolean isPicked);

	/** ノード枠線線種の取得 */
	Stroke getStroke();

	/** ノードの塗り描画色の取得  */
	Paint getFillPaint(boolean selection, boolean active);

	/** ノードの表示コンポーネントの取得 */
	Component getComponent(boolean isPicked, boolean isRoll);
	
	/** 通常は何もしない。特殊なノードは表示を変える */
	void paintOnRollOver( FlowRenderer flowRenderer, Graphics2D g2, int x, int y);

	/** タイトル行数の取得 */
	int getTitleLineCount();

	/** タイトルの横幅の取得 */
	int getTitleWidth();

	/**
	 * タイトル初めの矩形情報の取得
	 *
	 * @param label ラベルの幅、高さ取得用ラベルコンポーネント。
	 * @param region 全体の矩形情報
	 * @param x ノードの位置x
	 * @param y ノードの位置y
	 * @return 矩形情報.ミドルクリック時のタイトル矩形として使用。
	 *                   toString()の結果が空ならタイトル矩形無しとする。
	 */
	Rectangle getTitleRectangle( Component label, Rectangle2D region, int x, int y);

	/**
	 * ブレークポイント矩形の取得
	 * @param x
	 * @param y
	 * @return ブレークポイント矩形
	 */
	Rectangle getBreakpointRectangle(int x, int y);

	/** マウスイベント */
	boolean mousePressed(FlowViewer viewer, FlowNode node, Point point);

	/** マウスイベント */
	boolean mouseClicked(FlowViewer viewer, FlowNode node, Point point);

	/** マウスイベント */
	boolean mouseEntered(FlowNode node);

	/** マウスイベント */
	boolean mouseExited(FlowNode node);
}

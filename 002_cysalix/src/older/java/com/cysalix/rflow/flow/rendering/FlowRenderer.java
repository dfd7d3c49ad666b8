package com.cysalix.rflow.flow.rendering;

import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.flow.FlowError;
import com.cysalix.rflow.flow.FlowState;
import com.cysalix.rflow.flow.model.FlowNode;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.utils.Pair;
import edu.uci.ics.jung.visualization.PluggableRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * フローグラフの描画を担当。
 */
public class FlowRenderer extends PluggableRenderer {

	//-------------------------------------------------------------------------
	// ローカル変数
	//-------------------------------------------------------------------------

	private FlowState rootState;

	private NodeRendering nodeRendering;
	private EdgeRendering edgeRendering;

	/**
	 * Filled by drawSimpleEdge, where an arrow-only edge is stored with a null shape. The getters
	 * hand out both collections live, and clearArrowOnlyEdges empties only the set, leaving
	 * edgeShapes untouched.
	 */
	private Map<Edge, Shape> edgeShapes = new HashMap<Edge, Shape>();
	private Set<Edge> arrowOnlyEdges = new HashSet<Edge>();

	//-------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------

	public FlowRenderer(FlowState state) {
		this.rootState = state;

		nodeRendering = new NodeRendering(state);
		setVertexShapeFunction(nodeRendering);
		setVertexStrokeFunction(nodeRendering);
		setVertexPaintFunction(nodeRendering);
		setVertexStringer(nodeRendering);
		setVertexFontFunction(nodeRendering);
		setVertexIconFunction(nodeRendering);

		edgeRendering = new EdgeRendering(state);
		setEdgePaintFunction(edgeRendering);
		setEdgeShapeFunction(edgeRendering);
		setEdgeStrokeFunction(edgeRendering);

		setGraphLabelRenderer(new FlowGraphLabelRenderer(rootState));
	}

	//-------------------------------------------------------------------------
	// 公開メソッド
	//-------------------------------------------------------------------------

	public void clearArrowOnlyEdges() {
		this.arrowOnlyEdges.clear();
	}

	public Set<Edge> getArrowOnlyEdges() {
		return arrowOnlyEdges;
	}

	public Map<Edge, Shape> getEdgeShapes() {
		return edgeShapes;
	}

	public NodeRendering getNodeRendering() {
		return nodeRendering;
	}

	public EdgeRendering getEdgeRendering() {
		return edgeRendering;
	}

	//-------------------------------------------------------------------------
	// オーバーライド
	//-------------------------------------------------------------------------

	/**
	 * Draws the edge body between the glass shapes of its endpoints,
	 * its arrow and its label. Edges too short to draw are recorded
	 * as arrow-only edges.
	 * @param g
	 * @param e
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	protected void drawSimpleEdge(Graphics2D g, Edge e,
			int x1, int y1, int x2, int y2) {
		Pair endpoints = e.getEndpoints();
		Vertex v1 = (Vertex) endpoints.getFirst();
		Vertex v2 = (Vertex) endpoints.getSecond();
		boolean isLoop = v1.equals(v2);
		Shape s2 = vertexShapeFunction.getShape(v2);
		Shape edgeShape = edgeShapeFunction.getShape(e);

		boolean edgeHit = true;
		boolean arrowHit = true;

		Rectangle deviceRectangle = null;
		if (screenDevice != null) {
			Dimension d = screenDevice.getSize();
			// A component that has not been laid out yet reports a zero size, so its preferred
			// size is used and the visibility test still has an area.
			if (d.width <= 0 || d.height <= 0) {
				d = screenDevice.getPreferredSize();
			}
			deviceRectangle = new Rectangle(0, 0, d.width, d.height);
		}

		AffineTransform xform = AffineTransform.getTranslateInstance(x1, y1);

		if (isLoop) {
			// this is a self-loop. scale it to the size of the vertex
			// it decorates
			Rectangle2D s2Bounds = s2.getBounds2D();
			// The loop is scaled by the vertex's own bounds, so a 22x22 shape gives a loop 22
			// pixels wide and high.
			xform.scale(s2Bounds.getWidth(), s2Bounds.getHeight());
			// in case edge.transform is identity, at least make the loop
			// appear near the vertex, not in the center
			xform.translate(0, -edgeShape.getBounds2D().getWidth() / 2);
		} else {
			// this is a normal edge. Rotate it to the angle between
			// vertex endpoints, then scale it to the distance between
			// the vertices
			float dx = x2 - x1;
			float dy = y2 - y1;
			float thetaRadians = (float) Math.atan2(dy, dx);
			xform.rotate(thetaRadians);
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			// The shape is treated as unit length along x. Rotating and then scaling by the
			// distance maps it onto the segment; for (0,0)-(30,40) the angle is about 0.93 rad and
			// the length 50.
			xform.scale(dist, 1.0);
		}

		edgeShape = xform.createTransformedShape(edgeShape);
		edgeHit = viewTransformer.transform(edgeShape).intersects(deviceRectangle);

		if (edgeHit == true) {
			Paint oldPaint = g.getPaint();

			// Both glass shapes are moved to their vertex positions so the edge can be cut where
			// it leaves the source glass and where it enters the destination glass.
			Shape destVertexShape = nodeRendering.getGlassShape(v2);
			AffineTransform destXf =
				AffineTransform.getTranslateInstance(x2, y2);
			destVertexShape = destXf.createTransformedShape(destVertexShape);

			// 頂点の描画スペースに起点/終点の影響が及ばないようにする
			Shape srcVertexShape = nodeRendering.getGlassShape(v1);
			AffineTransform srcXf =
				AffineTransform.getTranslateInstance(x1, y1);
			srcVertexShape = srcXf.createTransformedShape(srcVertexShape);

			AffineTransform srcAt;
			if (edgeShape instanceof GeneralPath) {
				srcAt = getReverseArrowTransform((GeneralPath) edgeShape,
						srcVertexShape, !isLoop);
			} else {
				srcAt = getReverseArrowTransform(new
						GeneralPath(edgeShape), srcVertexShape, !isLoop);
			}
			// A null transform draws nothing and records nothing for this edge.
			if (srcAt == null) return;

			if (srcAt.isIdentity()) {
				// there was no intersection or some other problem with
				// finding the intersection of the edge shape and the vertex
				// shape, so draw only the arrow
				arrowOnlyEdges.add(e);
				edgeShapes.put(e, null);
				return;
			}

			// (xx1, yy1) is where the edge leaves the source glass shape, and (xx2, yy2) below is
			// where it reaches the destination one. Both are truncated to int.
			int xx1 = (int) srcAt.getTranslateX();
			int yy1 = (int) srcAt.getTranslateY();

			// 頂点の矢印/ラベル描画に影響が出ないようにする
			AffineTransform at;
			if (edgeShape instanceof GeneralPath) {
				at = getArrowTransform((GeneralPath) edgeShape, destVertexShape);
			} else {
				at = getArrowTransform(new GeneralPath(edgeShape), destVertexShape);
			}
			if (at == null) return;

			int xx2 = (int) at.getTranslateX();
			int yy2 = (int) at.getTranslateY();

			// if the shortened edge points the other way than the
			// original one, the glass shapes overlap: draw only the arrow
			int dx = x2 - x1;
			int dy = y2 - y1;
			int dxx = xx2 - xx1;
			int dyy = yy2 - yy1;

			// Compares the signs of the original and clipped directions on each axis. An axis
			// whose component is zero in either direction is ignored. Example: x1=0 and x2=20, but
			// clipping gives xx1=25 and xx2=15, so dx=20 and dxx=-10 differ and only the arrow is
			// drawn.
			if ((((dx > 0 ? 1 : 0) ^ (dxx > 0 ? 1 : 0)) != 0 && dx != 0 && dxx != 0) ||
					(((dy > 0 ? 1 : 0) ^ (dyy > 0 ? 1 : 0)) != 0 && dy != 0 && dyy != 0)) {
				arrowOnlyEdges.add(e);
				edgeShapes.put(e, null);
				return;
			}

			//-----------------------------------
			// エッジ本体を描画
			//-----------------------------------

			AffineTransform spacedTrans = AffineTransform.getTranslateInstance(xx1, yy1);
			float thetaRadians = (float) Math.atan2(dyy, dxx);
			spacedTrans.rotate(thetaRadians);
			// Recomputed from the clipped end points. The unit shape is fetched again because
			// edgeShape already holds the unclipped transform.
			float dist = (float) Math.sqrt(dxx * dxx + dyy * dyy);
			spacedTrans.scale(dist, 1.0);
			edgeShape = spacedTrans.createTransformedShape(edgeShapeFunction.getShape(e));
			// The stored shape is the clipped one, not the full edge.
			edgeShapes.put(e, edgeShape);

			Paint fill_paint = edgePaintFunction.getFillPaint(e);
			if (fill_paint != null) {
				g.setPaint(fill_paint);
				g.fill(edgeShape);
			}
			Paint draw_paint = edgePaintFunction.getDrawPaint(e);
			if (draw_paint != null) {
				g.setPaint(draw_paint);
				g.draw(edgeShape);
			}

			// 倍率が低すぎる場合は矢印とラベルを描画しない
			float scalex = (float) g.getTransform().getScaleX();
			float scaley = (float) g.getTransform().getScaleY();
			// Below 0.3 on either axis the arrow and the label are skipped.
			if (scalex < 0.3 || scaley < 0.3) return;

			if (edgeArrowPredicate.evaluate(e)) {
				// The arrow is drawn only if the destination glass shape is on screen, even when
				// the body is.
				arrowHit = viewTransformer.transform(destVertexShape).intersects(deviceRectangle);
				if (arrowHit == true) {
					//-----------------------------------
					// 矢印を描画
					//-----------------------------------
					Shape arrow = edgeArrowFunction.getArrow(e);
					arrow = at.createTransformedShape(arrow);
					g.fill(arrow);
				}
			}

			// With no draw paint the arrow was filled in the fill paint or the caller's paint, and
			// the caller's paint is put back before the label.
			if (draw_paint == null) {
				g.setPaint(oldPaint);
			}

			//-----------------------------------
			// ラベルの描画
			//-----------------------------------

			String label = edgeStringer.getLabel(e);
			if (label != null) {
				// The label is placed from the vertex centres, not the clipped end points.
				labelEdge(g, e, label, x1, x2, y1, y2);
			}

			g.setPaint(oldPaint);
		}
	}

	/**
	 * Fills a translucent background behind the label of the vertex
	 * <code>v</code> at screen coordinates <code>(x, y)</code>.
	 * @param g the Graphics to render onto
	 * @param v the vertex
	 * @param x the X coordinate of the vertex
	 * @param y the Y coordinate of the vertex
	 */
	public void paintVertexSpaces(Graphics2D g, Vertex v, int x, int y) {
		paintVertexLabelSpace(g, v, x, y);
	}

	private void paintVertexLabelSpace(Graphics2D g, Vertex v, int x, int y) {
		String label = vertexStringer.getLabel(v);
		if (label != null) {
			Component component =
				prepareRenderer(graphLabelRenderer, label,
						getPickedKey().isPicked(v), v);
			Dimension d = component.getPreferredSize();
	
			int h_offset;
			int v_offset;
			if (centerVertexLabel == true) {
				h_offset = -d.width/2;
				v_offset = -d.height/2;
			} else {
				Rectangle2D bounds = vertexShapeFunction.getShape(v).getBounds2D();
				h_offset = -(int)d.getWidth()/2;
				v_offset = (int)(bounds.getHeight()/2);
			}
			// Half-transparent white behind the label. Offsets follow labelVertex but use the
			// vertex shape's bounds rather than the glass shape's.
			g.setColor(new Color(1f, 1f, 1f, 0.5f));
			g.fillRect(x + h_offset, y + v_offset, d.width, d.height);
		}
	}

	/**
	 * Draws the label for the vertex {@code v} at screen
	 * coordinates {@code (x, y)} on the graphics context {@code g},
	 * followed by its cache, error and lock-on marks.
	 * @param g the Graphics to render onto
	 * @param v the vertex rendered
	 * @param label the label rendered for {@code v}
	 * @param x the X coordinate of the vertex
	 * @param y the Y coordinate of the vertex
	 */
	@Override
	protected void labelVertex(Graphics g, Vertex v, String label, int x, int y) {
		Component component =
			prepareRenderer(graphLabelRenderer, label,
					getPickedKey().isPicked(v), v);
		Dimension d = component.getPreferredSize();

		int h_offset;
		int v_offset;
		if (centerVertexLabel == true) {
			h_offset = -d.width/2;
			v_offset = -d.height/2;
		} else {
			Rectangle2D bounds = nodeRendering.getGlassShape(v).getBounds2D();
			h_offset = -(int)d.getWidth()/2;
			// With the 40x50 glass shape this gives (50 - 20) / 2 = 15 pixels below the centre.
			v_offset = (int)((bounds.getHeight() - 10 - 10)/2);
		}
		rendererPane.paintComponent(g, component, screenDevice,
				x + h_offset, y + v_offset, d.width, d.height, true);

		//-----------------------------------
		// 付加情報の割り込み描画
		//-----------------------------------

		if (((FlowNode) v).isCacheData() == true) {
			// キャッシュの有効性表示
			// スケール変更に追随して変化してほしい。そのためシェイプから算出
			Rectangle rect = vertexShapeFunction.getShape(v).getBounds();
			ImageIcon cacheIcon = ((FlowNode) v).getCacheData().isValid() ?
					NodeRendering.FLAG_IMAGE_VALID :
					NodeRendering.FLAG_IMAGE_INVALID;
			// Top-right corner: the icon's left edge sits 5 pixels left of the shape's right edge,
			// and its bottom 5 pixels below the shape's top.
			cacheIcon.paintIcon(screenDevice, g,
					x + rect.width / 2 - 5,
					y - rect.height / 2 - cacheIcon.getIconHeight() + 5);
		}

		Set<FlowError> errors = rootState.getError((FlowNode) v);
		// A null set means no errors; an empty set still paints the error mark.
		if (errors != null) {
			paintError(g, v, x, y);
		}

		//ロックオンをかける
		if (v.equals(rootState.getFlagNode())) {
			paintLockOn(g, v, x, y, Color.BLACK);
		} else if (rootState.getFlagBoxSet().contains(v)) {
			paintLockOn(g, v, x, y, Color.LIGHT_GRAY);
		}

		//実行中のノードを示す
		if (rootState.isExecutingNode((FlowNode) v)) {
			paintLockOn(g, v, x, y, Color.ORANGE);
		}
	}

	private void paintError(Graphics g, Vertex v, int x, int y) {
		Rectangle rect = vertexShapeFunction.getShape(v).getBounds();
		ImageIcon icon = FileResource.ERROR;
		icon.paintIcon(screenDevice, g,
				x + rect.width / 2 - icon.getIconWidth() / 2,
				y + rect.height / 2 - icon.getIconHeight() - 5);
	}

	/**
	 * ロックオン枠の線(太線)
	 */
	private static final Stroke LOCK_ON_STROKE = new BasicStroke(3.0F);

	/**
	 * ロックオン枠の描画
	 * @param v
	 */
	private void paintLockOn(Graphics g, Vertex v, int x, int y, Paint paint) {
		// Squares the glass bounds by growing the shorter side, then adds 5 per side. For the
		// 40x50 glass shape len is 5, the width grows to 50, and the frame becomes 60x60.
		Rectangle rect = nodeRendering.getGlassShape(v).getBounds();
		boolean isW = rect.width > rect.height;
		int len = Math.abs(rect.width - rect.height) / 2;
		rect.grow(isW ? 0 : len, isW ? len : 0);
		rect.grow(5, 5);
		rect.translate(x, y);

		Graphics2D g2d = (Graphics2D) g;
		//-----------------------------------
		//描画設定の取得
		//-----------------------------------
		Paint old_paint = g2d.getPaint();
		Stroke old_stroke = g2d.getStroke();

		//-----------------------------------
		//ペイントの指定
		//-----------------------------------
		g2d.setPaint(paint);
		g2d.setStroke(LOCK_ON_STROKE);

		//枠の描画
		paintLockOnPart(g2d, (int) rect.getMinX(), (int) rect.getMinY(), true, true);
		paintLockOnPart(g2d, (int) rect.getMinX(), (int) rect.getMaxY(), true, false);
		paintLockOnPart(g2d, (int) rect.getMaxX(), (int) rect.getMaxY(), false, false);
		paintLockOnPart(g2d, (int) rect.getMaxX(), (int) rect.getMinY(), false, true);

		//-----------------------------------
		//ペイント設定を元に戻す
		//-----------------------------------
		g2d.setPaint(old_paint);
		g2d.setStroke(old_stroke);
	}

	/**
	 * ロックオン枠の角の描画
	 * @param g
	 * @param x1
	 * @param y1
	 * @param h
	 * @param v
	 */
	private void paintLockOnPart(Graphics2D g, int x1, int y1, boolean h, boolean v) {
		// Each corner mark has two 5-pixel arms.
		int hOffset = 5;
		int vOffset = 5;
		if (!h) hOffset = hOffset * -1;
		if (!v) vOffset = vOffset * -1;

		GeneralPath path = new GeneralPath();
		path.moveTo(x1 + hOffset, y1);
		path.lineTo(x1, y1);
		path.lineTo(x1, y1 + vOffset);
		g.draw(path);
	}

	/**
	 * この方法は、エッジ・シェイプは有効な方向を持って無い場合に使用される。
	 * @param g
	 * @param e
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public void paintArrowOnlyEdge(Graphics2D g, Edge e, int x1, int y1, int x2, int y2) {
		// このエッジの矢印だけ描く
		// 2頂点間の角度を使用して矢印を回転させる
		float dx = x2 - x1;
		float dy = y2 - y1;
		float thetaRadians = (float) Math.atan2(dy, dx);

		// The arrow sits at the midpoint of the vertex centres, rotated to their direction; no
		// edge body is drawn.
		AffineTransform xform =
			AffineTransform.getTranslateInstance(x1+dx/2, y1+dy/2);
		xform.rotate(thetaRadians);
		Shape arrow = edgeArrowFunction.getArrow(e);
		arrow = xform.createTransformedShape(arrow);
		Paint oldPaint = g.getPaint();
		Paint draw_paint = edgePaintFunction.getDrawPaint(e);
		g.setPaint(draw_paint);
		g.fill(arrow);
		g.setPaint(oldPaint);
	}

	/**
	 * Splits the line at its midpoint into {@code left} and {@code right}.
	 * If the line is too short to split, {@code left} gets the whole line
	 * and {@code right} its end point.
	 * @param src
	 * @param left
	 * @param right
	 */
	protected void subdivide(Line2D src, Line2D left, Line2D right) {
		double x1 = src.getX1();
		double y1 = src.getY1();
		double x2 = src.getX2();
		double y2 = src.getY2();

		double mx = x1 + (x2 - x1) / 2;
		double my = y1 + (y2 - y1) / 2;

		// Below 1e-20 on both axes the line counts as a point. Example: (0,0)-(10,4) splits at
		// (5,2).
		if (Math.abs(mx - x1) < 1.0E-20 && Math.abs(my - y1) < 1.0E-20) {
			if (left != null) {
				left.setLine(x1, y1, x2, y2);
			}
			if (right != null) {
				right.setLine(x2, y2, x2, y2);
			}

		} else {
			if (left != null) {
				left.setLine(x1, y1, mx, my);
			}
			if (right != null) {
				right.setLine(mx, my, x2, y2);
			}
		}
	}

}

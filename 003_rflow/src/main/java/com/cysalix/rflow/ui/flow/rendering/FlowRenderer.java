/*
 * Draws flow graphs on top of JUNG's PluggableRenderer. Vertex and edge styling is delegated to a
 * NodeRendering and an EdgeRendering built from the same FlowState. Each edge is trimmed so that
 * it starts and ends on the outlines of its nodes' glass shapes. The trimmed shape is recorded in
 * edgeShapes, or the edge is marked in arrowOnlyEdges when the nodes leave no room for a line, so
 * other code can read both after a paint pass. paintVertex draws the node, then its label with
 * overlays, then comment and next-step decorations. Next-step nodes get blinking LockOn child
 * components that are created and removed as paints reveal state changes.
 */
package com.cysalix.rflow.ui.flow.rendering;

import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.flow.ErrorLevel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.node.NodeModel;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * PluggableRendererを継承した描画クラスです。
 */
public class FlowRenderer extends PluggableRenderer {
	/**
	 * Shared by every renderer instance and created lazily on first use by getDisabledErrorIcon.
	 */
	private static Icon disabledErrorIcon;
	
	/**
	 * Consulted during painting for error, flag, executing, next-step, roll-over and
	 * popped-comment status of nodes.
	 */
	private FlowState state;
	private NodeRendering nodeRendering;
	private EdgeRendering edgeRendering;

	/**
	 * Written by drawSimpleEdge for each visible edge it trims. An arrow-only edge is stored with
	 * a null value, so a present key does not guarantee a shape.
	 */
	private Map<Edge, Shape> edgeShapes = new HashMap<Edge, Shape>();
	/**
	 * drawSimpleEdge only adds to this set and never removes from it. Entries persist until
	 * clearArrowOnlyEdges is called, so callers must clear it before a repaint pass or edges that
	 * now have room keep their old mark.
	 */
	private Set<Edge> arrowOnlyEdges = new HashSet<Edge>();
	
	/**
	 * コンストラクタ。
	 * 
	 * @param state
	 * @param subflowState
	 */
	public FlowRenderer(FlowState state, SubflowState subflowState) {
		// One NodeRendering serves as all six vertex functions and one EdgeRendering as all three
		// edge functions, so their styling stays consistent. The label renderer is replaced so
		// that labels are produced by TextPaneGraphLabelRenderer.
		this.state = state;
		nodeRendering = new NodeRendering(state, subflowState);
		setVertexShapeFunction(nodeRendering);
		setVertexStrokeFunction(nodeRendering);
		setVertexPaintFunction(nodeRendering);
		setVertexStringer(nodeRendering);
		setVertexFontFunction(nodeRendering);
		setVertexIconFunction(nodeRendering);

		edgeRendering = new EdgeRendering(state, subflowState);
		setEdgePaintFunction(edgeRendering);
		setEdgeShapeFunction(edgeRendering);
		setEdgeStrokeFunction(edgeRendering);
		
		setGraphLabelRenderer(new TextPaneGraphLabelRenderer());
	}

	/**
	 * 矢印だけ表示すべきエッジを解除します。
	 */
	public void clearArrowOnlyEdges() {
		arrowOnlyEdges.clear();
	}
	
	/**
	 * 矢印だけ表示すべきエッジのセットを返します。始点と終点のノードの形が重なって線を引く余地がない場合は、エッジが矢印だけしか表示する必要がなくなります。
	 * 
	 * @return 矢印だけ表示すべきエッジのセット。
	 */
	public Set<Edge> getArrowOnlyEdges() {
		// Returns the live set rather than a copy, so callers see and can change the renderer's
		// own state.
		return arrowOnlyEdges;
	}
	
	/**
	 * エッジの矢印を除いた部分の形を返します。
	 * 
	 * @return エッジの形のマップ。
	 */
	public Map<Edge, Shape> getEdgeShapes() {
		// Returns the live map that drawSimpleEdge fills during painting.
		return edgeShapes;
	}
	
	/**
	 * ノードの描画を司るオブジェクトを返します。
	 * 
	 * @return ノードのレンダリングオブジェクトを返します。
	 */
	public NodeRendering getNodeRendering() {
		return nodeRendering;
	}

	/**
	 * エッジの描画を司るオブジェクトを返します。
	 * 
	 * @return エッジのレンダリングオブジェクトを返します。
	 */
	public EdgeRendering getEdgeRendering() {
		return edgeRendering;
	}

	/**
	 * フローの状態を返します。
	 * 
	 * @return 状態オブジェクトを返します。
	 */
	public FlowState getState() {
		return state;
	}

	/**
	 * ノードを描画します。どのように描画するかはvertexStringerやFlowStateに依存します。
	 * 
	 * @param graphics
	 * @param v
	 * @param x
	 * @param y
	 */
	@Override
	public void paintVertex(Graphics graphics, Vertex v, int x, int y) {
	    // このノードを出力すべきでない場合、出力しない
        if(!vertexIncludePredicate.evaluate(v)) return;
		// The visible area is the screen device's size, or its preferred size when it has not been
		// laid out yet (a zero width or height). This rectangle is used to skip nodes that are off
		// screen.
		Graphics2D g2d = (Graphics2D)graphics;
		Rectangle deviceRectangle = null;
		JComponent vv = screenDevice;
		if(vv != null) {
			Dimension d = vv.getSize();
			if(d.width <= 0 || d.height <= 0) {
				d = vv.getPreferredSize();
			}
			deviceRectangle = new Rectangle(0, 0, d.width, d.height);
		}

		Shape v_shape = vertexShapeFunction.getShape(v);
		AffineTransform xform = AffineTransform.getTranslateInstance(x, y);
		Shape shape = xform.createTransformedShape(v_shape);

		// The label rectangle is unioned into the node bounds, so a node whose shape is off screen
		// but whose label is visible is still painted.
		Rectangle labelRect = getLabelRect(v, x, y);
		Rectangle bounds = labelRect == null
			? shape.getBounds()
			: shape.getBounds().union(labelRect);
		// The bounds are in layout coordinates, so they are mapped through viewTransformer before
		// being compared with the device rectangle.
		boolean vertexHit = viewTransformer.transform(bounds).intersects(deviceRectangle);

		if(vertexHit) {
            // The previous stroke is restored after the shape is painted, so the label is drawn
            // with the caller's stroke.
            Stroke old_stroke = g2d.getStroke();
            Stroke new_stroke = vertexStrokeFunction.getStroke(v);
            if(new_stroke != null) {
                g2d.setStroke(new_stroke);
            }
			paintForVertex(g2d, v, shape, x, y);
            if(new_stroke != null) {
                g2d.setStroke(old_stroke);
            }
			String label = vertexStringer.getLabel(v);
			if(label != null)
				labelVertex(graphics, v, label, x, y);
		}
		// These run even when the node is not visible, so LockOn components are still added, moved
		// or removed and live comment editors still follow the layout.
		paintPostRenderings(g2d, (FlowNode)v, x, y);
		paintPostRenderings2(g2d, (FlowNode)v, x, y);
	}

	/**
	 * ノードを描画します。
	 * 
	 * @param g2d
	 * @param v
	 * @param shape
	 * @param x
	 * @param y
	 */
	private void paintForVertex(Graphics2D g2d, Vertex v, Shape shape, int x, int y) {
		// Painting follows a priority order: a node component first, then an icon centred on (x,
		// y), then the plain shape. A component that is already a child of screenDevice is skipped
		// because Swing paints it itself. For example, a 16x16 icon at (100, 50) is drawn from
		// (92, 42).
		Component component = nodeRendering.getComponent((FlowNode)v);
		if(component != null) {
			if(component.getParent() != screenDevice) {
				Dimension d = component.getPreferredSize();
				rendererPane.paintComponent(g2d, component, screenDevice, x, y, d.width, d.height, true);
			}
		} else {
			Icon icon = nodeRendering.getIcon(v);
			if(icon != null) {
				int iconX = x - icon.getIconWidth()/2;
				int iconY = y - icon.getIconHeight()/2;
				icon.paintIcon(screenDevice, g2d, iconX, iconY);
			} else {
				paintShapeForVertex(g2d, v, shape);
			}
		}
	}

	/**
	 * エッジを描画します。
	 * 
	 * @param g2d
	 * @param e
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	@Override
	protected void drawSimpleEdge(Graphics2D g2d, Edge e, int x1, int y1, int x2, int y2) {
		// Edge painting first tests the untrimmed edge against the visible area. It then finds
		// where the edge leaves the start node and where it reaches the end node, and redraws the
		// line between those two points.
		Pair endpoints = e.getEndpoints();
		Vertex v1 = (Vertex)endpoints.getFirst();
		Vertex v2 = (Vertex)endpoints.getSecond();
		boolean isLoop = v1.equals(v2);
		Shape s2 = vertexShapeFunction.getShape(v2);
		Shape edgeShape = edgeShapeFunction.getShape(e);
		boolean arrowHit = true;

		Rectangle deviceRectangle = null;
		JComponent vv = screenDevice;
		if(vv != null) {
			Dimension d = vv.getSize();
			if(d.width <= 0 || d.height <= 0) {
				d = vv.getPreferredSize();
			}
			deviceRectangle = new Rectangle(0, 0, d.width, d.height);
		}

		// The edge shape is a unit template that is stretched from (x1, y1) toward (x2, y2). For
		// example, (0,0) to (30,40) is rotated by atan2(40,30), about 0.93 rad, and scaled to a
		// length of 50. A self-loop is instead scaled to the end node's bounds.
		AffineTransform xform = AffineTransform.getTranslateInstance(x1, y1);
		if(isLoop) {
			// 自己ループの場合は終点ノードの大きさに合わせる
			Rectangle2D s2Bounds = s2.getBounds2D();
			xform.scale(s2Bounds.getWidth(), s2Bounds.getHeight());
			xform.translate(0, -edgeShape.getBounds2D().getWidth() / 2);
		} else {
			float dx = x2 - x1;
			float dy = y2 - y1;
			xform.rotate((float)Math.atan2(dy, dx));
			float dist = (float)Math.sqrt(dx*dx + dy*dy);
			xform.scale(dist, 1.0);
		}
		Shape edgeTransformedShape = xform.createTransformedShape(edgeShape);
		boolean edgeHit = viewTransformer.transform(edgeTransformedShape).intersects(deviceRectangle);

		if(edgeHit) {
			Paint oldPaint = g2d.getPaint();

			// The start node's glass shape is placed at (x1, y1). The translation of the inherited
			// reverse-arrow transform is then taken as the point where the edge leaves that
			// outline. Loops pass false for the final argument.
			Shape vshape = nodeRendering.getGlassShape(v1);
			AffineTransform tx = AffineTransform.getTranslateInstance(x1, y1);
			vshape = tx.createTransformedShape(vshape);

			AffineTransform xf;
			if(edgeTransformedShape instanceof GeneralPath) {
				xf = getReverseArrowTransform((GeneralPath)edgeTransformedShape, vshape, !isLoop);
			} else {
				GeneralPath gp = new GeneralPath(edgeTransformedShape);
				xf = getReverseArrowTransform(gp, vshape, !isLoop);
			}
			// A null transform ends painting of this edge without touching edgeShapes or
			// arrowOnlyEdges.
			if(xf == null) return;
			// An identity transform is treated as meaning there is no room for a line, so only the
			// arrow is recorded for this edge.
			if(xf.isIdentity()) {
				arrowOnlyEdges.add(e);
				edgeShapes.put(e, null);
				return;
			}
			int startX = (int) xf.getTranslateX();
			int startY = (int) xf.getTranslateY();

			vshape = nodeRendering.getGlassShape(v2);
			tx = AffineTransform.getTranslateInstance(x2, y2);
			vshape = tx.createTransformedShape(vshape);
			if(edgeTransformedShape instanceof GeneralPath) {
				xf = getArrowTransform((GeneralPath)edgeTransformedShape, vshape);
			} else {
				GeneralPath gp = new GeneralPath(edgeTransformedShape);
				xf = getArrowTransform(gp, vshape);
			}
			if(xf == null) return;
			// The end point comes from the inherited arrow transform against v2's glass shape
			// placed at (x2, y2).
			int endX = (int) xf.getTranslateX();
			int endY = (int) xf.getTranslateY();

			// The trimmed direction is compared with the centre-to-centre direction. For example,
			// if dx = 20 but the trimmed points run from x = 15 to x = 5 (dx2 = -10), the signs
			// differ because the shapes overlap, and the edge becomes arrow-only. Zero components
			// are excluded from the comparison.
			int dx = x2 - x1;
			int dy = y2 - y1;
			int dx2 = endX - startX;
			int dy2 = endY - startY;
			// ノード同士が重なって向きが反転した場合は矢印だけを表示する
			if(dx > 0 ^ dx2 > 0 && dx != 0 && dx2 != 0
					|| dy > 0 ^ dy2 > 0 && dy != 0 && dy2 != 0) {
				arrowOnlyEdges.add(e);
				edgeShapes.put(e, null);
				return;
			}

			// The template is rebuilt between the trimmed points and shortened by 3 px. For
			// example, dx2 = 30 and dy2 = 40 give a length of 47. This trimmed shape is what gets
			// stored in edgeShapes.
			xform = AffineTransform.getTranslateInstance(startX, startY);
			float theta = (float)Math.atan2(dy2, dx2);
			xform.rotate(theta);
			xform.scale((float)Math.sqrt(dx2*dx2 + dy2*dy2) - 3f, 1.0);
			edgeTransformedShape = xform.createTransformedShape(edgeShapeFunction.getShape(e));
			edgeShapes.put(e, edgeTransformedShape);

			Paint fill_paint = edgePaintFunction.getFillPaint(e);
			if(fill_paint != null) {
				g2d.setPaint(fill_paint);
				g2d.fill(edgeTransformedShape);
			}

			Paint draw_paint = edgePaintFunction.getDrawPaint(e);
			if(draw_paint != null) {
				g2d.setPaint(draw_paint);
				g2d.draw(edgeTransformedShape);
			}

			// The scale is read from the graphics transform. When the view is zoomed below 0.3 on
			// either axis, the line is still drawn but the arrow and label are skipped.
			float scaleX = (float) g2d.getTransform().getScaleX();
			float scaleY = (float) g2d.getTransform().getScaleY();
			// 縮小表示中は矢印とラベルを描かない
			if(scaleX < 0.3 || scaleY < 0.3) {
				return;
			}

			// arrowHit is always true here, so only edgeArrowPredicate decides whether the arrow
			// is drawn. The arrow is drawn at the trimmed end, along the trimmed angle.
			if(edgeArrowPredicate.evaluate(e) && arrowHit) {
				xform = AffineTransform.getTranslateInstance(endX, endY);
				xform.rotate(theta);
				g2d.fill(xform.createTransformedShape(edgeArrowFunction.getArrow(e)));
			}

			// When there is no draw paint, the caller's paint is restored so the label is not
			// drawn with the fill paint.
			if(draw_paint == null)
				g2d.setPaint(oldPaint);

			String label = edgeStringer.getLabel(e);
			if(label != null) {
				labelEdge(g2d, e, label, x1, x2, y1, y2);
			}

			g2d.setPaint(oldPaint);
		}
	}

	/**
	 * Draws a black connector from a node to an arbitrary point using EdgeRendering's fixed line,
	 * stroke and arrow shapes. Only the start is trimmed to the node's glass shape. The arrow at
	 * (x2, y2) keeps the angle of the untrimmed line.
	 */
	public void drawEdge(Graphics2D g2d, FlowNode node, int x1, int y1, int x2, int y2) {
		Stroke oldStroke = g2d.getStroke();
		g2d.setStroke(EdgeRendering.EDGE_STROKE);

		Shape edgeShape = EdgeRendering.EDGE_LINE;
		boolean arrowHit = true;

		Rectangle deviceRectangle = null;
		JComponent vv = screenDevice;
		if(vv != null) {
			Dimension d = vv.getSize();
			if(d.width <= 0 || d.height <= 0) {
				d = vv.getPreferredSize();
			}
			deviceRectangle = new Rectangle(0, 0, d.width, d.height);
		}

        AffineTransform xform = AffineTransform.getTranslateInstance(x1, y1);

        float dx = x2 - x1;
        float dy = y2 - y1;
        float thetaShape = (float)Math.atan2(dy, dx);
        xform.rotate(thetaShape);
        float dist = (float)Math.sqrt(dx*dx + dy*dy);
        xform.scale(dist, 1.0);
        edgeShape = xform.createTransformedShape(edgeShape);
        // An edge outside the device rectangle is skipped entirely, and only the stroke is
        // restored.
        boolean edgeHit = viewTransformer.transform(edgeShape).intersects(deviceRectangle);

		if(edgeHit) {
			Paint oldPaint = g2d.getPaint();

            Shape vshape = nodeRendering.getGlassShape(node);
            AffineTransform tx = AffineTransform.getTranslateInstance(x1, y1);
            vshape = tx.createTransformedShape(vshape);

            AffineTransform xf;
            if(edgeShape instanceof GeneralPath) {
            	xf = getReverseArrowTransform((GeneralPath)edgeShape, vshape, true);
            } else {
            	GeneralPath gp = new GeneralPath(edgeShape);
            	xf = getReverseArrowTransform(gp, vshape, true);
            }
            if(xf == null)  return;

            // x1 and y1 are overwritten with the trimmed start point, so the rest of the method
            // works from the node's outline.
            x1 = (int) xf.getTranslateX();
            y1 = (int) xf.getTranslateY();

            float dx2 = x2 - x1;
            float dy2 = y2 - y1;
            xform = AffineTransform.getTranslateInstance(x1, y1);
            xform.rotate((float)Math.atan2(dy2, dx2));
            xform.scale((float)Math.sqrt(dx2*dx2 + dy2*dy2), 1.0);
            edgeShape = xform.createTransformedShape(EdgeRendering.EDGE_LINE);

            // Both the fill and the outline use black, so edge paint functions have no effect on
            // this connector.
            Paint fill_paint = Color.BLACK;
            if(fill_paint != null) {
            	g2d.setPaint(fill_paint);
            	g2d.fill(edgeShape);
            }

            Paint draw_paint = Color.BLACK;
            if(draw_paint != null) {
            	g2d.setPaint(draw_paint);
            	g2d.draw(edgeShape);
            }

            float scaleX = (float) g2d.getTransform().getScaleX();
            float scaleY = (float) g2d.getTransform().getScaleY();

            // 縮小表示中は矢印を描かない
            if(!(scaleX < 0.3) && !(scaleY < 0.3) && arrowHit) {
            	xform = AffineTransform.getTranslateInstance(x2, y2);
            	xform.rotate(thetaShape);
            	g2d.fill(xform.createTransformedShape(EdgeRendering.ARROW));
            }
            g2d.setPaint(oldPaint);
		}

		g2d.setStroke(oldStroke);
	}

	/**
	 * ラベル領域の塗りつぶしに使う色。
	 */
	private Color labelSpaceColor = new Color(1f, 1f, 1f, 0.5f);

	/**
	 * ノードのラベル領域を半透明の白で塗りつぶします。
	 * 
	 * @param g2d
	 * @param v
	 * @param x
	 * @param y
	 */
	public void paintVertexSpaces(Graphics2D g2d, Vertex v, int x, int y) {
		// Nodes without a label (getLabelRect returns null) get no backing fill.
		Rectangle labelRect = getLabelRect(v, x, y);
		if(labelRect != null) {
			g2d.setColor(labelSpaceColor);
			g2d.fill(labelRect);
		}
	}
  
	/**
	 * Used for arrow-only edges. The arrow is placed at the midpoint of the two centres and points
	 * from the first to the second. For example, (0,0) to (40,0) draws it at (20,0) with angle 0.
	 * The edge's draw paint is used as the fill colour.
	 */
	public void paintArrowOnlyEdge(Graphics2D g2d, Edge e, int x1, int y1, int x2, int y2) {
    	float dx = x2 - x1;
		float dy = y2 - y1;
		float theta = (float)Math.atan2(dy, dx);
		
		AffineTransform xform = AffineTransform.getTranslateInstance((float)x1 + dx/2.0f, y1 + dy/2.0f);
		xform.rotate(theta);
		Shape edgeShape = xform.createTransformedShape(edgeArrowFunction.getArrow(e));

        Paint oldPaint = g2d.getPaint();
        g2d.setPaint(edgePaintFunction.getDrawPaint(e));
        g2d.fill(edgeShape);

        g2d.setPaint(oldPaint);				
	}
	
	public Component getLabelComponent(Vertex v, String label) {
        // The picked state of the vertex is passed to the label renderer, so the label component
        // can reflect selection.
        return prepareRenderer(graphLabelRenderer, label, getPickedKey().isPicked(v), v);
	}
	
	/**
	 * フローのラベルの表示領域を取得します。
	 * 
	 * @param v
	 * @param x
	 * @param y
	 * @return
	 */
	public Rectangle getLabelRect(Vertex v, int x, int y) {
		// Returns null when the vertex has no label. This lets callers fall back to the node
		// shape's bounds alone.
		String label = vertexStringer.getLabel(v);
		if(label != null) {
			Component component = getLabelComponent(v, label);
			return getLabelRect(v, x, y, component);
		}
		return null;
	}

	/**
	 * フローのラベルの表示領域を取得します。
	 * 
	 * @param v
	 * @param x
	 * @param y
	 * @param component
	 * @return
	 */
	public Rectangle getLabelRect(Vertex v, int x, int y, Component component) {
		Dimension d = component.getPreferredSize();
		Shape shape = vertexShapeFunction.getShape(v);
		Rectangle2D bounds = shape.getBounds2D();
		FlowNode node = (FlowNode)v;
		// The node model may supply its own title rectangle. Only when it returns null is the
		// default layout used: width capped at 100 and centred horizontally on x.
		Rectangle result = node.getModel().getTitleRectangle(component, bounds, x, y);
		if(result == null) {
			int left, top;
			int width = Math.min(100, d.width);
			if(centerVertexLabel) {
				left = -width/2;
				top = -d.height/2;
			} else {
				left = -width/2;
				top = 16;
			}
			// For example, a preferred size of 140x18 at (200, 100) gives (150, 116, 100, 18)
			// below the node, or (150, 91, 100, 18) when centerVertexLabel is set.
			result = new Rectangle(x + left, y + top, width, d.height);
		}
		return result;
	}

	/**
	 * 「無効フローのエラー」を、無効化して灰色っぽく加工します。
	 * 
	 * @return
	 */
	private static Icon getDisabledErrorIcon() {
		// Lazy creation happens on the first error paint of a disabled node. After that, the
		// single static instance is reused.
		if(disabledErrorIcon == null) {
			disabledErrorIcon = UIManager.getLookAndFeel().getDisabledSelectedIcon(null, FileResource.getIcon("img/error_16.png"));
		}
		return disabledErrorIcon;
	}
	
	/**
	 * 「ロックオン」の目印となる図形を描くストロークです。
	 */
	private static final Stroke LOCK_ON_STROKE = new BasicStroke(3f);
	
	/**
	 * フローのラベルを描画します。
	 * 
	 * @param g
	 * @param v
	 * @param label
	 * @param x
	 * @param y
	 */
	protected void labelVertex(Graphics g, Vertex v, String label, int x, int y) {
		// The label component is stamped at its rectangle. Overlays are then drawn in a fixed
		// order: cache flag, breakpoint dot, one error or warning icon, then lock-on brackets.
		Component component = getLabelComponent(v, label);
		Rectangle labelRect = getLabelRect(v, x, y, component);
		
		rendererPane.paintComponent(g, component, screenDevice, labelRect.x, labelRect.y, labelRect.width, labelRect.height, true);
		
		FlowNode node = (FlowNode)v;
		// The cache flag sits at (x + 9, y - 30) and shows the valid or invalid image depending on
		// the cache data.
		if(node.isCacheData()) {
			(node.getCacheData().isValid() ? NodeRendering.FLAG_IMAGE_VALID : NodeRendering.FLAG_IMAGE_INVALID).paintIcon(screenDevice, g, x + 9, y - 30);
		}
		if(node.isFirstBreakpoint()) {
			Graphics2D g2d = (Graphics2D)g;
			// 「ブレークポイント」の描画
			Paint old_paint = g2d.getPaint();
			Stroke old_stroke = g2d.getStroke();
			// An enabled breakpoint is orange and a disabled one is light grey. The node model
			// decides the oval's rectangle.
			g2d.setPaint(node.isFirstBreakpointEnabled() ? Color.ORANGE : Color.LIGHT_GRAY);
			Rectangle rectangle = node.getModel().getBreakpointRectangle(x, y);
			g2d.fillOval(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
			g2d.setPaint(old_paint);
			g2d.setStroke(old_stroke);
		}
		// At most one marker is shown. A state error wins over UPDATE mode, which wins over a
		// WARNING error level. Disabled nodes in error get the greyed icon.
		if(state.isError(node)) {
			paintError(g, v, x, y, node.getModel().isDisabled() ? getDisabledErrorIcon() : FileResource.getIcon("img/error_16.png"));
		} else if (node.getModel().getNodeMode() == NodeModel.NodeMode.UPDATE) {
			paintError(g, v, x, y, FileResource.getIcon("img/warning_16.png"));
		} else if ( node.getModel().getErrorLevel() == ErrorLevel.WARNING){
			paintError(g, v, x, y, FileResource.getIcon("img/warning_16.png"));	
		}
		// The flag node gets black brackets and other members of the flag box set get grey ones.
		// An executing node additionally gets orange brackets drawn over these.
		if(v.equals(state.getFlagNode())) {
			paintLockOn(g, v, x, y, Color.BLACK);
		} else if(state.getFlagBoxSet().contains(v)) {
			paintLockOn(g, v, x, y, Color.LIGHT_GRAY);
		}
		if(state.isExecutingNode(node)) {
			paintLockOn(g, v, x, y, Color.ORANGE);
		}
	}
	
	/**
	 * 「エラー」を示す目印を表示します。
	 * 
	 * @param g
	 * @param v
	 * @param x
	 * @param y
	 * @param icon
	 */
	private void paintError(Graphics g, Vertex v, int x, int y, Icon icon) {
		// エラーマークの描画
		Rectangle rectangle = vertexShapeFunction.getShape(v).getBounds();
		// The icon is placed from the shape's width and height only, at the lower-right area above
		// centre. For example, 40x30 bounds, a 16x16 icon and (100, 100) give (112, 94).
		icon.paintIcon(screenDevice, g, x + rectangle.width / 2 - icon.getIconWidth() / 2, y + rectangle.height / 2 - icon.getIconHeight() - 5);
	}
	
	/**
	 * 「ロックオン」するように、LOCK_ON_STROKEを用いて図形を描きます。
	 * 
	 * @param g
	 * @param v
	 * @param x
	 * @param y
	 * @param paint
	 */
	private void paintLockOn(Graphics g, Vertex v, int x, int y, Paint paint) {
		// The glass bounds are squared by growing the shorter side, then padded by 5 px. For
		// example, 40x20 becomes 40x40 and then 50x50 before being moved to (x, y). One L-shaped
		// bracket is then drawn at each corner.
		Rectangle rectangle = nodeRendering.getGlassShape(v).getBounds();
		boolean vertical = rectangle.width > rectangle.height;
		int grow = Math.abs(rectangle.width - rectangle.height) / 2;
		rectangle.grow(vertical ? 0 : grow, vertical ? grow : 0);
		rectangle.grow(5, 5);
		rectangle.translate(x, y);
		Graphics2D g2d = ((Graphics2D)g);
		Paint old_paint = g2d.getPaint();
		Stroke old_stroke = g2d.getStroke();
		g2d.setPaint(paint);
		g2d.setStroke(LOCK_ON_STROKE);
		paintLockOnPart(g2d, (int)rectangle.getMinX(), (int)rectangle.getMinY(), true, true);
		paintLockOnPart(g2d, (int)rectangle.getMinX(), (int)rectangle.getMaxY(), true, false);
		paintLockOnPart(g2d, (int)rectangle.getMaxX(), (int)rectangle.getMaxY(), false, false);
		paintLockOnPart(g2d, (int)rectangle.getMaxX(), (int)rectangle.getMinY(), false, true);
		g2d.setPaint(old_paint);
		g2d.setStroke(old_stroke);
	}
	
	/**
	 * 「ロックオン」するように、L字型の直線を描きます。
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param isX
	 * @param isY
	 */
	private void paintLockOnPart(Graphics2D g, int x, int y, boolean isX, boolean isY) {
		// Each bracket has two 5 px arms, and the flags flip their signs so the arms point inward
		// from the corner. At the top-left, the path runs from (x+5, y) to (x, y) to (x, y+5).
		int width = 5; 
		int height = 5;
		if(!isX) width *= -1;
		if(!isY) height *= -1;
		GeneralPath path = new GeneralPath();
		path.moveTo(x + width, y);
		path.lineTo(x, y);
		path.lineTo(x, y + height);
		g.draw(path);
	}
	
	public Rectangle getTaskRect(int x, int y, Component component) {
		Dimension d = component.getPreferredSize();
		// Places the component's rectangle 10 px right of x, with its bottom edge 5 px above y.
		return new Rectangle(x + 10, y - d.height - 5, d.width, d.height);
	}
	
	/**
	 * コメントの追加描画を行います。
	 * 
	 * @param g2d
	 * @param node
	 * @param x
	 * @param y
	 */
	public void paintPostRenderings(Graphics2D g2d, FlowNode node, int x, int y) {
		// Handles only closed comments, drawing a small filled box as a marker. Its outline turns
		// orange while the comment is popped. Open comments are drawn by paintPostRenderings2.
		if(node.getComment().exists()) {
			NodeComment comment = node.getComment();
			comment.setRollOvered(state.isRollOverCommentNode(node));
			if(!comment.isCommentOpened()) {
				Color old_color = g2d.getColor();
				Rectangle rectangle = comment.getCommentIconRect(x, y);
				g2d.setColor(NodeComment.FILL_COLOR);
				g2d.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
				Color color = Color.ORANGE;
				g2d.setColor(state.isPoppedComment(node) ? color : NodeComment.DRAW_COLOR);
				g2d.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
				g2d.setColor(old_color);
			}
		}
	}

	/**
	 * Holds one blinking LockOn child of screenDevice per node that was next-step when last
	 * painted. Entries are added or removed only when that node is painted.
	 */
	private Map<FlowNode, LockOn> stepMarks = new HashMap<FlowNode, LockOn>();
	
	/**
	 * コメントなどの追加描画を行います。
	 * 
	 * @param g2d
	 * @param node
	 * @param x
	 * @param y
	 */
	public void paintPostRenderings2(Graphics2D g2d, FlowNode node, int x, int y) {
		// ’次に実行されるノード'のロックオンマークの描画
		if(state.isNextStepNode(node)) {
			// The LockOn is created and attached the first time the node is seen as next-step.
			// Later paints only reposition it.
			LockOn lockOn = stepMarks.get(node);
			if(lockOn == null) {
				lockOn = new LockOn(node);
				screenDevice.add(lockOn);
				stepMarks.put(node, lockOn);
			}
			// Centres the square component on the node's position.
			lockOn.setBounds(x - lockOn.size / 2, y - lockOn.size / 2, lockOn.size, lockOn.size);
		} else {
			// When the node is no longer next-step, its LockOn is detached and its timer stopped,
			// so the blinking timer does not keep firing.
			LockOn lockOn = stepMarks.remove(node);
			if(lockOn != null) {
				screenDevice.remove(lockOn);
				lockOn.dispose();
			}
		}

		// コメントの描画
		if(node.getComment().exists()) {
			NodeComment comment = node.getComment();
			comment.setRollOvered(state.isRollOverCommentNode(node));
			// Popped comments get a connector line, and open comments also get their text.
			if(comment.isCommentOpened() || state.isPoppedComment(node)) {
				JTextComponent textComponent = comment.getCommentComponent();
				// コメント枠の追加描画
				Rectangle commentRectangle = comment.getCommentRect(x, y);
				int sx = x < commentRectangle.x + commentRectangle.width / 2 ? commentRectangle.x : commentRectangle.x + commentRectangle.width;
				int sy = y < commentRectangle.y + commentRectangle.height / 2 ? commentRectangle.y : commentRectangle.y + commentRectangle.height;
				int cx = commentRectangle.x + commentRectangle.width / 2;
				int cy = commentRectangle.y + commentRectangle.height / 2;
				int ex, ey;
				// The connector's end is where the line from the node centre to the comment centre
				// meets the comment rectangle. Its start is where the same line leaves the node's
				// glass shape.
				AffineTransform arrowTransform = getArrowTransform(new Line2D.Double(x, y, cx, cy), commentRectangle);
				ex = (int)arrowTransform.getTranslateX();
				ey = (int)arrowTransform.getTranslateY();
				
				// ノードとコメントをつなぐ線
				Shape vshape = nodeRendering.getGlassShape(node);
				AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
				vshape = tx.createTransformedShape(vshape);
				
				AffineTransform arrowTransform2 = getReverseArrowTransform(new Line2D.Double(x, y, ex, ey), vshape);
				int sx2 = (int)arrowTransform2.getTranslateX();
				int sy2 = (int)arrowTransform2.getTranslateY();
				
				Color old_color = g2d.getColor();
				g2d.setColor(NodeComment.DRAW_COLOR);
				g2d.drawLine(sx2, sy2, ex, ey);
				g2d.setColor(old_color);

				// A text component that is not attached is stamped as an image. One that is
				// already a live child of screenDevice is moved to the comment rectangle when the
				// layout shifts.
				if(comment.isCommentOpened()) {
					// ノードにコメントテキストを付加
					if(textComponent.getParent() != screenDevice) {
						rendererPane.paintComponent(g2d, textComponent, screenDevice, commentRectangle.x, commentRectangle.y, commentRectangle.width, commentRectangle.height, true);
					} else {
						comment.setRollOvered(false);
						if(textComponent.getLocation().x != commentRectangle.x || textComponent.getLocation().y != commentRectangle.y) {
							// レイアウトが変更されたら追従する
							textComponent.setBounds(commentRectangle.x, commentRectangle.y, commentRectangle.width, commentRectangle.height);
						}
					}
				}
			}
		}
		// マウスロールオーバー中ノードの描画
		if(state.isRollOverNode(node)) {
			// Drawing on roll-over is delegated to the node model, which receives this renderer
			// for further painting.
			node.getModel().paintOnRollOver(this, g2d, x, y);
		}
	}

	/**
	 * 始点がシェイプに含まれる線分を分割していき、シェイプの外側にある最初の部分を返します。
	 * 
	 * @param line
	 * @param vertexShape
	 * @return
	 */
	protected Line2D getFirstOutsideSegment(Line2D line, Shape vertexShape) {
		// Precondition: the line must start inside the shape, or an IllegalArgumentException is
		// thrown.
		if(!vertexShape.contains(line.getP1())) {
		    throw new IllegalArgumentException("line start point: " + line.getP1() + " is not " + "contained in shape: " + vertexShape.getBounds2D());
		}
	    Line2D half1 = new Line2D.Float();
	    Line2D.Float half2 = new Line2D.Float();
	    int ctr = 0;
	    // Keeps halving toward the start while the end point lies outside the shape, for at most
	    // 11 splits. It returns the second half of the last split.
	    do {
	    	subdivide(line, half1, half2);
	        line = half1;
	    } while (!vertexShape.contains(line.getP2()) && ctr++ < 10);
        return half2;
	}

	/**
	 * A blinking square overlay that marks a next-step node. It is added to screenDevice as a real
	 * child component rather than painted into the graph image.
	 */
	private class LockOn extends JComponent {
		Vertex v;
		Timer timer;
		private int size;
		
		public LockOn(Vertex v) {
			this.v = v;
			// 点滅させる
			timer = new Timer(500, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(!isVisible());
				}
			});
			timer.start();
			Rectangle rectangle = nodeRendering.getGlassShape(v).getBounds();
			// The side length is the glass shape's longer side plus 50. For example, 40x20 gives
			// 90, which holds the 50x50 bracket box centred at 45.
			size = Math.max(rectangle.width, rectangle.height) + 50;
			setSize(size, size);
		}
		
		@Override
		public void paint(Graphics g) {
			// Brackets are drawn centred in this component's own coordinates.
			FlowRenderer.this.paintLockOn(g, v, size / 2, size / 2, Color.ORANGE);
		}
		
		/**
		 * Stops the blink timer. The owning renderer calls this when it removes the component.
		 */
		public void dispose() {
			timer.stop();
		}
	}
}

/*
 * Holds one subflow view's layout: a FlowLayout over a FlowGraph, plus a view size and an offset
 * that getOffsetLocation adds to layout coordinates. Constructors build an empty view or wrap
 * given parts. Others lay nodes out left to right, 80 apart and chained by edges, or place one
 * node at the origin. The copy constructor duplicates another view's nodes, locations and edges.
 * Every constructor that builds a graph gets it from createGraph, and the undo manager is created
 * on first request.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.flow.FlowUndoManager;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * サブフロービューのフロー情報を管理します。
 */
public class ViewLayout {

	/**
	 * 初期のノードを配置する場合の基準値
	 */
	private static final Point DEFAULT_FIRSTNODE_POINT = new Point(80, 80);

	/** フローレイアウト */
	protected FlowLayout layout;

	/** サイズ */
	protected Dimension size;

	/** 座標オフセット */
	protected Point offset;

	/** Undo情報 */
	private FlowUndoManager undoManager;

	/**
	 * 初期化します。
	 */
	public ViewLayout() {
		layout = new FlowLayout(createGraph());
		size = new Dimension();
		offset = new Point();
	}

	/**
	 * 初期化します。
	 *
	 * @param layout フローレイアウト
	 * @param size サイズ
	 * @param offset 座標オフセット
	 */
	public ViewLayout(FlowLayout layout, Dimension size, Point offset) {

		// All three parts are required; any null throws IllegalArgumentException with no message.
		if (layout == null || size == null || offset == null) {
			throw new IllegalArgumentException();
		}
		this.layout = layout;
		this.size = size;
		this.offset = offset;
	}

	/**
	 * 初期状態のフロー情報を生成します。
	 * 指定したNodeModelの順に等間隔にレイアウトされます。
	 *
	 * @param nodeModels ノード定義モデル列
	 */
	public ViewLayout(NodeModel[] nodeModels) {

		// Each model gets a fresh FlowNode, and the chain is laid out starting at the default
		// point (80, 80).
		List<FlowNode> nodes = new ArrayList<FlowNode>(nodeModels.length);
		for (int i = 0; i < nodeModels.length; i++) {
			nodes.add(new FlowNode(nodeModels[i]));
		}

		init(nodes, DEFAULT_FIRSTNODE_POINT);
	}

	/**
	 * 初期状態のフロー情報を生成します。
	 * 指定されたNodeの順に等間隔にレイアウトされます。
	 *
	 * @param nodes ノード列
	 */
	public ViewLayout(Collection<FlowNode> nodes) {
		// Unlike the NodeModel constructor, layout starts at the origin.
		init(nodes, new Point());
	}

	/**
	 * 初期状態のフロー情報を生成します。
	 * Nodeの位置は原点基準（0、0）となります。
	 *
	 * @param node 表示対象となるノード
	 * @param start 最初の配置座標
	 */
	public ViewLayout(FlowNode node, Point start) {
		FlowGraph g = createGraph();
		g.addVertex(node);
		layout = new FlowLayout(g);
		// The node always sits at (0, 0); start only sets the offset and a size of twice start.
		// For example, start (80, 80) gives size 160x160, and the node is shown at (80, 80).
		layout.addVertex(node, 0, 0);

		size = new Dimension(start.x * 2, start.y * 2);
		offset = new Point(start.x, start.y);
	}

	/**
	 * ViewLayoutをコピーして生成します。
	 *
	 * @param src コピー元のViewLayout
	 * @param copy ノードを完全コピーする場合true、通常のコピーの場合false
	 */
	@SuppressWarnings("unchecked")
	protected ViewLayout(ViewLayout src, boolean copy) {

		FlowGraph g = createGraph();
		layout = new FlowLayout(g);
		// Size and offset are cloned so later changes to the copy leave the source untouched.
		size = (Dimension) src.getSize().clone();
		offset = (Point) src.getOffset().clone();

		Map<FlowNode, FlowNode> nodeMap = new HashMap<FlowNode, FlowNode>();
		for (FlowNode node : (Set<FlowNode>) src.getGraph().getVertices()) {
			FlowNode addNode = copy ? node.fullCopy() : node.copy();
			g.addVertex(addNode);

			Point2D location = src.getLocation(node);
			// Copies keep the source node's layout coordinates.
			layout.addVertex(addNode, location.getX(), location.getY());
			nodeMap.put(node, addNode);
		}

		for (FlowEdge edge : (Set<FlowEdge>) src.getGraph().getEdges()) {
			// nodeMap translates each source endpoint to its copy so copied edges connect the
			// copied nodes.
			FlowNode fs = nodeMap.get(edge.getSource());
			FlowNode fd = nodeMap.get(edge.getDest());
			FlowEdge copyEdge = new FlowEdge(fs, fd);
			g.addEdge(copyEdge);
		}
	}

	/**
	 * グラフを初期化します。
	 * Nodeの位置：開始座標から横方向に等間隔
	 *
	 * @param nodes ノード列
	 * @param start レイアウト上の最初の配置座標
	 */
	private void init(Collection<FlowNode> nodes, Point start) {

		FlowGraph g = createGraph();
		layout = new FlowLayout(g);
		FlowNode pre = null;
		// Nodes are 80 apart horizontally, and the height is also 80.
		int space = 80;
		int height = space;
		int x = start.x;
		int y = start.y;
		for (FlowNode fnode : nodes) {
			g.addVertex(fnode);
			layout.addVertex(fnode, x, y);
			x += space;
			// Each node after the first is joined to its predecessor. Example: three nodes from
			// (0, 0) sit at x = 0, 80 and 160 with two edges, and the size becomes (3+1)*80 by
			// 160, that is 320x160.
			if (pre != null) {
				g.addEdge(new FlowEdge(pre, fnode));
			}
			pre = fnode;
		}

		// Size depends only on the node count, not on start; an empty collection gives 80x160. The
		// offset is reset to zero.
		size = new Dimension((nodes.size() + 1) * space, height * 2);
		offset = new Point();
	}

	/**
	 * Graphを生成します。
	 *
	 * @return Graph
	 */
	protected FlowGraph createGraph() {
		return new FlowGraph();
	}

	/**
	 * Undoマネージャを取得します。
	 *
	 * @return Undoマネージャ
	 */
	public FlowUndoManager getUndoManager() {
		// Created lazily; copies made by the copy constructor start without one.
		if (undoManager == null) {
			undoManager = new FlowUndoManager();
		}
		return undoManager;
	}

	/**
	 * {@link FlowLayout}を取得します。
	 *
	 * @return {@link FlowLayout}
	 */
	public FlowLayout getLayout() {
		return this.layout;
	}

	/**
	 * Graphを取得します。
	 *
	 * @return Graph
	 */
	public FlowGraph getGraph() {
		// The graph is whatever the layout wraps, including a layout supplied to the
		// three-argument constructor.
		return layout.getGraph();
	}

	/**
	 * サイズを取得します。
	 *
	 * @return サイズ
	 */
	public Dimension getSize() {
		return size;
	}

	/**
	 * サイズを設定します。
	 *
	 * @param size サイズ
	 */
	public void setSize(Dimension size) {
		this.size = size;
	}

	/**
	 * 座標オフセットを取得します。
	 *
	 * @return 座標オフセット
	 */
	public Point getOffset() {
		return offset;
	}

	/**
	 * 座標オフセットを設定します。
	 * オフセットにより表示領域座標の参照位置が設定されます。
	 *
	 * @param offset 座標オフセット
	 */
	public void setOffset(Point offset) {
		this.offset = offset;
	}

	/**
	 * 指定のノードのレイアウト上の座標を取得します。
	 * @param node ノード
	 * @return 座標
	 */
	public Point2D getLocation(Vertex node) {
		return layout.getLocation(node);
	}

	/**
	 * 指定のノードに対するoffsetを適用した座標を取得します。
	 * @param node ノード
	 * @return offsetを適用した座標
	 */
	public Point2D getOffsetLocation(Vertex node) {
		Point2D location = getLocation(node);
		// Example: layout location (10, 20) with offset (80, 80) yields (90, 100).
		return new Point2D.Double(location.getX() + offset.x, location.getY() + offset.y);
	}

	/**
	 * 初期状態のノード表示基準座標を取得します。
	 * このメソッドが返す座標インスタンスは非公開インスタンスのclone()になります。
	 * @return ノード座標の基準値
	 */
	public static Point getDefaultFirstnodePoint() {
		// Cloned so callers cannot alter the shared constant.
		return (Point) DEFAULT_FIRSTNODE_POINT.clone();
	}

	/**
	 * このViewLayoutをコピーします。
	 *
	 * @return Viewの複製
	 */
	public ViewLayout copy() {
		// Nodes are copied with copy(); fullCopy uses fullCopy() on each node instead.
		return new ViewLayout(this, false);
	}

	/**
	 * このViewLayoutをコピーします。
	 * 各FlowNodeは完全コピーされます。
	 *
	 * @return Viewの複製
	 */
	public ViewLayout fullCopy() {
		return new ViewLayout(this, true);
	}
}

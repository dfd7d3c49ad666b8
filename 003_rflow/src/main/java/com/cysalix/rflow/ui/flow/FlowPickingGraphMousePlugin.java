/*
 * Turns mouse gestures on a flow viewer into picking, dragging and undoable edits. A press decides
 * what the gesture is aimed at: a comment icon (toggled at once), a comment (dragged), a node
 * (picked and dragged), an edge (picked) or empty space (a selection rectangle). A drag moves the
 * comment or every picked node, snapping to the grid, and shows temporary connect and insert
 * targets. A release turns the gesture into insert, move or comment-change undo edits, picks the
 * nodes inside the rectangle, and then clears the per-gesture fields that the press and drag
 * handlers filled.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowLayout;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.util.UIUtility;
import com.google.common.collect.Lists;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.Layout;
import edu.uci.ics.jung.visualization.PickSupport;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.PickingGraphMousePlugin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * 노드 및 연결 선 선택을 지원하는 마우스 플러그인.
 */
public class FlowPickingGraphMousePlugin extends PickingGraphMousePlugin
  implements MouseWheelListener {
  
  /** 선택 사각형 색 */
  private static final Color LENS_COLOR = new Color(0xFF9900);
  /**
   * Becomes true after the first handled drag event of a gesture, so start positions are captured
   * only once; reset on release.
   */
  private boolean dragStarted = false;
  /**
   * For a comment drag this is the screen press point; for a node drag it is graphDown, in graph
   * coordinates.
   */
  private Point2D dragStartPoint = null;
  /**
   * Start positions for the current drag: the location of each picked node, or, for a comment
   * drag, the comment offset keyed by its node; read on release for the move undo edit and
   * dropOnConnection.
   */
  private Map<Vertex,Point2D> beforeMap = new HashMap<>();
  /**
   * Set only after a move actually succeeded, so a press and release without movement registers no
   * move edit.
   */
  private boolean nodeMoved;
  
  /**
   * Node whose comment body was pressed; while non-null, dragging moves the comment instead of
   * nodes.
   */
  private FlowNode draggedCommentNode;
  /**
   * Copy of the comment taken at drag start, used as the before state of the comment undo edit.
   */
  private NodeComment beforeDragComment;
  
  /** graph 좌표계로 mouse down시 point */
  private Point graphDown;
  
  /**
   * constructor.
   * @param modifiers 노드 선택용 modifier
   * @param addToSelectionModifiers 선택에 노드 추가용 modifier
   */
  public FlowPickingGraphMousePlugin(int modifiers, int addToSelectionModifiers) {
    super(modifiers, addToSelectionModifiers);
    setLensColor(Color.ORANGE);
    // The selection rectangle is painted by LensPaintable using LENS_COLOR, so it is drawn through
    // the viewer's layout transform.
    lensPaintable = new LensPaintable();
  }
  
  /**
   * 선택 사각형을 그리기 위해 FlowViewer 보유.
   */
  @SuppressWarnings("rawtypes")
  private class LensPaintable implements VisualizationViewer.Paintable {
    
    /**
     * Set by startRectangle; while null, the rectangle is drawn without the layout transform.
     */
    private FlowViewer viewer;
    
    public void setViewer(FlowViewer viewer) {
      this.viewer = viewer;
    }

    /**
     * @see edu.uci.ics.jung.visualization.VisualizationViewer.Paintable#paint(java.awt.Graphics)
     */
    public void paint(Graphics g) {
      Graphics2D g2d = (Graphics2D)g;
      Color oldColor = g2d.getColor();
      g2d.setColor(LENS_COLOR);
      // rect holds graph coordinates, so it is mapped through the layout transform to line up with
      // the drawn nodes.
      g2d.draw(viewer != null
          ? viewer.getLayoutTransformer().getTransform().createTransformedShape(rect)
          : rect);
      g2d.setColor(oldColor);
    }

    /**
     * @see edu.uci.ics.jung.visualization.VisualizationViewer.Paintable#useTransform()
     */
    public boolean useTransform() {
      return true;
    }
  }
  
  /**
   * 노드/comment drag, 사각 선택 영역 갱신 및 edge 위 insert 대상 표시.
   */
  @SuppressWarnings("unchecked")
  public void mouseDragged(MouseEvent e) {
    // Nothing to do without a recorded press, or when another plugin already handled the event.
    if(down == null || e.isConsumed()) {
      return;
    }
    
    if( !locked ) {
      FlowViewer vv = (FlowViewer)e.getSource();
      Set<FlowNode> vertices = vv.getGraph().getVertices();
      // A comment or node drag; otherwise this may be a rectangle selection.
      if( draggedCommentNode != null || vertex != null ) {
        Point p = e.getPoint();
        
        // drag 하는 동안 그리드에 맞춰 node 위치 검사를 위한 mouse 위치
        Point2D unguid = vv.inverseTransform(p);

        FlowLayout layout = vv.getGraphLayout();
        
        SubflowState pickedState = vv.getPickedState();
        
        if(draggedCommentNode != null) {
          // comment drag시 layout에서 vertex 대신 beforeMap에 comment asis 정보와 drag start점 정보 넣음.
          NodeComment comment = draggedCommentNode.getComment();
          
          if( !dragStarted ) {
            // Snapshot on the first drag event only; the clone keeps the saved offset from
            // changing as the live offset moves.
            beforeMap.put(draggedCommentNode, (Point2D)comment.getOffset().clone());
            beforeDragComment = draggedCommentNode.getComment().copy();
            dragStartPoint = down;
          }
          // Distance from the press to the current point, e.g. press at 100 and now at 130
          // gives 30.
          int xc = (int)(p.getX() - dragStartPoint.getX());
          int yc = (int)(p.getY() - dragStartPoint.getY());

          Point2D beforePoint = beforeMap.get(draggedCommentNode);
          if(beforePoint == null) return; // drag 시작 정보가 없으면 무시
          
          Point guided = layout.getPointOnGrid((int)beforePoint.getX() + xc, (int)beforePoint.getY() + yc);
          comment.getOffset().move(guided.x, guided.y);
          vv.fireStateChanged();
        } else {
          if( !dragStarted ) {
            // Only picked vertices still in the graph are saved, and these are exactly the nodes
            // moved as a group below.
            for( Vertex selected : pickedState.getPickedVertices() ) {
              if( vertices.contains(selected) ) {
                // drag 시작 시 선택된 vertex들의 위치 저장
                beforeMap.put(selected, (Point2D)layout.getLocation(selected).clone());
              }
            }
            dragStartPoint = graphDown;
          }
          // Movement is measured from the fixed start point, so rounding does not build up across
          // drag events.
          double dx = unguid.getX() - dragStartPoint.getX();
          double dy = unguid.getY() - dragStartPoint.getY();
          
          Point2D beforePoint = beforeMap.get(vertex);
          if(beforePoint == null) return; // drag 시작 정보가 없으면 무시

          // pick된 vertex 이동
          int x = (int)beforePoint.getX() + (int)dx;
          int y = (int)beforePoint.getY() + (int)dy;
          
          boolean success = true;
          
          // 노드 이동 구간
          layout.beginNodesMove();
          try {
            if(vv.isUseGrid())
              success = layout.forceMoveOnGrid(this.vertex, x, y);
            else
              layout.forceMove(this.vertex, x, y);
  
            // 일단 성공이면 다른 selected node들을 picked vertex와 같은 만큼 이동
            if(success) {
              Point2D dragged = layout.getLocation(this.vertex); //on-guided location
              // The other nodes shift by the dragged node's snapped delta, so the group keeps its
              // spacing; if it snapped from 100 to 120, each other node moves 20 from its saved
              // position.
              double xc = dragged.getX() - beforePoint.getX(); //on-guided diff
              double yc = dragged.getY() - beforePoint.getY();
              for( Vertex selected : beforeMap.keySet() ) {
                if( selected == this.vertex )
                  continue;
                Point2D snapPoint = beforeMap.get(selected); // 나머지 node 들은 snap 되지 않은 점들
                layout.forceMove(selected, snapPoint.getX() + xc, snapPoint.getY() + yc);
              }

              nodeMoved = true;
              vv.getFlowModel().setDirty(true);
            }
          } finally {
            layout.endNodesMove();
          }
          
          // node 이동 시 다음 선행 node와의 연결 가능 여부 체크 drag시에만
          Point2D b = vv.inverseViewTransform(e.getPoint());
          // The node under the pointer, excluding the dragged node itself.
          FlowNode over = (FlowNode) vv.getPickSupport().getVertex(b.getX(), b.getY(), this.vertex);
          // A temporary connection is shown only for a single dragged node with no incoming edges,
          // whose target is not its previous node, when both are connectable.
          if( over != null 
            && beforeMap.size() == 1 // 여러 노드를 이동하는 경우 제외
            && over != ((FlowNode)this.vertex).getPreviousNode()
            && ((FlowNode)this.vertex).inDegree() == 0
            && ((FlowNode)this.vertex).getModel().isConnectable()
            && over.getModel().isConnectable()
            ) {
            // 노드 이동 시 겹침 처리용 connection 임시 표시
            vv.setTransparentConnection(over, Lists.newArrayList((FlowNode)this.vertex));
          } else {
            // 모든 임시 connection 제거
            vv.setTransparentConnection(null, null);
          }
        }
        // down follows the pointer; the deltas above use the fixed dragStartPoint instead.
        down = p;
        dragStarted = true;
      } else if( edge == null
          && (e.getModifiers() == addToSelectionModifiers || e.getModifiers() == modifiers) ) {
        // 사각 선택 영역 갱신 및 영역 안의 노드 표시
        Point2D gp = vv.inverseTransform(e.getPoint());
        Point point = new Point((int)gp.getX(), (int)gp.getY());
        // The rectangle runs from graphDown to the current point in graph coordinates; nodes
        // inside it are only marked as candidates here and are picked on release.
        rect.setFrameFromDiagonal(graphDown, point);
        SubflowState pickedState = vv.getPickedState();
        pickedState.clearRectangleSelectionNodes();
        for( FlowNode node : vertices ) {
          if( rect.contains(vv.getGraphLayout().getLocation(node)) ) {
            pickedState.addRectangleSelectionNode(node);
          }
        }
      }
      if( vertex != null ) {
        // Consuming stops later plugins, such as panning, from handling the same drag.
        e.consume();
      }
    }

    // Insert-target detection runs on every drag event, even while locked.
    FlowViewer vv = (FlowViewer) e.getSource();
    vv.getPickedState().clearInsertTargetEdge();
    // Only a single picked node with no edges, and insertion and connection enabled, can be
    // dropped into an edge.
    if( vertex != null 
      && vv.getPickedState().getPickedVertices().size() == 1
      && vertex.getIncidentEdges().isEmpty()
      && ((FlowNode)vertex).getModel().isInsertionEnabled()
      && ((FlowNode)vertex).getModel().isConnectable()
      ) {
      Shape s = vv.getRenderer().getVertexShapeFunction().getShape(vertex);
      Point2D p = vv.layoutTransform(vv.getGraphLayout().getLocation(vertex));
      // The vertex shape is moved to its transformed location; the first edge whose drawn shape
      // meets those bounds becomes the insert target.
      Rectangle2D bounds = AffineTransform.getTranslateInstance(p.getX(), p.getY())
          .createTransformedShape(s).getBounds2D();
      for(Object o : vv.getGraph().getEdges()) {
        FlowEdge candidate = (FlowEdge)o;
        Shape test = vv.getRenderer().getEdgeShapes().get(candidate);
        if(test != null && test.intersects(bounds)) {
          vv.getPickedState().setInsertTargetEdge(candidate);
          break;
        }
      }
    }
  }
  
  /**
   * comment 아이콘 전환, comment/노드/연결 선 선택 및 사각 선택 시작.
   */
  public void mousePressed(MouseEvent e) {
    // Double clicks and events handled by another plugin are ignored.
    if(e.getClickCount() > 1 || e.isConsumed())
      return;

    FlowViewer vv = (FlowViewer) e.getSource();
    // Leftover insert and connect targets from the previous gesture are cleared before anything
    // else.
    vv.getPickedState().clearInsertTargetEdge(); // 이전에 남은 잔여물 clear
    draggedCommentNode =null;
    vv.getPickedState().clearConnectTargetNode(); // 이전에 남은 잔여물 clear
    down = e.getPoint();
    Point2D d = vv.inverseTransform(down);
    // Press point in graph coordinates, truncated to whole numbers; used by node drags and the
    // selection rectangle.
    graphDown = new Point((int)d.getX(), (int)d.getY());
    
    PickSupport pickSupport = vv.getPickSupport();
    FlowState state = vv.getState();
    SubflowState pickedState = vv.getPickedState();
    // down is already set, so a later drag can still run even if picking is impossible here.
    if( pickSupport == null || state == null )
      return;
    
    Layout layout = vv.getGraphLayout();
    Point2D p = ((FlowViewer)e.getSource()).inverseViewTransform(e.getPoint());
    // comment 아이콘을 누르면 comment 열기/닫기 전환
    if(UIUtility.isLeftMouseButton(e)) {
      FlowNode commentIcon = vv.getPickSupport().getCommentIcon(p.getX(), p.getY());
      if(commentIcon != null) {
        NodeComment nc = commentIcon.getComment();
        if(nc.getState().equals("opened"))
          vv.setCommentState(commentIcon, "closed");
        else if(nc.getState().equals("closed"))
          vv.setCommentState(commentIcon, "opened");
        vv.getState().setPoppedComment(null);
        return;
      }
    }

    if(UIUtility.isLeftMouseButton(e)) {
      FlowNode node = ((FlowViewer) e.getSource()).getPickSupport().getComment(p.getX(), p.getY());
      if(node != null) {
        draggedCommentNode = node;
      } 
    }

    // A plain press selects a node or an edge, or starts a rectangle.
    if(draggedCommentNode == null && e.getModifiers() == modifiers) {
      vertex = pickSupport.getVertex(p.getX(), p.getY());
      if(vertex != null) {
        Point2D vp = vv.layoutTransform(vv.getGraphLayout().getLocation(vertex));
        Point vPoint = new Point((int) (p.getX() - vp.getX()), (int) (p.getY() - vp.getY()));
        // vPoint is the press point relative to the node's transformed location; if the node model
        // handles the press itself, picking and dragging are skipped.
        if(((FlowNode) vertex).getModel().mousePressed(vv, (FlowNode) vertex, vPoint))
          return;
        if(!pickedState.isPicked(vertex)) {
          // 새로운 node를 누른 경우 isCtrl 여부를 무시하고 새로이 node 선택 시작
          pickedState.setPicked(vertex);
        } // 그 외는 (이미 선택된 node를 누른 경우) 따로 진행 X >> node group 이동을 위해
        Point2D l = layout.getLocation(vertex);     

        // offsetx and offsety keep the press point relative to the node location in layout
        // coordinates.
        p = vv.inverseLayoutTransform(p);
        offsetx = (float) (p.getX() - l.getX());
        offsety = (float) (p.getY() - l.getY());
      } else {
        edge = pickSupport.getEdge(p.getX(), p.getY());
        if(edge != null) {
          pickedState.setPicked(edge);
        } else {
          // A press on empty space starts a new rectangle and drops the whole current selection.
          startRectangle(vv);
          pickedState.clear();
        }
      }

    } else if(e.getModifiers() == addToSelectionModifiers) {
      vertex = pickSupport.getVertex(p.getX(), p.getY());
      if(vertex != null) {
        // Toggles the node's picked state; when pick returns true, vertex is cleared so no drag
        // follows.
        if(pickedState.pick(vertex, !pickedState.isPicked(vertex))) {
          vertex = null;
        } else {
          Point2D l = layout.getLocation(vertex);
          p = vv.inverseLayoutTransform(p);
          offsetx = (float) (p.getX() - l.getX());
          offsety = (float) (p.getY() - l.getY());
        }
      } else {
        edge = pickSupport.getEdge(p.getX(), p.getY());
        if(edge != null)
          pickedState.pick(edge, !pickedState.isPicked(edge));
        else
          startRectangle(vv);
      }
    }
    // Consumed only when the press hit a comment, node or edge, so empty-space presses stay
    // visible to other plugins.
    if(draggedCommentNode != null || vertex != null || edge != null) {
      e.consume();
    }
  }

  /**
   * Attaches the viewer to the painter, registers it to paint after rendering, and starts a
   * zero-size rectangle at graphDown.
   */
  private void startRectangle(FlowViewer vv) {
    ((LensPaintable) lensPaintable).setViewer(vv);
    vv.addPostRenderPaintable(lensPaintable);
    rect.setFrameFromDiagonal(graphDown, graphDown);
  }
  
  /**
   * insert/연결/이동의 undo edit 등록 및 사각 영역 안 노드 선택.
   */
  public void mouseReleased(MouseEvent e) {
    if(e.getClickCount() > 1 || e.isConsumed())
      return;
    
    FlowViewer vv = (FlowViewer) e.getSource();    
    FlowEdge insertTargetEdge = vv.getPickedState().getInsertTargetEdge();
    CompoundEdit ce = null;
    
    // node를 기존 연결된 edge 위에 놓은 경우 insert
    if(insertTargetEdge != null && vertex != null
      && ((FlowNode)vertex).getModel().isInsertionEnabled()
      && ((FlowNode)vertex).getModel().isConnectable()
      ) {
      // insert된 두개의 연결 생성
      vv.getGraph().removeEdge(insertTargetEdge);
      // The edge is split into source to node and node to destination; one named compound edit
      // records the deletion and both additions, so a single undo reverts the insert.
      FlowEdge e1 = (FlowEdge) vv.getGraph().addEdge(new FlowEdge(insertTargetEdge.getSource(), vertex));
      FlowEdge e2 = (FlowEdge) vv.getGraph().addEdge(new FlowEdge(vertex, insertTargetEdge.getDest()));

      ce = new NamedCompoundEdit(Messages.getString("Action.insert"));
      ce.addEdit(vv.undoableEditFactory.createDeleteEdit(null, new FlowEdge[]{insertTargetEdge}));
      ce.addEdit(vv.undoableEditFactory.createAddEdgeEdit(new FlowEdge[]{e1, e2}));
    }
    vv.getPickedState().clearInsertTargetEdge();

    // 연결 대상 node 위에 drop한 경우 연결 처리
    if(vertex != null && vv.getPickedState().getConnectTargetNode() != null) {
      // A drop on a connect target is handled by the viewer with the node's start position;
      // clearing beforeMap prevents a separate move edit.
      vv.dropOnConnection((FlowNode)vertex, beforeMap.get(vertex));
      beforeMap.clear();
    }
    
    if(!beforeMap.isEmpty()) {
      if(draggedCommentNode == null) {
        if(nodeMoved) {
          // 노드 이동 undo edit 등록
          UndoableEdit moveEdit = vv.undoableEditFactory.createMoveNodeEdit(new HashMap<>(beforeMap));
          // After an insert, the move joins the same compound edit, so one undo reverts both.
          if(ce == null)
            vv.fireUndoableEditUpdate(moveEdit);
          else
            ce.addEdit(moveEdit);
        }
        
      } else {
        if(beforeDragComment != null) {
          // A comment drag registers a single comment-change edit and fires a change notice with
          // the before and after comments.
          vv.fireUndoableEditUpdate(
            vv.undoableEditFactory.createNodeCommentChangeEdit(draggedCommentNode, beforeDragComment));
          FlowNode.fireNodeCommentChanged(draggedCommentNode, beforeDragComment, draggedCommentNode.getComment());
        }
      }
    }

    if(ce != null) {
      // The compound edit must be ended before it is fired, so it can be undone as a unit.
      ce.end();
      vv.fireUndoableEditUpdate(ce);
    }

    // Per-gesture state is reset here, even when no edit was made.
    dragStarted = false;
    nodeMoved = false;
    beforeMap.clear();
    draggedCommentNode = null;
    beforeDragComment = null;
    vv.getPickedState().clearConnectTargetNode();
    vv.getPickedState().clearRectangleSelectionNodes();

    Point p = e.getPoint();
    // A rectangle pick needs no pressed vertex and at least 5 pixels of movement on some axis;
    // plain modifiers replace the selection, and add modifiers extend it.
    if( down != null 
        && vertex == null
        && !heyThatsTooClose(down, p, 5) ) {
      if(e.getModifiers() == modifiers) {
        pickContainedVertices(vv, true);
      } else if(e.getModifiers() == addToSelectionModifiers) {
        pickContainedVertices(vv, false);
      }
    }
    down = null;
    vertex = null;
    edge = null;
    // The rectangle is emptied and its painter removed, so nothing stays on screen.
    rect.setFrame(0, 0, 0, 0);
    vv.removePostRenderPaintable(lensPaintable);
  }
  
  /**
   * Returns true only when both axis distances are below minDistance; (10,10) to (13,14) with 5 is
   * too close, while (10,10) to (16,10) is not.
   */
  private boolean heyThatsTooClose(Point2D p, Point2D q, double minDistance) {
    double dx = Math.abs(p.getX() - q.getX());
    if( dx < minDistance ) {
      double dy = Math.abs(p.getY() - q.getY());
      if( dy < minDistance ) {
        return true;
      }
    }
    return false;
  }
  
  @SuppressWarnings("unchecked")
  private void pickContainedVertices(FlowViewer vv, boolean clear) {
    FlowLayout layout = vv.getGraphLayout();
    SubflowState pickedState = vv.getPickedState();
    if(pickedState == null) return;
    
    // startAdjusting and endAdjusting bracket the batch of picks, and the finally block runs the
    // end even on failure.
    pickedState.startAdjusting();
    try {
      if(clear) {
        pickedState.clearPickedVertices();
      }
      // If the vertex set changes during iteration, the whole scan starts over until it completes
      // without interruption.
      while(true) {
        // 순회 중 vertex 집합이 변경되면 다시 시도
        try {
          for(Vertex node : (Set<Vertex>) layout.getGraph().getVertices()) {
            if(rect.contains(layout.getLocation(node))) {
              pickedState.pick(node, true);
            }
          }
          break;
        } catch(ConcurrentModificationException cme) {
        }
      }
    } finally {
      pickedState.endAdjusting();
    }
  }

  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
    // The wheel acts only while a press is active; it replays the drag logic later on the event
    // thread, using the wheel event as a mouse event.
    if(down == null) return;
    SwingUtilities.invokeLater(() -> mouseDragged(e));
  }
}

/*
 * Node model for a free-text comment placed on the flow. It produces no command, cannot be
 * connected, executed or disabled, and has no results. It wraps a borderless NodeComment whose
 * "opened" or "closed" state drives drawing. When opened, the comment component is shown at its
 * preferred size. When closed, a 10-pixel square is drawn with the first text line as its title,
 * and the full comment is painted on roll-over. A press on the close button closes it and a click
 * on the closed marker reopens it. Setting visible to false collapses it to an empty rectangle
 * with no title.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.flow.rendering.FlowRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

public class CommentNodeModel extends NodeModel {
	private NodeComment comment;
	/**
	 * When false, getRect yields a zero-size rectangle, getComponent returns null and no title is
	 * given.
	 */
	private boolean visible = true;
	/**
	 * Kept up to date by mouseEntered and mouseExited; it hides the title while hovering, when the
	 * full comment is painted instead.
	 */
	private boolean rollOvered = false;

	public CommentNodeModel() {
		// Starts as an opened, borderless comment with empty text. Its offset is set to zero so it
		// sits at the node's origin.
		comment = NodeComment.createNoBorder();
		comment.createComment();
		comment.getCommentComponent();
		comment.getOffset().setLocation(0, 0);
		comment.setState("opened");
		setComment("");
	}

	private CommentNodeModel(CommentNodeModel other) {
		super(other);

		// The comment is copied so the two models do not share it. rollOvered is not copied and
		// starts false.
		comment = other.comment.copy();
		visible = other.visible;
	}

	public String getComment() {
		return comment.getText();
	}

	public void setComment(String comment) {
		this.comment.setText(comment);
	}

	public NodeComment getNodeComment() {
		return comment;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isOpened() {
		// Any state other than "opened" counts as closed.
		return comment.getState().equals("opened");
	}

	@Override
	public String getDefaultTitle() {
		// No title while hidden, while the comment reports itself opened, or while the pointer is
		// over the node.
		if (!visible || comment.isCommentOpened() || rollOvered) {
			return null;
		}
		String comment = getComment();
		// Only the first line is used: "Load data\nfilter" gives "Load data", and text with no
		// newline is returned whole.
		int index = comment.indexOf("\n");
		if (index < 0) {
			return comment;
		} else {
			return comment.substring(0, index);
		}
	}

	@Override
	public Component getComponent(boolean selected, boolean rollOvered) {
		if (isOpened() && visible) {
			comment.setRollOvered(rollOvered);
			comment.setSelected(selected);
			return comment.getCommentComponent();
		} else {
			return null;
		}
	}

	@Override
	public int getTitleLineCount() {
		return 1;
	}

	@Override
	public int getTitleWidth() {
		return 200;
	}

	@Override
	public Rectangle getTitleRectangle(Component titleComponent, Rectangle2D titleBounds, int x, int y) {
		Dimension size = titleComponent.getPreferredSize();
		Rectangle rect = getRect(x, y);
		// The title is capped at 200 pixels, matching getTitleWidth, and placed 5 pixels right of
		// the node, centred vertically. For example, a closed node at (100,40) is 10 by 10; with a
		// title 16 pixels high this gives x=115 and y=40+5-8=37.
		int titleWidth = (size.width > 200) ? 200 : size.width;
		return new Rectangle(rect.x + rect.width + 5, rect.y + rect.height / 2 - size.height / 2, titleWidth, size.height);
	}

	public Rectangle getRect(int x, int y) {
		if (!visible) {
			return new Rectangle(x, y, 0, 0);
		} else if (isOpened()) {
			return getComponentRect(x, y);
		}
		// A closed comment is drawn as a fixed 10-pixel square marker.
		int size = 10;
		return new Rectangle(x, y, size, size);
	}
	
	private Rectangle getComponentRect(int x, int y) {
		Dimension size = comment.getCommentComponent().getPreferredSize();
		return new Rectangle(x, y, size.width, size.height);
	}

	@Override
	public String getCommandImpl(boolean renderPath, FlowRunOption option) {
		return "";
	}

	@Override
	public Shape getShape() {
		// The shape sits at the origin; the layout given by getRect(x, y) is the same shape moved
		// to x and y.
		return getRect(0, 0);
	}

	@Override
	public Shape getGlassShape() {
		return getShape();
	}

	@Override
	public Paint getFillPaint(boolean selected, boolean rollOver) {
		return NodeComment.FILL_COLOR;
	}

	@Override
	public Paint getDrawPaint(boolean selected) {
		return selected ? NodeComment.SELECTED_DRAW_COLOR : NodeComment.DRAW_COLOR;
	}

	@Override
	public void paintOnRollOver(FlowRenderer flowRenderer, Graphics2D g2, int x, int y) {
		// Only a closed comment is painted on roll-over, drawn full size from the node's top-left
		// corner with its own roll-over flag cleared.
		if (!isOpened()) {
			comment.setRollOvered(false);
			flowRenderer.getRendererPane().paintComponent(g2, comment.getCommentComponent(), flowRenderer.getScreenDevice(), getComponentRect(x, y));
		}
	}

	@Override
	public boolean isConnectable() {
		return false;
	}

	@Override
	public boolean isExecutable() {
		return false;
	}

	@Override
	public boolean isProperty() {
		return false;
	}

	@Override
	public boolean canBeDisabled() {
		return false;
	}

	@Override
	public boolean canSetBreakpoint() {
		return false;
	}

	@Override
	public boolean mousePressed(FlowViewer viewer, FlowNode node, Point location) {
		// The close button rectangle is taken at the origin, so the hit test treats location as
		// relative to the node. When it hits, the comment closes, the viewer's roll-over node is
		// cleared and the viewer repaints.
		if (isOpened() && comment.getCloseButtonRect(0, 0).contains(location)) {
			comment.setState("closed");
			viewer.getState().setRollOverNode(null);
			viewer.repaint();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseClicked(FlowViewer viewer, FlowNode node, Point location) {
		if (!isOpened()) {
			// Any click on a closed comment reopens it; a click on an opened one is not consumed.
			comment.setState("opened");
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseEntered(FlowNode node) {
		rollOvered = true;
		return true;
	}

	@Override
	public boolean mouseExited(FlowNode node) {
		rollOvered = false;
		return true;
	}

	@Override
	public List<ItemName> getResults() {
		return Collections.<ItemName>emptyList();
	}

	@Override
	public ItemName getPrimaryResult() {
		return null;
	}

	@Override
	public NodeModel copy() {
		return new CommentNodeModel(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommentNodeModel)) {
			return false;
		}
		// Equality adds the wrapped comment to the superclass check; visible and rollOvered are
		// ignored.
		return super.equals(obj) && comment.equals(((CommentNodeModel) obj).comment);
	}
}

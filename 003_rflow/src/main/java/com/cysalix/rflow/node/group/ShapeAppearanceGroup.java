/*
 * Appearance group drawn as a NodeShape; its small icon is rendered once in the constructor by
 * filling the shape, and the glass shape comes from NodeShape for every shape.
 */
package com.cysalix.rflow.node.group;

import com.cysalix.rflow.ui.flow.rendering.NodeRendering;
import com.cysalix.rflow.ui.flow.rendering.NodeShape;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ShapeAppearanceGroup extends AppearanceGroup {

	private NodeShape nodeShape;

	private Icon smallIcon;

	public ShapeAppearanceGroup(String groupName, NodeShape shape) {

		super(groupName);

		this.nodeShape = shape;

		// getShape reads nodeShape, so the field must be set first; the image matches the shape's
		// bounds, which must be non-empty for BufferedImage.
		Shape s = this.getShape();
		Rectangle r = s.getBounds();

		BufferedImage image = new BufferedImage(
				r.width,
				r.height,
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = (Graphics2D) image.getGraphics();

		// Moves the shape so its bounds start at (0, 0); a shape bounded at (-20, -10) would
		// otherwise fall partly outside the image.
		s = AffineTransform.getTranslateInstance(-r.x, -r.y).createTransformedShape(s);

		g.setPaint(NodeRendering.FILLPAINT);
		g.fill(s);

		this.smallIcon = new ImageIcon(image.getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH));

		image.flush();

	}

	public NodeShape getNodeShape() {

		return nodeShape;

	}

	@Override
	public ImageIcon getIcon() {

		return null;

	}

	@Override
	public Icon getSmallIcon() {

		return smallIcon;

	}

	@Override
	public Shape getShape() {

		return nodeShape.getShape();

	}

	@Override
	public Shape getGlassShape() {

		return NodeShape.getGlassShape();

	}

}

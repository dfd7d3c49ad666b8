/*
 * Defines the in and out tunnel models that mark where a nested flow starts and ends. The private
 * constructor means only the two static instances exist, so callers recognise tunnels by comparing
 * a node's model to them. Both draw as a small circle, carry no command, and share one icon built
 * at class load.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.flow.rendering.NodeRendering;
import com.cysalix.rflow.flow.rendering.NodeShape;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TunnelNodeModel extends AbstractNodeModel {
	private static final int size = 14;
	private static final Shape circleShape
			= new Ellipse2D.Double(-size / 2d, -size / 2d, size, size);

	private static final int IN = 0;
	private static final int OUT = 1;

	private static final Icon icon;


	public static final TunnelNodeModel inModel;
	public static final TunnelNodeModel outModel;

	static {
		inModel = new TunnelNodeModel(IN);
		outModel = new TunnelNodeModel(OUT);

		Shape shape;
		shape = NodeShape.CIRCLE.getShape();

		Rectangle b = shape.getBounds();
		// The image is padded by 2 pixels per side and the shape is moved so its bounds start at
		// (2,2), which keeps the 3.2-pixel stroke (1.6 pixels outside the outline) unclipped. For
		// bounds at (-7,-7) with size 14, the image would be 18 by 18 and the shift (9,9).
		final int offset = 2;
		final BufferedImage image
				= new BufferedImage(b.width + offset * 2,
									b.height + offset * 2,
									BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)image.getGraphics();


		AffineTransform at = AffineTransform.getTranslateInstance(-b.x + offset,
				-b.y + offset);
		shape = at.createTransformedShape(shape);
		g.setPaint(NodeRendering.FILLPAINT);
		g.setStroke(new BasicStroke(3.2f));
		g.draw(shape);
		icon = new ImageIcon(image.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		
		image.flush();
	}

	private int type;

	private TunnelNodeModel(int type) {
		this.type = type;
	}

	@Override
	public String getCommand() {
		return "";
	}

	@Override
	public String getDefaultTitle() {
		// Any type other than IN or OUT yields null, but the constructor is only called with those
		// two.
		switch (type) {
		case IN:
			return "in";
		case OUT:
			return "out";
		default:
			return null;
		}
	}

	@Override
	public Shape getShape() {
		return circleShape;
	}

	@Override
	public Icon getSmallIcon() {
		return icon;
	}

	public boolean isInModel() {
		return (type == IN) ? true : false;
	}

	public boolean isOutModel() {
		return (type == OUT) ? true : false;
	}

	@Override
	public boolean hasCommand() {
		return false;
	}
	
	/**
	 * Returning the same instance keeps identity comparisons against inModel and outModel working
	 * in copied graphs.
	 */
	@Override
	public NodeModel copy() {
		return this;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			if (super.equals(obj)) return true;
		}
		return false;
	}
}

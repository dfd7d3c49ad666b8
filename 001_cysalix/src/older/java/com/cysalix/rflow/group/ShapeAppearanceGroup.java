/*
 * Node appearance defined by a vector shape rather than an image: its outline and glass outline
 * come from the node shape, and its small icon is painted from that outline at construction.
 */
package com.cysalix.rflow.group;

import com.cysalix.rflow.flow.rendering.NodeRendering;
import com.cysalix.rflow.flow.rendering.NodeShape;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ShapeAppearanceGroup extends AppearanceGroup {

  private NodeShape nodeShape;

  private Icon smallIcon;

  public ShapeAppearanceGroup(String title, NodeShape nodeShape){
    super(title);
    this.nodeShape = nodeShape;
    // nodeShape has to be set first, since getShape reads it.
    Shape s = this.getShape();

    Rectangle rect =s.getBounds();
    final BufferedImage image = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);

    final Graphics2D g = (Graphics2D)image.getGraphics();
    // Shifting by the bounds' corner moves the shape into the image: bounds at (-20,-10) sized
    // 40×20 map onto (0,0) through (40,20) before filling and scaling to 16×16.
    s = AffineTransform.getTranslateInstance(-rect.x, -rect.y).createTransformedShape(s);
    g.setPaint(NodeRendering.FILLPAINT);
    g.fill(s);
    this.smallIcon = new ImageIcon(image.getScaledInstance(16, 16,Image.SCALE_SMOOTH));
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

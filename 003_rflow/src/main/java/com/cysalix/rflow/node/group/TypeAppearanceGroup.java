/*
 * Appearance group whose icons come from OpClass by title, with the shape sized to the icon and
 * centered on the origin.
 */
package com.cysalix.rflow.node.group;

import com.cysalix.rflow.node.ui.OpClass;

import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.Icon;

public class TypeAppearanceGroup extends AppearanceGroup {

	private Icon icon;

	private Icon smallIcon;

	private Rectangle shape;

	private Rectangle glassShape;

	public TypeAppearanceGroup(String title) {

		super(title);

		icon = OpClass.getIcon(title);

		smallIcon = OpClass.getSmallIcon(title);

		int w = icon.getIconWidth();
		int h = icon.getIconHeight();

		int margin = 5;

		// Integer halving: a 40x30 icon gives shape (-20, -15, 40, 30) and glass shape (-25, -20,
		// 50, 50), margin 5 each side plus 10 below.
		shape = new Rectangle(-w / 2, -h / 2, w, h);

		glassShape = new Rectangle(
				-w / 2 - margin,
				-h / 2 - margin,
				w + 2 * margin,
				h + 2 * margin + 10);

	}

	@Override
	public Icon getIcon() {

		return icon;

	}

	@Override
	public Icon getSmallIcon() {

		return smallIcon;

	}

	@Override
	public Shape getShape() {

		return shape;

	}

	@Override
	public Shape getGlassShape() {

		return glassShape;

	}

}

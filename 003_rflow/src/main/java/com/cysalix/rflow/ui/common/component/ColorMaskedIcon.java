/*
 * Icon with a colour wash. At construction, the original icon is painted once into an ARGB image.
 * The image is then filled with the colour using SRC_ATOP, so only the icon's non-transparent
 * pixels are tinted, at the alpha given by mask, which AlphaComposite requires to be from 0 to 1.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * 元のアイコンに指定色のマスクをかけたアイコン
 */
public class ColorMaskedIcon extends ImageIcon {
	int width;
	int height;

	public ColorMaskedIcon(Icon original, Color back, float mask) {
		// The size is stored before createMask runs, because that method sizes the image through
		// the getters that return these fields.
		this.width = original.getIconWidth();
		this.height = original.getIconHeight();
		createMask(original, back, mask);
	}

	private void createMask(Icon original, Color back, float mask) {
		BufferedImage image = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)image.getGraphics();

		original.paintIcon(new JLabel(), g, 0, 0);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, mask));
		g.setColor(back);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		setImage(image);
	}

	@Override
	public int getIconHeight() {
		return height;
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.drawImage(getImage(), x, y, c);
	}
}

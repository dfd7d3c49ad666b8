/*
 * Builds a translucent copy of an existing icon by painting it once into an ARGB image with a
 * constant alpha blend. After that, the icon paints only the stored image, at the source icon's
 * width and height.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * 透明度付きアイコン。
 */
public class AlphaIcon extends ImageIcon
{
	/** 幅 */
	private int width;

	/** 高さ */
	private int height;

	/**
	 * コンストラクタ。
	 * @param icon もとになるアイコン
	 * @param alpha 透明度 (0:透明～1:不透明)
	 */
	public AlphaIcon(Icon icon, float alpha) {
		// Width and height must be set before the image is created, because getIconWidth and
		// getIconHeight are overridden to return these fields; if they were still zero, creating
		// the BufferedImage would fail.
		width = icon.getIconWidth();
		height = icon.getIconHeight();
		BufferedImage img = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)img.getGraphics();
		// SRC_OVER with alpha scales every painted pixel, so 0.5 halves the opacity of the source.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		// A throwaway label is passed because some icons use the component argument while
		// painting.
		JLabel label = new JLabel();
		icon.paintIcon(label, g, 0, 0);
		setImage(img);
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
	public void paintIcon(Component component, Graphics g, int x, int y) {
		g.drawImage(this.getImage(), x, y, component);
	}
	
}

/*
 * Borderless square button that draws only an anti-aliased X, switching to a second color while
 * the mouse is over it.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * 閉じるボタン。
 */
public class CloseButton extends JButton {

	/** ボタン寸法 */
	private int size;

	/** ボタン色 */
	private Color color;

	/** ロールオーバー色 */
	private Color rollOverColor;

	/**
	 * コンストラクタ
	 * @param size ボタン寸法
	 */
	public CloseButton(int size) {
		this(size, Color.LIGHT_GRAY, Color.GRAY);
	}

	/**
	 * コンストラクタ
	 * @param size ボタン寸法
	 * @param color ボタン色
	 * @param rollOverColor ロールオーバー色
	 */
	public CloseButton(int size, Color color, Color rollOverColor) {
		this.size = size;
		this.color = color;
		this.rollOverColor = rollOverColor;
		// Turns off the button background, so the cross is the only visible shape.
		setContentAreaFilled(false);
		// Preferred, minimum and maximum size are all the same square, so layouts cannot stretch
		// the button.
		Dimension dim = new Dimension(size, size);
		setPreferredSize(dim);
		setMaximumSize(dim);
		setMinimumSize(dim);
	}


	@Override
	protected void paintComponent(Graphics g) {
		int pad = 4;
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(2));
		g2.setColor(getModel().isRollover() ? rollOverColor : color);
		// With size 16, the strokes run from (4,4) to (12,12) and from (4,12) to (12,4), leaving a
		// 4 px margin.
		g2.drawLine(pad, pad, size - pad, size - pad);
		g2.drawLine(pad, size - pad, size - pad, pad);
		g2.dispose();

	}
}

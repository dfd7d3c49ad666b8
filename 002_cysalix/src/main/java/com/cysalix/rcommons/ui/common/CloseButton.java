/*
 * Paints a button as a bare diagonal cross with no filled content area. The button is held to a
 * fixed square, and the cross changes colour while the pointer is over it.
 */
package com.cysalix.rcommons.ui.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/** ボタンの中身に 閉じるボタンを実装するためのボタンです。
 * 何らかの閉じるボタンを作成しようとするとき、このコンポーネントを使います。
 */
public class CloseButton extends JButton{
	/** 閉じるアイコンの大きさ
	 */
	private int size;

	/** 閉じるアイコンの色
	 */
	private Color color;
	
	/** ロールオーバーのときに閉じるアイコンの色
	 */
	private Color rollOverColor;
	
	/** コンストラクター
	 * @param size 閉じるアイコンの大きさ(ピクセル)
	 */
	public CloseButton(int size){
		// Defaults are light gray normally and gray on rollover.
		this(size, Color.LIGHT_GRAY, Color.GRAY);
	}
	
	/** コンストラクター
	 * @param size 閉じるアイコンの大きさ(ピクセル)
	 * @param color 閉じるアイコンの色
	 * @param rollOverColor ロールオーバーのときの閉じるアイコンの色
	 */
	public CloseButton(int size, Color color, Color rollOverColor){
		this.size = size;
		this.color = color;
		this.rollOverColor = rollOverColor;
		setContentAreaFilled(false);

		// Preferred, minimum and maximum sizes are all set to the same square, so layouts keep the
		// button at exactly size by size pixels.
		Dimension d = new Dimension(size, size);
		setPreferredSize(d);
		setMaximumSize(d);
		setMinimumSize(d);
	}
	
	/** コンポーネントの描画を行います。
	 */
	@Override
	protected void paintComponent(Graphics g){
		// The cross is inset 4 pixels from each edge; with size 16, both strokes run between 4 and
		// 12.
		int offset = 4;
		// Drawing goes to a copy of the Graphics, so the hint, stroke and colour changes don't
		// carry over to the caller; the copy is disposed at the end.
		Graphics2D g2d = (Graphics2D)g.create();
		g2d.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setStroke(new BasicStroke(2));
		g2d.setColor(getModel().isRollover() ? rollOverColor : color);
		g2d.drawLine(offset, offset, size - offset, size - offset);
		g2d.drawLine(offset, size - offset, size - offset, offset);
		g2d.dispose();
	}
}

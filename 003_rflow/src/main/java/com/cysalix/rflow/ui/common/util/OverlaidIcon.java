package com.cysalix.rflow.ui.common.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * 아이콘 중첩 기능
 * 	와꾸는 가상의 베드아이콘에 주어지고 중첩아이콘들은 와꾸에 맞추어 겹쳐지게 된다.
 */
public class OverlaidIcon extends ImageIcon {

	/**
	 * @param bedIcon 처음 중첩되는 베드아이콘
	 * @param overlaidIcon 두번째 중첩되는 중첩아이콘
	 * @param x overlaidIcon 오른쪽 이동거리
	 * @param y overlaidIcon 아래이동거리
	 */
	public OverlaidIcon(Icon bedIcon, Icon overlaidIcon, int x, int y) {
		int w = bedIcon.getIconWidth();
		int h = bedIcon.getIconHeight();
		// The result takes the base icon's size, so parts of the overlay past its bounds are
		// clipped.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// 베드위에 차례로 겹치기
		Graphics2D g2 = img.createGraphics();
		// A null component is passed, so both icons must paint without one.
		bedIcon.paintIcon(null, g2, 0, 0);
		overlaidIcon.paintIcon(null, g2, x, y);
		g2.dispose();
		setImage(img);
	}

}

package com.cysalix.rflow.ui.common.util;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * 레이블과 Component가 추가되는 컨테이너
 *  레이블과 Component에 대한 정렬이 적용되어 있으며 좌우균형을 맞추도록 고려함
 */
public class LabeledContent extends JPanel {

	/**
	 * @param text	label text
	 * @param comp	main component
	 */
	public LabeledContent(String text, Component comp) {
		// Defaults to a 120 px minimum label width, so stacked instances keep their components
		// aligned.
		this(text, comp, 120);
	}

	/**
	 * @param text  label text
	 * @param comp  main component
	 * @param wmin  label minimum width; 좌우 비율을 유지할 경우 사용.	0 이하이면 적용되지 않음.
	 */
	public LabeledContent(String text, Component comp, int wmin) {

		// The first column sizes to the label, and the second grows and fills the remaining width.
		this.setLayout(new MigLayout("insets 0, fillx", "[][grow, fill]"));

		// label 영역 추가
		// * label 폭
		//   좌측 label의 운신 영역 보장을 위해서 minimum width를 적용함.
		JLabel lbl = new JLabel(text);
		if (wmin > 0) {
			add(lbl, "wmin " + wmin);
		} else {
			add(lbl);
		}

		add(comp);
	}

}

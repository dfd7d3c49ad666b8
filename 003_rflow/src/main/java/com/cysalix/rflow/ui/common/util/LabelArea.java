package com.cysalix.rflow.ui.common.util;

import javax.swing.JTextArea;

/**
 * 메시지 전용 Area
 *   한 줄 이상 긴 긴 메시지를 표시하기 위한 용도로 JTextArea를 사용하지만
 *   메시지 특성을 맞게 단순화하기 위해 별도 클래스로 재정의함
 */
public class LabelArea extends JTextArea {

	/**
	 * @param text 메시지
	 */
	public LabelArea(String text) {
		super(text);

		// label과 유사하게 동작되도록 옵션값들 조정
		this.setOpaque(false);
		this.setBorder(null);
		this.setEditable(false);
		// Disabling the area keeps it from reacting to the mouse and selection, and the next line
		// restores the normal text colour.
		this.setEnabled(false);
		this.setFocusable(false); // label과 유사하도록

		// disabled에 의해 text 색상이 엷어지지 않도록 조정.
		this.setDisabledTextColor(getForeground());
		// Wraps lines at the available width so long messages break instead of widening the
		// parent.
		this.setLineWrap(true);
	}

}

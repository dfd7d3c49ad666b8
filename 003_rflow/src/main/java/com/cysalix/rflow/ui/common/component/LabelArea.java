/*
 * Read-only, unfocusable, wrapping text area styled as a label: transparent and borderless,
 * disabled yet drawn in its normal foreground colour.
 */
package com.cysalix.rflow.ui.common.component;

import javax.swing.JTextArea;

@SuppressWarnings("serial")
public class LabelArea extends JTextArea {

	public LabelArea(String text) {
		super(text);
		setOpaque(false);
		setBorder(null);
		setEditable(false);
		setEnabled(false); // disabled look
		setFocusable(false);
		setDisabledTextColor(getForeground());
		setLineWrap(true);
	}
}

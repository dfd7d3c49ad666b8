/*
 * A JTextField whose constructors all pass the new field to
 * SwingUtils.setDefaultTextComponentOption once the base constructor has run, so every instance
 * gets the same text-component setup.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.ui.util.SwingUtils;

import javax.swing.JTextField;
import javax.swing.text.Document;

@SuppressWarnings("serial")
public class RflowTextField extends JTextField {

	public RflowTextField() {
		super();
		init();
	}

	public RflowTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		init();
	}

	public RflowTextField(int columns) {
		super(columns);
		init();
	}

	public RflowTextField(String text, int columns) {
		super(text, columns);
		init();
	}

	public RflowTextField(String text) {
		super(text);
		init();
	}

	private void init() {
		SwingUtils.setDefaultTextComponentOption(this);
	}

}

/*
 * A JTextField whose constructors each call the matching JTextField constructor and then pass the
 * field to SwingUtils.setDefaultTextComponentOption, so every instance gets the same setup.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.util.SwingUtils;

import javax.swing.JTextField;
import javax.swing.text.Document;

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

	/**
	 * init runs last in each constructor, after the superclass has built the field and its
	 * document.
	 */
	private void init() {
		SwingUtils.setDefaultTextComponentOption(this);
	}
}

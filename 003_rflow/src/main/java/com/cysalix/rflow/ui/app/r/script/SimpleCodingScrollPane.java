/*
 * Text-area scroll pane whose constructors each pass their arguments to RTextScrollPane and then
 * show the vertical scroll bar only when the content needs it.
 */
package com.cysalix.rflow.ui.app.r.script;

import java.awt.Color;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class SimpleCodingScrollPane extends RTextScrollPane {

	public SimpleCodingScrollPane() {
		init();
	}

	public SimpleCodingScrollPane(RTextArea textArea) {
		super(textArea);
		init();
	}

	public SimpleCodingScrollPane(RTextArea textArea, boolean lineNumbers) {
		super(textArea, lineNumbers);
		init();
	}

	public SimpleCodingScrollPane(RTextArea textArea, boolean lineNumbers, Color lineNumberColor) {
		super(textArea, lineNumbers, lineNumberColor);
		init();
	}
	
	private void init() {
		setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_AS_NEEDED);
	}

}

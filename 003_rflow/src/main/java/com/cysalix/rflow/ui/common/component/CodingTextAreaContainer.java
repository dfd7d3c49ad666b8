package com.cysalix.rflow.ui.common.component;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * A borderless JScrollPane that holds a CodingTextArea, e.g. to render multi-line cells.
 */
@SuppressWarnings("serial")
public class CodingTextAreaContainer extends JScrollPane implements TextComponentContainer {

	private CodingTextArea textArea;

	public CodingTextAreaContainer(CodingTextArea textArea) {
		super(textArea, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
		this.textArea = textArea;
		// A null border keeps the pane from drawing a frame around the text inside a cell.
		setBorder(null);
	}

	@Override
	public JTextComponent getTextComponent() {
		return textArea;
	}
}

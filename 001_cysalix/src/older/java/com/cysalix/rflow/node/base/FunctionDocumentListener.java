/*
 * On each document change, reads the whole text, sets it as the table's function, then runs
 * argsComplete on that same text.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.util.DocumentAdapter;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

final class FunctionDocumentListener extends DocumentAdapter {

	final FunctionOptionPanel panel;

	FunctionDocumentListener(FunctionOptionPanel panel) {
		this.panel = panel;
	}

	@Override
	public void documentUpdate(DocumentEvent e) {
		try {
			Document document = e.getDocument();
			String function = document.getText(0, document.getLength());
			panel.table.setFunction(function);
			panel.argsComplete(function);
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}
	}

}

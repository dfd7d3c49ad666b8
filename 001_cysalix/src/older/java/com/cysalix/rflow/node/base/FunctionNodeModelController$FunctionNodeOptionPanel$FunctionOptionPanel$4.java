/*
 * Document listener for the function panel. Every insert, removal or attribute change passes the
 * whole current text of the document to panel.table.setFunction.
 */
package com.cysalix.rflow.node.base;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

final class FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$4 implements DocumentListener {
	final FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$4(FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel) {
		this.panel = panel;
	}

	private void setFunctionToTable(Document document) {
	    try {
		// The range 0 to getLength() spans the whole document. If BadLocationException is thrown,
		// the stack trace is printed and the table is not updated.
		panel.table.setFunction(document.getText(0, document.getLength()));
	    } catch (BadLocationException e1) {
		e1.printStackTrace();
	    }
	}

	public void changedUpdate(DocumentEvent e) {
	    setFunctionToTable(e.getDocument());
	}

	public void insertUpdate(DocumentEvent e) {
	    setFunctionToTable(e.getDocument());
	}

	public void removeUpdate(DocumentEvent e) {
	    setFunctionToTable(e.getDocument());
	}
}

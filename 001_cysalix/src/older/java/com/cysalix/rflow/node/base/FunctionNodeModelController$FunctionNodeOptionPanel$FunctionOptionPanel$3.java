/*
 * Item-accept listener for the function panel: when an item is accepted, the accepted string goes
 * to argsComplete and the source component is ignored.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.tool.ItemAcceptListener;

import javax.swing.text.JTextComponent;

final class FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$3 implements ItemAcceptListener {
	final FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$3(FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void itemAccepted(JTextComponent source, String accepted) {
		panel.argsComplete(accepted);
	}
}

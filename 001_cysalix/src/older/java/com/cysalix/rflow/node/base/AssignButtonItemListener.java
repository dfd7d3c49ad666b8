/*
 * Keeps the assign target enabled only while the assign button is selected, then has the owner
 * rebuild its code.
 */
package com.cysalix.rflow.node.base;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class AssignButtonItemListener implements ItemListener {

	final AssignOptionPanel panel;

	AssignButtonItemListener(AssignOptionPanel panel) {
		this.panel = panel;
	}

	public void itemStateChanged(ItemEvent e) {
		panel.assignTarget.setEnabled(panel.assignButton.isSelected());
		panel.owner.option2Code();
	}

}

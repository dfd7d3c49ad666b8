/*
 * Lets a component accept and drop ActionListeners like a standard Swing button does.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.event.ActionListener;

public interface ActionSupport
{
	public void addActionListener(ActionListener listener);

	public void removeActionListener(ActionListener listener);
}

/*
 * Callback receiving the text component and the item the user accepted in it.
 */
package com.cysalix.rflow.ui.component;

import javax.swing.text.JTextComponent;

public interface ItemAcceptListener {
	public void itemAccepted(JTextComponent e, String item);
}

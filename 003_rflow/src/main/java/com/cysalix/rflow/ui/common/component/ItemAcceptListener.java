/*
 * Callback receiving a text component and the text accepted into it.
 */
package com.cysalix.rflow.ui.common.component;

import javax.swing.text.JTextComponent;

public interface ItemAcceptListener {
	public void itemAccepted(JTextComponent textComponent, String acceptedText);
}

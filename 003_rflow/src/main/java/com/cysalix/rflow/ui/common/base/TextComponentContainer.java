/*
 * Exposes the text component held by an implementing object.
 */
package com.cysalix.rflow.ui.common.base;

import javax.swing.text.JTextComponent;

public interface TextComponentContainer {
	
	public JTextComponent getTextComponent();
}

package com.cysalix.rflow.ui.common.component;

import javax.swing.text.JTextComponent;

/**
 * A component, such as a JScrollPane, that contains a text component.
 *
 */
public interface TextComponentContainer {
    /**
     * Returns the text component held by this container.
     */
    public JTextComponent getTextComponent();
}

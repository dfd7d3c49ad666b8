/*
 * Contract for supplying a node's option tabs and reading the edited model back from them, as used
 * by the node edit dialog.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.exception.InvalidOptionException;

import javax.swing.JTabbedPane;

public interface NodeOptionPanelHandler
{
    public JTabbedPane getNodeOptionTabbedPane(NodeModel orginalModel);

    public void initFocus();

    public NodeModel getModel() throws InvalidOptionException;
}

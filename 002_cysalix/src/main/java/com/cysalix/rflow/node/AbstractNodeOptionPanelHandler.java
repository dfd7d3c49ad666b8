/*
 * Builds one tabbed pane of node option panels on the first request, then answers focus and model
 * queries from its first tab. Subclasses supply the panels and may adjust the pane once it is
 * filled.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.exception.InvalidOptionException;

import java.awt.Component;

import javax.swing.JTabbedPane;

public abstract class AbstractNodeOptionPanelHandler implements NodeOptionPanelHandler
{
    protected JTabbedPane tabPane;

    public final JTabbedPane getNodeOptionTabbedPane(NodeModel orginalModel)
    {
	// The pane is built only once; later calls return it unchanged and ignore their model
	// argument.
	if (tabPane == null)
	{
	    tabPane = new JTabbedPane();
	    for (NodeOptionPanel panel : createNodeOptionPanels(orginalModel))
	    {
		tabPane.add(panel, panel.getTitle());
	    }

	    initTabbedPane();
	}
	return tabPane;
    }

    protected abstract NodeOptionPanel[] createNodeOptionPanels(NodeModel orginalModel);

    protected void initTabbedPane()
    {
    }

    /**
     * getNodeOptionTabbedPane must have run first, because tabPane is null until then.
     */
    public void initFocus()
    {
	Component c = tabPane.getComponentAt(0);
	if (c instanceof NodeOptionPanel)
	{
	    NodeOptionPanel panel = (NodeOptionPanel) c;
	    panel.initFocus();
	}
    }

    public NodeModel getModel() throws InvalidOptionException
    {
	// Only the first tab supplies the model, so any further panels from createNodeOptionPanels
	// contribute nothing here.
	Component c = tabPane.getComponentAt(0);
	if (c instanceof NodeOptionPanel)
	{
	    NodeOptionPanel panel = (NodeOptionPanel) c;
	    return panel.getModel();
	}
	else
	{
	    throw new RuntimeException("component in tab must be NodeOptionPanel");
	}
    }

}

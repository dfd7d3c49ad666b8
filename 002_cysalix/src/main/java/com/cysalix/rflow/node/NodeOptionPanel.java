package com.cysalix.rflow.node;

import com.cysalix.rflow.exception.InvalidOptionException;
import com.cysalix.rflow.resource.Messages;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * One tab of a node option dialog; getModel may throw InvalidOptionException to reject invalid
 * input.
 */
public abstract class NodeOptionPanel extends JPanel
{
    protected final static Dimension DEFAULT_LABEL_SIZE = new Dimension(50, 20);
    protected final static Dimension HEIGHTLIMIT_LABEL_SIZE = new Dimension(1000, 20);
    protected final static int DEFAULT_SPACE = 20;

    protected final static Border DEFAULT_BORDER = new EmptyBorder(10, 10, 10, 10);

    public abstract NodeModel getModel() throws InvalidOptionException;

    /**
     * Used as the tab title when the panel is added.
     */
    public String getTitle()
    {
	return Messages.getString("DefaultNodeModelController.setting"); //$NON-NLS-1$
    }

    public void initFocus()
    {
    }

    /**
     * Implemented by a {@link NodeOptionPanel} that has to be synchronized
     * with a changed {@link NodeModel}.
     */
    public interface UpdateModel
    {
	/**
	 * Synchronizes the panel with its inner {@link NodeModel}.
	 */
	public abstract void updateModel();
    }

}

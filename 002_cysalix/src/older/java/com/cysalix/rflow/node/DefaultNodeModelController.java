/*
 * Controller base that creates node models by reflection and opens a non-modal edit dialog for a
 * flow node. The dialog shows the option tabs from a NodeOptionPanelHandler followed by a property
 * tab; both work on copies and are written back to the node only on OK or Apply. install must run
 * first, because it sets the parent window and the Rflow instance whose viewer the property panel
 * reads. Closing the dialog for a new node without OK or Apply undoes that node's creation.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.exception.InvalidOptionException;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.ButtonPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public abstract class DefaultNodeModelController extends AbstractNodeModelController
{
    protected Rflow rflow;
    private Window parent;
    /**
     * Holds the OK button of the most recently built dialog, for use by requestOkButtonFocus.
     */
    private JButton ok;

    public NodeModel createNewModel()
    {
	return createDefaultModelInstance();
    }

    public void install(Rflow rflow)
    {
	this.rflow = rflow;
	setParentWindow(rflow.frame);
    }

    public Window getParentWindow()
    {
	return parent;
    }

    public void setParentWindow(Window parent)
    {
	this.parent = parent;
    }

    public NodeModel createDefaultModelInstance()
    {
	try
	{
	    // The model class needs an accessible no-argument constructor. Any failure is printed and
	    // replaced by a RuntimeException.
	    return getModelClass().newInstance();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}

	throw new RuntimeException("Failed to create default model Instance.");
    }

    public boolean isNodeOptionPanel()
    {
	return true;
    }

    protected NodeOptionPanelHandler createNodeOptionPanelHandler()
    {
	// The default handler wraps the single panel from createNodeOptionPanel in a one-tab pane.
	return new AbstractNodeOptionPanelHandler()
	{
	    protected NodeOptionPanel[] createNodeOptionPanels(NodeModel orginalModel)
	    {
		NodeOptionPanel panel = createNodeOptionPanel(orginalModel);
		return new NodeOptionPanel[]
		{ panel };
	    }
	};
    }

    protected NodeOptionPanel createNodeOptionPanel(NodeModel model)
    {
	final NodeModel model0 = model;
	// The default panel shows nothing and returns the model it was given, so OK stores an
	// unchanged copy of it.
	return new NodeOptionPanel()
	{
	    @Override
	    public NodeModel getModel() throws InvalidOptionException
	    {
		return model0;
	    }
	};
    }

    protected final void requestOkButtonFocus()
    {
	if (ok != null && ok.isVisible())
	    ok.requestFocus();
    }

    public Window createEditDialog(FlowViewer viewer, FlowNode node, boolean selectProperty, boolean isNewNode)
    {
	Window window = getParentWindow();
	NodeOptionDialog dialog;
	// The parent is expected to be a Frame or a Dialog, matching JDialog's two owner constructors.
	if (window instanceof Frame)
	{
	    dialog = new NodeOptionDialog((Frame) window, viewer, node, selectProperty, isNewNode);
	}
	else
	{
	    dialog = new NodeOptionDialog((Dialog) window, viewer, node, selectProperty, isNewNode);
	}

	return dialog;
    }

    private class NodeOptionDialog extends JDialog
    {
	private NodeOptionPanelHandler panelHandler;
	private NodePropertyPanel propertyPanel;
	/**
	 * Starts true and is cleared by OK or Apply; windowClosed uses it to decide whether a new node
	 * is discarded.
	 */
	private boolean canceled = true;

	public NodeOptionDialog(final Dialog parent, final FlowViewer viewer, final FlowNode node,
		boolean selectProperty, boolean isNewNode)
	{
	    super(parent, "", false);
	    init(viewer, node, selectProperty, isNewNode);
	}

	public NodeOptionDialog(final Frame parent, final FlowViewer viewer, final FlowNode node, boolean selectProperty,
		boolean isNewNode)
	{
	    super(parent, "", false);
	    init(viewer, node, selectProperty, isNewNode);

	}

	private void setTitle(FlowNode node)
	{
	    setTitle(Messages.getString("DefaultNodeModelController.title") + " - " + node.getTitle());
	    // SubflowNodeModel.update runs whenever the title is set, both when the dialog opens and
	    // after each save.
	    if (node.getModel().isSubflow())
		((SubflowNodeModel) node.getModel()).update();
	}

	private void init(final FlowViewer viewer, final FlowNode node, boolean selectProperty, final boolean isNewNode)
	{
	    setTitle(node);

	    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	    addWindowListener(new WindowAdapter()
	    {
		public void windowClosed(WindowEvent e)
		{
		    // closing a freshly created node without confirming removes it again
		    if (canceled && isNewNode)
		    {
			// Cleared first so that a repeated close event cannot undo the creation twice.
			canceled = false;
			viewer.getUndoManager().undoNewNodeCreation(node);
		    }
		}
	    });
	    ActionListener okAction = new ActionListener()
	    {
		public void actionPerformed(ActionEvent e)
		{
		    if (setModel(node))
		    {
			canceled = false;
			dispose();
		    }
		}
	    };
	    ActionListener applyAction = new ActionListener()
	    {
		public void actionPerformed(ActionEvent e)
		{
		    // Apply clears the cancelled flag even if setModel rejects the options, so a new node
		    // survives a later close.
		    setModel(node);
		    canceled = false;
		}
	    };
	    ActionListener cancelAction = new ActionListener()
	    {
		public void actionPerformed(ActionEvent e)
		{
		    dispose();
		}
	    };
	    // Buttons are in the order OK, Cancel, Apply; getFirstButton below relies on OK being
	    // first.
	    ButtonPanel buttonPanel = new ButtonPanel(new ActionListener[]
	    { okAction, cancelAction, applyAction }, new String[]
	    { Messages.getString("Button.ok"), Messages.getString("Button.cancel"), Messages.getString("Button.apply") },
		    Prefs.BUTTON_SIZE, 10);
	    // Edits a copy of the property, so Cancel leaves the node's property untouched.
	    propertyPanel = new NodePropertyPanel(node.getProperty().copy(), node.getCacheData(),
		    rflow.viewer.getCacheHandler(), buttonPanel);
	    propertyPanel.setPreferredSize(new Dimension(400, 400));

	    JTabbedPane tabbedPane;
	    if (isNodeOptionPanel())
	    {
		panelHandler = createNodeOptionPanelHandler();
		// The option tabs also edit a copy of the model. The property tab is appended after them,
		// so the first tab remains an option panel.
		tabbedPane = panelHandler.getNodeOptionTabbedPane(node.getModel().copy());
	    }
	    else
	    {
		tabbedPane = new JTabbedPane();
	    }
	    tabbedPane.add(propertyPanel, Messages.getString("DefaultNodeModelController.property")); //$NON-NLS-1$
	    if (selectProperty)
	    {
		tabbedPane.setSelectedComponent(propertyPanel);
	    }

	    Box btnBox = Box.createHorizontalBox();
	    btnBox.add(Box.createHorizontalGlue());
	    btnBox.add(buttonPanel);
	    btnBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));

	    DefaultNodeModelController.this.ok = buttonPanel.getFirstButton();

	    Box box = Box.createVerticalBox();
	    int sp = 10;
	    box.setBorder(new EmptyBorder(sp, sp, sp, sp));
	    box.add(tabbedPane);
	    box.add(Box.createVerticalStrut(10));
	    box.add(btnBox);

	    getContentPane().setLayout(new BorderLayout());
	    getContentPane().add(box);
	    pack();
	    setLocationRelativeTo(getOwner());

	    // panelHandler stays null when the controller has no option panel, and then no focus
	    // request is made.
	    if (panelHandler != null)
		panelHandler.initFocus();

	}

	private boolean setModel(FlowNode node)
	{
	    if (isNodeOptionPanel())
	    {
		NodeModel model;
		try
		{
		    // Copied again so the node does not share the instance that the panel keeps editing
		    // after Apply.
		    model = panelHandler.getModel().copy();
		}
		catch (InvalidOptionException e1)
		{
		    JOptionPane.showMessageDialog(getParentWindow(), e1.getMessage(),
			    Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
		    // Invalid options keep the dialog open and leave both the node's model and its
		    // property unchanged.
		    return false;
		}
		node.setModel(model);
	    }
	    // The property is saved after the model, and only once the options have been accepted.
	    NodeProperty property = propertyPanel.getProperty();
	    node.setProperty(property);
	    setTitle(node);
	    return true;
	}
    }

}

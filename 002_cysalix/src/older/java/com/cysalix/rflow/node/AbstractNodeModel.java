/*
 * Default NodeModel behaviour built around getCommand: the command drives the console form, the
 * newline form, equality and hash codes. Shape and small icon both come from getNodeShape, so
 * overriding that one method changes both. By default a model is not editable, is not a subflow,
 * has a command, and makes a full copy by plain copy.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.console.BasicCommand;
import com.cysalix.rflow.console.Command;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.rendering.NodeShape;
import com.cysalix.rflow.group.AppearanceGroupManager;
import com.cysalix.rflow.util.ObjectUtilities;

import java.awt.Shape;

import javax.swing.Icon;

public abstract class AbstractNodeModel implements NodeModel
{

    public Command getCommandObject()
    {
	return new BasicCommand(getCommand());
    }

    public String getAllCommand()
    {
	return getCommand();
    }

    public final String getCommandNewline()
    {
	String c = getCommand();
	// An empty command becomes a lone newline, and "x <- 1" gains a trailing newline. A command
	// that already ends in a newline is returned as is.
	if (c.length() < 1 || c.charAt(c.length() - 1) != '\n')
	{
	    c = c + '\n';
	}
	return c;
    }

    public String getDefaultTitle()
    {
	return ""; //$NON-NLS-1$
    }

    public Icon getIcon()
    {
	return null;
    }

    public Icon getSmallIcon()
    {
	return getNodeShape().getSmallIcon();
    }

    public Shape getShape()
    {
	return getNodeShape().getShape();
    }

    protected NodeShape getNodeShape()
    {
	return NodeShape.RECTANGLE;
    }

    public Shape getGlassShape()
    {
	return NodeShape.getGlassShape();
    }

    public void update(AppearanceGroupManager groupManager)
    {

    }

    public boolean isEditable()
    {
	return false;
    }

    public void setCommand(String command) throws IncompatibleCommandException
    {
	// Rejects the call unless a subclass reports itself editable. Even then this base version
	// stores nothing, so editable models must override it.
	if (!isEditable())
	{
	    throw new UnsupportedOperationException("cannot invoke this method if not editable"); //$NON-NLS-1$
	}

    }

    public boolean isSubflow()
    {
	return false;
    }

    public boolean isOpenSubflow()
    {
	return false;
    }

    public boolean hasCommand()
    {
	return true;
    }

    public NodeModel fullCopy()
    {
	return copy();
    }

    @Override
    public int hashCode()
    {
	// Hashes only the command, matching equals, so models of different classes with the same
	// command compare equal and share a hash.
	return getCommand().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
	if (obj instanceof NodeModel)
	{
	    NodeModel model = (NodeModel) obj;
	    return ObjectUtilities.equals(getCommand(), model.getCommand());
	}
	return false;
    }
}

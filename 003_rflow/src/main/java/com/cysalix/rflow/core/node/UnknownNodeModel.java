/*
 * Stands in for a node whose XML could not be turned back into a model. It keeps the raw element
 * and pulls out the command text, the option type and the ui class for display. The title and
 * icons come from a newer-version model when one is supplied. Otherwise they come from the values
 * in the XML, and the icons fall back to help icons. When a newer-version model is present, the
 * shared compatibility warning raises the error level and is added to the error list.
 */
package com.cysalix.rflow.core.node;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.flow.CompatibilityWarning;
import com.cysalix.rflow.core.flow.ErrorLevel;
import com.cysalix.rflow.core.flow.FlowError;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.ui.base.Icons;

import java.util.List;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * Represent the node which cannot be restored.
 *
 */
public class UnknownNodeModel extends NodeModel
{
	/**
	 * Raw XML. copy() builds the new instance from this element alone.
	 */
	private Element element;
	/**
	 * Non-null means the node comes from a newer version: it drives isNewerVersionNode, the title,
	 * the icons and the compatibility warning.
	 */
	private Operation currentVersionModel;
	private String command;
	private String optionType;
	private String uiType;
	
	/**
	 * Constructor.
	 * @param element	XML element
	 */
	public UnknownNodeModel(Element element)
	{
		this(element, null);
	}
	
	/**
	 * Constructor.
	 * @param element	XML element
	 * @param currentVersionModel "future" version of UINodeModel
	 */
	public UnknownNodeModel(Element element, Operation currentVersionModel)
	{
		this.element = element;
		this.currentVersionModel = currentVersionModel;
		
		// Store additional information for display purpose.
		command = null;
		// Fields that are missing in the XML stay null. The command is the text of the "command"
		// child, and the types come from "option" and its "ui" child.
		Element e = XmlUtility.getChild("command", element);
		if (e != null)
			command = e.getTextContent();
		
		optionType = null;
		uiType = null;
		e = XmlUtility.getChild("option", element);
		if (e != null)
		{
			// Element.getAttribute returns an empty string, not null, when the attribute is
			// absent. So optionType is non-null whenever an "option" child exists, and the same
			// holds for uiType with "ui".
			optionType = e.getAttribute("type");
			e = XmlUtility.getChild("ui", e);
			if (e != null)
				uiType = e.getAttribute("cls");
		}
	}
	
	public Element getElement()
	{
		return element;
	}
	
	public boolean hasRScript()
	{
		return command != null;
	}
	
	public boolean isNewerVersionNode()
	{
		return currentVersionModel != null;
	}
	
	@Override
	public String getDefaultTitle()
	{
		// Order of precedence: newer-version title, then a title derived from the R script, then
		// the short ui class name, then the short option type, else null.
		if (currentVersionModel != null)
		{
			return currentVersionModel.getTitle();
		}
		else if (command != null)
		{
			return RUtility.titleForScript(command);
		}
		else if (uiType != null)
		{
			return getClassName(uiType);
		}
		else if (optionType != null)
		{
			return getClassName(optionType);
		}
		else
		{
			return null;
		}
	}
	
	private static String getClassName(String fullName)
	{
		// Keeps the part after the last dot, e.g. "a.b.Foo" gives "Foo". A name with no dot is
		// returned whole.
		int index = fullName.lastIndexOf('.');
		return index < 0 ? fullName : fullName.substring(index + 1, fullName.length());
	}
	
	@Override
	public Icon getSmallIcon()
	{
		if (currentVersionModel != null)
		{
			return currentVersionModel.getSmallIcon();
		}
		else
		{
			return Icons.getIcon("16/help.png");
		}
	}
	
	@Override
	public Icon getIcon()
	{
		if (currentVersionModel != null)
		{
			return currentVersionModel.getIcon();
		}
		else
		{
			return Icons.getIcon("32/help.png");
		}
	}
	
	@Override
	public String getCommandImpl(boolean appendProperties, FlowRunOption option)
	{
		// Gives an empty command rather than null when the XML had no command.
		return command == null ? "" : command;
	}
	
	@Override
	public ErrorLevel getErrorLevel()
	{
		if (currentVersionModel != null)
		{
			ErrorLevel mine = super.getErrorLevel();
			// Returns whichever is higher: this node's own level or the compatibility warning's
			// level.
			return mine.getMaxLevel(CompatibilityWarning.getInstance().getLevel());
		}
		else
		{
			return super.getErrorLevel();
		}
	}
	
	@Override
	public List<FlowError> getErrors()
	{
		// The warning is added on every call to the list that super.getErrors() returns.
		List<FlowError> errors = super.getErrors();
		if (currentVersionModel != null)
			errors.add(CompatibilityWarning.getInstance());
		
		return errors;	
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public NodeModel copy()
	{
		// Only the element is passed on, so the copy has no newer-version model and its
		// isNewerVersionNode is false.
		return new UnknownNodeModel(element);
	}
}

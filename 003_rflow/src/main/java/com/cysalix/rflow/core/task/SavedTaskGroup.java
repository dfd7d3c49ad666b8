/*
 * Tree node for a task group saved in a file, whose children are loaded only when they are first
 * asked for. getNewChildren reads the file into a temporary TaskGroup and returns that group's
 * children. On any exception it logs the failure and returns null.
 */
package com.cysalix.rflow.core.task;

import com.cysalix.rflow.ui.common.component.LazyLoadingTreeNode;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.MutableTreeNode;

public class SavedTaskGroup extends TaskGroup implements LazyLoadingTreeNode
{
	private static final Logger LOGGER = Logger.getLogger(SavedTaskGroup.class.getName());
	
	private File file;
	
	public SavedTaskGroup(String name, File file)
	{
		setTitle(name);
		this.file = file;
	}
	
	@Override
	public List<? extends MutableTreeNode> getNewChildren()
	{
		try
		{
			TaskGroup group = new TaskGroup();
			group.loadFromYaml(file);
			return group.getChildren();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// A failed load returns null instead of an empty list, so the lazy-loading caller must
			// handle null.
			return null;
		}
	}
	
}

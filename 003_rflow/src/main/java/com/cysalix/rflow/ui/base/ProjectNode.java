package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.util.Yamlable;

import java.io.File;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

/**
 * A node of the bookmark tree on the start page: a folder of bookmarks, or a file (a project
 * folder, or a flow file under it). The user object is the shown name.
 */
@SuppressWarnings("serial")
public abstract class ProjectNode extends DefaultMutableTreeNode implements Yamlable {
	/**
	 * Used both as the YAML "type" value and as the XML element name.
	 */
	protected static final String TAG_GROUP = "group";
	protected static final String TAG_ENTRY = "entry";

	public String getName() {
		Object name = getUserObject();
		// A null user object reads as "".
		return name == null ? "" : name.toString();
	}

	public void setName(String name) {
		// A null name is stored as "", so getName never returns null.
		setUserObject(name == null ? "" : name);
	}

	@Override
	public ProjectNode getParent() {
		// Every parent must be a ProjectNode, or this throws ClassCastException.
		return (ProjectNode) super.getParent();
	}

	public abstract boolean isFile();

	public File getFile() {
		return null;
	}

	public boolean fileExists() {
		// False for folders, which have no file, and for files that no longer exist.
		return getFile() != null && getFile().exists();
	}

	public boolean isProject() {
		return false;
	}

	public boolean isFlowFile() {
		return false;
	}

	public Icon getIcon() {
		return null;
	}

	/**
	 * A copy of this node and the nodes under it, for drag and drop.
	 */
	public abstract ProjectNode copy();

	/**
	 * Reads the children from the disk; runs off the event thread.
	 */
	public void refreshChildrenWork() {
	}

	/**
	 * Puts the children read by refreshChildrenWork in place; runs on the event thread.
	 */
	public void refreshChildrenDone() {
	}

	public abstract void loadElement(Element element, XmlContext context);
}

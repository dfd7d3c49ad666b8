/*
 * Contract for file tree nodes: a mutable Swing tree node that is also an XML element and
 * Yamlable. It exposes its file, name, icon and state flags, and its children are retrieved and
 * set through separate calls. The TAG_ constants hold the strings group, work, entry, output and
 * project_home.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.common.xml.XmlElement;
import com.cysalix.rflow.core.util.Yamlable;

import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;

public interface FileNode extends MutableTreeNode, XmlElement, Yamlable {
    public static final String TAG_GROUP = "group";
    public static final String TAG_WORK = "work";
    public static final String TAG_ENTRY = "entry";
    public static final String TAG_OUTPUT = "output";
    public static final String TAG_PROJECT_HOME = "project_home";

    public File getFile();

    public boolean isFile();

    public boolean isFileValid();

    public boolean isLinkEntry();

    public boolean isFixedNode();

    public boolean isHidden();

    public String getName();

    public void setName(String name);

    public Icon getIcon();

    public List<FileNode> retrieveChildren();

    public void setChildren(List<FileNode> children);

    public void refreshState();

    public String getTypeKey();

    public boolean areChildrenReady();
}

/*
 * Represents the project's home directory in a file tree as a fixed node that is never hidden,
 * with its own type key and house icon, and otherwise behaves like a base file node.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.ui.base.Icons;

import java.io.File;

import javax.swing.Icon;

public class ProjectHomeFileNode extends BasicFileNode {

    public ProjectHomeFileNode(File file, boolean directoryOnly) {
        super(file, directoryOnly);
    }

    @Override
    public String getTypeKey() {
        return "project_home";
    }

    @Override
    public Icon getIcon() {
        return Icons.getIcon("16/house.png");
    }

    @Override
    public boolean isFixedNode() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }
}

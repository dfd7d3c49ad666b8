/*
 * File tree node for a sheet file that is always a visible, valid leaf: it allows no children,
 * retrieves none (returns null) and does not watch for child changes.
 */
package com.cysalix.rflow.ui.view;

import java.io.File;
import java.util.List;

public class ExcelSheetFileNode extends BasicFileNode {

    public ExcelSheetFileNode(File file) {
        super(file);
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }
    
    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public boolean isFileValid() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public List<FileNode> retrieveChildren() {
        return null;
    }

    @Override
    protected boolean watchChildren() {
        return false;
    }

}

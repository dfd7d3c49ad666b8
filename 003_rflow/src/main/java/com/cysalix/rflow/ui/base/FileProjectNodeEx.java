package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.flow.FlowModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A folder of the current project as it is on the disk: its children are its folders and flow
 * files, hidden ones left out.
 */
@SuppressWarnings("serial")
public class FileProjectNodeEx extends FileProjectNode {
	public FileProjectNodeEx(File file) {
		super(file);
	}

	@Override
	public ProjectNode copy() {
		// The copy is a plain FileProjectNode, so it lists flows the way a bookmark does, not
		// folder contents.
		return new FileProjectNode(getFile());
	}

	@Override
	public void refreshChildrenWork() {
		List<ProjectNode> children = new ArrayList<ProjectNode>();
		// listFiles gives null for a non-folder or on an I/O error; then the node has no children.
		File[] files = getFile().listFiles();
		if (files != null) {
			// Sorted by path, so the order is the same on each refresh.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isHidden() || f.getName().startsWith(".")) {
					continue;
				}
				if (f.isDirectory()) {
					// Subfolders are of this type, so they list their own contents.
					children.add(new FileProjectNodeEx(f));
				} else if (FlowModel.isRflow(f.getName())) {
					children.add(new FileProjectNode(f));
				}
			}
		}
		readChildren = children;
	}
}

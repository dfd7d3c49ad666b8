/*
 * Bookmark tree node backed by a file. A project folder shows the flow files found under it as
 * children, and a flow file is a leaf. Children are refreshed in two steps: refreshChildrenWork
 * reads the disk into readChildren, and refreshChildrenDone later swaps that list into the tree.
 * The node is written to YAML as an entry with its name and absolute path, and can be read back
 * from YAML or XML.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.util.YamlEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.w3c.dom.Element;

/**
 * A bookmarked file: a project folder, whose flow files are shown as its children (read from the
 * disk, not stored), or a flow file.
 */
@SuppressWarnings("serial")
public class FileProjectNode extends ProjectNode {
	private File file;
	/**
	 * The children read by refreshChildrenWork, until refreshChildrenDone puts them in place.
	 */
	protected List<ProjectNode> readChildren;

	public FileProjectNode(File file) {
		setFile(file);
		setName(file.getName());
	}

	FileProjectNode() {
	}

	private void setFile(File file) {
		this.file = file;
		// A flow file is a leaf; any other file may hold children, whether or not it is a project.
		setAllowsChildren(!FlowModel.isRflow(file.getName()));
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public boolean isProject() {
		return Project.isProject(file);
	}

	@Override
	public boolean isFlowFile() {
		return FlowModel.isRflow(file.getName());
	}

	@Override
	public Icon getIcon() {
		return isProject() ? Icons.getIcon("16/package.png") : null;
	}

	@Override
	public ProjectNode copy() {
		// The name is copied separately because after loading it can differ from the file's name.
		FileProjectNode copy = new FileProjectNode(file);
		copy.setName(getName());
		return copy;
	}

	/**
	 * The flow files anywhere in the project folder, outside hidden folders.
	 */
	@Override
	public void refreshChildrenWork() {
		List<ProjectNode> children = new ArrayList<ProjectNode>();
		// A folder that is not a project gets an empty list, so the refresh clears its children.
		if (isProject()) {
			Collection<File> flows = FileUtils.listFiles(file, new SuffixFileFilter("." + FlowModel.RFLOW_EXT),
					HiddenFileFilter.VISIBLE);
			for (File flow : flows) {
				// Dot-named files are skipped in addition to the hidden-folder filter.
				if (!flow.getName().startsWith(".")) {
					children.add(new FileProjectNode(flow));
				}
			}
		}
		readChildren = children;
	}

	@Override
	public void refreshChildrenDone() {
		// Null means no read is pending. A second call, or a call without a prior
		// refreshChildrenWork, leaves the children as they are.
		if (readChildren == null) {
			return;
		}
		removeAllChildren();
		for (ProjectNode child : readChildren) {
			add(child);
		}
		// Cleared so that the same list is never added twice.
		readChildren = null;
	}

	@Override
	public Object toYamlValue(YamlEx env) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("type", TAG_ENTRY);
		map.put("name", getName());
		// The absolute path is stored, so the bookmark resolves the same way whatever the working
		// directory is at reload.
		map.put("path", file.getAbsolutePath());
		return map;
	}

	@Override
	public void loadYamlValue(YamlEx env, Object value) {
		Map<?, ?> map = YamlEx.typeCheck(Map.class, value);
		setFile(new File(YamlEx.string(map.get("path"))));
		setName(YamlEx.string(map.get("name")));
	}

	@Override
	public void loadElement(Element element, XmlContext context) {
		setFile(new File(element.getAttribute("path")));
		setName(element.getAttribute("name"));
	}
}

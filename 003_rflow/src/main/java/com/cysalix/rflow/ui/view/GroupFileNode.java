/*
 * A named group node in a file tree: it holds other file nodes as children but has no file of its
 * own. It saves its name and children to an XML element or a YAML map, and rebuilds them from
 * either one. On load, the tag or "type" of each child decides its kind: working directory, entry,
 * nested group or output directory. Project-home and unknown kinds add no node. Nested groups load
 * and store through these same methods, so the saved nesting matches the tree.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("serial")
public class GroupFileNode extends DefaultMutableTreeNode implements FileNode {

	public GroupFileNode(String name) {
		setUserObject(name);
	}

	/**
	 * Used only by the loaders for nested groups; the name is filled in afterwards by loadElement
	 * or loadYamlValue.
	 */
	private GroupFileNode() {
	}

	@Override
	public File getFile() {
		return null;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isFileValid() {
		return true;
	}

	@Override
	public boolean isLinkEntry() {
		return false;
	}

	@Override
	public boolean isFixedNode() {
		return false;
	}

	@Override
	public String getName() {
		return (String) getUserObject();
	}

	@Override
	public void setName(String name) {
		// A null name is stored as an empty string, so getName and the savers always have a string
		// to work with.
		if (name == null) {
			name = "";
		}
		setUserObject(name);
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public List<FileNode> retrieveChildren() {

		// Refreshes only direct children; a nested group passes the refresh on to its own
		// children. The children stay the same nodes.
		List<FileNode> children = new ArrayList<FileNode>();
		Enumeration<?> e = children();
		while (e.hasMoreElements()) {
			FileNode node = (FileNode) e.nextElement();
			node.refreshState();
			children.add(node);
		}
		return children;
	}

	@Override
	public void setChildren(List<FileNode> children) {
		// Adds the nodes in list order; DefaultMutableTreeNode.add first removes each node from
		// any earlier parent.
		removeAllChildren();
		for (FileNode node : children) {
			add(node);
		}
	}

	@Override
	public boolean areChildrenReady() {
		return true;
	}

	@Override
	public void refreshState() {
	}

	@Override
	public String getTypeKey() {
		return TAG_GROUP;
	}

	@Override
	public void storeToElement(XmlContext context, Document document, Element node) {
		// name属性
		node.setAttribute("name", getUserObject().toString());

		// 子ノードを保存する。
		Enumeration<?> e = children();
		// Each child gets a new element named by its own type key, which loadElement later uses to
		// choose the node's kind.
		while (e.hasMoreElements()) {
			FileNode file = (FileNode) e.nextElement();
			Object[] params = null;
			// 子タイプの要素
			Element sub = document.createElement(file.getTypeKey());

			node.appendChild(sub);
			// The element is attached before the child fills it, so children of nested groups end
			// up nested in the output too.
			file.storeToElement(context, document, sub);
		}
	}

	@Override
	public void loadElement(Element node, XmlContext context) {
		String val = node.getAttribute("name");
		if (val != null) {
			setUserObject(val);
		}

		List<Element> subNodes = XmlUtility.elements(node);
		// The hidden-files setting is read once and passed to each BasicFileNode made for this
		// group.
		Boolean showHiddenFiles = Rflow.settings().getValue(Settings.SHOW_HIDDEN_FILES);
		for (Element subNode : subNodes) {
			// 子ノードを作成
			FileNode sub = null;
			if (TAG_WORK.equals(subNode.getTagName())) {
				// workノード
				sub = null;
				File workingDir = Rflow.getInstance().getWorkingDirectory();
				if (workingDir == null) {
					// With no working directory set, the workspace directory stands in for it.
					workingDir = Rflow.project().getWorkspaceDir();
				}
				// When the working directory is the project location itself, no work node is
				// added; only a different directory gets its own node.
				if (!workingDir.equals(Rflow.project().getLocation())) {
					sub = new BasicFileNode(workingDir, showHiddenFiles);
				}
			} else if (TAG_ENTRY.equals(subNode.getTagName())) {
				// entryノード
				sub = new BasicFileNode(showHiddenFiles);
				sub.loadElement(subNode, context);
			} else if (TAG_GROUP.equals(subNode.getTagName())) {
				// サブグループノード
				sub = new GroupFileNode();
				sub.loadElement(subNode, context);
			} else if (TAG_OUTPUT.equals(subNode.getTagName())) {
				// outputノード
				sub = new BasicFileNode(Rflow.project().getOutputDir(), showHiddenFiles);
			} else if (TAG_PROJECT_HOME.equals(subNode.getTagName())) {
				// プロジェクトホームノード
				sub = null;
			}
			// Kinds that leave sub null, project-home and any unknown tag among them, add nothing.
			if ((sub != null) && (sub != null)) {
				add(sub);
			}
		}
	}

	@Override
	public Object toYamlValue(YamlEx yamlEx) {
		// LinkedHashMap keeps "name" ahead of "node" in the output.
		Map<String, Object> valueMap = new LinkedHashMap<String, Object>();

		// name属性
		valueMap.put("name", getUserObject().toString());

		// A group with no children writes no "node" key, and loadYamlValue reads a missing key as
		// no children.
		if (getChildCount() > 0) {
			List<FileNode> childList = new ArrayList<FileNode>();
			Enumeration<?> e = children();
			while (e.hasMoreElements()) {
				FileNode file = (FileNode) e.nextElement();
				// The list holds the child nodes themselves rather than maps; each child's
				// conversion is left to the YAML writer.
				childList.add(file);
			}

			valueMap.put("node", childList);
		}
		return valueMap;
	}

	@Override
	public void loadYamlValue(YamlEx yamlEx, Object yamlValue) {
		Map<?, ?> valueMap = YamlEx.typeCheck(Map.class, yamlValue);

		// name属性
		String name = YamlEx.typeCheck(String.class, valueMap.get("name"));
		setUserObject(name);

		if (valueMap.containsKey("node")) {
			List<?> childList = YamlEx.typeCheck(List.class, valueMap.get("node"));
			Boolean showHiddenFiles = Rflow.settings().getValue(Settings.SHOW_HIDDEN_FILES);
			for (Object childValue : childList) {
				Map<?, ?> childMap = YamlEx.typeCheck(Map.class, childValue);

				// The "type" value is matched against the same tag constants that loadElement uses
				// for element names.
				String type = YamlEx.typeCheck(String.class, childMap.get("type"));
				FileNode sub = null;
				if (TAG_WORK.equals(type)) {
					// workノード
					sub = null;
					File workingDir = Rflow.getInstance().getWorkingDirectory();
					if (workingDir == null) {
						workingDir = Rflow.project().getWorkspaceDir();
					}
					if (!workingDir.equals(Rflow.project().getLocation())) {
						sub = new BasicFileNode(workingDir, showHiddenFiles);
					}
				} else if (TAG_ENTRY.equals(type)) {
					// entryノード
					sub = new BasicFileNode(showHiddenFiles);
					// Entry and nested-group children get their whole map back, so they read
					// "name", "node" and their other keys themselves.
					sub.loadYamlValue(yamlEx, childValue);
				} else if (TAG_GROUP.equals(type)) {
					// サブグループノード
					sub = new GroupFileNode();
					sub.loadYamlValue(yamlEx, childValue);
				} else if (TAG_OUTPUT.equals(type)) {
					// outputノード
					sub = new BasicFileNode(Rflow.project().getOutputDir(), showHiddenFiles);
				} else if (TAG_PROJECT_HOME.equals(type)) {
					// プロジェクトホームノード
					sub = null;
				}
				if ((sub != null) && (sub != null)) {
					add(sub);
				}
			}
		}
	}
}

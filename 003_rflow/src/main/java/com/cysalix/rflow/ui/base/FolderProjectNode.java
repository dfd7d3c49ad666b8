/*
 * Bookmark folder node whose children belong to its saved data. It copies them deeply and writes
 * them as a "group" map with a "node" list. It rebuilds them from YAML, or from the older XML, by
 * each child's type or tag.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A folder of bookmarks; its children are stored with it.
 */
@SuppressWarnings("serial")
public class FolderProjectNode extends ProjectNode {

	public FolderProjectNode(String name) {
		setName(name);
		// Children are allowed even when the folder is empty.
		setAllowsChildren(true);
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public ProjectNode copy() {
		FolderProjectNode copy = new FolderProjectNode(getName());
		for (int i = 0; i < getChildCount(); i++) {
			// Each child makes its own copy, so nested folders recurse and file nodes keep their
			// own copy rules.
			copy.add(((ProjectNode) getChildAt(i)).copy());
		}
		return copy;
	}

	@Override
	public Object toYamlValue(YamlEx env) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("type", TAG_GROUP);
		map.put("name", getName());
		List<Object> children = new ArrayList<Object>();
		for (int i = 0; i < getChildCount(); i++) {
			children.add(((ProjectNode) getChildAt(i)).toYamlValue(env));
		}
		map.put("node", children);
		return map;
	}

	/**
	 * Children of an unknown type are skipped.
	 */
	@Override
	public void loadYamlValue(YamlEx env, Object value) {
		Map<?, ?> map = YamlEx.typeCheck(Map.class, value);
		setName(YamlEx.string(map.get("name")));
		Object node = map.get("node");
		// A folder saved without a "node" list loads with no children.
		if (node == null) {
			return;
		}
		List<?> children = YamlEx.typeCheck(List.class, node);
		for (Object childValue : children) {
			Map<?, ?> childMap = YamlEx.typeCheck(Map.class, childValue);
			Object type = childMap.get("type");
			ProjectNode child = null;
			if (TAG_GROUP.equals(type)) {
				// Children start blank and then fill in their name and path from their own map or
				// element. They are added in the stored order.
				child = new FolderProjectNode("");
			} else if (TAG_ENTRY.equals(type)) {
				child = new FileProjectNode();
			}
			if (child != null) {
				child.loadYamlValue(env, childValue);
				add(child);
			}
		}
	}

	/**
	 * The older projects.xml: a group element with name, holding group and entry elements.
	 */
	@Override
	public void loadElement(Element element, XmlContext context) {
		setName(element.getAttribute("name"));
		for (Element sub : XmlUtility.elements(element)) {
			ProjectNode child = null;
			if (TAG_GROUP.equals(sub.getTagName())) {
				child = new FolderProjectNode("");
			} else if (TAG_ENTRY.equals(sub.getTagName())) {
				child = new FileProjectNode();
			}
			if (child != null) {
				child.loadElement(sub, context);
				add(child);
			}
		}
	}
}

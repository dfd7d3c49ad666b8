package com.cysalix.rflow.io;

import com.cysalix.rflow.explorer.FunctionNode;
import com.cysalix.rflow.flow.rendering.NodeShape;
import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.group.AppearanceGroupManager;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Builds a FunctionNode tree from nested fnode elements and registers appearance groups from group
 * elements.
 */
public class FunctionTreeReader extends ElementReader implements
		FlowDataElements {

	private AppearanceGroupManager manager;

	private FunctionNode parentNode;

	private Map<String, String> nodeInfoMap;

	public FunctionTreeReader() {
		this.manager = new AppearanceGroupManager();
		this.nodeInfoMap = new HashMap<String, String>();

		addSingleElementReader("group", new SingleElementReader(true, false) {

			@Override
			void startElement(Attributes attrs) {

				String title = attrs.getValue("title");
				String icon = attrs.getValue("icon");

				// icon wins over shape. A group with neither is ignored, and an unknown shape name
				// is only printed.
				if (icon != null) {
					manager.addFunctionGroup(title, icon);
				}
				else {
					String shape = attrs.getValue("shape");
					if (shape != null) {
						try {
							manager.addFunctionGroup(title,
									NodeShape.valueOf(shape));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		addSingleElementReader("fnode", new SingleElementReader(true, true) {

			@Override
			void startElement(Attributes attrs) {

				// A node is built only when a child fnode starts or the fnode ends, because its
				// source child arrives after the start tag. Flushing here makes the pending node
				// the parent of the new one.
				if (!nodeInfoMap.isEmpty()) {
					createNode();
				}

				nodeInfoMap.put("title", attrs.getValue("title"));
				nodeInfoMap.put("group", attrs.getValue("group"));
				nodeInfoMap.put("function", attrs.getValue("function"));
			}

			@Override
			void endElement(String text) {

				if (!nodeInfoMap.isEmpty()) {
					createNode();
				}

				// Moves up one level after each fnode closes but never above the root, so after
				// parsing parentNode is the top node.
				if (!parentNode.isRoot()) {
					parentNode = (FunctionNode) parentNode.getParent();
				}
			}
		});

		addSingleElementReader("source", new SingleElementReader(false, true) {

			@Override
			void endElement(String text) {

				nodeInfoMap.put("source", text);
			}
		});
	}

	private void createNode() {

		FunctionNode node = new FunctionNode(nodeInfoMap.get("title"),
				nodeInfoMap.get("function"), nodeInfoMap.get("source"),
				manager.getAppearanceGroupFromGroupTitle(nodeInfoMap
						.get("group")));

		nodeInfoMap.clear();

		if (parentNode != null) {
			parentNode.add(node);
		}

		// A function without its own group uses the nearest ancestor's group. If no ancestor has
		// one, the function is not registered.
		if (node.hasFunction()) {
			AppearanceGroup group = getGroup(node);
			if (group != null) {
				manager.addFunction(node.getFunction(), group, false);
			}
		}

		parentNode = node;
	}

	private AppearanceGroup getGroup(FunctionNode node) {
		AppearanceGroup group = node.getGroup();
		if (group != null) {
			return group;
		}
		FunctionNode parent = (FunctionNode) node.getParent();
		if (parent == null) {
			return null;
		}
		return getGroup(parent);
	}

	/**
	 * Null until the first fnode is built. During parsing this is the current node, not the root.
	 */
	public FunctionNode getRootNode() {
		return parentNode;
	}

	public AppearanceGroupManager getFunctionGroupManager() {
		return manager;
	}

}

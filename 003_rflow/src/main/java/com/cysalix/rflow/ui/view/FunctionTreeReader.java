/*
 * Reads nested function and group definitions. The title, group and function attributes of each
 * fnode and the text of its source child collect in nodeInfoMap. The node is built when a nested
 * fnode opens or when its own fnode closes, and parentNode then descends into it. Closing an fnode
 * moves parentNode up one level, stopping at the root that getRootNode returns. Each node looks up
 * its group title in the manager at the moment it is built.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.flow.ElementReader;
import com.cysalix.rflow.core.flow.SingleElementReader;
import com.cysalix.rflow.node.group.AppearanceGroupManager;
import com.cysalix.rflow.ui.flow.rendering.NodeShape;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Builds a FunctionNode tree from nested fnode elements and registers appearance groups from group
 * elements in the manager; the manager registers the functions from the tree.
 */
public class FunctionTreeReader extends ElementReader {

	private AppearanceGroupManager manager;

	private FunctionNode parentNode;

	private Map<String, String> nodeInfoMap;

	public FunctionTreeReader(AppearanceGroupManager manager) {
		this.manager = manager;
		this.nodeInfoMap = new HashMap<String, String>();

		addSingleElementReader("group", new SingleElementReader() {

			@Override
			public void startElement(Attributes attrs) {

				String title = attrs.getValue("title");
				String icon = attrs.getValue("icon");

				// An icon takes precedence over a shape, and a group with neither is not
				// registered.
				if (icon != null) {
					manager.addFunctionGroup(title, icon);
				}
				else {
					String shape = attrs.getValue("shape");
					if (shape != null) {
						// A shape name that NodeShape.valueOf rejects is printed, and that group
						// is skipped.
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

		addSingleElementReader("fnode", new SingleElementReader() {

			@Override
			public void startElement(Attributes attrs) {

				// Pending data from the enclosing fnode is built first, so the nested node becomes
				// its child.
				if (!nodeInfoMap.isEmpty()) {
					createNode();
				}

				nodeInfoMap.put("title", attrs.getValue("title"));
				nodeInfoMap.put("group", attrs.getValue("group"));
				nodeInfoMap.put("function", attrs.getValue("function"));
			}

			@Override
			public void endElement(String text, Element element) {

				if (!nodeInfoMap.isEmpty()) {
					createNode();
				}

				if (!parentNode.isRoot()) {
					parentNode = (FunctionNode) parentNode.getParent();
				}
			}
		});

		addSingleElementReader("source", new SingleElementReader() {

			@Override
			public void endElement(String text, Element element) {

				nodeInfoMap.put("source", text);
			}
		});
	}

	private void createNode() {

		FunctionNode node = new FunctionNode(nodeInfoMap.get("title"),
				nodeInfoMap.get("function"), nodeInfoMap.get("source"),
				manager.getAppearanceGroupFromGroupTitle(nodeInfoMap
						.get("group")));

		// Clearing marks the data as consumed, so the closing fnode does not build the same node
		// again.
		nodeInfoMap.clear();

		// The first node built becomes the root, because parentNode is still null at that moment.
		if (parentNode != null) {
			parentNode.add(node);
		}

		parentNode = node;
	}

	public FunctionNode getRootNode() {
		return parentNode;
	}

}

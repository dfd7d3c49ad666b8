/*
 * Builds a PartsNode tree from nested pnode elements, each of which may hold a parts element whose
 * text is a whole flow document read into a ViewLayout. A node is created only when the next pnode
 * opens or its own pnode closes, after which parentNode points at it; each pnode close moves
 * parentNode up one level, stopping at the root.
 */
package com.cysalix.rflow.io;

import com.cysalix.rflow.exception.ReadException;
import com.cysalix.rflow.explorer.PartsNode;
import com.cysalix.rflow.flow.ViewLayout;

import java.io.IOException;

import org.xml.sax.Attributes;

public class PartsTreeReader extends ElementReader implements FlowDataElements {

	PartsNode parentNode;

	NodeData nodeData;

	public PartsTreeReader() {
		super();

		this.nodeData = new NodeData();

		addSingleElementReader("pnode", new SingleElementReader(true, true) {

			@Override
			void startElement(Attributes attrs) {

				// A pending node from the enclosing pnode is created first, so this new child
				// attaches under it.
				if (!nodeData.isEmpty()) {
					createNode();
				}

				nodeData.title = attrs.getValue("title");
			}

			@Override
			void endElement(String text) {

				if (!nodeData.isEmpty()) {
					createNode();
				}

				if (!parentNode.isRoot()) {
					parentNode = (PartsNode) parentNode.getParent();
				}
			}
		});

		addSingleElementReader("parts", new SingleElementReader(false, true) {

			@Override
			void endElement(String text) {

				FlowDataReader reader = new FlowDataReader();
				GraphReader graphElementManager = new GraphReader();

				try {
					reader.read(text, new ElementReader[] { graphElementManager });
				}
				catch (ReadException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				// The layout is built even when reading failed, from whatever the GraphReader
				// holds at that point.
				ViewLayout layout =
						new ViewLayout(
								graphElementManager.getGraph(),
								graphElementManager.getLocationMap(),
								graphElementManager.getSize());

				nodeData.layout = layout;
			}
		});

	}

	/**
	 * The first node created becomes the root, because parentNode is still null at that moment.
	 */
	private void createNode() {

		PartsNode node = new PartsNode(nodeData.title, nodeData.layout);

		nodeData.clear();

		if (parentNode != null) {
			parentNode.add(node);
		}

		parentNode = node;
	}

	private class NodeData {

		String title;
		ViewLayout layout;

		boolean isEmpty() {

			if (title == null && layout == null) {
				return true;
			}
			return false;
		}

		void clear() {

			title = null;
			layout = null;
		}

	}

	public PartsNode getRoot() {

		return parentNode;
	}

}

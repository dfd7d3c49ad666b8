/*
 * Rebuilds a FlowGraph, node locations and view size from saved XML by registering one handler per
 * element name. A node's child elements fill the shared nodeInfoMap, and the option handler builds
 * currentModel, so the node end handler depends on option having closed first. It then wraps the
 * model in a FlowNode, records it under its id and stores its location. Edges look up both ends
 * among nodes already read. Box nodes carry a nested flow document read recursively by a fresh
 * GraphReader.
 */
package com.cysalix.rflow.io;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.exception.ReadException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.group.DefaultAppearanceGroup;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.base.BoxNodeModel;
import com.cysalix.rflow.node.base.FreeNodeModel;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;

public class GraphReader extends ElementReader implements FlowDataElements {

	private FlowGraph graph;
	private Map<Vertex, Point2D> locationMap;
	private Dimension size;
	/**
	 * Maps each node's saved numeric id to its vertex so edges can refer to nodes by id; a
	 * repeated id replaces the earlier entry.
	 */
	private Map<Integer, Vertex> idToNodeMap;

	/**
	 * Scratch values for the node being read, keyed by attribute or child element name, so the
	 * start and end handlers of different elements can share them.
	 */
	private Map<String, String> nodeInfoMap;

	/**
	 * Set by the option end handler and read by the node end handler.
	 */
	private NodeModel currentModel;

	public GraphReader() {
		this.graph = new FlowGraph();
		this.locationMap = new HashMap<Vertex, Point2D>();
		this.idToNodeMap = new HashMap<Integer, Vertex>();

		this.nodeInfoMap = new HashMap<String, String>();

		addSingleElementReader("graph", new SingleElementReader(true, false) {

			@Override
			void startElement(Attributes attrs) {

				String width = attrs.getValue("width");
				String height = attrs.getValue("height");

				// Size stays null unless both attributes are present; a non-numeric value makes
				// Integer.valueOf throw NumberFormatException.
				if (width != null && height != null) {
					GraphReader.this.size =
							new Dimension(Integer.valueOf(width),
									Integer.valueOf(height));
				}
			}
		});

		addSingleElementReader("node", new SingleElementReader(true, true) {

			@Override
			void startElement(Attributes attrs) {

				// Cleared at each node start so command, comment, shape and type from one node do
				// not carry into the next.
				nodeInfoMap.clear();

				nodeInfoMap.put("id", attrs.getValue("id"));
				nodeInfoMap.put("title", attrs.getValue("title"));
				nodeInfoMap.put("x", attrs.getValue("x"));
				nodeInfoMap.put("y", attrs.getValue("y"));
			}

			@Override
			void endElement(String text) {

				NodeProperty property = currentModel.getProperty();
				// The shape attribute of a property element inside the node names a
				// DefaultAppearanceGroup constant; without it the model keeps its current
				// appearance group.
				String shape = nodeInfoMap.get("shape");
				if (shape != null) {
					DefaultAppearanceGroup dap =
							DefaultAppearanceGroup.valueOf(shape);
					if (dap != null) {
						property.setAppearanceGroup(dap.getAppearanceGroup());
					}
				}
				property.setComment(nodeInfoMap.get("comment"));

				FlowNode node = new FlowNode(currentModel);

				graph.addVertex(node);

				// Id, x and y must be numeric; a missing or malformed value throws here, after the
				// vertex has already been added to the graph.
				idToNodeMap.put(Integer.valueOf(nodeInfoMap.get("id")), node);

				// For example x="12.5" y="40" gives a location of Point2D.Double(12.5, 40.0).
				double x = Double.valueOf(nodeInfoMap.get("x"));
				double y = Double.valueOf(nodeInfoMap.get("y"));

				locationMap.put(node, new Point2D.Double(x, y));
			}
		});

		addSingleElementReader("command", new SingleElementReader(false, true) {

			@Override
			void endElement(String text) {

				// The command text is kept until option ends, where it is passed into model
				// creation.
				nodeInfoMap.put("command", text);
			}
		});

		addSingleElementReader("property", new SingleElementReader(true, false) {

			@Override
			void startElement(Attributes attrs) {

				nodeInfoMap.put("shape", attrs.getValue("shape"));
			}
		});

		addSingleElementReader("comment", new SingleElementReader(false, true) {

			@Override
			void endElement(String text) {

				nodeInfoMap.put("comment", text);
			}

		});

		addSingleElementReader("option", new SingleElementReader(true, true) {

			@Override
			void startElement(Attributes attrs) {

				nodeInfoMap.put("type", attrs.getValue("type"));
			}

			@Override
			void endElement(String text) {

				// type was set by this option's start handler; box nodes are recognised by the
				// canonical class name of BoxNodeModel.
				if (nodeInfoMap.get("type").equals(
						BoxNodeModel.class.getCanonicalName())) {
					try {
						// The option text of a box node is a whole flow document, read by a
						// separate reader so its graph, locations and size stay apart from this
						// one.
						FlowDataReader reader = new FlowDataReader();
						GraphReader graphElementManager = new GraphReader();

						reader.read(text, new ElementReader[] { graphElementManager });

						ViewLayout layout =
								new ViewLayout(
										graphElementManager.getGraph(),
										graphElementManager.getLocationMap(),
										graphElementManager.getSize());

						currentModel = new BoxNodeModel(layout);

						// Returning skips the generic controller path; if nested reading fails,
						// the error is printed and the node falls through to that path instead.
						return;
					}
					catch (ReadException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}

				Document d = null;

				// Text of one character or less produces no DOM, and the controller then receives
				// a null document.
				if (text.length() > 1) {
					TransformerFactory transFactory =
							TransformerFactory.newInstance();
					// 外部DTD・外部スタイルシートの読み込みを禁止する
					try {
						// setAttribute throws IllegalArgumentException when the factory does not
						// support a property; the error is printed and parsing still goes ahead.
						transFactory.setAttribute(
								XMLConstants.ACCESS_EXTERNAL_DTD, "");
						transFactory.setAttribute(
								XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
					}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					try {
						// An identity transformer parses the option text into a DOM Document; if
						// it fails, the error is printed and d stays null.
						Transformer transformer =
								transFactory.newTransformer();

						transformer.setOutputProperty("encoding", "UTF-8");
						transformer.setOutputProperty(
								"omit-xml-declaration", "yes");

						StreamSource source =
								new StreamSource(new StringReader(text));
						DOMResult result = new DOMResult();

						transformer.transform(source, result);

						d = (Document) result.getNode();

					}
					catch (TransformerConfigurationException e) {
						e.printStackTrace();
					}
					catch (TransformerException e) {
						e.printStackTrace();
					}
				}

				NodeModelController controller =
						NodeModelManager.getModelController(nodeInfoMap
								.get("type"));

				// A type with no registered controller falls back to the FreeNodeModel controller.
				if (controller == null) {
					controller =
							NodeModelManager
									.getModelController(FreeNodeModel.class);
				}

				try {
					currentModel =
							controller.createModel(
									d,
									nodeInfoMap.get("title"),
									nodeInfoMap.get("command"));
				}
				catch (ModelCreationFailedException e) {
					// If model creation fails, a plain FreeNodeModel keeps the title and command
					// so the node is still loaded.
					currentModel = new FreeNodeModel(
							nodeInfoMap.get("title"),
							nodeInfoMap.get("command"));
				}
			}
		});

		addSingleElementReader("edge", new SingleElementReader(true, false) {

			@Override
			void startElement(Attributes attrs) {

				// Edges refer to node ids, so they must come after the nodes they join; a missing
				// from or to attribute makes Integer.valueOf throw.
				Vertex from =
						idToNodeMap.get(Integer.valueOf(attrs
								.getValue("from")));
				Vertex to =
						idToNodeMap.get(Integer.valueOf(attrs.getValue("to")));

				// An unknown id yields null, and the edge is skipped without notice.
				if (from != null && to != null) {
					FlowEdge edge = new FlowEdge(from, to);
					graph.addEdge(edge);
				}
			}
		});
	}

	public FlowGraph getGraph() {
		return graph;
	}

	public Map<Vertex, Point2D> getLocationMap() {
		return locationMap;
	}

	public Dimension getSize() {
		return size;
	}

}

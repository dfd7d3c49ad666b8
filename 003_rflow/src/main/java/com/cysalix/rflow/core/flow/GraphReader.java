/*
 * Reads a saved flow graph from XML, one element callback at a time, into a FlowGraph with node
 * locations, settings, properties, run state and a task tree. Each element name is registered with
 * an inner reader wrapped in OverlaySingleElementReader, which sends events to a nested
 * GraphReader while a subflow element is open. The nested reader hands control back when its own
 * graph element ends. Child elements of a node (command, property, comment, cache, break, option,
 * ui) collect data into the shared nodeInfoMap, currentModel and comment fields, and the node end
 * turns them into a FlowNode. The getters, above all getViewLayout, are meant to be called after
 * parsing.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.app.r.RAddonBuilderModel;
import com.cysalix.rflow.core.app.r.RAddonOp;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.flow.task.NodeTaskGroup;
import com.cysalix.rflow.core.flow.task.NodeTaskProperty;
import com.cysalix.rflow.core.node.UnknownNodeModel;
import com.cysalix.rflow.core.util.CancelledSaxException;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.group.DefaultAppearanceGroup;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.RAddonOpData;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.node.ui.UINodeModelController;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.ChoiceHandler;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GraphReader extends ElementReader implements GraphElements {

	private static final Logger LOGGER = Logger.getLogger(GraphReader.class
			.getName());

	/**
	 * Maps a stored model type name to the class name that replaces it; OptionReader.endElement
	 * consults it before looking up a controller.
	 */
	private static Map<String, String> NODETYPE_MAP = new HashMap<String, String>();
	static {
		NODETYPE_MAP.put("com.cysalix.rflow.node.base.SentenceNodeModel",
				FreeNodeModel.class.getName());
	}

	// From the graph element.
	private FlowGraph graph = new FlowGraph();
	/**
	 * Holds relative fractions as Point2D.Double or absolute integer coordinates as Point2D.Float,
	 * depending on loc_type_absolute; getViewLayout scales the relative ones by size.
	 */
	private Map<Vertex, Point2D> locationMap = new HashMap<Vertex, Point2D>();
	/**
	 * Nested subflow readers start with null here and get a value only from their graph element's
	 * width and height, which relative-location conversion requires.
	 */
	private Dimension size;
	private boolean loc_type_absolute = false; // Location type is relative by default.
	private Point offset = new Point(0, 0);

	// From the node and ui elements.
	private Map<Integer, Vertex> idToNodeMap = new HashMap<Integer, Vertex>();
	/**
	 * Scratch data for the node being read: cleared at each node start, filled by the child
	 * element readers and consumed at the node end. A cache element's date replaces the node's own
	 * date here.
	 */
	private Map<String, String> nodeInfoMap = new HashMap<String, String>();
	private NodeComment comment = null;
	private FlowSettings flowSettings = new FlowSettings();
	private FlowState state = new FlowState();
	private Properties properties = new Properties();
	private List<ViewLayout> subflows = new ArrayList<ViewLayout>();
	/**
	 * True between option start and end, so entry values go into properties instead of
	 * flowSettings.
	 */
	private boolean inOption = false;
	/**
	 * Model built by OptionReader or UIReader for the current node; if it is still null at the
	 * node end, an UnknownNodeModel is created instead.
	 */
	private NodeModel currentModel;
	/**
	 * Set by UIReader when the saved plugin version is newer than the installed one; it is passed
	 * into the UnknownNodeModel fallback.
	 */
	private Operation currentVersionOp;

	// From subflow element.
	private GraphReader parentReader; // Used for resuming the parent GraphReader.
	/**
	 * While true, every registered element is forwarded to overlayReader. It is set at subflow
	 * start and cleared by the nested reader when its graph element ends.
	 */
	private boolean isOverlay;
	private GraphReader overlayReader = null;

	// Updated flow file reading.
	private double graphFileVersion;

	/**
	 * YAML text of an uidef element, reset at option start; when present, UIReader builds an
	 * RAddonOp from it instead of asking OpManager.
	 */
	private String uidef;
	private FlowProperties flowProperties = new FlowProperties();

	/**
	 * Top-level reader; a version of -1 marks the file version as unknown until the first graph
	 * element is read.
	 */
	public GraphReader(ChoiceHandler handler, Dimension size) {
		this(handler, size, -1.0, null, null);
	}

	/**
	 * Used for subflow readers, which inherit the parent's file version and, for version 0.3 or
	 * later, share its id map.
	 */
	private GraphReader(ChoiceHandler handler,
			Dimension size, double graphFileVersion,
			GraphReader parentReader, Map<Integer, Vertex> idToNodeMap) {
		this.size = size; // null if overlay.
		this.parentReader = parentReader;
		this.graphFileVersion = graphFileVersion;
		// With a shared map, edges and task entries at either level can resolve ids of nodes read
		// at the other level, and an id reused inside a subflow overwrites the outer entry.
		if (idToNodeMap != null) {
			this.idToNodeMap = idToNodeMap;
		}
		// Every reader is wrapped, so a subflow's elements reach the nested reader under the same
		// names.
		this.addOverlaySingleElementReader("graph", new GraphElementReader(handler));
		this.addOverlaySingleElementReader("node", new NodeReader());
		this.addOverlaySingleElementReader("command", new CommandReader());
		this.addOverlaySingleElementReader("property", new PropertyReader());
		this.addOverlaySingleElementReader("comment", new CommentReader());
		this.addOverlaySingleElementReader("cache", new CacheReader());
		this.addOverlaySingleElementReader("break", new BreakpointReader());
		this.addOverlaySingleElementReader("entry", new EntryReader());
		this.addOverlaySingleElementReader("option", new OptionReader());
		this.addOverlaySingleElementReader("subflow", new SubflowReader(handler));
		this.addOverlaySingleElementReader("edge", new EdgeReader());
		this.addOverlaySingleElementReader("properties", new PropertiesReader());
		this.addOverlaySingleElementReader("ui", new UIReader());
		this.addOverlaySingleElementReader("uidef", new UIDefReader());
		this.addOverlaySingleElementReader("taskgroup", new TaskGroupReader());
		this.addOverlaySingleElementReader("taskentry", new TaskEntryReader());
		this.addOverlaySingleElementReader("taskproperty", new TaskPropertyReader());
	}

	/**
	 * Turns collected locations into a ViewLayout. Relative entries in locationMap are replaced in
	 * place by their scaled points before the layout is built.
	 */
	public ViewLayout getViewLayout() {
		// Convert relative locations to absolute ones.
		if (!loc_type_absolute) {
			for (Map.Entry<Vertex, Point2D> e : locationMap.entrySet()) {
				Point2D p2 = e.getValue();
				// For example, a relative point (0.5, 0.25) with a size of 800x600 becomes (400,
				// 150).
				p2 = new Point2D.Double(p2.getX() * size.getWidth(), p2.getY() * size.getHeight());
				e.setValue(p2);
			}
		}

		// Create layout from all absolute locations.
		FlowLayout layout = new FlowLayout(graph);
		for (Map.Entry<Vertex, Point2D> e : locationMap.entrySet()) {
			layout.addVertex(e.getKey(),
					e.getValue().getX(), e.getValue().getY());
		}

		return new ViewLayout(layout, size, offset);
	}

	/**
	 * Returns null when no flow settings entry was read, rather than an empty object.
	 */
	public FlowSettings getFlowSettings() {
		if (flowSettings.isEmpty())
			return null;
		return flowSettings;
	}

	public FlowProperties getFlowProperties() {
		return flowProperties;
	}

	public FlowState getFlowState() {
		return state;
	}

	/**
	 * After the outermost taskgroup ends, currentTask holds that group, so it is returned as the
	 * root; it is null if the file has no tasks.
	 */
	public NodeTask getRootTask() {
		return currentTask;
	}

	/**
	 * Registers the reader behind an overlay wrapper, so callers never register a bare reader.
	 */
	void addOverlaySingleElementReader(String qName, SingleElementReader reader) {
		this.addSingleElementReader(qName, new OverlaySingleElementReader(qName, reader));
	}

	/**
	 * element: graph
	 */
	private final class GraphElementReader extends SingleElementReader {

		private ChoiceHandler choiceHandler;

		private GraphElementReader(ChoiceHandler choiceHandler) {
			this.choiceHandler = choiceHandler;
		}

		public void startElement(Attributes attributes) throws SAXException {
			// Only the first graph element of the top reader determines the version; nested
			// readers receive a non-negative version from their parent and skip this.
			if (graphFileVersion < 0) {
				double THRESBOLD_FOR_NEW_TYPE = Double.valueOf("0.8");
				if (attributes.getValue("version") != null
						&& parentReader == null) { // Always false for nested subflows.
					graphFileVersion = Double.valueOf(attributes.getValue("version"));
					// Files newer than 0.8 ask the user, and any answer other than 0 aborts
					// parsing with CancelledSaxException.
					if (THRESBOLD_FOR_NEW_TYPE < graphFileVersion
							&& choiceHandler.makeChoice(Messages
									.getString("Error.new_type_file"), 2, 0) != 0) {
						throw new CancelledSaxException();
					}
				} else {
					// A missing version counts as 0.0, which also makes later subflows use their
					// own id maps (see SubflowReader).
					graphFileVersion = 0.0;
				}
			}
			// Firstly check for the overlaying size config.
			String w = attributes.getValue("width");
			String h = attributes.getValue("height");
			// Both attributes are needed to replace size; this is how nested readers, built with a
			// null size, get theirs.
			if (w != null && h != null) {
				size = new Dimension(Integer.valueOf(w), Integer.valueOf(h));
			}
			String t = attributes.getValue("locationtype");
			// Any value other than "a", or none, leaves locations relative.
			loc_type_absolute = (t != null) && t.equals("a");
			String x = attributes.getValue("offsetx");
			String y = attributes.getValue("offsety");
			if (x != null && y != null) {
				offset = new Point(Integer.valueOf(x), Integer.valueOf(y));
			}
		}

		public void endElement(String text, Element element) throws SAXException {
			if (parentReader != null) {
				// The subflow's own end element reaches the parent's SubflowReader only because
				// this has already cleared isOverlay, so subflow content must be wrapped in a
				// graph element.
				parentReader.isOverlay = false; // Immediately resume with the parent GraphReader.
			}
		}
	}

	/**
	 * element: node
	 */
	private final class NodeReader extends SingleElementReader {
		/**
		 * Resets all per-node state, so leftovers from the previous node cannot leak into this
		 * one.
		 */
		public void startElement(Attributes attributes) {
			nodeInfoMap.clear();
			comment = null;
			nodeInfoMap.put("id", attributes.getValue("id"));
			nodeInfoMap.put("date", attributes.getValue("date"));
			nodeInfoMap.put("uid", attributes.getValue("uid"));
			nodeInfoMap.put("title", attributes.getValue("title"));
			nodeInfoMap.put("x", attributes.getValue("x"));
			nodeInfoMap.put("y", attributes.getValue("y"));
			nodeInfoMap.put("cache", attributes.getValue("cache"));
			nodeInfoMap.put("disabled", attributes.getValue("disabled"));
			nodeInfoMap.put("mode", attributes.getValue("mode"));
			currentModel = null;
			currentVersionOp = null;
		}

		/**
		 * Builds the FlowNode from everything the child elements collected and registers it in the
		 * graph, the id map, the location map and, if cached, the flow state.
		 */
		public void endElement(String text, Element element) {
			// Final step: if no UI elements, then this must be from an earlier
			// version.
			if (currentModel == null) {
				currentModel = new UnknownNodeModel(element, currentVersionOp);
			}
			currentModel.setSavedCommand(nodeInfoMap.get("command"));
			// The saved element is kept only when the model reports saved-command mode.
			if (currentModel.isSavedCommandMode()) {
				currentModel.setSavedElement(element);
			}
			NodeProperty property = NodeProperty.createDefaultProperty();
			property.setTitle(nodeInfoMap.get("title"));
			String shape = nodeInfoMap.get("shape");
			if (shape != null) {
				DefaultAppearanceGroup ag = DefaultAppearanceGroup
						.valueOf(shape);
				if (ag != null) {
					property.setAppearanceGroup(ag.getAppearanceGroup());
				}
			}
			// Breakpoint must be set after the model creation.
			String breaks = nodeInfoMap.get("break");
			// The break text is comma-separated; pieces that fail to parse are dropped. For
			// example, "3,x,-1" adds 3 and -1 and then sorts them with ABS_COMPARATOR.
			if (breaks != null && currentModel.canSetBreakpoint()) {
				for (String offset : breaks.split(",")) {
					try {
						currentModel.getBreakpoints().add(
								Integer.valueOf(offset));
					} catch (Exception ignored) { // Ignore all parse errors.
					}
				}
				Collections.sort(currentModel.getBreakpoints(), NodeModel.ABS_COMPARATOR);
			}
			String date = nodeInfoMap.get("date");
			String uid = nodeInfoMap.get("uid");
			if (uid == null) {
				// A missing uid is stored as the empty string, so FlowNode never receives a null
				// uid.
				uid = ""; // For an empty UID.
			}
			FlowNode node = new FlowNode(currentModel, property, comment,
					date, uid);
			graph.addVertex(node);
			// A missing or non-numeric id throws NumberFormatException here, which ends the read.
			idToNodeMap.put(Integer.valueOf(nodeInfoMap.get("id")), node);
			// Relative locations are converted to absolute ones later.
			if (!loc_type_absolute) {
				// Relative coordinates are parsed as doubles and absolute ones as integers, so an
				// absolute "12.5" fails to parse.
				double x = Double.valueOf(nodeInfoMap.get("x"));
				double y = Double.valueOf(nodeInfoMap.get("y"));
				locationMap.put(node, new Point2D.Double(x, y));
			} else {
				int x = Integer.valueOf(nodeInfoMap.get("x"));
				int y = Integer.valueOf(nodeInfoMap.get("y"));
				locationMap.put(node, new Point2D.Float(x, y));
			}
			// Set up cache.
			String file = nodeInfoMap.get("file");
			if (file != null) { // There is a cache file.
				// This is whichever date was last stored: the cache element's if present,
				// otherwise the node's.
				String cacheDate = nodeInfoMap.get("date");
				String cacheSize = nodeInfoMap.get("size");
				String cacheGray = nodeInfoMap.get("gray");
				// The flag stays true unless gray parses as true, which Boolean.parseBoolean does
				// case-insensitively.
				boolean cacheURL = cacheGray == null
						|| !Boolean.parseBoolean(cacheGray);
				long size = (cacheSize == null) ? 0 : Long.parseLong(cacheSize);
				// The cache path is the stored file name with ".RData" appended.
				File cacheFile = new File(file + "." + "RData");
				state.setCache(node, new CacheData(cacheFile, null,
						CacheData.parseDate(cacheDate), size, cacheURL));
			}
			String attrDisabled = nodeInfoMap.get("disabled");
			// Only the exact string "true" disables the node; other values leave the model's
			// default.
			if ("true".equals(attrDisabled)) { // If explicitly disabled, then set it disabled.
				currentModel.setDisabled(true);
			}
		}
	}

	/**
	 * element: command
	 */
	private final class CommandReader extends SingleElementReader {
		public void endElement(String text, Element element) {
			// The command text is read later by the option end, the ui end (to detect an outdated
			// command) and the node end.
			nodeInfoMap.put("command", text);
		}
	}

	/**
	 * element: property
	 */
	private final class PropertyReader extends SingleElementReader {
		public void startElement(Attributes attributes) {
			String title = attributes.getValue("title");
			// The title is overridden only when present, while shape is always overwritten, with
			// null if the attribute is absent.
			if (title != null) {
				nodeInfoMap.put("title", title);
			}
			nodeInfoMap.put("shape", attributes.getValue("shape"));
		}
	}

	/**
	 * element: comment
	 */
	private final class CommentReader extends SingleElementReader {

		/**
		 * Attribute values kept from start to end; each comment start overwrites them.
		 */
		private String state, x, y;

		public void startElement(Attributes attributes) throws SAXException {
			this.state = attributes.getValue("state");
			this.x = attributes.getValue("x");
			this.y = attributes.getValue("y");
		}

		public void endElement(String text, Element element) {
			NodeComment comment = NodeComment.create();
			comment.createComment();
			comment.setText(text);
			if (state != null) {
				comment.setState(state);
			}
			if (x != null && y != null) {
				comment.getOffset().setLocation(Integer.parseInt(x),
						Integer.parseInt(y));
			}
			// The last comment read before the node end is attached; node start resets it to null,
			// so a comment element outside a node is discarded by the next node.
			GraphReader.this.comment = comment;
		}
	}

	/**
	 * element: cache
	 */
	private final class CacheReader extends SingleElementReader {
		public void startElement(Attributes attributes) throws SAXException {
			nodeInfoMap.put("file", attributes.getValue("file"));
			nodeInfoMap.put("hash", attributes.getValue("hash"));
			nodeInfoMap.put("date", attributes.getValue("date"));
			nodeInfoMap.put("size", attributes.getValue("size"));
			nodeInfoMap.put("gray", attributes.getValue("gray"));
		}
	}

	/**
	 * element: break
	 */
	private final class BreakpointReader extends SingleElementReader {
		public void endElement(String text, Element element)
				throws SAXException {
			nodeInfoMap.put("break", text);
		}
	}

	/**
	 * element: entry
	 */
	private final class EntryReader extends SingleElementReader {

		private String key;

		public void startElement(Attributes attributes) {
			key = attributes.getValue("key");
		}

		public void endElement(String text, Element element) {
			// Entry text goes to an open task property first, then to option properties, and
			// otherwise to flow settings.
			if (inTaskProperty){
				currentTaskProperty.put(key, text);
			} else if (inOption) { // Option properties.
				properties.setProperty(key, text);
			} else { // Flow settings.
				try {
					flowSettings.readEntry(key, text);
				} catch (Exception e) {
					// A bad flow settings entry is logged and skipped, so one bad key does not
					// stop the read.
					LOGGER.log(Level.SEVERE,
							"Failed to read a flow settings entry. key: "
									+ key, e);
				}
			}
		}
	}

	/**
	 * element: option
	 */
	private final class OptionReader extends SingleElementReader {
		public void startElement(Attributes attributes) {
			String type = attributes.getValue("type"); // Command type.
			nodeInfoMap.put("type", type);
			// Clears option state, because properties, subflows and uidef are shared by all
			// options in the file.
			properties.clear();
			subflows.clear();
			inOption = true;
			uidef = null;
		}

		public void endElement(String text, Element element) {
			inOption = false;
			String type = nodeInfoMap.get("type");
			// A list subflow forces the list model type whatever the option's type attribute says.
			if ("list".equals(nodeInfoMap.get("subflow_type"))) {
				type = "com.cysalix.rflow.node.base.ListNodeModel";
			}
			String updated = NODETYPE_MAP.get(type); // Changed type name.
			if (updated != null) {
				type = updated;
			}
			NodeModelController controller = NodeModelManager
					.getModelController(type);
			String command = nodeInfoMap.get("command");
			// Only non-UI controllers build the model here. For UI types, and for unknown types
			// that have no controller, currentModel stays null until a ui element or the node end
			// fallback.
			if (!(controller instanceof UINodeModelController) && // Not UI.
					controller != null) { // Create a model from EntrySet.
				try {
					// Layouts from the subflow elements read inside this option are passed in
					// document order.
					ViewLayout[] layouts = subflows.toArray(new ViewLayout[0]);
					Element entryset = XmlUtility
							.getChild("entryset", element);
					currentModel = controller.createModel(properties,
							entryset, command, layouts);
				} catch (ModelCreationFailedException e) {
					// On failure currentModel stays null, so the node end wraps the element in an
					// UnknownNodeModel.
					LOGGER.log(Level.FINE, "Failed to read: " + type, e);
					// In the next element, a unknown model will be created for this.
				}
			} // If UINodeModelController, then wait until the next element comes.
		}
	}

	/**
	 * element: subflow
	 */
	private final class SubflowReader extends SingleElementReader {

		private ChoiceHandler choiceHandler;

		private SubflowReader(ChoiceHandler choiceHandler) {
			this.choiceHandler = choiceHandler;
		}

		public void startElement(Attributes attributes) {
			// The flag is set first so that every following element, including the nested graph
			// element, is forwarded to the new overlayReader.
			isOverlay = true; // Immediately set overlay!
			String type = attributes.getValue("type");
			if ("list".equals(type)) {
				nodeInfoMap.put("subflow_type", type);
			}
			// Files older than 0.3 give subflows their own id map, so their node ids do not
			// collide with the parent's.
			if (graphFileVersion < 0.3) { // Older files do not share idToNodeMap.
				overlayReader = new GraphReader(choiceHandler, null, graphFileVersion, GraphReader.this, null);
			} else {
				overlayReader = new GraphReader(choiceHandler, null, graphFileVersion, GraphReader.this, idToNodeMap);
			}
		}

		public void endElement(String text, Element element) {
			// The nested reader has finished by now; its layout and flow state are merged into
			// this reader.
			subflows.add(overlayReader.getViewLayout());
			state.add(overlayReader.getFlowState());
		}
	}

	/**
	 * element: edge
	 */
	private final class EdgeReader extends SingleElementReader {
		public void startElement(Attributes attributes) {
			// A missing from or to attribute throws NumberFormatException, while ids not yet read
			// are ignored, so edges must come after both of their nodes.
			Vertex from = idToNodeMap.get(Integer.valueOf(attributes
					.getValue("from")));
			Vertex to = idToNodeMap.get(Integer.valueOf(attributes
					.getValue("to")));
			if (from == null || to == null) {
				return;
			}
			FlowEdge edge = new FlowEdge(from, to);
			graph.addEdge(edge);
		}
	}

	/**
	 * element: ui
	 */
	private final class UIReader extends SingleElementReader {

		/**
		 * One context is reused for every ui element this reader handles.
		 */
		private XmlContext context = new XmlContext();

		@Override
		public void endElement(String text, Element element) throws SAXException {
			try {
				Operation op = null;
				final String cls = element.getAttribute("cls");
				if (uidef != null) { // RAddon definition.
					RAddonBuilderModel model = new RAddonBuilderModel(null);
					model.load(new YamlEx().load(uidef));
					RAddonOpData data = model.getModelData(cls);
					op = new RAddonOp(data);
					op.loadResource();
				} else {
					op = OpManager.getInstance().getInstance(cls); // Restore an op with a default setting.
					if (op == null) {
						LOGGER.severe("Failed to read class: " + cls);
						return;
					}
				}

				try {
					String sVersion = element.getAttribute("version");
					// An empty or missing version attribute counts as Version.ZERO, so the element
					// always loads.
					Version elemPluginVersion = StringUtils.isEmpty(sVersion) ? // Older versions.
							Version.ZERO : Version.parse(sVersion);
					Version pluginVersion = op.getVersion();

					if (!elemPluginVersion.isNewerThan(pluginVersion)) {
						// Validation messages are suppressed during load, update and upgrade, and
						// the finally block turns them back on even if one of these throws.
						op.setStopValidation(true); // Stop showing user messages from now.

						boolean modified = false;
						try{
							op.loadElement(element, context);
							if (pluginVersion.isNewerThan(elemPluginVersion)) {
								op.updateVersion(elemPluginVersion); // Update version.
								// Just modify if version actually changed.
								modified = !pluginVersion.getVersionString().equals(elemPluginVersion.getVersionString());
							}
							if (op.isUpgradable()) { // Upgrade for restoration.
								Operation upgraded = op.upgrade();
								// If the upgrade returns null, the loaded op is kept and only a
								// log entry records it.
								if (upgraded == null) {
									LOGGER.severe("Failed to upgrade class: " +
											(cls == null ? op.getTitle() : cls));
								} else {
									op = upgraded;
									modified = true; // Upgraded.
								}
							}
						} finally {
							op.setStopValidation(false);
						}
						currentModel = new UINodeModel(op);
						// When the op changed and its regenerated command differs from the saved
						// one, the node is marked restorable. Mode "preserved" keeps the saved
						// command; any other mode selects UPDATE.
						if (modified && !Objects.equals(nodeInfoMap.get("command"), currentModel.getCommand())) {
							// The command is out of date.
							final String mode = nodeInfoMap.get("mode");
							final boolean mod = "preserved".equals(mode);
							currentModel.setNodeMode(mod ? NodeModel.NodeMode.PRESERVED : NodeModel.NodeMode.UPDATE);
							currentModel.setRestorable(true); // Set restorable.
						}
					} else {
						currentVersionOp = op;
					}
				} catch (Exception e) {
					// Errors here and in the outer catch are logged only; currentModel may then
					// stay null, which leads to the unknown-model fallback.
					LOGGER.log(Level.SEVERE, "Failed to create class: " + (cls == null ? op.getTitle() : cls), e);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * element: uidef
	 */
	private final class UIDefReader extends SingleElementReader {
		public void endElement(String text, Element element)
				throws SAXException {
			uidef = text;
		}
	}

	/**
	 * element: properties
	 */
	private final class PropertiesReader extends SingleElementReader {
		public void endElement(String text, Element element)
				throws SAXException {
			// A fresh context is used for each properties element.
			flowProperties.loadElement(element, new XmlContext());
		}
	}

	/**
	 * element: taskgroup
	 */
	private final class TaskGroupReader extends SingleElementReader {

		/**
		 * Nests a new group under the open group, if there is one, and makes it the group that
		 * later entries are added to.
		 */
		public void startElement(Attributes attributes) {
			currentTask = new NodeTaskGroup();
			if (currentTaskGroup != null) {
				currentTaskGroup.insert(currentTask, currentTaskGroup.getChildCount());
			}
			currentTaskGroup = currentTask;
		}

		public void endElement(String text, Element element)
				throws SAXException {
			// Restores the closed group as currentTask, so a following taskproperty attaches to it
			// and getRootTask returns the outermost group.
			currentTask = currentTaskGroup;
			currentTaskGroup = (NodeTask) currentTaskGroup.getParent();
		}
	}

	/**
	 * element: taskentry
	 */
	private final class TaskEntryReader extends SingleElementReader {
		public void startElement(Attributes attributes) {
			// The node id is resolved through idToNodeMap, so the node must already have been
			// read; an entry must be inside a taskgroup.
			currentTask = new NodeTaskEntry((FlowNode) idToNodeMap.get(Integer.valueOf(attributes
					.getValue("node"))));
			currentTaskGroup.insert(currentTask, currentTaskGroup.getChildCount());
		}
	}

	/**
	 * element: taskproperty
	 */
	private final class TaskPropertyReader extends SingleElementReader {

		public void startElement(Attributes attributes) {
			// While this flag is set, entry elements fill currentTaskProperty instead of options
			// or settings.
			inTaskProperty = true;
			currentTaskProperty = new NodeTaskProperty();
		}

		public void endElement(String text, Element element)
				throws SAXException {
			inTaskProperty = false;
			// The property goes to the most recently started task entry or the most recently
			// closed group.
			currentTask.setProperty(currentTaskProperty);
		}
	}

	/**
	 * Task tree state, shared by the three task readers; currentTaskGroup is the open group and
	 * currentTask the last entry or group started.
	 */
	private NodeTask currentTaskGroup = null;
	private NodeTask currentTask = null;
	private boolean inTaskProperty;
	private NodeTaskProperty currentTaskProperty;

	/**
	 * Sends each element event either to the wrapped reader or, while a subflow is open, to the
	 * nested reader's wrapper for the same name, so deeper subflows are reached through a chain of
	 * wrappers.
	 */
	private class OverlaySingleElementReader extends SingleElementReader {

		private String qName;
		private SingleElementReader reader;

		public OverlaySingleElementReader(String qName,
				SingleElementReader reader) {
			this.qName = qName;
			this.reader = reader;
		}

		public void startElement(Attributes attributes) throws SAXException {
			if (!isOverlay) {
				reader.startElement(attributes);
			} else {
				// The nested reader's wrapper makes the same choice using its own isOverlay, so
				// each event ends up at the innermost open subflow.
				overlayReader.getSingleElementReader(qName).startElement(
						attributes);
			}
		}

		public void endElement(String text, Element element)
				throws SAXException {
			if (!isOverlay) {
				reader.endElement(text, element);
			} else {
				overlayReader.getSingleElementReader(qName).endElement(text,
						element);
			}
		}
	}

}

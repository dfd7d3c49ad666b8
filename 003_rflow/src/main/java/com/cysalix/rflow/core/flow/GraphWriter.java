/*
 * Serializes the flow graph held by a ViewLayout to XML through an XMLWriter. The output is a
 * graph element with size and offset attributes, optional setting and properties blocks, one node
 * element per vertex, and edge elements that refer to node ids, followed by an optional task tree.
 * Ids are handed out in vertex iteration order as the current size of nodeToIdMap, so write must
 * emit all nodes before edges and tasks, which look ids up in that map. Subflow nodes are written
 * by a nested GraphWriter that shares the same map, so ids stay unique across a flow and all its
 * subflows.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.app.r.RAddonBuilderModel;
import com.cysalix.rflow.core.app.r.RAddonOp;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.flow.task.NodeTaskGroup;
import com.cysalix.rflow.core.node.UnknownNodeModel;
import com.cysalix.rflow.core.util.XMLException;
import com.cysalix.rflow.core.util.XMLWriter;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.base.ListNodeModel;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.group.DefaultAppearanceGroup;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.core.common.util.StringUtility;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * FlowGraphのXMLへの保存を行うクラス。
 * </p>
 *
 * <ul>
 * <li>nodeごとに一意なIDを付与し、edgeにはそのIDを明示する</li>
 * <li>subflowをサポート</li>
 * </ul>
 *
 *<XML分析>
 *  ファイル保存構造：
 *  <graph version="0.8" width="932" height="1040" locationtype="a" offsetx="0" offsety="0">グラフトップ
 *    <setting>フローに設定されるプロパティ
 *      <entry key=”..”>
 *    <node id="0"...>ノードの定義(id属性ノードインスタンス毎ユニークなインデックス)
 *      <command>実行コマンド属性(charactors)
 *      <property>NodeProperty
 *      <option type="TableLoader">固有ノードのオプション : typeIDはControllerに登録されているもの
 *        <entry key="..."...>(plain) 一般的なオプション保存系
 *    </node>
 *    <edge from="0" to="1"/>ノードの接続
 *  ファイル保存構造END
 *</XML分析>
 *
 *
 */
public class GraphWriter implements ElementWriter, GraphElements{


	private ViewLayout layout;
	private FlowGraph graph;
	private FlowSettings flowSettings;
	private NodeTask rootTask;
	private FlowProperties flowProperties;
	/**
	 * Maps each written vertex to its numeric id. Because nested subflow writers share this map,
	 * numbering continues through them: if node 0 holds a two-node subflow, those nodes get 1 and
	 * 2, and the parent's next node gets 3.
	 */
	private Map<Vertex, Integer> nodeToIdMap;
	/**
	 * The context and document only serve as a factory for the DOM elements (properties, ui,
	 * entryset) that are filled and then handed to writer.writeElement.
	 */
	private XmlContext xmlContext;
	private Document document;

	/**
	 * コンストラクタ
	 *
	 * @param layout フローのレイアウト情報
	 * @param flowSettings フローに設定を記録、Nullでもかまわない
	 * @param rootTask フローのルートタスク情報
	 * @param flowProperties 外部情報からの拡張プロパティの情報
	 */
	public GraphWriter(ViewLayout layout, FlowSettings flowSettings, NodeTask rootTask, FlowProperties flowProperties){

		this.layout = layout;
		// The graph is taken from the layout; when it is null, write produces no output at all.
		graph = this.layout.getGraph();
		this.flowSettings = flowSettings;
		this.rootTask = rootTask;
		this.flowProperties = flowProperties;

		nodeToIdMap = new HashMap<Vertex, Integer>();
		xmlContext = new XmlContext();
		document = XmlUtility.createDocument();
	}

	/**
	 * コンストラクタ（subflow用）
	 *
	 * @param layout フローのレイアウト情報
	 * @param nodeToIdMap 親フローと共有するノードIDの対応表
	 */
	private GraphWriter(ViewLayout layout, Map<Vertex, Integer> nodeToIdMap){
		// Reuses the public constructor with null settings, task and properties, so a subflow
		// writes only its graph, then swaps the fresh map for the parent's shared one.
		this(layout, null, null, null);
		this.nodeToIdMap = nodeToIdMap;
	}

	@Override
	public void write(XMLWriter writer) throws XMLException {

		if(graph == null) return;

		Dimension size = getSize();

		writer.writeStartElement("graph");
		writer.writeAttribute("version", "0.8");
		if (null != size) {
			writer.writeAttribute("width", String.valueOf(size.width));
			writer.writeAttribute("height", String.valueOf(size.height));
		}
		// getLocationType always returns "a", so every file records absolute-style location type
		// "a".
		writer.writeAttribute("locationtype", getLocationType());

		// オフセットを書き出す
		Point offset = getLayoutOffset();
		if (null != offset) {
			writer.writeAttribute("offsetx", String.valueOf(offset.x));
			writer.writeAttribute("offsety", String.valueOf(offset.y));
		}

		writeFlowSettings(writer);
        writeFlowProperties(writer);

		// Nodeを追加
		for (FlowNode n : (Set<FlowNode>) graph.getVertices()) {
			NodeModel model = n.getModel();

			// nodeToIdMap indexとして保存を行う
			Integer id = Integer.valueOf(nodeToIdMap.size());
			nodeToIdMap.put(n, id);
			String id_str = String.valueOf(id);
			Point2D location = getLocation(n);

			// Coordinates are truncated by the int cast, so an x of 12.7 is written as "12".
			String locationx = String.valueOf((int)location.getX());
			String locationy = String.valueOf((int)location.getY());

			// A node is built from its model unless it is an UnknownNodeModel or it is in
			// saved-command mode and also has a saved element; those two cases reuse a stored DOM
			// element instead.
			if (!( model instanceof UnknownNodeModel) && (! model.isSavedCommandMode() || model.getSavedElement() == null))
			{
				// 通常の生成経路による
				writer.writeStartElement("node");
				writer.writeAttribute("id", id_str);
				writer.writeAttribute("date", String.valueOf(n.getDate()));
				writer.writeAttribute("uid", n.getUid());
				writer.writeAttribute("x", locationx);
				writer.writeAttribute("y", locationy);
				if(model.isDisabled()) {
					writer.writeAttribute("disabled", "true");
				}

				writer.writeStartElement("command");
				// In saved-command mode without a saved element, the saved command text is written
				// instead of the current command.
				writer.writeCharacters(model.isSavedCommandMode() ? model.getSavedCommand() : model.getCommand());
				writer.writeEndElement();
				writeProperty(writer, n);
				// The break element appears only when there are breakpoints; they are joined with
				// commas, so breakpoints 3 and 7 give "3,7".
				if (!model.getBreakpoints().isEmpty()) {
					writer.writeStartElement("break");
					writer.writeCharacters(StringUtility.join(model.getBreakpoints(), ",", ""));
					writer.writeEndElement();
				}
				writeOption(writer, model);
				writer.writeEndElement();

			} else {
				// UnknownNodeModel、または保存済み要素を持つノードは
				// その要素の属性を更新して書き出す

				Element nodeElement;
				if (model instanceof UnknownNodeModel) {
					nodeElement = ((UnknownNodeModel)model).getElement();
				} else {
					nodeElement = model.getSavedElement();
				}

				// The stored element is changed in place: id, position, disabled and mode are
				// rewritten on every save, and the optional attributes are removed when not set,
				// so values from an earlier save do not linger. The rest of its content is written
				// exactly as stored.
				nodeElement.setAttribute("id", id_str);
				nodeElement.setAttribute("x", locationx);
				nodeElement.setAttribute("y", locationy);
				if (model.isDisabled()) {
					nodeElement.setAttribute("disabled", "true");
				} else {
					// 属性リセット
					nodeElement.removeAttribute("disabled");
				}
				if (model.getNodeMode() == NodeModel.NodeMode.PRESERVED) {
					nodeElement.setAttribute("mode", "preserved");
				} else{
					nodeElement.removeAttribute("mode");
				}

				writer.writeElement(nodeElement);
			}
		}

		// Edgeを追加
		for (FlowEdge e : (Set<FlowEdge>) graph.getEdges()) {

			// Both endpoint ids come from the map filled by the node loop above, which is why
			// edges are written only after all nodes.
			writer.writeEmptyElement("edge");
			writer.writeAttribute("from", nodeToIdMap.get(e.getSource()).toString());
			writer.writeAttribute("to", nodeToIdMap.get(e.getDest()).toString());
		}
		writer.writeEndElement();// </graph>

		// The task tree is written after the graph element closes, and only by a writer that has a
		// root task; subflow writers never do.
		if(rootTask!=null){
			writer.writeStartElement("task");
			writeTask(writer, rootTask, nodeToIdMap);
			writer.writeEndElement();// </task>
		}
	}

	private void writeFlowProperties(XMLWriter writer) throws XMLException {

		// Skipped when there are no external properties; otherwise the properties fill a fresh
		// properties element, which is then written.
		if (this.flowProperties == null) {
			return ;
		}

	    Element xml = document.createElement("properties");
		 this.flowProperties.storeToElement(xmlContext, document, xml);
		 writer.writeElement(xml);
	}

	/**
	 * 画面に依存しないプロパティの保存
	 */
	private void writeProperty(XMLWriter writer, FlowNode n) throws XMLException {

		NodeProperty pro = n.getProperty();
		writer.writeStartElement("property");
		if(pro.getTitle()!=null)writer.writeAttribute("title", pro.getTitle());
		// The shape attribute is the name of the DefaultAppearanceGroup constant that matches the
		// node's appearance group.
		if(pro.getAppearanceGroup()!=null)writer.writeAttribute("shape", DefaultAppearanceGroup.valueOf(pro.getAppearanceGroup()).toString());

		NodeComment comment = n.getComment();
		// A comment element is written only when the node's comment exists; its x and y are the
		// comment's offset, and its text is the element body.
		if (comment.exists()) {
			String state = comment.getState();
			Point offset = comment.getOffset();
			writer.writeStartElement("comment");
			writer.writeAttribute("state", state);
			writer.writeAttribute("x", Integer.toString(offset.x));
			writer.writeAttribute("y", Integer.toString(offset.y));

			String text = comment.getText();
			writer.writeCharacters(text);
			writer.writeEndElement();
		}

		// The cache element stores the file name without its extension. Date and size are written
		// only when present, and gray="true" marks cache data that is not valid.
		if (n.isCacheData()) { // e.g., <cache file="" date="" size="" gray="true"/>
			CacheData data = n.getCacheData();
			writer.writeStartElement("cache");
			writer.writeAttribute("file", FilenameUtils.removeExtension(data.getFile().getName()));
			if (data.isDate()) {
				writer.writeAttribute("date", CacheData.toString(data.getDate()));
			}
			if (data.isSize()) {
				writer.writeAttribute("size", Long.toString(data.getSize()));
			}
			if (!data.isValid()) {
				writer.writeAttribute("gray", Boolean.toString(true));
			}
			writer.writeEndElement();
		}
		writer.writeEndElement(); // </property>
	}

	/**
	 * モデル依存のプロパティを保存
	 */
	private void writeOption(XMLWriter writer, NodeModel model)
			throws XMLException {

		writer.writeStartElement("option");
		writer.writeAttribute("type", model.getTypeID());
		// UI models store their operation as a ui element carrying the op id and optional version.
		// R add-on ops first add a uidef element holding their builder model as YAML tagged
		// "r-default".
		if(model instanceof UINodeModel) {
			Operation op = ((UINodeModel)model).getModel();
			if(op instanceof RAddonOp) {
				RAddonBuilderModel raddon = ((RAddonOp)op).getData().getBuilderModel();
				StringWriter str = new StringWriter();
				YamlEx yaml = new YamlEx();
				yaml.dump(YamlEx.yamlValueWithType("r-default", raddon),str);
				writer.writeStartElement("uidef");
				writer.writeCharacters(str.toString());
				writer.writeEndElement();
			}

			Element xml = document.createElement("ui");
			xml.setAttribute("cls", op.getId());
			if(op.getVersion()!=null) {
				xml.setAttribute("version", op.getVersion().toString());
			}
			op.storeToElement(xmlContext, document, xml);
			writer.writeElement(xml);
		} else{
			// 保存系はMapLikeとElementの２つからなる
			NodeModelController c = NodeModelManager.getModelController(
					model.getClass());
			// Models whose class has no registered controller write neither entry nor entryset
			// elements.
			if (c != null)
			{
				Properties p = c.getOptionProperties(model);

				if (p != null) {
					// Each option property becomes an entry element, with the key as an attribute
					// and the value as text.
					for (Map.Entry e : p.entrySet()) {
						writer.writeStartElement("entry");
						writer.writeAttribute("key", (String) e.getKey());
						writer.writeCharacters((String) e.getValue());
						writer.writeEndElement();
					}
				}

				if(c.saveAsXMLElement()) {
					Element xml = document.createElement("entryset");
					c.storeToXMLElement(model, document, xml);
					writer.writeElement(xml);
				}
			}

			// list subflow node对応
			if(model.isSubflow()) {
				// Each layout of a subflow node becomes its own subflow element; list models tag
				// it with type="list".
				SubflowNodeModel subf = (SubflowNodeModel)model;
				FlowDataWriter dw = new FlowDataWriter();
				ViewLayout[] layouts = subf.getLayouts();
				String type = null;
				if(subf instanceof ListNodeModel) {
					type = "list";
				}
				for(ViewLayout layout : layouts) {
					writer.writeStartElement("subflow");
					if(type!=null) {
						writer.writeAttribute("type", type);
					}
					// The nested writer runs through FlowDataWriter with the shared id map, so
					// subflow node ids continue the parent's numbering.
					GraphWriter gw = new GraphWriter(layout, nodeToIdMap);
					dw.write(writer, new ElementWriter[]{gw}, false, false);
					writer.writeEndElement();
				}
			}
		}
		writer.writeEndElement();// </option>
	}

	/**
	 * layout offsetを取得する
	 *
	 * @return
	 */
	Point getLayoutOffset() {
		return layout.getOffset();
	}

	/**
	 * Node のLocationを取得する
	 *
	 * @param node
	 * @return
	 */
	Point2D getLocation(FlowNode node) {
		return layout.getLocation(node);
	}

	/**
	 * サイズを取得する
	 *
	 * @return サイズ
	 */
	Dimension getSize()
	{
		return layout.getSize();
	}

	/**
	 * ロケーションタイプを取得する
	 *
	 * @return ロケーションタイプ
	 */
	String getLocationType() {
		return "a";
	}

    FlowProperties getFlowProperties() {
        return this.flowProperties;
    }

	/**
	 * フロー設定の書き出し
	 *
	 * @param writer
	 * @throws XMLException 例外
	 */
	private void writeFlowSettings(XMLWriter writer) throws XMLException {

		if (this.flowSettings == null) {
			return;
		}

		writer.writeStartElement("setting");// <setting>
		// Each string setting becomes an entry element, with the key as an attribute and the value
		// as text.
		for (Map.Entry e : flowSettings.stringEntryMap().entrySet()) {
			writer.writeStartElement("entry");
			writer.writeAttribute("key", (String) e.getKey());
			writer.writeCharacters((String) e.getValue());
			writer.writeEndElement();
		}
		writer.writeEndElement(); // </setting>
	}

	/**
	 * タスク木構成の書き出し
	 *
	 * @param a_writer
	 * @param task
	 * @param nodeToIdMap
	 * @throws XMLException 例外
	 */
	private void writeTask(
			XMLWriter a_writer, NodeTask task, Map<Vertex, Integer> nodeToIdMap) throws XMLException {

		if (task instanceof NodeTaskEntry) {// <taskentry {property}/>
			// A task entry whose node received no id in this graph or its subflows is skipped
			// without output. NodeTask types that are neither entry nor group also write nothing.
			Integer id = nodeToIdMap.get(((NodeTaskEntry) task).getNode());
			if (null == id) {
				return;
			}
			a_writer.writeStartElement("taskentry");
			a_writer.writeAttribute("node", id.toString());
			writeTaskProperty(a_writer, task);
			a_writer.writeEndElement();// </taskentry>
		}else if (task instanceof NodeTaskGroup) {
			NodeTaskGroup taskGroup = (NodeTaskGroup) task;
			a_writer.writeStartElement("taskgroup");
			writeTaskProperty(a_writer, task);

			// Children are written recursively in getTaskEntrys order, nested inside the group's
			// element.
			for(NodeTask child : taskGroup.getTaskEntrys()){
				writeTask(a_writer, child, nodeToIdMap);
			}
			a_writer.writeEndElement();// </taskgroup>
		}
	}

	/**
	 * タスクプロパティの書き出し
	 *
	 * @param a_writer
	 * @param task
	 * @throws XMLException 例外
	 */
	private void writeTaskProperty(XMLWriter a_writer, NodeTask task)
			throws XMLException {
		a_writer.writeStartElement("taskproperty");
		for (Map.Entry e : task.getProperty().entrySet()) {

			String key = (String) e.getKey();
			// Only the root task's title is left out; titles of all other tasks are written.
			if (task == rootTask && key.equals("title")) {
				continue;
			}

			a_writer.writeStartElement("entry");
			a_writer.writeAttribute("key", key);
			a_writer.writeCharacters((String) e.getValue());
			a_writer.writeEndElement();
		}
		a_writer.writeEndElement();
	}
}

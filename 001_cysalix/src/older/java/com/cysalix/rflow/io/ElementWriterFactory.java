/*
 * Builds writers that turn the editor's data into XML through an XMLWriter: a node graph, taken
 * either from a viewer or from a stored layout, a function tree with its appearance groups, and a
 * parts tree. The two graph writers share one routine and differ only in where node positions and
 * the canvas size come from. Nested graphs, inside box nodes and parts, are first written to a
 * separate string and then embedded as character data of the enclosing element.
 */
package com.cysalix.rflow.io;

import com.cysalix.rflow.explorer.FunctionNode;
import com.cysalix.rflow.explorer.PartsNode;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.group.AppearanceGroupManager;
import com.cysalix.rflow.group.DefaultAppearanceGroup;
import com.cysalix.rflow.group.IconAppearanceGroup;
import com.cysalix.rflow.group.ShapeAppearanceGroup;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.base.BoxNodeModel;
import com.cysalix.rflow.xml.XMLException;
import com.cysalix.rflow.xml.XMLWriter;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * 各種オブジェクトの書き込みを行うインスタンスの生成を行うクラス.
 * <p>
 * このクラスではデータの書き込みを行うインターフェース{@link ElementWriter}
 * の実装クラスのインスタンスを生成して返す。
 * @see ElementWriter
 */
public class ElementWriterFactory {

  /**
   * Positions come from the viewer's on-screen layout, scaled to fractions of its size.
   */
  public static ElementWriter getGraphWriter(final FlowViewer viewer) {
    return new GraphWriter(viewer);
  }

  /**
   * Positions and size are taken as stored in the layout, unscaled.
   */
  public static ElementWriter getViewLayoutWriter(final ViewLayout layout) {
    return new ViewLayoutWriter(layout);
  }

  public static ElementWriter getFunctionTreeElementWriter(
      final AppearanceGroupManager groupManager, final FunctionNode functionRoot) {
    return new FunctionTreeElementWriter(groupManager, functionRoot);
  }

  public static ElementWriter getPartsTreeWriter(final PartsNode partsRoot) {
    return new PartsTreeWriter(partsRoot);
  }

  /**
   * Shared graph serialisation; subclasses only decide how each node is placed and whether a
   * canvas size is recorded.
   */
  private static abstract class AbstractGraphWriter implements ElementWriter, FlowDataElements {
    private FlowGraph graph;

    private static final String GRAPHWRITER_VERSION = "0.1";

    AbstractGraphWriter(final FlowGraph graph) {
      this.graph = graph;
    }

    /**
     * Called once per node while writing; the x and y it returns are written as floats.
     */
    abstract Point2D getLocation(FlowNode node);

    /**
     * Returning null leaves out the width and height attributes.
     */
    abstract Dimension getSize();

    @Override
    public void write(final XMLWriter out) throws XMLException {
      // A missing graph writes nothing at all, not even an empty graph element.
      if (graph == null) {
        return;
      }
      // Ids are local to one write; edges look them up here, so every edge endpoint must be among
      // the vertices written.
      final Map<Vertex, Integer> nodeToIdMap = new HashMap<Vertex, Integer>();
      final Dimension size = this.getSize();
      out.writeStartElement(GRAPH);
      out.writeAttribute(VERSION, GRAPHWRITER_VERSION);
      if (size != null) {
        out.writeAttribute(WIDTH, String.valueOf(size.width));
        out.writeAttribute(HEIGHT, String.valueOf(size.height));
      }
      for (Object vertex : graph.getVertices()) {
        final FlowNode node = (FlowNode) vertex;
        final NodeModel nodeModel = node.getModel();
        // Taking the size before the put numbers the nodes 0, 1, 2 in iteration order.
        final int id = nodeToIdMap.size();
        nodeToIdMap.put(node, id);
        final Point2D p = this.getLocation(node);

        out.writeStartElement(NODE);
        out.writeAttribute(ID, String.valueOf(id));
        // The title attribute appears only when the model says it has one.
        if (nodeModel.isTitle()) {
          out.writeAttribute(TITLE, nodeModel.getTitle());
        }
        out.writeAttribute(X, String.valueOf((float) p.getX()));
        out.writeAttribute(Y, String.valueOf((float) p.getY()));
        out.writeStartElement(COMMAND);
        out.writeCharacters(nodeModel.getCommand());
        out.writeEndElement();
        // Property holds the optional shape attribute and a nested comment element.
        out.writeStartElement(PROPERTY);
        // valueOf returns null for a group that is not a default, and no shape attribute is
        // written for such a group.
        if (nodeModel.getProperty().getAppearanceGroup() != null
            && DefaultAppearanceGroup.valueOf(nodeModel.getProperty().getAppearanceGroup()) != null) {
          out.writeAttribute(SHAPE,
              DefaultAppearanceGroup.valueOf(nodeModel.getProperty().getAppearanceGroup()).toString());
            //TODO デフォルトのアピアランス以外の場合も要修正
        }
        if (nodeModel.getProperty().getComment() != null) {
          out.writeStartElement(COMMENT);
          out.writeCharacters(nodeModel.getProperty().getComment());
          out.writeEndElement();
        }
        out.writeEndElement();
        out.writeStartElement(OPTION);
        // Type records the model's canonical class name, and the option body below depends on that
        // class.
        out.writeAttribute(TYPE, nodeModel.getClass().getCanonicalName());

        // A box node carries its own inner graph, which is written in full as a separate document
        // and embedded here as text.
        if (nodeModel instanceof BoxNodeModel) {
          final BoxNodeModel boxNodeModel = (BoxNodeModel) nodeModel;
          final String s = new FlowDataWriter().writeToString(new ElementWriter[]{
              ElementWriterFactory.getViewLayoutWriter(boxNodeModel.getLayout())});
          out.writeCharacters(s);
        } else {
          // Other models delegate to the controller registered for their class; with no controller
          // or no document, the option element stays empty.
          final NodeModelController controller = NodeModelManager.getModelController(nodeModel.getClass());
          Document d = null;
          if (controller != null) {
            d = controller.getOptionDocument(nodeModel);
          }
          if (d != null) {
            // Serialises the DOM to a string in UTF-8 without an XML declaration, so it can sit
            // inside this element as text.
            final TransformerFactory transFactory = TransformerFactory.newInstance();
            final StringWriter stringWriter = new StringWriter();
            try {
              final Transformer transformer = transFactory.newTransformer();
              transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
              transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
              transformer.transform(new DOMSource(d), new StreamResult(stringWriter));
            } catch (TransformerConfigurationException e) {
              e.printStackTrace();
            } catch (TransformerException e) {
              e.printStackTrace();
            }
            // After a transform failure the stack trace is printed, and whatever reached the
            // buffer, possibly nothing, is still written.
            out.writeCharacters(stringWriter.getBuffer().toString());
          }
        }
        // These two close option and then node.
        out.writeEndElement();
        out.writeEndElement();
      }
      // Edges come after all nodes, so each endpoint already has an id; each becomes an empty
      // element with from and to ids.
      for (Object edge : graph.getEdges()) {
        final FlowEdge e = (FlowEdge) edge;
        out.writeEmptyElement(EDGE);
        out.writeAttribute(FROM, nodeToIdMap.get(e.getSource()).toString());
        out.writeAttribute(TO, nodeToIdMap.get(e.getDest()).toString());
      }
      out.writeEndElement();
    }
  }

  private static class GraphWriter extends AbstractGraphWriter {
    private FlowViewer viewer;

    public GraphWriter(final FlowViewer viewer) {
      super(viewer.getGraph());
      this.viewer = viewer;
    }

    @Override
    Point2D getLocation(final FlowNode node) {
      // The layout position is mapped through the viewer's transform, then divided by the viewer
      // size: (200,150) in a 400×300 viewer gives (0.5,0.5).
      Point2D p = this.viewer.getGraphLayout().getLocation(node);
      p = this.viewer.transform(p);
      final Dimension d = this.viewer.getSize();
      return new Point2D.Double(p.getX() / d.width, p.getY() / d.height);
    }

    @Override
    Dimension getSize() {
      // No size is recorded; positions are written as fractions of the viewer instead.
      return null;
    }
  }

  private static class ViewLayoutWriter extends AbstractGraphWriter {
    private ViewLayout layout;

    public ViewLayoutWriter(final ViewLayout layout) {
      super(layout.getGraph());
      this.layout = layout;
    }

    @Override
    Point2D getLocation(final FlowNode node) {
      // Raw stored location; the cast assumes the location map holds Point2D values.
      return (Point2D) this.layout.getLocationMap().get(node);

    }

    @Override
    Dimension getSize() {
      // The layout size goes out as width and height.
      return this.layout.getSize();
    }
  }

  /**
   * 関数ツリーをXMLとして書き込むためのクラス.
   */
  private static class FunctionTreeElementWriter implements ElementWriter, FlowDataElements{
    private AppearanceGroupManager groupManager;
    private FunctionNode functionRoot;

    public FunctionTreeElementWriter(final AppearanceGroupManager groupManager,
        final FunctionNode functionRoot) {
      this.functionRoot = functionRoot;
      this.groupManager = groupManager;
    }

    @Override
    public void write(final XMLWriter out) throws XMLException {
      // A null root writes nothing, not even the functiontree element.
      if (functionRoot == null) return;
      out.writeStartElement(FUNCTION_TREE);
      this.writeFunctionGroup(out);
      this.writeFunctionTreeNode(out, this.functionRoot);
      out.writeEndElement();
    }

    /**
     * Groups are written before the tree, in the manager's order, so fnode group attributes can
     * refer to them by title.
     */
    private void writeFunctionGroup(final XMLWriter out) throws XMLException {
      final Collection<AppearanceGroup> groups = this.groupManager.getGroups();
      for (AppearanceGroup group : groups) {
        out.writeStartElement(FUNCTION_GROUP);
        out.writeAttribute(TITLE, group.getTitle());
        // An icon group records its file path and a shape group its node shape name; any other
        // kind writes only the title.
        if (group instanceof IconAppearanceGroup) {
          final IconAppearanceGroup iconGroup = (IconAppearanceGroup) group;
          out.writeAttribute(ICON, iconGroup.getIconPath());
        } else if (group instanceof ShapeAppearanceGroup) {
          final ShapeAppearanceGroup shapeGroup = (ShapeAppearanceGroup) group;
          out.writeAttribute(SHAPE, shapeGroup.getNodeShape().toString());
        } else {
          //TODO 追加する項目があれば要修正
        }
        out.writeEndElement();
      }
    }

    /**
     * Depth-first, pre-order: a node's attributes and source come first, then its children nested
     * inside it, so recursion depth equals tree depth.
     */
    private void writeFunctionTreeNode(final XMLWriter out, final FunctionNode node) throws XMLException {
      out.writeStartElement(FUNCTION_NODE);
      out.writeAttribute(TITLE, node.getTitle());
      if (node.hasFunction()) {
        out.writeAttribute(FUNCTION, node.getFunction());
      }
      if (node.hasGroup()) {
        // Only the group's title is stored, matching a group element written earlier.
        out.writeAttribute(GROUP, node.getGroup().getTitle());
      }
      if (node.hasSource()) {
        out.writeStartElement(SOURCE);
        out.writeCharacters(node.getSource());
        out.writeEndElement();
      }
      if (!node.isLeaf()) {
        for (int i = 0; i < node.getChildCount(); i++) {
          final FunctionNode child = (FunctionNode) node.getChildAt(i);
          this.writeFunctionTreeNode(out, child);
        }
      }
      out.writeEndElement();
    }
  }

  /**
   * Writes the parts tree as nested pnode elements under one partstree element; a null root writes
   * nothing.
   */
  private static class PartsTreeWriter implements ElementWriter, FlowDataElements {
    private PartsNode partsRoot;

    public PartsTreeWriter(final PartsNode partsRoot) {
      this.partsRoot = partsRoot;
    }

    @Override
    public void write(final XMLWriter out) throws XMLException {
      if (partsRoot == null) return;
      out.writeStartElement(PARTS_TREE);
      this.writePartsNode(out, this.partsRoot);
      out.writeEndElement();
    }

    private void writePartsNode(final XMLWriter out, final PartsNode node) throws XMLException {
      out.writeStartElement(PARTS_NODE);
      out.writeAttribute(TITLE, node.getTitle());
      // A part with a layout stores its whole graph, written as a separate document by the layout
      // writer, as the text of a parts element.
      if (node.hasLayout()) {
        out.writeStartElement(PARTS);
        final ElementWriter writer = ElementWriterFactory.getViewLayoutWriter(node.getViewLayout());
        final String s = new FlowDataWriter().writeToString(new ElementWriter[] {writer});
        out.writeCharacters(s);
        out.writeEndElement();
      }
      // Children follow the parts element, each nested in its parent's pnode.
      if (!node.isLeaf()) {
        for (int i = 0; i < node.getChildCount(); i++) {
          final PartsNode child = (PartsNode) node.getChildAt(i);
          this.writePartsNode(out, child);
        }
      }
      out.writeEndElement();
    }
  }

}

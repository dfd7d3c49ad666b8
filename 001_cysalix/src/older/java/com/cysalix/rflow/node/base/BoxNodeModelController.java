/*
 * Writes a box node to an XML document: a box root with the layout's width and height, one node
 * element per vertex and one edge element per edge. Each node element carries a numeric id, a
 * title, a location, a command and an option element. The option element names the model class,
 * and its text is that model's option document from its own controller, serialized to a string.
 * Edge elements refer to their ends by the node ids. Boxes cannot be created through createModel
 * and are not offered as addable.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.io.FlowDataElements;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.SimpleNodeModelController;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.geom.Point2D;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BoxNodeModelController extends SimpleNodeModelController implements FlowDataElements {
    
    private static final String WIDTH =  "width";
    private static final String HEIGHT = "height";
    
    private static final String NODE = "node";

    @Override
    protected Document createXMLDocument(NodeModel model, DOMImplementation di) {
        
        BoxNodeModel box = (BoxNodeModel) model;
        
        // Takes the latest layout from an open contents viewer before saving.
        box.update();
        ViewLayout layout = box.getLayout();

        Document doc = di.createDocument("", "box", null);

        Element root = doc.getDocumentElement();
        root.setAttribute(WIDTH, String.valueOf(layout.getSize().width));
        root.setAttribute(HEIGHT, String.valueOf(layout.getSize().height));

        // FlowNodeとIntegerのマップを作る。 Objectがわたってくるので注意
        Map<Vertex, Integer> nodeToIdMap = new HashMap<Vertex, Integer>();
        for (Object v: layout.getGraph().getVertices()) {
            FlowNode node = (FlowNode)v;
            NodeModel nodeModel = node.getModel();
            // Ids come from the map's size before the put, so vertices are numbered 0, 1, 2 in
            // iteration order; the edge loop below looks up these ids.
            int id = nodeToIdMap.size();
            nodeToIdMap.put(node, id);
            
            Element nodeEle = doc.createElement(NODE);
            nodeEle.setAttribute("id", String.valueOf(id));
            nodeEle.setAttribute("title", nodeModel.getTitle());
            Point2D p = (Point2D) layout.getLocationMap().get(node);
            // Coordinates are narrowed to float before being written as text.
            nodeEle.setAttribute("x", String.valueOf((float)p.getX()));
            nodeEle.setAttribute("y", String.valueOf((float)p.getY()));
            root.appendChild(nodeEle);

            Element commandEle = doc.createElement("command");
            commandEle.setTextContent(nodeModel.getCommand());
            nodeEle.appendChild(commandEle);
            
            Element optionEle = doc.createElement("option");
            optionEle.setAttribute("type", nodeModel.getClass().getCanonicalName());
            // When no controller is registered for the model class, or the controller returns no
            // document, the option element keeps only its type attribute.
            NodeModelController cont = NodeModelManager.getModelController(nodeModel.getClass());
            Document d = null;
            if(cont != null){
                d = cont.getOptionDocument(nodeModel);
            }
            if (d != null) {
                TransformerFactory transFactory = TransformerFactory.newInstance();
                StringWriter stringWriter = new StringWriter();
                try {
                    Transformer transformer = transFactory.newTransformer();
                    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    // The option document is serialized without an XML declaration and stored as
                    // text inside the option element, not as child elements.
                    transformer.transform(new DOMSource(d), new StreamResult(stringWriter));
                } catch (TransformerConfigurationException e) {
                    e.printStackTrace();
                } catch (TransformerException e) {
                    e.printStackTrace();
                }
                // If the transform fails, the stack trace is printed and whatever was written so
                // far, possibly nothing, becomes the text.
                optionEle.setTextContent(stringWriter.getBuffer().toString());
            }

            nodeEle.appendChild(optionEle);
        }
        for (Object e: layout.getGraph().getEdges()) {
            FlowEdge edge = (FlowEdge)e;
            Element edgeEle = doc.createElement("edge");
            // Each edge end must be a vertex of this graph, since its id comes from the map filled
            // above.
            edgeEle.setAttribute("from", nodeToIdMap.get(edge.getSource()).toString());
            edgeEle.setAttribute("to",   nodeToIdMap.get(edge.getDest()).toString());
            root.appendChild(edgeEle);
        }

        return doc;
    }

    @Override
    public NodeModel createModel(Document doc, String title, String command) {
        // Returns null for every input, so this controller never rebuilds a box from a document.
        return null;
    }

    @Override
    public boolean isAddable() {
        return false;
    }

}

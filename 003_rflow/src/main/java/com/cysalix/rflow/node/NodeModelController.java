/*
 * Plug-in for one type of node model: it gives the name and class, creates a fresh model, builds
 * views and editing on the flow viewer, and handles persistence. createModel rebuilds a model from
 * properties, an XML element, an encoding and view layouts, and can throw
 * ModelCreationFailedException; storeToXMLElement writes the element side.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowViewer;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface NodeModelController {
    public String getModelName();
    public Class<? extends NodeModel> getModelClass();

    public NodeModel createNewModel();

    public FlowNodeView createView(FlowNode node, boolean preview);
    public boolean canEditOnViewer();
    public void editOnViewer(FlowViewer viewer, FlowNode node);

    public boolean canOpen();

    public Properties getOptionProperties(NodeModel model);

    public boolean saveAsXMLElement();
    public void storeToXMLElement(NodeModel model, Document document, Element elem) ;
    public NodeModel createModel(Properties p, Element elem, String encoding, ViewLayout[] viewLayouts) throws ModelCreationFailedException;

    public boolean isAddable();
}

package com.cysalix.rflow.node;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowNode;

import java.awt.Window;
import java.util.Properties;

/**
 * Controller for a {@link NodeModel}: creates new models and their edit
 * dialogs.
 * 
 * @see NodeModel
 */
public interface NodeModelController
{
    /**
     * gets corresponding {@link NodeModel} name.
     *
     * @return name of NodeModel corresponding with this controller.
     */
    String getModelName();

    /**
     * Class used by createDefaultModelInstance in DefaultNodeModelController; it needs a public
     * no-argument constructor there.
     */
    Class<? extends NodeModel> getModelClass();

    /**
     * Creates a fresh model for a new node.
     */
    NodeModel createNewModel();

    /**
     * Builds the edit window for a node; isNewNode lets cancelling undo the node's creation.
     */
    Window createEditDialog(FlowViewer viewer, FlowNode node, boolean selectProperty, boolean isNewNode);

    /**
     * gets properties representing current state of specified NodeModel.
     *
     * @param model the NodeModel which is fetched to represent as
     *        <code>Properties</code>.
     * @return <code>Properties</code> that represents current model.
     */
    Properties getOptionProperties(NodeModel model);

    /**
     * creates new instance of NodeModel with given parameter list.
     *
     * @param prop A list of properties including a state of NodeModel.
     * @param cmd Essential value of NodeModel if it has.
     * @param viewLayouts Graphics information of a node.
     * @return newly allocated NodeModel.
     */
    NodeModel createModel(Properties prop, String cmd, ViewLayout[] viewLayouts) throws ModelCreationFailedException;

    /**
     * returns whether a node, corresponding with NodeModel associated with this
     * controller, can be directly added without opening a option dialog of the
     * model.
     * 
     * @return <code>true</code> if NodeModel corresponding with this controller
     *         can be directly added.
     */
    boolean isAddable();
}

/*
 * Controller for box nodes. They are not offered for adding, save no option properties, and cannot
 * be built back from properties, title and command, since createModel always throws. Their option
 * panel hands back the model it was given.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.InvalidOptionException;
import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.io.FlowDataElements;
import com.cysalix.rflow.node.DefaultNodeModelController;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionPanel;

import java.util.Properties;

public class SubflowNodeModelController extends DefaultNodeModelController implements FlowDataElements {
    public Class<? extends NodeModel> getModelClass() {
        return SubflowNodeModel.class;
    }

    // typeName
    public String getModelName() {
        return "サブフロー";
    }

    // save data
    public Properties getOptionProperties(NodeModel model) {
        return null;
    }

    // create model (for load)
    public NodeModel createModel(Properties props, String title, String command) throws ModelCreationFailedException {
        throw new ModelCreationFailedException();
    }

    @Override
        public boolean isAddable() {
        return false;
    }

    // option panel
    protected NodeOptionPanel createNodeOptionPanel(NodeModel model) {
        // Each call wraps the given model in a new panel.
        return new SubflowNodeOptionPanel(model);
    }


    // NodeOptionPanel
    private static class SubflowNodeOptionPanel extends NodeOptionPanel {
        private NodeModel model;

        public SubflowNodeOptionPanel(NodeModel model) {
            this.model = model;
        }

        /**
         * Returns the stored model unchanged, so the panel edits nothing.
         */
        protected NodeModel getModel() throws InvalidOptionException {
            return model;
        }
    }
}

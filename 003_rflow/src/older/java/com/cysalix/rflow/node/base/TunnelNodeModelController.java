/*
 * Saves a tunnel node as an io property, either in or out, and reads it back as one of the two
 * shared singletons.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.ShortNodeModelController;

import java.util.Properties;

public class TunnelNodeModelController extends ShortNodeModelController {
    private static final String KEY_IO = "io";
    private static final String IO_IN = "in";
    private static final String IO_OUT = "out";

    public Class<? extends NodeModel> getModelClass() {
        return TunnelNodeModel.class;
    }

    // save data
    public Properties getOptionProperties(NodeModel model) {
        Properties props = new Properties();
        // Only the in singleton is saved as in; every other model is saved as out.
        props.setProperty(KEY_IO, (model == TunnelNodeModel.inModel ? IO_IN : IO_OUT));
        return props;
    }

    // create model (for load)
    public NodeModel createModel(Properties props, String title, String command) throws ModelCreationFailedException {
        String io = props.getProperty(KEY_IO);
        // Any io value other than in loads as out; a misspelled value, for example, does so too.
        if (io.equals(IO_IN))
            return TunnelNodeModel.inModel;
        else
            return TunnelNodeModel.outModel;
    }

    @Override
        public boolean isAddable() {
        return false;
    }
}

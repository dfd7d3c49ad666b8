/*
 * Static registry mapping node-model classes to their controllers, kept in registration order. The
 * static block registers the built-in node types when the class loads. Callers can add, replace or
 * remove entries and look controllers up by class or by canonical class name. Registering a class
 * that is already present replaces its controller but keeps its original position in the order.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.node.base.CommentNodeModelController;
import com.cysalix.rflow.node.base.ForNodeModelController;
import com.cysalix.rflow.node.base.FreeNodeModelController;
import com.cysalix.rflow.node.base.FunctionNodeModelController;
import com.cysalix.rflow.node.base.IfNodeModelController;
import com.cysalix.rflow.node.base.ListNodeModelController;
import com.cysalix.rflow.node.base.LoopNodeModelController;
import com.cysalix.rflow.node.base.SubflowNodeModelController;
import com.cysalix.rflow.node.base.TunnelNodeModelController;
import com.cysalix.rflow.node.ui.UINodeModelController;
import com.cysalix.rflow.ui.node.UnknownNodeModelController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages flow nodes
 */
public class NodeModelManager {

    /**
     * LinkedHashMap keeps insertion order, and putting an existing key again keeps its place. The
     * two-argument addNodeModel can store a null controller.
     */
    private static final Map<Class<? extends NodeModel>, NodeModelController> modelMap =
                                    new LinkedHashMap<Class<? extends NodeModel>, NodeModelController>();

    // The node types of the program, registered before any flow is read or edited.
    static {
        // This order is the order getModelControllerList returns, and a class registered again
        // stays in its first slot.
        addNodeModel(new FreeNodeModelController());
        addNodeModel(new UINodeModelController());
        addNodeModel(new SubflowNodeModelController());
        addNodeModel(new TunnelNodeModelController());
        addNodeModel(new ListNodeModelController());
        addNodeModel(new IfNodeModelController());
        addNodeModel(new ForNodeModelController());
        addNodeModel(new LoopNodeModelController());
        addNodeModel(new FunctionNodeModelController());
        addNodeModel(new CommentNodeModelController());
        addNodeModel(new UnknownNodeModelController());
    }

    /**
     * Returns a new list, so callers can change it without touching the registry; null controllers
     * are left out.
     */
    public static List<NodeModelController> getModelControllerList() {
        List<NodeModelController> list = new ArrayList<NodeModelController>();
        for (NodeModelController nc : modelMap.values()) {
            if (nc != null) {
                list.add(nc);
            }
        }
        return list;
    }

    /**
     *
     * @param modelClass Node model class
     */
    public static void addNodeModel(Class<? extends NodeModel> modelClass, NodeModelController controller) {
        // The controller may be null, in which case containsModel is true but the list skips the
        // entry.
        modelMap.put(modelClass, controller);
    }

    /**
     *
     * @param nodeCreator Node creator class
     */
    public static void addNodeModel(NodeModelController nodeCreator) {
        // The key is taken from the controller's own getModelClass.
        modelMap.put(nodeCreator.getModelClass(), nodeCreator);
    }

    /**
     *
     * @param modelClass Node model class
     */
    public static void removeNodeModel(Class<? extends NodeModel> modelClass) {
        modelMap.remove(modelClass);
    }

    public static NodeModelController getModelController(Class<? extends NodeModel> modelClass) {
        return modelMap.get(modelClass);
    }

    /**
     * Scans the keys in order using Class.getCanonicalName, which for a nested class uses '.'
     * where getName uses '$'. Returns null when no key matches.
     */
    public static NodeModelController getModelController(String className) {
        for (Class<? extends NodeModel> key : modelMap.keySet()) {
            if (key.getCanonicalName().equals(className)) {
                return modelMap.get(key);
            }
        }
        return null;
    }

    /**
     * True even when the class is mapped to a null controller.
     */
    public static boolean containsModel(Class<? extends NodeModel> modelClass) {
        return modelMap.containsKey(modelClass);
    }
}

package com.cysalix.rflow.node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages flow nodes
 */
public class NodeModelManager {

    /**
     * Keyed by model class, with one controller per class; adding a class again replaces its
     * controller but keeps its first place. Insertion order sets the order of
     * getModelControllerList.
     */
    private static final Map<Class<? extends NodeModel>, NodeModelController> modelMap =
                                    new LinkedHashMap<Class<? extends NodeModel>, NodeModelController>();

    public static List<NodeModelController> getModelControllerList() {
        List<NodeModelController> list = new ArrayList<NodeModelController>();
        for (NodeModelController nc : modelMap.values()) {
            // A class may be registered with a null controller; such entries are left out of the
            // list but still count in containsModel.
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
        modelMap.put(modelClass, controller);
    }

    /**
     *
     * @param nodeCreator Node creator class
     */
    public static void addNodeModel(NodeModelController nodeCreator) {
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
     * Linear search by canonical name. Returns null when nothing matches; if a class is registered
     * with a null controller it also returns null.
     */
    public static NodeModelController getModelController(String className) {
        for (Class<? extends NodeModel> key : modelMap.keySet()) {
            if (key.getCanonicalName().equals(className)) {
                return modelMap.get(key);
            }
        }
        return null;
    }

    public static boolean containsModel(Class<? extends NodeModel> modelClass) {
        return modelMap.containsKey(modelClass);
    }
}

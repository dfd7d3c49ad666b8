package com.cysalix.rflow.core.flow;

/**
 * A interface which has String constants of tag name and attribute name of Node/Edge.
 * 
 */
public interface GraphElements {
    /**
     * RFlow element.
     */
    String RFLOW = "rflow";

    /**
     * Version attribute.
     */
    String VERSION = "version";

    /**
     * Version.
     */
    String GRAPH_FILE_VERSION = "0.8";

    /**
     * Graph element.
     */
    String GRAPH = "graph";

    /**
     * Flow setting.
     */
    String FLOWSETTING = "setting";

    /**
     * Flow setting attribute.
     */
    String WIDTH = "width";

    /**
     * Flow setting attribute (height).
     */
    String HEIGHT = "height";

    /**
     * Flow setting attribute (location type).
     */
    String LOCATION_TYPE = "locationtype";

    /**
     * Flow setting value (location type).
     */
    String LOCATION_TYPE_ABSOLUTE = "a";

    /**
     * Flow setting value (location type).
     */
    String LOCATION_TYPE_RELATIVE = "r";

    /**
     * Flow setting (relative x).
     */
    String LOCATION_OFFSET_X = "offsetx";

    /**
     * Flow setting (relative y).
     */
    String LOCATION_OFFSET_Y = "offsety";

    /**
     * Node element.
     */
    String NODE = "node";

    /**
     * Node attribute (node id).
     */
    String ID = "id";

    /**
     * Node attribute (location x).
     */
    String X = "x";

    /**
     * Node attribute (location y).
     */
    String Y = "y";

    /**
     * Node attribute (command title).
     */
    String TITLE = "title";

    /**
     * Node element (what is doing with the node).
     */
    String COMMAND = "command";

    /**
     * Node element (option).
     */
    String OPTION = "option";

    /**
     * Node attribute (node type).
     */
    String TYPE = "type";

    /**
     * Node attribute (subflow).
     */
    String SUBFLOW = "subflow";

    /**
     * Node attribute (node property).
     */
    String PROPERTY = "property";

    /**
     * Node property value (entry name).
     */
    String ENTRY = "entry";

    /**
     * Node property value (entry key).
     */
    String KEY = "key";

    /**
     * Node property value (entry parent title).
     */
    String PTITLE = "ptitle";

    /**
     * Node element.
     */
    String COMMENT = "comment";

    /**
     * Node element (flow state).
     */
    String STATE = "state";

    /**
     * Edge element (edge id). + FROM, TO
     */
    String EDGE = "edge";

    /**
     * Edge attribute.
     */
    String FROM = "from";

    /**
     * Edge attribute.
     */
    String TO = "to";

    /**
     * FlowNode element (cache entry).
     */
    String CACHE = "cache";

    /**
     * FlowNode attribute of cache entry.
     */
    String FILE = "file";

    /**
     * FlowNode attribute of cache entry.
     */
    String HASH = "hash";

    /**
     * FlowNode attribute of cache entry.
     */
    String DATE = "date";

    /**
     * FlowNode attribute of cache entry.
     */
    String SIZE = "size";

    /**
     * FlowNode attribute of disabled node.
     */
    String GRAY = "gray";

    /**
     * FlowNode attribute of setting style.
     */
    String SHAPE = "shape";

    /**
     * FlowNode attribute of break point.
     */
    String BREAKPOINT = "break";

    /**
     * State and Error element.
     */
    String TASK = "task";
    /**
     * State and Error element.
     */
    String TASKGROUP = "taskgroup";
    /**
     * State element.
     */
    String TASKENTRY = "taskentry";
    /**
     * Error element.
     */
    String TASKPROPERTY = "taskproperty";

    /**
     * Tag and attribute names below are read and written in the graph file, so changing a value
     * breaks existing files.
     */
    String UI = "ui";

    String UID = "uid";

    String SUBFLOW_TYPE = "subflow_type";

    /**
     * Value of the subflow_type attribute.
     */
    String SUBFLOW_TYPE_LIST = "list";

    String PROPERTIES = "properties";

    String DISABLED = "disabled";

    String MODE = "mode";

    String ENTRYSET = "entryset";
}

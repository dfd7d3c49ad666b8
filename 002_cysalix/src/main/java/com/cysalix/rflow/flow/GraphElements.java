/*
 * Package-private string constants that name the keys of a stored flow graph, such as graph, node,
 * edge, property and cache entries, plus one value for the graph file version.
 */
package com.cysalix.rflow.flow;

interface GraphElements {
	String RFLOW = "rflow";
	String VERSION = "version";
	/**
	 * This is a value, unlike VERSION, which is only the key name under which it is kept.
	 */
	String GRAPH_FILE_VERSION = "0.2";
	String GRAPH = "graph";
	String FLOWSETTING = "setting";
	String WIDTH = "width";
	String HEIGHT = "height";
	String LOCATION_TYPE = "locationtype";
	/**
	 * These are the two short values that LOCATION_TYPE can hold.
	 */
	String LOCATION_TYPE_ABSOLUTE = "a";
	String LOCATION_TYPE_RELATIVE = "r";
	String LOCATION_OFFSET_X = "offsetx";
	String LOCATION_OFFSET_Y = "offsety";
	String NODE = "node";
	String ID = "id";
	String X = "x";
	String Y = "y";
	String TITLE = "title";
	String COMMAND = "command";
	String OPTION = "option";
	String TYPE = "type";
	String SUBFLOW = "subflow";
	String PROPERTY = "property";
	String ENTRY = "entry";
	String KEY = "key";
	String PTITLE = "ptitle";
	String COMMENT = "comment";
	String EDGE = "edge";
	String FROM = "from";
	String TO = "to";
	String CACHE = "cache";
	String FILE = "file";
	String HASH = "hash";
	String DATE = "date";
	String SIZE = "size";
	String GRAY = "gray";
	String SHAPE = "shape";
}

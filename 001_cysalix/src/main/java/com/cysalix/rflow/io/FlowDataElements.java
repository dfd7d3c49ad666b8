/*
 * Holds the element and attribute names shared by the XML writers and readers of flow data, so
 * both sides spell every tag the same way.
 */
package com.cysalix.rflow.io;

/**
 * データに使うXMLの要素名を表すインターフェース.
 */
public interface FlowDataElements {

  public static final String RFLOW        = "rflow";

  public static final String VERSION      = "version";

  /**
   * Written as the element that encloses one graph's nodes and edges, with version, width and
   * height carried as attributes.
   */
  public static final String GRAPH        = "graph";

  public static final String WIDTH        = "width";

  public static final String HEIGHT       = "height";

  public static final String NODE         = "node";

  public static final String ID           = "id";

  public static final String X            = "x";

  public static final String Y            = "y";

  public static final String TITLE        = "title";

  public static final String COMMAND      = "command";

  public static final String OPTION       = "option";

  public static final String TYPE         = "type";

  public static final String PROPERTY     = "property";

  public static final String COMMENT      = "comment";

  /**
   * Edges are written as empty elements whose from and to attributes carry node ids.
   */
  public static final String EDGE         = "edge";

  public static final String FROM         = "from";

  public static final String TO           = "to";

  public static final String FUNCTION_TREE  = "functiontree";

  public static final String FUNCTION_NODE  = "fnode";

  /**
   * Same text as GROUP: the function tree writer uses it for group definition elements, while
   * GROUP names the attribute on a function node that points at one of them by title.
   */
  public static final String FUNCTION_GROUP = "group";

  public static final String ICON         = "icon";

  public static final String SHAPE        = "shape";

  public static final String FUNCTION     = "function";

  public static final String GROUP        = "group";

  public static final String SOURCE       = "source";

  public static final String CHILDREN     = "children";

  public static final String PARTS_TREE = "partstree";

  public static final String PARTS_NODE = "pnode";

  public static final String PARTS = "parts";

}

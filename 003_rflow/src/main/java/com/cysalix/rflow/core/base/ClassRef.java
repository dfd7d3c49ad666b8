/*
 * Holds string constants for classpath resource paths, package prefixes and fully qualified class
 * names that other parts of the application look up by name.
 */
package com.cysalix.rflow.core.base;

public class ClassRef {
	public static final String VERSION = "/com/cysalix/rflow/VERSION";
	public static final String ICON = "/com/cysalix/rflow/resource/icon";
	public static final String PACKAGE_ROOT = "com.cysalix";
	public static final String APP_ROOT = "com.cysalix.rflow";
	public static final String RFLOW_MAC = "com.cysalix.rflow.ui.base.RflowMac";
	public static final String RFLOW = "com.cysalix.rflow.Rflow";
	public static final String LIST_NODE_MODEL = "com.cysalix.rflow.node.base.ListNodeModel";
	public static final String SUBFLOW_NODE_MODEL = "com.cysalix.rflow.node.base.SubflowNodeModel";
	public static final String UI_NODE_MODEL = "com.cysalix.rflow.node.ui.UINodeModel";
	/**
	 * GD_CLASS and RSERVER_GD_CLASS use slash separators instead of the dots used by the class
	 * names above, so code that compares against them must use the same slash form.
	 */
	public static final String GD_CLASS = "com/cysalix/rflow/ui/app/r/gd/GD";
	public static final String RSERVER_GD_CLASS = "com/cysalix/rflow/core/app/r/base/RServerGD";

	public static final String DEVEL = "com.cysalix.rflow.core.base.Devel";
	public static final String DEVEL_OBJECTMANAGER = "com.cysalix.rflow.core.object.ObjectManager";
	public static final String DEVEL_OBJECTTREEVIEW = "com.cysalix.rflow.ui.object.ObjectTreeView";
}

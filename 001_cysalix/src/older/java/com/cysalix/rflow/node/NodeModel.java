/*
 * Contract for a node's settings: a command string, an optional title (isTitle tells whether one
 * was set explicitly), shared user properties, editability, a configuration dialog that returns an
 * edited model, and copying. Rendering comes from NodeRenderInterface.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.rendering.NodeRenderInterface;

import java.awt.Window;

/**
 * ノードが持つべき設定項目の情報を扱うためのインターフェースです。
 */
public interface NodeModel extends NodeRenderInterface {
	public String getCommand();
	public void setCommand(String command)
		throws IncompatibleCommandException;
	
	public String getTitle();
	public void setTitle(String title);
	public boolean isTitle();
	
	public NodeProperty getProperty();
	public void setProperty(NodeProperty property);
	
	public boolean isEditable();
	
	public NodeModel showConfigDialog(Window parent) throws CanceledException;
	
	public NodeModel copy();
}

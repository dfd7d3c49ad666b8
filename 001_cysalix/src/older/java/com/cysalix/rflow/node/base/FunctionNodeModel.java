/*
 * Holds an R function call in public fields (assignment flag, target symbol, function name,
 * argument entries) and renders it as command text. getCommand, getDefaultTitle and copy all read
 * these same fields.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 関数ノードです。<br>
 * R のある設定下にあった場合、var_name <- Function(arg1="s", arg2,...) の形の文をノードに対し設定できます。
 */

@Deprecated
public class FunctionNodeModel extends AbstractNodeModel {

    /**
     * When true, getCommand and the default title put symbol and an assignment arrow before the
     * call.
     */
    public boolean isAssign = false;
    public String symbol = null;
    public String function = null;
    public List<ArgEntry> argList = new ArrayList<ArgEntry>();

    public String getCommand() {
	// With no function set there is nothing to call, so the command is the empty string.
	if (function == null) {
	    return "";
	}
	String command = "";
	if (isAssign) {
	    command += symbol + " <- ";
	}
	command += function;
	command += "(";
	// An entry adds "param=" only when it passes both isParam and isValue, and adds its value plus
	// ", " when it passes isValue. With symbol "x", function "f" and entries (param a, value 1)
	// and (value 2 only), the result is "x <- f(a=1, 2)".
	for (ArgEntry entry : argList) {
	    if (entry.isParam() && entry.isValue()) {
		command += entry.param + "=";
	    }
	    if (entry.isValue()) {
		command += entry.value + ", ";
	    }
	}
	// Strips the trailing ", " when one was written.
	if (command.endsWith(", ")) {
	    command = command.substring(0, command.length() - 2);
	}
	command += ")";
	return command;
    }

    @Override
    protected String getDefaultTitle() {
	String title = "";
	if (isAssign) {
	    title += symbol + "<-";
	}
	title += function;
	return title;
    }

    @Override
    public NodeModel copy() {
	FunctionNodeModel model = new FunctionNodeModel();
	// The title is copied only when one was set; otherwise the copy derives its default title from
	// the copied fields.
	if (isTitle()) {
	    model.setTitle(new String(getTitle()));
	}
	model.isAssign = new Boolean(isAssign);
	if (symbol != null) {
	    model.symbol = new String(symbol);
	}
	if (function != null) {
	    model.function = new String(function);
	}
	// The new list holds the same ArgEntry objects, so editing an entry's fields shows in both
	// nodes.
	model.argList = new ArrayList<ArgEntry>(argList);
	return model;
    }
}

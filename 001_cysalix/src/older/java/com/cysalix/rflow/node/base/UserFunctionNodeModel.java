/*
 * Builds a user function's command by first assigning source to the function name, then appending
 * the inherited command. copy() fills a new model with the title, assign flag, symbol, function,
 * argument list and source.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.node.NodeModel;

import java.util.ArrayList;

/**
 * ユーザ定義のノードに対するモデルです。
 */
@Deprecated
public class UserFunctionNodeModel extends FunctionNodeModel {

	/**
	 * 関数に代入される定義元です。
	 */
	public String source;

	/**
	 * 生成したコマンドを返します。
	 */
	@Override
	public String getCommand() {
		String c = "";
		// For function "f" and source "function(x) x", this line is "f<-function(x) x".
		c += function + "<-" + source + "\n";
		c += super.getCommand() + "\n";
		return c;
	}

	@Override
	public NodeModel copy() {
		UserFunctionNodeModel model = new UserFunctionNodeModel();

		// The title is copied only when isTitle() is true.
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
		// The list is new, but its String[] entries are shared with this model.
		model.argList = new ArrayList<String[]>(argList);
		if (source != null) {
			model.source = new String(source);
		}

		return model;
	}

}

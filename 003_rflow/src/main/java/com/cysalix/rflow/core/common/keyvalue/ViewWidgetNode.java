/*
 * Widget tree node holding a Class reference supplied at construction.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class ViewWidgetNode extends WidgetNode {

	private Class<?> viewClass;

	public ViewWidgetNode(Class<?> viewClass) {
		this.viewClass = viewClass;
	}

	public Class<?> getViewClass() {
		return viewClass;
	}

}

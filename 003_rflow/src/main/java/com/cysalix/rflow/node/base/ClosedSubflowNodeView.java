/*
 * Node view for closed subflows. It holds a settings widget supplied by subclasses and routes
 * search results either to that widget or to the script view. Between loadView and unloadView it
 * listens to the model's value map and to the global RequestNodeModelNotifyEvent. Map changes are
 * reported through FlowNode.fireSubflowNodeModelChanged, and a notify request flushes the widget
 * through updateImmediately.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.RequestNodeModelNotifyEvent;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.keyvalue.Widget;

import java.awt.Component;

import javax.swing.JTabbedPane;

public class ClosedSubflowNodeView extends SubflowNodeView implements ValueChangeEventHandler, SimpleEventHandler {
	private Widget widget;

	public ClosedSubflowNodeView(FlowNode node, boolean forCopying) {
		super(node, forCopying);
	}
	
	protected void setWidget(Widget widget) {
		this.widget = widget;
	}
	
	protected Widget getWidget() {
		return widget;
	}
	
	@Override
	public void select(SearchResult result) {
		// Key results go to the widget after the center tabbed pane is switched to its first tab.
		// Text results go to the script view. Any other result, or one whose target is missing, is
		// ignored.
		if ((result instanceof KeySearchResult) && (widget != null)) {
			Component c = getCenterTabbedPane();
			if (c instanceof JTabbedPane) {
				JTabbedPane tabbedPane = (JTabbedPane) c;
				tabbedPane.setSelectedIndex(0);
			}
			// Clearing first leaves only this result selected.
			widget.clearSelection();
			widget.select(result);
			return;
		} else if ((result instanceof TextSearchResult) && (getScriptView() != null)) {
			getScriptView().toFront();
			getScriptView().select(result);
			return;
		}
	}
	
	@Override
	public void loadView() {
		super.loadView();
		// Both registrations are undone in unloadView, so the two methods must stay paired.
		getValueMap().addEventHandler(this);
		EventManager.getInstance().registerEventHandler(RequestNodeModelNotifyEvent.class, this);
	}


	@Override
	public void unloadView() {
		super.unloadView();
		if (widget != null) {
			// updateImmediately runs while this view still listens to the map, so any value change
			// it causes is still reported through valueChanged.
			widget.updateImmediately();
		}
		getValueMap().removeEventHandler(this);
		EventManager.getInstance().removeEventHandler(RequestNodeModelNotifyEvent.class, this);
	}
	
	private ValueMap getValueMap() {
		// Assumes the node's model is a ClosedSubflowNodeModel; any other model makes the cast
		// throw.
		ClosedSubflowNodeModel model = (ClosedSubflowNodeModel) getNode().getModel();
		return model.getValueMap();
	}
	
	@Override
	public void valueChanged(ValueChangeEvent e) {
		FlowNode.fireSubflowNodeModelChanged(getNode());
	}
	
	@Override
	public void onEvent(SimpleEvent event) {
		// Requires an exact class match, so subclasses of the event are ignored.
		if (event.getClass().equals(RequestNodeModelNotifyEvent.class) && widget != null) {
			widget.updateImmediately();
		}
	}
}

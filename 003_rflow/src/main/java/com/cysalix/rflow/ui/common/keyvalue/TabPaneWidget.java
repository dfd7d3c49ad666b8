/*
 * Shows a widget node's children as tabs. Tab nodes become lazily loaded views, while other nodes
 * are built by the widget factory and kept only if they are views. Three parallel lists,
 * widgetNodes, views and keySets, share one index per kept node, but the tab index can lag behind
 * it because key-link state can hide tabs as well as disable them. While validation is on and the
 * widget is displayable, a value change refreshes the error mark on the tab whose key set holds
 * that key. Views added before loadContent wait in extraViews and are opened after the node's own
 * tabs.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.CompoundValueError;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.ui.common.view.LazyLoadView;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.SwingUtilities;

public class TabPaneWidget extends ContainerWidget implements ValueChangeEventHandler {
	private ViewTabbedPane tabbedPane;
	private List<WidgetNode> widgetNodes;
	private List<View> extraViews;
	private List<View> views;
	/**
	 * Entry i holds every key found anywhere under widgetNodes entry i, in tree order and without
	 * duplicates.
	 */
	private List<LinkedHashSet<Key<?>>> keySets;

	public TabPaneWidget(ValueMap valueMap, WidgetNode widgetNode) {
		super(valueMap, widgetNode);
	}

	/**
	 * Must be called once for each view added, so that index i means the same node in all three
	 * lists.
	 */
	private void addWidgetNode(WidgetNode widgetNode) {
		widgetNodes.add(widgetNode);
		LinkedHashSet<Key<?>> keySet = new LinkedHashSet<>();
		keySets.add(keySet);
		Iterator<WidgetNode> it = widgetNode.treeIterator();
		while (it.hasNext()) {
			WidgetNode node = it.next();
			if (node instanceof KeyWidgetNode) {
				keySet.add(((KeyWidgetNode) node).getKey());
			}
		}
	}
	
	protected void loadContent() {
		tabbedPane = new ViewTabbedPane(false);
		// The lists stay null until loadContent runs, which is what valueChanged checks for.
		widgetNodes = new ArrayList<>();
		keySets = new ArrayList<>();
		views = new ArrayList<>();
		for (WidgetNode widgetNode : getWidgetNode()) {
			if (widgetNode instanceof TabWidgetNode) {
				LazyLoadTabView view = new LazyLoadTabView((TabWidgetNode) widgetNode, getValueMap(), this); 
				tabbedPane.openView(view);
				views.add(view);
				addWidgetNode(widgetNode);
			} else {
				Component component = WidgetFactory.getInstance().create(getValueMap(), widgetNode);
				// Non-view components are neither added as children nor indexed, so they take no
				// slot in the parallel lists.
				if (component == null || !(component instanceof View))
					continue;
				tabbedPane.openView((View) component);
				addChild(component);
				views.add((View) component);
				addWidgetNode(widgetNode);
			}
		}
		
		this.setLayout(new BorderLayout());
		this.add(tabbedPane, BorderLayout.CENTER);
		
		if (extraViews != null) {
			for (View view: extraViews) {
				tabbedPane.openView(view);
			}
			// Clearing the queue means its views are opened only once; later addView calls open
			// tabs directly.
			extraViews = null;
		}
		
		if (getValueMap().isValidationEnabled()) {
			// Sets the initial error mark on each tab.
			for (int i = 0; i < keySets.size(); i++)
				refreshError(i);
		}
	}

	protected void refreshKeyLinkState(String depKey) {
		super.refreshKeyLinkState(depKey);
		// Tab index lags behind the node index by the number of hidden tabs before it
		int tabIndex = 0;
		for (int nodeIndex = 0; nodeIndex < widgetNodes.size(); nodeIndex++) {
			WidgetNode widgetNode = widgetNodes.get(nodeIndex);
			
			if (widgetNode.isKeyLink()) {
				Boolean[] states = getKeyLinkState(widgetNode);
				int finalNodeIndex = nodeIndex;
				int finalTabIndex = tabIndex;
				Boolean visible = states[0];
				Boolean enabled = states[1];
				if (visible != null) {
					// The decrement cancels the shared increment below, so a hidden node takes no
					// tab position. For example, if node 0 is hidden, it is removed at tab 0 and
					// node 1 still maps to tab 0.
					if (!visible)
						tabIndex--;
					// Acts only when the wanted visibility differs from whether the view currently
					// sits in the tabbed pane, which is what having a parent means here.
					if (visible != (views.get(nodeIndex).getParent() != null)) {
						UIUtility.invokeLater(new Runnable() {
							@Override
							public void run() {
								if (visible) {
									tabbedPane.openView(views.get(finalNodeIndex), ViewOpenType.OPEN_NEW, false,
											finalTabIndex);
									// A reopened tab needs its error mark set again, because the
									// mark is stored per tab index.
									refreshError(finalNodeIndex);
								} else {
									tabbedPane.removeTabAt(finalTabIndex);
								}
							}
						});
					}
				}
				if (enabled != null) {
					UIUtility.invokeLater(new Runnable() {
						@Override
						public void run() {
							// Looks the index up when the queued task runs, since queued opens and
							// removals may have moved the tab.
							int index = tabbedPane.getIndexOfView(views.get(finalNodeIndex));
							if (index >= 0)
								tabbedPane.setEnabledAt(index, enabled);
						}
					});
				}
			}
			tabIndex++;
		}
	}
	
	public void select(SearchResult result) {
		if (!(result instanceof KeySearchResult) || getChildren() == null)
			return;
		
		KeySearchResult keyResult = (KeySearchResult) result;
		int tabIndex = 0;
		for (int nodeIndex = 0; nodeIndex < widgetNodes.size(); nodeIndex++) {
			WidgetNode widgetNode = widgetNodes.get(nodeIndex);
			
			boolean visible = true;
			if (widgetNode.isKeyLink()) {
				Boolean[] states = getKeyLinkState(widgetNode);
				Boolean _visible = states[0];
				Boolean _enabled = states[1];
				// Hidden tabs shift the index down. Disabled tabs are skipped for matching but
				// still take a tab position.
				if ((_visible != null && !_visible)) {
					visible = false;
					tabIndex--;
				}
				if ((_enabled != null && !_enabled))
					visible = false;
			}
			if (visible) {
				Iterator<WidgetNode> it = widgetNode.treeIterator();
				tabIndexLoop: while (it.hasNext()) {
					WidgetNode node = it.next();
					// Selects the tab whose subtree holds the searched key. Only the inner loop
					// ends here, so the outer loop still walks the remaining nodes to keep
					// tabIndex in step.
					if (node instanceof KeyWidgetNode && ((KeyWidgetNode) node).getKey().equals(keyResult.getKey())) {
						tabbedPane.setSelectedIndex(tabIndex);
						break tabIndexLoop;
					}
				}
			}
			tabIndex++;
		}
		
		// Widgets that are not key widgets get the whole result so nested containers can search
		// themselves. The first key widget for the key gets the inner result, and the search stops
		// there.
		for (Widget widget : getChildren()) {
			if (!(widget instanceof KeyWidget)) {
				widget.select(result);
			} else {
				if (((KeyWidget) widget).getKey().equals(keyResult.getKey())) {
					widget.select(keyResult.getResult());
					break;
				}
			}
		}
	}
	
	public void addView(View view) {
		// Before loadContent there is no tabbed pane, so the view is queued.
		if (tabbedPane == null) {
			if (extraViews == null)
				extraViews = new ArrayList<>();
			extraViews.add(view);
		} else {
			tabbedPane.openView(view);
		}
	}
	
	public View[] getViews() {
		// Returns an empty array until loadContent has built the tabbed pane.
		if (tabbedPane == null)
			return new View[0];
		return tabbedPane.getViews();
	}
	
	public static class LazyLoadTabView extends LazyLoadView {
		private TabPaneWidget parent;
		private TabWidgetNode tabViewNode;
		private ValueMap valueMap;
		private Component content;
		
		public LazyLoadTabView(TabWidgetNode tabViewNode, ValueMap valueMap, TabPaneWidget parent) {
			super();
			this.parent = parent;
			this.tabViewNode = tabViewNode;
			this.valueMap = valueMap;
			
			setTitle(tabViewNode.getTitle());
		}
		
		/**
		 * Builds the tab's content on demand and registers it with the owning widget as a child.
		 */
		public void loadContent() {
			content = WidgetFactory.getInstance().create(valueMap, tabViewNode);
			if (content == null)
				return;

			add(content);
			parent.addChild(content);
		}
		
		public PanelWidget getContent() {
			// Calls doLoadContent before reading content, which only loadContent sets. A non-panel
			// or null result gives null.
			doLoadContent();
			if (content instanceof PanelWidget)
				return (PanelWidget) content;
			else
				return null;
		}
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		// The handler is only attached when validation is enabled, while removal below runs
		// whether or not it was attached.
		if (getValueMap().isValidationEnabled())
			getValueMap().addEventHandler(this);
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		getValueMap().removeEventHandler(this);
	}

	
	private void refreshError(int keySetIndex) {
		// Null errors pass a null error and clear the tab's mark. A tab that is currently hidden
		// has no index, so it is left unchanged.
		List errors = getValueMap().getValidationContext().getErrors(keySets.get(keySetIndex));
		View view = views.get(keySetIndex);
		int tabIndex = tabbedPane.getIndexOfView(view);

		if (tabIndex >= 0) {
			CompoundValueError error = null;
			if (errors != null)
				error = new CompoundValueError(null, errors);
	
			tabbedPane.setValueError(tabIndex, error);
		}
	}

	@Override
	public void valueChanged(ValueChangeEvent event) {
		// Events that arrive before loadContent, or while validation is off, are ignored.
		if (keySets == null || !getValueMap().isValidationEnabled())
			return;
		
		for (int keySetIndex = 0; keySetIndex < keySets.size(); keySetIndex++){
			// Only the first key set holding the changed key is refreshed. The refresh is queued
			// on the Swing event thread.
			if (keySets.get(keySetIndex).contains(event.getKey())) {
				final int keySetIndexFinal = keySetIndex;
				SwingUtilities.invokeLater(() -> {
					refreshError(keySetIndexFinal);
				});
				break;
			}
		}
	}

}

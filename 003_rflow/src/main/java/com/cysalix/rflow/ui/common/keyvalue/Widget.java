package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.node.ui.OpViewFactory;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JPanel;

/**
 * Base of the components that show a WidgetNode on a ValueMap. The content is built by
 * loadContent when the widget is created, so its creator can use its parts; updateWidget copies
 * the values into it. While displayable the widget follows the key links of its node (shown or
 * hidden, enabled or disabled by the values of other keys).
 */
@SuppressWarnings("serial")
public abstract class Widget extends JPanel implements WidgetConstants {

	private ValueMap valueMap;
	private WidgetNode widgetNode;
	private boolean contentLoaded;
	private boolean updating;
	private boolean wasDisplayable;
	private boolean wasShown;
	private KeyLinkHandler keyLinkHandler;

	public Widget(ValueMap valueMap, WidgetNode widgetNode) {
		super(new BorderLayout());
		this.valueMap = valueMap;
		this.widgetNode = widgetNode;
		setOpaque(false);
		addHierarchyListener(new WidgetHierarchyListener());
		// Content is built from this constructor, before any subclass field initializers run.
		// Subclasses must create their parts inside loadContent.
		prepareContent();
	}

	public ValueMap getValueMap() {
		return valueMap;
	}

	public WidgetNode getWidgetNode() {
		return widgetNode;
	}

	public boolean isContentLoaded() {
		return contentLoaded;
	}

	protected abstract void loadContent();

	/**
	 * Builds the content once and fills it with the current values.
	 */
	protected void prepareContent() {
		if (contentLoaded) {
			return;
		}
		// Set first: loadContent may call updateWidgetValue, which subclasses guard on content.
		contentLoaded = true;
		loadContent();
		updateWidgetValue();
	}

	/**
	 * Copies the values of the map into the content; subclasses with content override it.
	 */
	public void updateWidget() {
	}

	/**
	 * Runs updateWidget with isUpdating true, so listeners can tell the widget's own changes from
	 * the user's.
	 */
	public void updateWidgetValue() {
		// The old value is restored rather than false, so nested calls keep isUpdating true until
		// the outermost call ends.
		boolean old = updating;
		updating = true;
		try {
			updateWidget();
		} finally {
			updating = old;
		}
	}

	public boolean isUpdating() {
		return updating;
	}

	/**
	 * Writes pending input into the value map at once.
	 */
	public void updateImmediately() {
	}

	public boolean startEditing() {
		return false;
	}

	/**
	 * The widget of the key inside this widget, or null.
	 */
	public Widget getWidget(Key<?> key) {
		return null;
	}

	/**
	 * The label a surrounding form puts in front of the widget, or null.
	 */
	public Component getLabel() {
		return null;
	}

	public void select(SearchResult result) {
	}

	public void clearSelection() {
	}

	private ViewOptions getViewOptions() {
		// The view options are stored on the root node. When the root has no such property this is
		// null, and isWizard and isTab then return false.
		return (ViewOptions) widgetNode.getRoot().getProperty(OpViewFactory.PROPERTY_VIEW_OPTIONS);
	}

	/**
	 * Whether the widget is shown in a wizard (the operation's dialog) rather than a node view.
	 */
	public boolean isWizard() {
		ViewOptions options = getViewOptions();
		return options != null && options.isWizard();
	}

	public boolean isTab() {
		ViewOptions options = getViewOptions();
		return options != null && options.isTab();
	}

	/**
	 * The states the key links of the node ask for: {visible, enabled}, each null when no link
	 * decides it. The first link of each kind decides.
	 */
	protected Boolean[] getKeyLinkState(WidgetNode node) {
		Boolean[] states = new Boolean[2];
		for (KeyLink link : node.getKeyLinks()) {
			int index;
			// Evaluated for every link. The OFF kinds invert the result.
			boolean accept = link.accept(valueMap);
			switch (link.getType()) {
			case KeyLink.VISIBLE_ON:
				index = 0;
				break;
			case KeyLink.VISIBLE_OFF:
				index = 0;
				accept = !accept;
				break;
			case KeyLink.ENABLED_ON:
				index = 1;
				break;
			case KeyLink.ENABLED_OFF:
				index = 1;
				accept = !accept;
				break;
			// Other link types take no part in visibility or enabling.
			default:
				continue;
			}
			// Later links of the same kind are ignored even if they disagree. Example: an accepted
			// VISIBLE_ON followed by an accepted VISIBLE_OFF gives visible true.
			if (states[index] == null) {
				states[index] = accept;
			}
		}
		return states;
	}

	/**
	 * Applies the key links of the node; depKey is the id of the changed key, or null after any
	 * change.
	 */
	protected void refreshKeyLinkState(String depKey) {
		if (!widgetNode.isKeyLink()) {
			return;
		}
		// Given a key id, the links are evaluated only if one of them depends on that key. Changes
		// to other keys are skipped.
		if (depKey != null) {
			boolean linked = false;
			for (KeyLink link : widgetNode.getKeyLinks()) {
				if (link.contains(valueMap, depKey)) {
					linked = true;
					break;
				}
			}
			if (!linked) {
				return;
			}
		}
		Boolean[] states = getKeyLinkState(widgetNode);
		// Boolean against boolean unboxes, so values are compared, not references. Only a real
		// change calls setVisible and the hooks.
		if (states[0] != null && states[0] != isVisible()) {
			setVisible(states[0]);
			// the label a surrounding form shows for the widget goes with it
			Component label = getLabel();
			if (label != null) {
				label.setVisible(states[0]);
			}
			visibleStateChanged();
		}
		if (states[1] != null && states[1] != isEnabled()) {
			setEnabled(states[1]);
			enableStateChanged();
		}
	}

	protected void visibleStateChanged() {
	}

	protected void enableStateChanged() {
	}

	/**
	 * Map handlers are attached only while the widget is displayable and are detached in
	 * viewDidBecomeUndisplayable, so a removed widget stops listening to the map.
	 */
	protected void viewDidBecomeDisplayable() {
		for (ValueChangeEventHandler handler : widgetNode.getValueChangeEventHandlers()) {
			valueMap.addEventHandler(handler);
		}
		// Widgets that only control a link also listen. For them refreshKeyLinkState returns at
		// once, since isKeyLink is false.
		if (widgetNode.isKeyLink() || widgetNode.controlsKeyLink()) {
			// One handler is reused, so the removal in viewDidBecomeUndisplayable finds the same
			// object.
			if (keyLinkHandler == null) {
				keyLinkHandler = new KeyLinkHandler();
			}
			valueMap.addEventHandler(keyLinkHandler);
			// Applies the current states at once, since changes made while the widget was
			// undisplayable were not heard.
			refreshKeyLinkState(null);
		}
	}

	protected void viewDidBecomeUndisplayable() {
		for (ValueChangeEventHandler handler : widgetNode.getValueChangeEventHandlers()) {
			valueMap.removeEventHandler(handler);
		}
		if (keyLinkHandler != null) {
			valueMap.removeEventHandler(keyLinkHandler);
		}
	}

	protected void viewShown() {
	}

	private class KeyLinkHandler implements ValueChangeEventHandler {
		@Override
		public void valueChanged(ValueChangeEvent event) {
			// Values may change off the event thread; the states are applied on it.
			String keyId = event.getKey().getId();
			UIUtility.invokeLater(() -> refreshKeyLinkState(keyId));
		}
	}

	private class WidgetHierarchyListener implements HierarchyListener {
		@Override
		public void hierarchyChanged(HierarchyEvent evt) {
			// The wasDisplayable check filters repeated events, so each hook runs once per real
			// change.
			if (UIUtility.isDisplayablityChanged(evt) && wasDisplayable != isDisplayable()) {
				wasDisplayable = isDisplayable();
				if (wasDisplayable) {
					viewDidBecomeDisplayable();
				} else {
					viewDidBecomeUndisplayable();
				}
			}
			if (UIUtility.isShowingChanged(evt) && wasShown != isShowing()) {
				wasShown = isShowing();
				// viewShown runs each time the widget starts showing. Hiding the widget calls
				// nothing.
				if (wasShown) {
					viewShown();
				}
			}
		}
	}
}

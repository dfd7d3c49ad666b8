/*
 * Shows a live preview of an R add-on being edited by rendering the op view built from the
 * builder's current model data. It listens to the builder model only while it is displayable. Each
 * value change, and each time the view is shown, rebuilds the RAddonOp, updates the tab title and
 * puts the new OpView into a SwitchPanel. A hierarchy listener records the preview on its
 * top-level ancestor until the preview is placed inside a window.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.RAddonBuilderModel;
import com.cysalix.rflow.core.app.r.RAddonOp;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.node.ui.OpView;
import com.cysalix.rflow.node.ui.OpViewFactory;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.SwitchPanel;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;

/**
 * The Class RAddonBuilderPreview.
 */
public class RAddonBuilderPreview extends View implements ValueChangeEventHandler, HierarchyListener {
	
	/** The builder model. */
	private RAddonBuilderModel builderModel;
	
	/** The panel. */
	private SwitchPanel panel;
	
	/**
	 * Instantiates a new r addon builder preview.
	 *
	 * @param model the model
	 * @param node the node
	 */
	public RAddonBuilderPreview(ValueMap model, WidgetNode node) {
		builderModel = (RAddonBuilderModel)model;
		setTitle("");
		setIcon(Icons.getIcon("16/page_white_magnify.png"));
		setIconToolTip(Messages.getString("View.Preview.title"));
		panel = new SwitchPanel();
		add(panel, BorderLayout.CENTER);
		// This listener lets hierarchyChanged record the preview on its root container as its
		// ancestors change.
		addHierarchyListener(this);
	}
	
	@Override
	protected void viewShown() {
		super.viewShown();
		refresh();
	}
	
	@Override
	protected void viewDidBecomeDisplayable() {
		builderModel.addEventHandler(this);
	}
	
	@Override
	protected void viewDidBecomeUndisplayable() {
		builderModel.removeEventHandler(this);
	}
	
	@Override
	protected void refreshWorkDone(Object args) {
		// A new op is built on each refresh from the model data under the key "".
		RAddonOp addonOp = new RAddonOp(builderModel.getModelData(""));
		addonOp.loadResource();
		setTitle(addonOp.getTitle());
		updateTab();
		OpView opView = OpViewFactory.getInstance().createView(addonOp, false, false);
		panel.set(opView);
	}
	
	@Override
	public void valueChanged(ValueChangeEvent event) {
		refresh();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.HierarchyListener#hierarchyChanged(java.awt.event.HierarchyEvent)
	 */
	@Override
	public void hierarchyChanged(HierarchyEvent event) {
		Container container = this;
		// The loop climbs to the top-most ancestor. Finding a Window removes the listener for
		// good, so the client property is set only while the root is not a window.
		while (container.getParent() != null) {
			container = container.getParent();
			if (container instanceof Window) {
				this.removeHierarchyListener(this);
				return;
			}
		}
		// The root JComponent stores this preview under the PROPERTY_PREVIEW client property,
		// replacing any earlier value.
		if (container instanceof JComponent) {
			((JComponent)container).putClientProperty("PROPERTY_PREVIEW", this);
		}
	}
	
}

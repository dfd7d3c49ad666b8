/*
 * Shows the R packages detected for one flow node as a label under a heading, and builds that
 * content lazily. The constructor fills the label text once. loadContent then subscribes to the
 * static node-model events, and each node or subflow change for the same node recomputes the
 * label. Value changes sent to this handler are rebroadcast as node and subflow model changes.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SeparatorWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.LazyLoadView;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;

/**
 * View listing the R packages detected for a node.
 */
public class RequiredPackageView
	extends LazyLoadView
	implements ValueChangeEventHandler, NodeModelChangeListener {
	
	/**
	 * Node whose packages are shown; change events for any other node are ignored.
	 */
	private FlowNode node;
	private JLabel detectedPackages;
	
	public RequiredPackageView(FlowNode node) {
		this.setIcon(Icons.getIcon("16/package.png"));
		this.setIconOnly(true);
		this.setIconToolTip(Messages.getString("View.FlowProperties.r_package"));
		this.node = node;
		// Text is computed here so the label has content before loadContent runs; events refresh
		// it only after loadContent registers the listener.
		this.detectedPackages = new JLabel(RPackage.packageListToString(RPackage.getDetectedPackages(node)));
	}
	
	@Override
	protected void loadContent() {
		// Registration happens on load, not in the constructor, so label updates begin only once
		// the content is first built.
		FlowNode.addNodeModelChangeListener(this);
		
		// The empty value map means the panel holds just a heading separator and no editable keys.
		Component pw = WidgetFactory.getInstance().create(new ValueMap(), new PanelWidgetNode()
				.add(new SeparatorWidgetNode(Messages.getString("View.RequiredPackagesView.required_packages")))
				);
		
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);
		// The heading is pinned to the top and stretched to the panel width; the label sits
		// directly beneath it at the same width.
		layout.putConstraint(SpringLayout.NORTH, pw, 0, SpringLayout.NORTH, panel);
		layout.putConstraint(SpringLayout.EAST, pw, 0, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.WEST, pw, 0, SpringLayout.WEST, panel);
		layout.putConstraint(SpringLayout.NORTH, detectedPackages, 0, SpringLayout.SOUTH, pw);
		layout.putConstraint(SpringLayout.EAST, detectedPackages, 0, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.WEST, detectedPackages, 0, SpringLayout.WEST, panel);
		
		panel.add(pw);
		panel.add(detectedPackages);
		
		// Only vertical scrolling is offered, so the content width follows the view.
		JScrollPane sp = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBorder(null);
		
		this.add(sp);
	}

	@Override
	public void valueChanged(ValueChangeEvent e) {
		// Both events are fired so both kinds of listener react, this view among them.
		FlowNode.fireNodeModelChanged(node);
		FlowNode.fireSubflowNodeModelChanged(node);
	}

	@Override
	public void nodeModelChanged(FlowNode node) {
		// equals, not identity, decides whether the event concerns this view's node.
		if (node.equals(this.node)) {
			detectedPackages.setText(RPackage.packageListToString(RPackage.getDetectedPackages(this.node)));
		}
	}

	@Override
	public void subflowNodeModelChanged(FlowNode node) {
		// Subflow changes are handled the same way and filtered to this node too.
		this.nodeModelChanged(node);
	}
}

/*
 * Holds settings for a whole flow as a key-value map with one registered key: a table of R
 * packages whose columns are name (with package-name completion), required and load-on-open, and
 * both flags default to true. getRPackages turns the table rows into RPackage objects in row
 * order. getWidgetNode builds the editor as a tab pane: a file view, then a tab holding the
 * packages table. update copies only the packages table from another instance, and only when it
 * differs. copy keeps the reference to the owning FlowModel, which is set from outside through
 * setFlowModel.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.flow.FlowPropertyFileView;

import java.util.ArrayList;
import java.util.List;

public class FlowProperties extends ValueMap {

	// Project Packages tab

	// col 1
	private static final RChoiceKey COL_PACKAGE_NAME = RChoiceKey.builder(
			"name",
			Messages.getString("View.FlowProperties.package_name"))
			.setCompletionSupport(RChoiceProvider.packages())
			.build();

	private static final BoolKey COL_ON_OPEN = BoolKey.builder(
			"on_open",
			Messages.getString("View.FlowProperties.auto_load"))
			.setDefaultValue(true)
			.build();

	private static final BoolKey COL_REQUIRED = BoolKey.builder(
			"required",
			Messages.getString("View.FlowProperties.required"))
			.setDefaultValue(true)
			.build();

	/**
	 * The columns are listed in the order name, required, on-open; the default table controls are
	 * used and the label is hidden.
	 */
	private static final RTableKey KEY_PACKAGES = RTableKey.builder(
			"packages",
			Messages.getString("View.FlowProperties.r_package"),
			COL_PACKAGE_NAME,
			COL_REQUIRED,
			COL_ON_OPEN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.setLabelPosition("none")
			.build();

	private FlowModel flowModel;

	public FlowProperties() {
		registerKeys(new Key[] { KEY_PACKAGES });
	}

	public void setFlowModel(FlowModel flowModel) {
		this.flowModel = flowModel;
	}

	public FlowModel getFlowModel() {
		return flowModel;
	}

	// Project Packages

	public List<RPackage> getRPackages() {
		// An empty table gives an empty list; the list is sized to the row count in advance.
		KeysTableModel model = getValue(KEY_PACKAGES);
		List<RPackage> packages = new ArrayList<RPackage>(model.getRowCount());
		for (KeysTableRow row : model) {
			String name = row.getValue(COL_PACKAGE_NAME);
			boolean required = row.getValue(COL_REQUIRED);
			boolean autoLoad = row.getValue(COL_ON_OPEN);
			packages.add(new RPackage(name, required, autoLoad));
		}
		return packages;
	}

	// UI

	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {
		TabPaneWidgetNode rootNode = new TabPaneWidgetNode();
		rootNode.add(new ViewWidgetNode(FlowPropertyFileView.class));
		// The file view is added to the root before the packages tab.
		return rootNode.addTabWithKeys(Messages.getString("View.FlowProperties.r_package"), KEY_PACKAGES);
	}

	public void update(FlowProperties properties) {
		// Comparing first means an equal table isn't written, so putValue isn't called at all.
		if (!KeysTableModel.equals(
				this.getValue(KEY_PACKAGES),
				properties.getValue(KEY_PACKAGES))) {
			this.putValue(KEY_PACKAGES, properties.getValue(KEY_PACKAGES));
		}
	}

	// override copy

	@Override
	public ValueMap copy() {
		// The cast relies on super.copy producing a FlowProperties; the flow model is shared with
		// the copy, not copied.
		FlowProperties copy = (FlowProperties) super.copy();
		copy.flowModel = flowModel;
		return copy;
	}

}

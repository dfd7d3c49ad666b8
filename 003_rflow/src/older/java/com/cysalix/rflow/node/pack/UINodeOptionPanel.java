/*
 * Option panel for a UI node with two tabs. The "main" tab stacks an optional symbol field and the
 * argument components, loading each from the model when the panel is built. The second tab shows
 * the model's full argument list in an ArgsTable. getModel walks the same components, in the same
 * recursive order, to build a new model, so the model passed to the constructor is never written
 * back to.
 */
package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.exception.InvalidOptionException;
import com.cysalix.rflow.node.ArgComponent;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionPanel;
import com.cysalix.rflow.node.base.ArgsTable;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("unused")
class UINodeOptionPanel extends NodeOptionPanel {

	private UINodeModelData modelData;

	private ArgComponent symbolComp;

	private ArgComponent[] ac;

	public UINodeOptionPanel(UINodeModel model, ArgComponent symbolComp, ArgComponent[] ac,
							 UINodeOptionPanelSetting setting) {

		modelData = model.getModelData();
		this.ac = ac;
		this.symbolComp = symbolComp;

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		mainPanel.setPreferredSize(setting.size);

		// Vertical gap in pixels placed after every component in the main tab.
		int vgap = 5;
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		Set<String> paramSet = new HashSet<String>();

		// A null symbol component means the node has no assignment target, so that row is left
		// out.
		if (symbolComp != null) {
			mainPanel.add(symbolComp);
			mainPanel.add(Box.createVerticalStrut(vgap));
			symbolComp.setValue(model.getSymbol());
			// An alignment of 0 lines every component up on the left edge in the Y-axis BoxLayout.
			symbolComp.setAlignmentX(0F);
		}
		for (ArgComponent c : ac) {
			mainPanel.add(c);
			mainPanel.add(Box.createVerticalStrut(vgap));
			paramSet.add(c.getParameter());
			c.setAlignmentX(0F);
		}

		// Values are loaded in a second pass, after every component has been added to the panel.
		for (ArgComponent c : ac) {
			setValue(c, model);
		}

		JPanel subPanel = new JPanel();
		ArgsTable argsTable = new ArgsTable();
		argsTable.setArgsList(model.getArglist().getArgList());
		argsTable.setDefaultMap(model.getArglist().getDefaultMap());

		JScrollPane pane = new JScrollPane(argsTable);
		subPanel.add(pane);

		JTabbedPane tab = new JTabbedPane();
		tab.add(mainPanel, "基本");
		tab.add(subPanel, "詳細");

		setLayout(new BorderLayout());
		add(tab);

	}

	/**
	 * Depth-first: a component with a null parameter gets no value, but its children are still
	 * visited.
	 */
	private void setValue(ArgComponent c, UINodeModel model) {
		if (c.getParameter() != null) {
			c.setValue(model.getValue(c.getParameter()));
		}
		if (c.hasChild()) {
			Iterator<ArgComponent> ite = c.children();
			while (ite.hasNext()) {
				setValue(ite.next(), model);
			}
		}
	}

	/**
	 * Writes into a new model built from the same modelData, so the original model stays unchanged
	 * until the caller uses the returned one.
	 */
	@Override
	protected NodeModel getModel() throws InvalidOptionException {
		UINodeModel model = new UINodeModel(modelData);
		if (symbolComp != null) {
			model.setSymbol(symbolComp.getValue());
		}
		for (ArgComponent c : ac) {
			getValue(c, model);
		}
		return model;
	}

	/**
	 * Mirrors setValue: the same components, each skipped when its parameter is null, in the same
	 * depth-first order.
	 */
	private void getValue(ArgComponent c, UINodeModel model) throws InvalidOptionException {
		if (c.getParameter() != null) {
			model.putArgument(c.getParameter(), c.getValue());
		}
		if (c.hasChild()) {
			Iterator<ArgComponent> ite = c.children();
			while (ite.hasNext()) {
				getValue(ite.next(), model);
			}
		}
	}

}

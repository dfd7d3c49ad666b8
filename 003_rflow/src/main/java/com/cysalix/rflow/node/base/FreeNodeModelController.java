package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionView;
import com.cysalix.rflow.node.RequestNodeModelNotifyEvent;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.script.RCodingScrollPane;
import com.cysalix.rflow.ui.app.r.script.RCodingTextAreaEx;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.node.DefaultNodeModelController;

import java.awt.Component;
import java.util.Properties;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Element;

/**
 * Controller of the script node: its command is saved as the node's command text; it is edited
 * on the viewer's code bar or in its own script view.
 */
public class FreeNodeModelController extends DefaultNodeModelController {

	@Override
	public String getModelName() {
		return Messages.getString("FreeNodeModelController.model_name");
	}

	@Override
	public Class<? extends NodeModel> getModelClass() {
		return FreeNodeModel.class;
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		return null;
	}

	/**
	 * A node saved without a command element gets an empty command.
	 */
	@Override
	public NodeModel createModel(Properties properties, Element element, String command,
			ViewLayout[] layouts) {
		// A null command becomes "", so the model never holds null.
		return new FreeNodeModel(command == null ? "" : command);
	}

	/**
	 * Selects the node, so the code bar shows it, and moves the focus to the code bar.
	 */
	@Override
	public void editOnViewer(FlowViewer viewer, FlowNode node) {
		// The node is picked first so the code bar shows its command before editing starts.
		viewer.getPickedState().setPicked(node);
		viewer.getCodeBar().startEditing();
	}

	@Override
	public FlowNodeView createView(FlowNode node, boolean preview) {
		return new ScriptView(node, preview);
	}

	/**
	 * Script editor of the node; typing writes the script to the model after a short pause, and a
	 * script changed elsewhere (a replace in the search view) is shown.
	 */
	private static class ScriptView extends NodeOptionView implements DocumentListener, SimpleEventHandler {
		private RCodingTextAreaEx codingArea;

		public ScriptView(FlowNode node, boolean preview) {
			super(node, preview);
		}

		@Override
		protected Component createCenterView() {
			codingArea = new RCodingTextAreaEx(getNode().getModel().getCommand());
			// The listener is added after the area is built with the initial text, so loading the
			// text requests no model change.
			codingArea.getDocument().addDocumentListener(this);
			return new RCodingScrollPane(codingArea, getNode());
		}

		@Override
		protected void modelChanged() {
			getNode().getModel().setCommand(codingArea.getText());
		}

		@Override
		public void initFocus() {
			codingArea.requestFocusInWindow();
		}

		@Override
		public void loadView() {
			super.loadView();
			// This registration is paired with the removal in unloadView; without it, a replace
			// elsewhere would not be shown.
			EventManager.getInstance().registerEventHandler(RequestNodeModelNotifyEvent.class, this);
		}

		@Override
		public void unloadView() {
			super.unloadView();
			EventManager.getInstance().removeEventHandler(RequestNodeModelNotifyEvent.class, this);
		}

		@Override
		public void onEvent(SimpleEvent event) {
			String command = getNode().getModel().getCommand();
			// setText fires remove and insert events, which request a model change. Skipping equal
			// text avoids that round trip.
			if (!codingArea.getText().equals(command)) {
				codingArea.setText(command);
			}
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			// Inserts and removes both request a model update.
			requestModelChanged(false);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			requestModelChanged(false);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		}
	}
}

/*
 * Controls nodes whose model is an UnknownNodeModel and shows their content read-only. When the
 * model carries an R script, the view is a non-editable R code area with an error strip, search
 * bar and status bar, plus a notice if the node comes from a newer version. Otherwise the node's
 * stored XML element is serialized and shown with XML highlighting. Models are not rebuilt from
 * properties here: createModel throws, and getOptionProperties returns null.
 */
package com.cysalix.rflow.ui.node;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.node.UnknownNodeModel;
import com.cysalix.rflow.core.util.XMLException;
import com.cysalix.rflow.core.util.XMLWriter;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.script.RCodingScrollPane;
import com.cysalix.rflow.ui.app.r.script.RCodingTextAreaEx;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.common.component.CodingSearchBar;
import com.cysalix.rflow.ui.common.component.CodingStatusBar;
import com.cysalix.rflow.ui.common.component.LabelArea;
import com.cysalix.rflow.ui.flow.FlowNodeView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.StringWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.w3c.dom.Element;

public class UnknownNodeModelController extends DefaultNodeModelController {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(UnknownNodeModelController.class.getName());

	@Override
	public String getModelName() {
		return "";
	}

	@Override
	public Class<? extends NodeModel> getModelClass() {
		return UnknownNodeModel.class;
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		return null;
	}

	/**
	 * Throws for every input, so building an unknown model from saved properties has to happen
	 * elsewhere.
	 */
	@Override
	public NodeModel createModel(Properties properties, Element element, String memo, ViewLayout[] viewLayouts)
			throws ModelCreationFailedException {

		throw new UnsupportedOperationException();
	}

	@Override
	public FlowNodeView createView(FlowNode node, boolean canEditRFlowVersion) {
		return new RScriptView(node, canEditRFlowVersion);
	}

	private class RScriptView extends NodeOptionView {

		public RScriptView(FlowNode node, boolean canEditRFlowVersion) {
			super(node, canEditRFlowVersion);
		}

		/**
		 * Empty because both views are read-only snapshots taken in createCenterView; later model
		 * changes do not refresh them.
		 */
		@Override
		protected void modelChanged() {
		}

		@Override
		protected Component createCenterView() {
			// The cast holds only because createView gives this view to nodes this controller
			// handles.
			UnknownNodeModel model = (UnknownNodeModel) getNode().getModel();
			if (model.hasRScript()) {
				RCodingTextAreaEx codingArea = new RCodingTextAreaEx(model.getCommand());
				codingArea.setEditable(false);
				codingArea.setCodeFoldingEnabled(true);
				codingArea.setUneditableBackgroundColor();
				// The scroll pane also gets the node; the 500 by 300 preferred size sets the
				// script area's starting size.
				RCodingScrollPane codingPane = new RCodingScrollPane(codingArea, getNode());
				codingPane.setPreferredSize(new Dimension(500, 300));

				ErrorStrip errorStrip = RScriptUtility.createErrorStrip(codingArea);
				CodingStatusBar statusBar = new CodingStatusBar(codingArea);
				CodingSearchBar searchBar = new CodingSearchBar(codingArea);

				// The search bar stays with the code pane in an inner panel, so the outer panel's
				// EAST and SOUTH slots remain free for the error strip and status bar.
				JPanel codingPanel = new JPanel(new BorderLayout());
				codingPanel.add(codingPane, BorderLayout.CENTER);
				codingPanel.add(searchBar, BorderLayout.SOUTH);

				JPanel view = new JPanel(new BorderLayout());
				view.add(codingPanel, BorderLayout.CENTER);
				view.add(errorStrip, BorderLayout.EAST);
				view.add(statusBar, BorderLayout.SOUTH);

				if (model.isNewerVersionNode()) {
					view.add(new LabelArea(Messages.getString("View.Unknown.newer_version")), BorderLayout.NORTH);
				}

				return view;

			} else {
				// On failure the warning is logged and the text area shows whatever the writer had
				// collected, which may be partial or empty.
				StringWriter writer = new StringWriter();
				XMLWriter xmlWriter = new XMLWriter(writer);
				try {
					xmlWriter.writeElement(model.getElement());

				} catch (XMLException e) {
					LOGGER.log(Level.WARNING, "Failed to read xml.", e);
				}

				RSyntaxTextArea textArea = new RSyntaxTextArea();
				textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
				textArea.setText(writer.toString());
				// Moves the caret back to the start so the view opens at the top of the XML, not
				// the end of the inserted text.
				textArea.setCaretPosition(0);
				textArea.setEditable(false);
				textArea.setBackground(UIColor.UNEDITABLE_BACKGROUND);

				RTextScrollPane scrollPane = new RTextScrollPane(textArea);

				JPanel view = new JPanel(new BorderLayout());
				view.add(scrollPane);

				return view;
			}
		}
	}
}

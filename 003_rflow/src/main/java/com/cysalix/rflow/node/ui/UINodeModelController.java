/*
 * Provides the editor view for UINodeModel nodes; creating models through this controller is not
 * supported, since createNewModel returns null and createModel always throws. UINodeView shows a
 * NodeUpdateView in saved-command mode, and otherwise an OpView from OpViewFactory, which can be
 * tied to the flow's executor so previews run inside the tab. While building, it keeps the widget,
 * preview and script view that search selection and the toolbar actions later use. loadView
 * subscribes to operation value changes and RequestNodeModelNotifyEvent, and unloadView undoes
 * both. A model change that flips saved-command mode rebuilds the view and the toolbar.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.node.OpExecutor;
import com.cysalix.rflow.core.node.UINodeExecutor;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionView;
import com.cysalix.rflow.node.NodePropertyView;
import com.cysalix.rflow.node.RequestNodeModelNotifyEvent;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.base.Preview;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.keyvalue.SplitPaneWidget;
import com.cysalix.rflow.ui.common.keyvalue.TabPaneWidget;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.view.ToolbarSupport;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.node.AbstractNodeModelController;
import com.cysalix.rflow.ui.view.NodeUpdateView;
import com.cysalix.rflow.ui.view.PreviewRunEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class UINodeModelController extends AbstractNodeModelController {

	private static class UINodeView extends NodeOptionView implements ValueChangeEventHandler, SimpleEventHandler {

		/**
		 * Created only when the operation supports preview; otherwise null, and
		 * modelHasBeenChanged skips it.
		 */
		private PreviewRun previewRunAction;

		/**
		 * Set only when the OpView content is a Widget; used by select for key search results.
		 */
		private Widget widget;

		/**
		 * Taken from the view's "PROPERTY_PREVIEW" client property and reset to null at the start
		 * of every center view build.
		 */
		private Preview preview;

		/**
		 * Script tab found by createCenterTabbedPane; select brings it to front for non-key
		 * results.
		 */
		private View scriptView;

		public UINodeView(FlowNode node, boolean preview) {
			super(node, preview);
		}

		private Operation getModel() {
			return getNodeModel().getModel();
		}

		private UINodeModel getNodeModel() {
			return (UINodeModel) getNode().getModel();
		}

		@Override
		protected Component createCenterView() {
			UINodeExecutor executor = null;

			preview = null;
			if (getNode().getModel().isSavedCommandMode()) {
				return new NodeUpdateView(getNode());
			}

			// The executor is used only outside preview views and when the developer setting for
			// showing previews inside the tab is on.
			boolean useExecutor = !isPreview()
					&& Rflow.develSettings().getValue(DevelSettings.KEY_SHOW_PREVIEW_INSIDE_TAB);

			ValueMap map = null;
			// If no flow model is present, executor and map stay null, while useExecutor is still
			// passed as true.
			if (useExecutor) {
				Optional<FlowModel> ret = getFlowModel();
				if (ret.isPresent()) {
					executor = new UINodeExecutor(getNode(), getModel(), ret.get().getExecutor());
					map = new ValueMap();
					map.putValue(OpExecutor.PROPERTY_EXECUTOR, executor);
				}
			}
			OpView view = OpViewFactory.getInstance().createView(getModel(), useExecutor, true, map);

			if (view.getContent() instanceof Widget) {
				this.widget = (Widget) view.getContent();
			}

			preview = (Preview) view.getClientProperty("PROPERTY_PREVIEW");

			if (preview != null) {
				// Automatic refresh is switched off; the PreviewRun action calls refresh
				// explicitly.
				preview.setAutoRefresh(false);

				if (preview instanceof View) {
					// スクリプトのビューを前面に表示する
					for (View v : ((View) preview).getParentTabbedPane().getViews()) {
						if (v instanceof OpRScriptView) {
							v.toFront();
							break;
						}
					}
				}
			}
			// Focus on results is enabled only after the view and preview are set up, and only
			// when an executor was created.
			if (executor != null) {
				executor.setFocusResult(true);
			}
			return view;
		}

		@Override
		protected Component createCenterTabbedPane(Component component) {
			// For a split pane, only its first child is checked. If the content is a
			// TabPaneWidget, the property tab is added to it and the component is returned as is;
			// otherwise the base class builds the tabbed pane.
			if (component instanceof OpView) {
				Component content = ((OpView) component).getContent();
				if (content instanceof SplitPaneWidget) {
					List<?> list = ((SplitPaneWidget) content).getComponentChildren();
					if (list.size() > 0) {
						content = (Component) list.get(0);
					}
				}
				if (content instanceof TabPaneWidget) {
					TabPaneWidget panel = (TabPaneWidget) content;
					panel.addView(new NodePropertyView(getNode()));
					for (View view : panel.getViews()) {
						if (view instanceof OpRScriptView) {
							this.scriptView = (OpRScriptView) view;
							break;
						}
					}
					return component;
				}
			} else if (component instanceof NodeUpdateView) {
				NodeUpdateView view = (NodeUpdateView) component;
				view.addView(new NodePropertyView(getNode()));
				this.scriptView = view.getScriptView();
				return component;
			}

			return super.createCenterTabbedPane(component);
		}

		@Override
		protected void configureToolBar(JToolBar toolBar) {
			// Buttons are added in a fixed order: run, optional preview, flow run actions outside
			// preview, then the restore button pushed to the far end by glue.
			toolBar.add(this.createToolBarButton(new Run()));
			if (getModel().supportsPreview()) {
				previewRunAction = new PreviewRun();
				previewRunAction.setEnabled(!getNodeModel().isDisabled());
				JButton button = this.createToolBarButton(previewRunAction);
				toolBar.add(button);
				// In saved-command mode the preview button is still added but hidden.
				button.setVisible(!getNodeModel().isSavedCommandMode());
			}

			if (!isPreview()) {
				toolBar.add(this.createToolBarButton(viewActions.get("RUN")));
				toolBar.add(this.createToolBarButton(viewActions.get("RUN_CLEAR")));
			}
			if (getNodeModel().isRestorable()) {
				toolBar.add(Box.createHorizontalGlue());
				JButton button = this.createToolBarButton(new Restore());
				toolBar.add(button);
				button.setVisible(!getNodeModel().isSavedCommandMode());
			}

			ToolbarSupport.configureToolBar(getCenterView(), toolBar);
		}

		@Override
		public void startEditing() {
			Component component = getCenterView();
			if (component instanceof OpView) {
				((OpView) component).startEditing();
			}
		}

		/**
		 * Left empty; change handling happens in modelHasBeenChanged.
		 */
		@Override
		protected void modelChanged() {
		}

		@Override
		protected void modelHasBeenChanged() {
			super.modelHasBeenChanged();

			if (previewRunAction != null) {
				previewRunAction.setEnabled(!getNode().getModel().isDisabled());
			}

			// The view is rebuilt only when its kind disagrees with the mode: a NodeUpdateView
			// shown (true) while saved-command mode is off (false) gives true and a rebuild.
			boolean f = getCenterView() instanceof NodeUpdateView;
			if (f ^ getNodeModel().isSavedCommandMode()) {
				rebuildView();
				// The toolbar may not exist yet; when it does, it is cleared and rebuilt to match
				// the new view.
				if (toolBar != null) {
					toolBar.removeAll();
					configureToolBar(toolBar);
				}
			}
		}

		@Override
		public void select(SearchResult result) {
			// Key results go to the option widget with its selection cleared first; all other
			// results go to the script view, brought to front.
			if (result instanceof KeySearchResult) {
				if (widget != null) {
					widget.clearSelection();
					widget.select(result);
				}
			} else {
				if (scriptView != null) {
					scriptView.toFront();
					scriptView.select(result);
				}
			}
		}

		private class Run extends LoggableAction {

			public Run() {
				putValue(Action.NAME, Messages.getString("Action.run_node"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/resultset_next.png"));
			}

			@Override
			public void action(ActionEvent e) {
				// Runs through the in-tab preview when it has a run-result view; otherwise the
				// shared "RUN_SELECTED" view action runs.
				if (preview != null && preview.supportsRunResultView()) {
					preview.run();
					preview.toFront();
				} else {
					viewActions.doAction("RUN_SELECTED");
				}
			}

		}

		/**
		 * ツールバーのプレビューボタン
		 */
		private class PreviewRun extends LoggableAction {

			public PreviewRun() {
				putValue(Action.NAME, Messages.getString("Action.preview_run"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/page_white_magnify.png"));
			}

			@Override
			public void action(ActionEvent e) {
				// Without an in-tab preview, a PreviewRunEvent for this operation and node is sent
				// through the event manager for another view to handle.
				if (preview != null) {
					preview.refresh();
					preview.toFront();
				} else {
					EventManager.getInstance().dispatchEvent(new PreviewRunEvent(getModel(), getNode()));
				}
			}

		}

		private class Restore extends LoggableAction {

			public Restore() {
				putValue(Action.NAME, Messages.getString("View.NodeUpdate.cancel_update"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/undo.png"));
			}

			@Override
			public void action(ActionEvent e) {
				FlowNode node = getNode();
				// Confirmation is asked only when the model changed after the upgrade; declining
				// leaves the node as it is.
				if (node.getModel().isModelChangedAfterUpgrade()) {
					int ret = JOptionPane.showConfirmDialog(
							SwingUtilities.windowForComponent((Component) e.getSource()),
							Messages.getString("View.NodeUpdate.confirm_cancel"),
							Messages.getString("Message.confirm"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);

					if (ret != JOptionPane.YES_OPTION) {
						return;
					}
				}
				// Setting UPDATE makes UINodeModel swap its snapshot back in; firing the change
				// then lets views rebuild for the restored model.
				node.getModel().setNodeMode(NodeModel.NodeMode.UPDATE);
				FlowNode.fireNodeModelChanged(node);
			}

		}

		@Override
		public void loadView() {
			super.loadView();

			getModel().addEventHandler(this);
			EventManager.getInstance().registerEventHandler(RequestNodeModelNotifyEvent.class, this);
		}

		@Override
		public void unloadView() {
			super.unloadView();

			// Removing the operation handler is deferred onto the Swing event thread, while the
			// notify event handler is removed at once.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					getModel().removeEventHandler(UINodeView.this);
				}
			});
			EventManager.getInstance().removeEventHandler(RequestNodeModelNotifyEvent.class, this);
		}

		@Override
		public void valueChanged(ValueChangeEvent e) {
			fireModelChanged();
		}

		@Override
		public void onEvent(SimpleEvent event) {
			// Only the exact class matches, so subclasses of RequestNodeModelNotifyEvent are
			// ignored.
			if (event.getClass().equals(RequestNodeModelNotifyEvent.class)) {
				Component component = getCenterView();
				if (component instanceof OpView) {
					((OpView) component).updateImmediately();
				}
			}
		}
	}

	@Override
	public String getModelName() {
		return null;
	}

	@Override
	public Class<? extends NodeModel> getModelClass() {
		return UINodeModel.class;
	}

	@Override
	public NodeModel createNewModel() {
		return null;
	}

	@Override
	public FlowNodeView createView(FlowNode node, boolean preview) {
		return new UINodeView(node, preview);
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		return null;
	}

	@Override
	public NodeModel createModel(Properties properties, Element element, String id, ViewLayout[] layouts)
			throws ModelCreationFailedException {
		// Models of this type cannot be built from properties and an XML element; the call always
		// fails.
		throw new ModelCreationFailedException();
	}

}

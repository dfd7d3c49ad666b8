/*
 * Shows one flow node in an editor tab, builds its center area and tool bar, and offers actions
 * that run that node through the flow model's executor. The constructor asks the subclass for a
 * center component and wraps it in a tabbed pane, except for the root node. loadView and
 * unloadView add and remove one shared listener object on the static FlowNode listener lists and
 * the event manager. Model changes from that listener refresh the actions' enabled state, and
 * property or error events for this node refresh the tab.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.RflowActions;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.util.OperationFailedException;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.NodePropertyView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.FileEditView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public abstract class FlowNodeView extends FileEditView {

	private static final Logger LOGGER = Logger.getLogger(FlowNodeView.class.getName());

	private FlowNode node;

	private boolean preview;
	private JPanel centerPanel;
	private Component centerView;
	protected JToolBar toolBar;

	protected ViewActions viewActions = new ViewActions();
	private final NodeChangedListener changedListener = new NodeChangedListener();

	/**
	 * createCenterView and isToolBar are called from here, before any subclass field initializers
	 * run, so their implementations must not depend on subclass fields. When createCenterView
	 * returns null, neither centerPanel nor the tool bar is built.
	 */
	public FlowNodeView(FlowNode node, boolean preview) {

		// The node may have no flow model, in which case the base view gets null.
		super(node.getFlowModel().orElse(null));

		this.node = node;
		this.preview = preview;

		setAllowDuplicate(true);
		setLayout(new BorderLayout());

		centerView = createCenterView();
		if (centerView != null) {

			centerPanel = new JPanel(new BorderLayout());
			centerPanel.add(createCenterTabbedPane(centerView), BorderLayout.CENTER);
			if (isToolBar()) {

				toolBar = new JToolBar();
				toolBar.setFloatable(false);
				configureToolBar(toolBar);
				centerPanel.add(toolBar, BorderLayout.NORTH);

			}
			add(centerPanel, BorderLayout.CENTER);

		}
		// Runs last so that RUN_SELECTED already matches the node's disabled flag before the view
		// is first shown.
		viewActions.updateState();

	}

	@Override
	protected void loadContent() {
	}

	protected abstract Component createCenterView();

	protected abstract boolean isToolBar();

	/**
	 * The root node gets its component back as it is. Any other node gets a two-tab pane: the
	 * center view under this view's title and icon, then a NodePropertyView for the same node.
	 */
	protected Component createCenterTabbedPane(Component centerView) {

		if (getNode().isRootNode()) {

			return centerView;

		}
		View view = new View();
		view.add(centerView);
		view.setTitle(getTabTitle());
		view.setIcon(getTabIcon());
		view.setIconOnly(getTabIconOnly());

		ViewTabbedPane tabbedPane = new ViewTabbedPane(false);
		tabbedPane.openView(view);
		tabbedPane.openView(new NodePropertyView(getNode()));

		return tabbedPane;

	}

	/**
	 * Only the CENTER slot of centerPanel is replaced, so an existing tool bar in NORTH stays. A
	 * panel that is first created here gets no tool bar. A null center view detaches the whole
	 * panel but keeps it, so a later rebuild can attach it again.
	 */
	protected void rebuildView() {

		centerView = createCenterView();
		if (centerView == null) {

			UIUtility.removeFromParent(centerPanel);

		} else {

			if (centerPanel == null) {

				centerPanel = new JPanel(new BorderLayout());

			}
			if (centerPanel.getParent() == null) {

				add(centerPanel, BorderLayout.CENTER);

			}
			// Looks up the old component through the layout, because the panel may already hold a
			// tabbed pane or the bare center view, depending on createCenterTabbedPane.
			UIUtility.removeFromParent(((BorderLayout) centerPanel.getLayout()).getLayoutComponent(centerPanel, BorderLayout.CENTER));
			centerPanel.add(createCenterTabbedPane(centerView), BorderLayout.CENTER);

		}

		revalidate();
		repaint();

	}

	protected String getTabTitle() {

		return getTitle();

	}

	protected Icon getTabIcon() {

		return getIcon();

	}

	protected boolean getTabIconOnly() {

		return true;

	}

	protected void configureToolBar(JToolBar toolBar) {

		toolBar.add(createToolBarButton(viewActions.get(ViewActions.RUN_SELECTED)));

	}

	/**
	 * An action with no NAME gets an icon-only button. Buttons are not focusable, so clicks do not
	 * take focus away from the center view.
	 */
	protected JButton createToolBarButton(Action action) {

		JButton button = new JButton(action);
		if ((String) action.getValue(Action.NAME) == null) {

			button.setHideActionText(true);

		}
		button.setFocusable(false);
		return button;

	}

	protected JPanel getCenterPanel() {

		return centerPanel;

	}

	protected Component getCenterView() {

		return centerView;

	}

	protected Component getCenterTabbedPane() {

		if (centerPanel == null) {

			return null;

		}
		// Returns whatever sits in the CENTER slot, which is the tabbed pane or, for the root
		// node, the bare center view.
		return ((BorderLayout) centerPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);

	}

	public FlowNode getNode() {

		return node;

	}

	public Optional<FlowModel> getFlowModel() {

		return getNode().getFlowModel();

	}

	/**
	 * With no flow model there is nothing to write, so this returns false. Otherwise the whole
	 * model is saved through the application's save or save_as action.
	 */
	@Override
	public boolean doSave(boolean saveAs) {

		Optional<FlowModel> flowModel = getFlowModel();
		if (!flowModel.isPresent()) {

			return false;

		}
		RflowActions actions = Rflow.getInstance().getActions();
		return saveAs ? actions.save_as(flowModel.get()) : actions.save(flowModel.get());

	}

	public boolean isPreview() {

		return preview;

	}

	/**
	 * Keyed by the node itself, so two views compare equal when they show the same node object;
	 * setAllowDuplicate(true) in the constructor still lets several be open at once.
	 */
	@Override
	public Object getKey() {

		return getNode();

	}

	@Override
	public String getTitle() {

		return getNode().getTitle();

	}

	@Override
	protected Object getProtectKey() {

		return null;

	}

	/**
	 * Shows the error icon while the model's state marks this node as failed, and the node's own
	 * small icon otherwise or when there is no model.
	 */
	@Override
	public Icon getIcon() {

		Optional<FlowModel> flowModel = getFlowModel();
		if (!flowModel.isPresent()) {

			return getNode().getSmallIcon();

		}
		return flowModel.get().getState().isError(getNode()) ? FileResource.getIcon("img/error_16.png") : getNode().getSmallIcon();

	}

	@Override
	public String getIconToolTip() {

		Optional<FlowModel> flowModel = getFlowModel();
		if (!flowModel.isPresent()) {

			return null;

		}
		return flowModel.get().getState().getErrorMessageHtml(getNode());

	}

	/**
	 * The same changedListener instance is used for every call here and in unloadView. Removal
	 * only matches what was added if the two calls stay paired.
	 */
	@Override
	public void loadView() {

		FlowNode.addNodeModelChangeListener(changedListener);
		FlowNode.addNodePropertyChangeListener(changedListener);
		EventManager.getInstance().registerEventHandler(FlowErrorEvent.class, changedListener);

	}

	@Override
	public void unloadView() {

		FlowNode.removeNodeModelChangeListener(changedListener);
		FlowNode.removeNodePropertyChangeListener(changedListener);
		EventManager.getInstance().removeEventHandler(FlowErrorEvent.class, changedListener);

	}

	public void startEditing() {

	}

	public FlowViewer getActiveViewer() {

		return null;

	}

	/**
	 * A node with no parent is left as it is. Otherwise this tab is closed before the parent's
	 * viewer is opened in a new tab.
	 */
	public void goToParentView() {

		FlowNode parentNode = node.getParentNode();
		if (parentNode == null) {

			return;

		}
		closeTab();
		Rflow.mainView().openViewer(parentNode, ViewOpenType.OPEN_NEW);

	}

	protected void modelHasBeenChanged() {

		viewActions.updateState();

	}

	@Override
	public void itemChanged(ItemEvent e) {

	}

	/**
	 * Every callback checks node identity (==) against this view's node, because the static
	 * listener lists report changes for all nodes.
	 */
	private class NodeChangedListener implements NodeModelChangeListener, NodePropertyChangeListener, SimpleEventHandler {

		public void nodeModelChanged(FlowNode node) {

			if (node == FlowNodeView.this.getNode()) {

				FlowNodeView.this.modelHasBeenChanged();

			}

		}

		public void subflowNodeModelChanged(FlowNode node) {

			if (node == FlowNodeView.this.getNode()) {

				FlowNodeView.this.modelHasBeenChanged();

			}

		}

		public void nodePropertyChanged(FlowNode node) {

			if (FlowNodeView.this.getNode() == node) {

				FlowNodeView.this.updateTab();

			}

		}

		@Override
		public void onEvent(SimpleEvent event) {

			// Compares exact classes, so subclasses of FlowErrorEvent are ignored.
			if (event.getClass().equals(FlowErrorEvent.class)) {

				FlowErrorEvent e = (FlowErrorEvent) event;
				if (e.getNode() == FlowNodeView.this.getNode()) {

					FlowNodeView.this.updateTab();

				}

			}

		}

	}

	/**
	 * Holds the three run actions under string keys. updateState touches only RUN_SELECTED; RUN
	 * and RUN_CLEAR stay enabled.
	 */
	protected class ViewActions extends Actions {

		public static final String RUN = "RUN";
		public static final String RUN_CLEAR = "RUN_CLEAR";
		public static final String RUN_SELECTED = "RUN_SELECTED";

		public ViewActions() {

			put(RUN, new Run());
			put(RUN_CLEAR, new RunClear());
			put(RUN_SELECTED, new RunSelected());

		}

		public void updateState() {

			get(RUN_SELECTED).setEnabled(!FlowNodeView.this.getNode().getModel().isDisabled());

		}

		private class Run extends LoggableAction {

			public Run() {

				putValue(NAME, Messages.getString("Action.run_flow"));
				putValue(SMALL_ICON, Icons.getIcon("16/go.png"));

			}

			/**
			 * Runs the node with no second node and the run-node option. With no flow model it
			 * does nothing. A failure is logged and shown in an error dialog over the main frame.
			 */
			@Override
			public void action(ActionEvent e) {

				try {

					Optional<FlowModel> flowModel = FlowNodeView.this.getFlowModel();
					if (flowModel.isPresent()) {

						flowModel.get().getExecutor().runNode(FlowNodeView.this.getNode(), null, FlowRunOption.createRunNodeOption());

					}

				} catch (OperationFailedException e2) {

					LOGGER.log(Level.SEVERE, "Failed to run flow.", e2);
					UIUtility.showErrorDialog(Rflow.mainFrame(), e2.getMessage());

				}

			}

		}

		private class RunClear extends LoggableAction {

			public RunClear() {

				putValue(NAME, Messages.getString("Action.run_clear"));
				putValue(SMALL_ICON, Icons.getOverlaidIcon(Icons.getIcon("16/go.png"), "16/asterisk_yellow.png", 8, 0, 0));

			}

			/**
			 * Same as Run but uses the clear-and-run option.
			 */
			@Override
			public void action(ActionEvent e) {

				try {

					Optional<FlowModel> flowModel = FlowNodeView.this.getFlowModel();
					if (flowModel.isPresent()) {

						flowModel.get().getExecutor().runNode(FlowNodeView.this.getNode(), null, FlowRunOption.createClearAndRunNodeOption());

					}

				} catch (OperationFailedException e2) {

					LOGGER.log(Level.SEVERE, "Failed to run flow.", e2);
					UIUtility.showErrorDialog(Rflow.mainFrame(), e2.getMessage());

				}

			}

		}

		private class RunSelected extends LoggableAction {

			public RunSelected() {

				putValue(NAME, Messages.getString("Action.run_node"));
				putValue(SMALL_ICON, Icons.getIcon("16/resultset_next.png"));

			}

			/**
			 * Unlike Run, this passes the view's node as both the first and the second argument of
			 * runNode, with the run-selected option built from false.
			 */
			@Override
			public void action(ActionEvent e) {

				try {

					Optional<FlowModel> flowModel = FlowNodeView.this.getFlowModel();
					if (flowModel.isPresent()) {

						flowModel.get().getExecutor().runNode(FlowNodeView.this.getNode(), FlowNodeView.this.getNode(), FlowRunOption.createRunSelectedNodeOption(false));

					}

				} catch (OperationFailedException e2) {

					LOGGER.log(Level.SEVERE, "Failed to run node.", e2);
					UIUtility.showErrorDialog(Rflow.mainFrame(), e2.getMessage());

				}

			}

		}

	}

}

/*
 * Previews an R plot operation by running its script through .backgroundPlot and drawing the
 * result in an embedded graphics device view. createCommand builds that call from the sample count
 * and the current canvas size. PreviewHandler registers as a GD handler while the command runs, so
 * openGraphicDevice creates or reuses the GDView inside its panel. When the command finishes, the
 * handler unregisters and unloads the view. Undo is unavailable and applying the last run does
 * nothing.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandListener;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.history.HistoryManager;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.ui.app.base.AbstractPreviewView;
import com.cysalix.rflow.ui.app.base.Preview;
import com.cysalix.rflow.ui.app.r.gd.GD;
import com.cysalix.rflow.ui.app.r.gd.GDHandler;
import com.cysalix.rflow.ui.app.r.gd.GDView;
import com.cysalix.rflow.ui.common.component.Refreshable;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class RPlotPreviewView extends RPreviewView {
	private PreviewHandler previewHandler;

	public RPlotPreviewView(ValueMap model, WidgetNode settings) {
		this((ROperation)model, settings);
	}

	public RPlotPreviewView(ROperation model, WidgetNode settings) {
		super(model, settings);
		// Creating the handler installs its panel as the preview and moves the toolbar into that
		// panel.
		previewHandler = new PreviewHandler();
		
		setRefreshDelay(100);
	}
	
	@Override
	protected JToolBar createToolBar() {
		return new JToolBar(JToolBar.VERTICAL);
	}

	@Override
	public boolean supportsRunResultView() {
		return true;
	}

	@Override
	public void run() {
		// The preview is run first. The NodeModelTask built afterward is only recorded in history
		// in development mode.
		prepareRun();
		
		runInPreview();
		
		NodeModelTask task = new NodeModelTask(new FlowRunOption(), new UINodeModel(getModel().copy()));
		
		if (Rflow.isDevel()) HistoryManager.getInstance().add(task);
	}

	@Override
	protected void configureToolBar() {
		autoRefresh = createAutoRefreshButton();
		
		toolBar.setFloatable(false);
		// The refresh button is added only when the widget node enables REFRESH_BUTTON.
		if (getWidgetNode().getProperty(Preview.REFRESH_BUTTON)) {
			toolBar.add(new JButton(getActionMap().get("ACTION_REFRESH")));
		}
		toolBar.add(autoRefresh);
		toolBar.add(new AbstractPreviewView.PreviewSettingsPanel());
	}

	@Override
	protected void doApplyLastRun() {
		//何もしない
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public void undo() {
	}

	@Override
	protected Command createCommand(String condition, PreviewOption dataset) throws Exception {
		Operation operation = getModel().copy();
		operation.setPreviewOption(dataset);
		
		String rScript = operation.getRScript(false, true, dataset);
		
		if (rScript == null) {
			throw new Exception();
		}
		
		ArgsList args = new ArgsList();
		// The braced script is the unnamed first argument. sample is added only for a positive
		// number, and width and height only once a GD view exists to report its canvas size.
		args.add("", "{" + rScript + "}");
		if (dataset.getNumber() > 0) {
			args.add("sample", Long.toString(dataset.getNumber()));
		}
		if (previewHandler.gdView != null) {
			Dimension canvasSize = previewHandler.gdView.getCanvasSize();
			args.add("width", Integer.toString(canvasSize.width));
			args.add("height", Integer.toString(canvasSize.height));
		}
		
		rScript = RUtility.function(".backgroundPlot", args);
		// The noDebug wrapping is applied only when the preview option is enabled.
		if (dataset.isEnabled()) {
			rScript = R.client().noDebug(rScript);			
		}
	
		Command command = new BasicCommand(rScript);
		command.addCommandListener(previewHandler);

		return command;
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		previewHandler.unloadGDView();
	}

	private class PreviewHandler implements CommandListener, GDHandler, Refreshable {
		private JPanel panel;
		private GDView gdView;

		public PreviewHandler() {
			panel = new JPanel(new BorderLayout());
			panel.add(toolBar, BorderLayout.EAST);
			setPreview(panel);
		}
		
		private void unloadGDView() {
			if (gdView != null) gdView.unloadView();
		}

		@Override
		public GDView openGraphicDevice(RInterface rflow, int width, int height) {
			// The GDView is built once, with resizing allowed only while there is no error
			// message, and is reloaded on every device open.
			if (gdView == null) {
				gdView = new RflowGDView(rflow, new Dimension(width, height), true);
				gdView.setRefreshable(this);
				gdView.setCloseParentView(false);
				gdView.setResizeTest(view -> getErrorMessage() == null);
				panel.add(gdView, BorderLayout.CENTER);
				panel.revalidate();
			}
			gdView.loadView();
			return gdView;
		}

		@Override
		public void commandStart(Command command) {
			// Registering for the command's duration routes device opens to this handler;
			// commandFinished unregisters it and unloads the view on the UI thread.
			GD.addGDHandler(this);
		}

		@Override
		public void commandFinished(Command command) {
			GD.removeGDHandler(this);
			UIUtility.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					unloadGDView();
				}
			});
		}

		@Override
		public void commandCanceled(Command command) {
		}

		@Override
		public void errorOccurred(Command command) {
		}

		@Override
		public void commandDiscarded(Command command) {
		}
		
		@Override
		public void refresh() {
			// With no result task, or only a preview task, the preview is refreshed; otherwise the
			// full run is repeated.
			Task resultTask = getResultTask();
			if (resultTask == null || resultTask.isPreview()) {
				RPlotPreviewView.this.refresh();
			} else {
				RPlotPreviewView.this.run();
			}
		}
	}
}

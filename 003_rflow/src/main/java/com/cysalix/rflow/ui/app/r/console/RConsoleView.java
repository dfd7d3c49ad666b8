/*
 * Connects a console view to the R receiver and the flow tools around it. Typed commands are
 * flagged to ignore and check errors, then either queued as immediate tasks or passed to the base
 * console. When a running flow node fails, a dialog lets the user stop, ignore, ignore every later
 * error, or debug. Shared state is the `ignoreAll` flag, which the pack listener clears at the end
 * of every command pack. The class also shows tray notices for long commands and for debug mode,
 * swaps the cancel icon on busy changes, and follows settings for buffering and code font.
 */
package com.cysalix.rflow.ui.app.r.console;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RSupport;
import com.cysalix.rflow.core.app.r.console.BusyListener;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandBuildFailedException;
import com.cysalix.rflow.core.app.r.console.CommandListener;
import com.cysalix.rflow.core.app.r.console.CommandPack;
import com.cysalix.rflow.core.app.r.console.CommandPackListener;
import com.cysalix.rflow.core.app.r.console.CommandUtility;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.feature.backup.BackupThread;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.core.task.RCommandTask;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.ShapeIconFactory;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.flow.FlowExecutor;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.ActiveViewEvent;
import com.cysalix.rflow.ui.view.ActiveViewEventHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class RConsoleView extends RConsoleComponent 
                               implements ValueChangeEventHandler{
	
	private static final int CANCEL_OPTION     = 0;
	private static final int IGNORE_OPTION     = 1;
	private static final int IGNORE_ALL_OPTION = 2;
	private static final int DEBUG_OPTION      = 3;


	private ConsoleActions consoleActions;
	/**
	 * Set by the "ignore all" choice so that `errorOccured` returns false without asking; cleared
	 * whenever a command pack finishes or is canceled.
	 */
	private boolean ignoreAll;
	private FileEditManager resourceManager;
	private View view;
	
	
	/**
	 * Reads the buffer setting before registering for setting events; later changes to it arrive
	 * through `valueChanged`. The console actions are bound to the input field only while it has
	 * focus.
	 */
	public RConsoleView(FileEditManager resourceManager){
		super();
		this.resourceManager = resourceManager;
		
		EventManager manager = EventManager.getInstance();
		manager.registerEventHandler(ActiveViewEvent.class, new ActiveViewListener());
		
		getReceiver().addCommandPackListener(new ConsoleCommandPackListener());

		useBuffer = Rflow.settings().getValue(Settings.USE_CONSOLE_BUFFER).booleanValue();
		Rflow.settings().addEventHandler(this);
		
		consoleActions = new ConsoleActions();
		consoleActions.installActions(input, false, JComponent.WHEN_FOCUSED);
		addBusyListener(consoleActions);
	}
	
	/**
	 * Built once on first call, and the same instance is returned afterwards. `ActiveViewListener`
	 * compares against it by calling this method.
	 */
	public View getView(){
		if(view == null){
			view = new View();
			view.setTitle(Messages.getString("View.console"));
			view.add(getComponent(), BorderLayout.CENTER );
			view.add(createToolBar(), BorderLayout.NORTH  );
		}
		return view;
	}
	
	private JToolBar createToolBar(){
		// Toolbar buttons are made non-focusable, so clicking Cancel or the drop-down does not
		// take keyboard focus from the input field.
		JToolBar toolBar = new JToolBar(){
			@Override
			protected JButton createActionComponent(Action a) {
				JButton button = super.createActionComponent(a);
				button.setFocusable(false);
				return button;
			}
			
		};
		toolBar.setFloatable(false);
		toolBar.add(consoleActions.get(ConsoleActions.Cancel.class));
		// The drop-down, which offers an R restart, is added only when the R client is not
		// embedded.
		if(! R.client().isEmbedded()){
			toolBar.add(consoleActions.get(ConsoleActions.DropDown.class));
		}
		return toolBar;
	}

	/**
	 * Every console command is flagged to ignore errors, check for errors and not recover. When
	 * the console is not waiting for input and `forceRun` is set, the command runs as an immediate
	 * `RCommandTask` that focuses its result. Otherwise the base class handles it.
	 */
	protected void passCommandToReceiver(Command command, boolean forceRun){
		command.setIgnoreError(true);
		command.setCheckError(true);
		command.setNoRecover(true);
		if(! isBusyWaitingForInput() && forceRun){
			FlowRunOption runOption = FlowRunOption.createRunImmediatelyOption()
													.setFocusResult(true);
			TaskQueue.getInstance().addTask(new RCommandTask(runOption, command));
		}else{
			super.passCommandToReceiver(command, forceRun);
		}
	}
	
	protected void addCommandListener(Command command){
		command.addCommandListener(CommandUtility.objectUpdateListener(R.client()));
		// The tray notifier is attached only when the console is not waiting for input and the
		// platform is not Mac. The object update listener is attached in every case.
		if(! isBusyWaitingForInput() && ! Platform.isMac()){
			command.addCommandListener(new TrayNotifyCommandListener());
		}		
	}
	
	protected void handleCommandBuildFailedException(CommandBuildFailedException ex){
		UIUtility.showErrorDialog(Rflow.mainFrame(), ex.getMessage());
	}


	/**
	 * Shows the error dialog on the event thread and keeps the chosen index. Options are added in
	 * the order Stop, Ignore, Ignore all, Debug, so each index equals the matching *_OPTION
	 * constant. Debug (3) exists only in browse mode.
	 */
	private class ErrorOptionAction implements Runnable{
		
		private FlowNode errorNode;
		private boolean isBrowse;
		private int option = CANCEL_OPTION;
		
		public ErrorOptionAction(FlowNode errorNode, boolean isBrowse){
			this.errorNode = errorNode;
			this.isBrowse = isBrowse;
		}

		public int getOption() {
			return option;
		}

		@Override
		public void run(){
			JOptionPane pane = new JOptionPane(
					Messages.getString("Message.node_name") + " : " + errorNode.getTitle()	+ "\n" + 
					Messages.getString("Message.error_occurred"),
					JOptionPane.ERROR_MESSAGE);
			List<String> options = new ArrayList<String>();
			options.add(Messages.getString("Button.stop"));
			options.add(Messages.getString("Button.ignore"));
			options.add(Messages.getString("Button.ignore_all"));
			if(isBrowse){
				options.add(Messages.getString("Button.debug"));
			}			
			pane.setOptions(options.toArray(new String[0]));
			JDialog dialog = pane.createDialog(Rflow.getInstance().getMainFrame(), Messages.getString("Error.title.error"));
				
			dialog.setVisible(true);
			dialog.dispose();
			Object selectedValue = pane.getValue();
			// Closing the dialog leaves a null value, which counts as Stop. Any other value is
			// turned into an index by finding its button label in `options`.
			if(selectedValue == null){
				option = CANCEL_OPTION;
			}else{
				for(option = 0; option  < options.size(); option++){
					if(options.get(option).equals(selectedValue)) break;
				}
			}
		}
	}
	
	@Override
	protected boolean errorOccured(){
		// With "ignore all" active, errors pass without a dialog until the current pack ends.
		if(ignoreAll) return false;
		
		boolean isBrowse = browse;
		FlowNode who = null;
		// Looks for an executing node whose model is not an open subflow. The `break` leaves only
		// the inner loop, so a node found in a later model replaces one found earlier. If no node
		// is executing, there is no dialog and the method returns false.
		for(FlowModel model : resourceManager.getFlowModels()){
			FlowState state = model.getState();
			for(FlowNode node : state.getExecutingNode()){
				if(! node.getModel().isOpenSubflow()){
					who = node;
					break;
				}
			}			
		}
		if(who == null) return false;
		
		ErrorOptionAction errorOptionAction = new ErrorOptionAction(who, isBrowse); 
		// If the wait is interrupted or the dialog throws, `option` stays at its initial
		// CANCEL_OPTION, so the run is canceled.
		try {
			UIUtility.invokeAndWait(errorOptionAction);
		} catch (InvocationTargetException e) {
		} catch (InterruptedException e) {
		}
		
		int option = errorOptionAction.getOption();
		boolean setError = true;
		// Stop cancels the run, Ignore carries on, and Ignore all also sets `ignoreAll`. Debug
		// cancels the pending commands and the task queue without marking an error.
		switch(option){
		case CANCEL_OPTION:
			cancel(true);
			break;
		case IGNORE_OPTION:
			//NOP
			break;
		case IGNORE_ALL_OPTION:
			ignoreAll = true;
			break;
		case DEBUG_OPTION:
			setError = false;
			cancelCommands();
			TaskQueue.getInstance().cancel();
			break;
		}
		// Returns true only for Debug in browse mode; every other choice returns false.
		if(isBrowse && setError == false){
			return true;
		}
		return false;
	}

	
	public void valueChanged(ValueChangeEvent e){
		// Flushes with the old mode still in force so any text already buffered is written before
		// `useBuffer` changes. A change to either code font setting updates the output font and
		// reapplies the styles to output and input.
		if(Settings.USE_CONSOLE_BUFFER.equals(e.getKey())){
			flushBuffer();
			useBuffer = Rflow.settings().getValue(Settings.USE_CONSOLE_BUFFER).booleanValue();
		}else if(Settings.CODE_FONT_FAMILY.equals(e.getKey()) || Settings.CODE_FONT_SIZE.equals(e.getKey())){
			output.setFont(FontSupport.getCodeFont());
			updateStyles();
		}
	}
	
	private void updateStyles(){
		output.updateStyles();
		FontSupport.setCodeFont(input);
	}
	
	
	public void browseStateChanged(int state, boolean canPasteFlow){
		super.browseStateChanged(state, canPasteFlow);
		// Any non-zero browse state counts as entering debug mode. The TrayMessageDebug action,
		// whose body is empty, is run just before the tray balloon appears. Nothing happens when
		// the system has no tray icon.
		if(state != 0){
			TrayIcon tray = Rflow.getInstance().getTrayIcon();
			if(tray != null){
				consoleActions.doAction(ConsoleActions.TrayMessageDebug.class);
				tray.displayMessage("R AnalyticFlow", Messages.getString("Flow.entering_debug_mode"),
									TrayIcon.MessageType.INFO);
			}
		}		
	} 
	
	/**
	 * Measures each command from `commandStart` to `commandFinished` and shows a tray notice only
	 * when it ran longer than CONSOLE_NOTIFY_TIME. Canceled and failed commands never notify.
	 */
	private class TrayNotifyCommandListener implements CommandListener{
		
		private long startTime;
		
		public void commandCanceled(Command command){
		}

		public void commandDiscarded(Command command) {}

		public void commandFinished(Command command){
			done();
		}

		public void commandStart(Command command){
			startTime = System.currentTimeMillis();
		}
		
		public void errorOccurred(Command command){}
		
		
		private void done(){
			TrayIcon tray = Rflow.getInstance().getTrayIcon();
			if(tray == null) return;
			
			long endTime = System.currentTimeMillis();
			Number second = Rflow.settings().getValue(Settings.CONSOLE_NOTIFY_TIME);
			// The setting value is compared directly with elapsed milliseconds. For example, with
			// a value of 5000, a command that took 7000 ms shows the notice and one that took 3000
			// ms does not.
			if((endTime - startTime) > second.longValue()){
				consoleActions.doAction(ConsoleActions.TrayMessage.class);
				tray.displayMessage("R AnalyticFlow", FlowExecutor.doneMesssage(startTime, endTime),
									TrayIcon.MessageType.INFO);
			}
		}
	}
	
	/**
	 * Clearing `ignoreAll` on finish and on cancel keeps "ignore all" limited to a single pack. A
	 * finished pack also starts a backup when a backup thread exists.
	 */
	private class ConsoleCommandPackListener implements CommandPackListener{
		
		public void commandCanceled(CommandPack pack){
			ignoreAll = false;
		}
		
		public void commandDiscarded(CommandPack pack){}

		public void commandFinished(CommandPack pack){
			ignoreAll = false;
			Rflow rflow = Rflow.getInstance();
			BackupThread backupThread = rflow.getBackupThread();
			if(backupThread != null){
				backupThread.doBackup();
			}
		}
		
		public void commandPending(CommandPack pack){}
		
		public void commandStart(CommandPack pack){}

		public void errorOccurred(CommandPack pack){}
	}
	
	/**
	 * Holds the console's actions and, as a busy listener, swaps the Cancel icon. The normal stop
	 * icon shows while busy; when idle, a disabled icon is shown, chosen by whether R supports
	 * cancelling input.
	 */
	private class ConsoleActions extends Actions implements BusyListener{
		
		private Icon cancelEnabled;
		private Icon cancelDisabled;
		private Icon cancelDisabled2;
		
		public ConsoleActions(){
			super();
			
			put(new TrayMessage());
			put(new TrayMessageDebug());
			put(new NewNode());
			put(new Cancel());
			put(new DropDown());
			this.cancelEnabled = Icons.getIcon("16/stop.png");
			// The two idle icons come from different sources: one is made by the look-and-feel,
			// the other is a gray-filtered copy of the stop image. Cancel starts with the
			// look-and-feel one until the first busy change.
			this.cancelDisabled = UIManager.getLookAndFeel().getDisabledSelectedIcon(null, cancelEnabled);
			this.cancelDisabled2 = new ImageIcon(GrayFilter.createDisabledImage(Icons.getImage("16/stop.png")));
			
			get(Cancel.class).putValue(Action.SMALL_ICON, cancelDisabled);
		}

		private class TrayMessage extends LoggableAction{
			public void action(ActionEvent ev){
			}
		}

		private class TrayMessageDebug extends LoggableAction{
			public void action(ActionEvent ev){
			}
		}
		
		/**
		 * Enter with the menu key mask turns the input text into a new free node in the active
		 * flow viewer. With no active viewer it returns at once and leaves the input untouched.
		 */
		private class NewNode extends LoggableAction{
			public NewNode(){
				KeyStroke accel = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, UIUtility.MENU_KEY_MASK);
				putValue(Action.ACCELERATOR_KEY, accel);
			}
			
			public void action(ActionEvent ev){
				FlowViewer viewer = Rflow.mainView().getActiveFlowViewer();
				if(viewer == null){
					return;
				}
				
				String command = input.getText().trim();
				input.setText(""); //入力エリアから削除しておく

				String humanCommand;
				boolean isHistory = false;
				// Empty input only reuses history when the history cursor is past the last entry.
				// A reused entry is not added to history again, which avoids a duplicate.
				if(command.length() < 1 && histPos == commandHistory.size()){
					// empty input at the end of the history reuses the last entry
					humanCommand = commandHistory.get(histPos - 1);
					isHistory = true;
				}else{
					humanCommand = command;
				}
				FlowNode node = new FlowNode(new FreeNodeModel(humanCommand));
				viewer.addNode(node, null, true);				

				if(! isHistory){
					addToHistory(humanCommand);
				}
			}
		}
		
		private class Cancel extends LoggableAction{
			
			public Cancel(){
				putValue(Action.SHORT_DESCRIPTION, Messages.getString("Action.interrupt_r"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/stop.png"));
			}
			
			public void action(ActionEvent ev){
				// `stop(false)` here interrupts R from the toolbar.
				stop(false);
			}
		}
		
		private class DropDown extends LoggableAction{
			
			public DropDown(){
				Icon dropDownIcon = ShapeIconFactory.create(3, 8, Color.DARK_GRAY);
				putValue(Action.SMALL_ICON, dropDownIcon);
				putValue(Action.LARGE_ICON_KEY, dropDownIcon);
			}
			
			/**
			 * Opens a popup with the application's R_RESTART action just below the clicked button,
			 * at x 0 and y equal to the button's height.
			 */
			public void action(ActionEvent ev){
				Component source = (Component)ev.getSource();
				JPopupMenu menu = new JPopupMenu();
				menu.add(Rflow.getInstance().getActions().get("R_RESTART"));
				
				int y = source.getHeight();
				menu.show(source, 0, y);			
			}

		}

		public void busyStateChanged(int state){
			Icon icon;
			if(isBusy()){
				icon = cancelEnabled;
			}else{
				if(RSupport.supportsInputCancel()){
					icon = cancelDisabled;					
				}else{
					icon = cancelDisabled2;
				}
			}
			get(Cancel.class).putValue(Action.SMALL_ICON, icon);
		}
	}
	
	private class ActiveViewListener implements ActiveViewEventHandler{
		
		public void activeViewChanged(ActiveViewEvent ev){
			// Reacts only when the console view itself becomes active. Focus is requested later on
			// the event thread so it lands after the activation has been processed.
			if(ev.getActiveView() == null || ! ev.getActiveView().equals(getView())) return;
			
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					input.requestFocusInWindow();
				}
			});
		}
	}
}

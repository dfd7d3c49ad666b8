/*
 * Builds and owns the application's Swing actions, keyed by ActionKey, and places them in the menu
 * bar and tool bar. File, search, stop, directory, preferences, help and about actions are inner
 * classes here; editing, node creation, run and window actions come from a
 * FlowViewer.ViewerActionManager that is retargeted whenever the active viewer changes. Item,
 * active-viewer and busy callbacks all lead to updateActionState, which recomputes enabled flags
 * and run labels from the active viewer's picked vertices and the notBusy flag. Saving runs from
 * save or save_as into save_internal, and askSave guards every operation that would discard
 * unsaved work.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.console.BusyListener;
import com.cysalix.rflow.console.Command;
import com.cysalix.rflow.exception.ReadException;
import com.cysalix.rflow.flow.FlowExecuter;
import com.cysalix.rflow.flow.FlowSetting;
import com.cysalix.rflow.flow.FlowUtil;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.FlowViewer.ViewerActionKey;
import com.cysalix.rflow.flow.GraphReader;
import com.cysalix.rflow.flow.GraphWriter;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.io.ElementReader;
import com.cysalix.rflow.io.ElementWriter;
import com.cysalix.rflow.io.FlowDataReader;
import com.cysalix.rflow.io.FlowDataWriter;
import com.cysalix.rflow.object.ObjectBrowser;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.AboutDialog;
import com.cysalix.rflow.tool.DirectoryChooser;
import com.cysalix.rflow.tool.FlowSettingDialog;
import com.cysalix.rflow.tool.RflowFileFilterFactory;
import com.cysalix.rflow.tool.RflowOptionPane;
import com.cysalix.rflow.tool.SearchDialog;
import com.cysalix.rflow.util.AbstractActionManager;
import com.cysalix.rflow.util.ExtensionUtility;
import com.cysalix.rflow.util.FileChooserUtility;
import com.cysalix.rflow.util.PropertiesUtility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.undo.UndoManager;

import org.rosuda.JRI.REXP;

/**
 * The constructor and updateActionState call setEnabled directly on getAction results, so every
 * key they touch needs an action registered in the constructor.
 */
public class ActionManager extends AbstractActionManager<ActionManager.ActionKey> implements
		ItemListener, ActiveViewerListener, BusyListener {

	private final Rflow rflow;
	/**
	 * Created once for rflow.viewer; setViewer retargets this same instance, so the Action objects
	 * stored under the shared keys, and already placed in menus, stay the same objects.
	 */
	private FlowViewer.ViewerActionManager viewerActionManager;

	public enum ActionKey {
		NEW,
		OPEN,
		SAVE,
		SAVE_AS,
		FLOW_OPTION,
		IMPORT_SOURCE,
		EXIT,

		UNDO,
		REDO,
		CUT,
		COPY,
		PASTE,
		FIND,
		COPY_SCRIPT,
		CONSOLE_WINDOW,

		NEW_NODE,
		NEW_FREE_NODE,
		CREATE_SUBFLOW_NODE,
		CREATE_IF_NODE,
		CREATE_FOR_NODE,
		CREATE_WHILE_NODE,
		CREATE_REPEAT_NODE,
		CREATE_FUNCTION_NODE,
		EDIT_NODE,
		REMOVE_NODE,
		SELECT_ALL,
		RUN,
		RUN_CLEAR,
		RUN_SELECTED,
		STOP,

		CHANGE_DIRECTORY,
		PREFERENCES,
		MINIMIZE_WINDOWS,
		CLOSE_ALL_WINDOWS,
		HELP,
		ABOUT,

		TEST_ACTION;

		public static final String SELECTED_KEY = "selected_key";
	}

	/**
	 * False while the last busyStateChanged call carried a non-zero value; starts true so actions
	 * can be enabled before any busy report arrives.
	 */
	private boolean notBusy = true;

	/**
	 * Registers as an active-viewer listener, fills the key-to-action map, then disables the
	 * selection-, undo- and run-dependent actions, because nothing is picked and nothing can be
	 * undone yet.
	 */
	ActionManager(Rflow rFlow) {
		rflow = rFlow;
		rflow.addActiveViewerListener(this);
		viewerActionManager = new FlowViewer.ViewerActionManager(rflow.viewer);

		putAction(ActionKey.NEW, new NewAction());
		putAction(ActionKey.OPEN, new OpenAction());
		putAction(ActionKey.SAVE, new SaveAction());
		putAction(ActionKey.SAVE_AS, new SaveAsAction());
		putAction(ActionKey.FLOW_OPTION, new FlowOptionAction());
		putAction(ActionKey.IMPORT_SOURCE, new ImportSourceAction());
		putAction(ActionKey.EXIT, new ExitAction());
		// Keys from here on that use viewerActionManager.getAction store the viewer manager's own
		// Action instances, so their behaviour lives there, not in this class.
		putAction(ActionKey.UNDO, viewerActionManager.getAction(ViewerActionKey.UNDO));
		putAction(ActionKey.REDO, viewerActionManager.getAction(ViewerActionKey.REDO));
		putAction(ActionKey.CUT, viewerActionManager.getAction(ViewerActionKey.CUT));
		putAction(ActionKey.COPY, viewerActionManager.getAction(ViewerActionKey.COPY));
		putAction(ActionKey.PASTE, viewerActionManager.getAction(ViewerActionKey.PASTE));
		putAction(ActionKey.FIND, new FindAction());
		putAction(ActionKey.COPY_SCRIPT, viewerActionManager.getAction(ViewerActionKey.COPY_SCRIPT));

		putAction(ActionKey.NEW_NODE, viewerActionManager.getAction(ViewerActionKey.NEW_NODE));
		putAction(ActionKey.NEW_FREE_NODE, viewerActionManager.getAction(ViewerActionKey.NEW_FREE_NODE));
		putAction(ActionKey.CREATE_SUBFLOW_NODE, viewerActionManager.getAction(ViewerActionKey.CREATE_SUBFLOW_NODE));
		putAction(ActionKey.CREATE_FUNCTION_NODE, viewerActionManager.getAction(ViewerActionKey.CREATE_FUNCTION_NODE));
		putAction(ActionKey.CREATE_IF_NODE, viewerActionManager.getAction(ViewerActionKey.CREATE_IF_NODE));
		putAction(ActionKey.CREATE_FOR_NODE, viewerActionManager.getAction(ViewerActionKey.CREATE_FOR_NODE));
		putAction(ActionKey.CREATE_WHILE_NODE, viewerActionManager.getAction(ViewerActionKey.CREATE_WHILE_NODE));
		putAction(ActionKey.CREATE_REPEAT_NODE, viewerActionManager.getAction(ViewerActionKey.CREATE_REPEAT_NODE));
		putAction(ActionKey.EDIT_NODE, viewerActionManager.getAction(ViewerActionKey.EDIT_NODE));
		putAction(ActionKey.REMOVE_NODE, viewerActionManager.getAction(ViewerActionKey.REMOVE_NODE));

		putAction(ActionKey.SELECT_ALL, viewerActionManager.getAction(ViewerActionKey.SELECT_ALL));

		putAction(ActionKey.RUN, viewerActionManager.getAction(ViewerActionKey.RUN));
		putAction(ActionKey.RUN_CLEAR, viewerActionManager.getAction(ViewerActionKey.RUN_CLEAR));
		putAction(ActionKey.RUN_SELECTED, viewerActionManager.getAction(ViewerActionKey.RUN_SELECTED));
		putAction(ActionKey.STOP, new StopAction());
		putAction(ActionKey.CHANGE_DIRECTORY, new ChangeDirAction());
		putAction(ActionKey.PREFERENCES, new PreferencesAction());
		putAction(ActionKey.MINIMIZE_WINDOWS, viewerActionManager.getAction(ViewerActionKey.MINIMIZE_WINDOWS));
		putAction(ActionKey.CLOSE_ALL_WINDOWS, viewerActionManager.getAction(ViewerActionKey.CLOSE_ALL_WINDOWS));
		putAction(ActionKey.HELP, new HelpAction());
		putAction(ActionKey.ABOUT, new AboutAction());

		// Opens a modeless dialog owned by the main frame that holds a new ObjectBrowser, sized to
		// its preferred size by pack.
		putAction(ActionKey.TEST_ACTION, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JDialog dialog = new JDialog(rflow.frame);
				dialog.getContentPane().add(new ObjectBrowser());
				dialog.pack();
				dialog.setVisible(true);
			}
		});

		// updateActionState later re-enables the cut, copy, remove, copy-script, edit and run
		// actions, and updateUndoState re-enables undo and redo; neither method here changes
		// PASTE.
		getAction(ActionKey.UNDO).setEnabled(false);
		getAction(ActionKey.REDO).setEnabled(false);
		getAction(ActionKey.CUT).setEnabled(false);
		getAction(ActionKey.COPY).setEnabled(false);
		getAction(ActionKey.PASTE).setEnabled(false);
		getAction(ActionKey.REMOVE_NODE).setEnabled(false);
		getAction(ActionKey.COPY_SCRIPT).setEnabled(false);
		getAction(ActionKey.EDIT_NODE).setEnabled(false);
		getAction(ActionKey.RUN).setEnabled(false);
		getAction(ActionKey.RUN_CLEAR).setEnabled(false);
		getAction(ActionKey.RUN_SELECTED).setEnabled(false);
	}

	/**
	 * Each call builds a new menu bar, but its items share the registered Action objects, so
	 * enabling or renaming an action updates every menu item and tool bar button bound to it.
	 */
	JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu file = new JMenu(Messages.getString("Menu.file"));
		file.add(getAction(ActionKey.NEW));
		file.add(getAction(ActionKey.OPEN));
		file.addSeparator();
		file.add(getAction(ActionKey.SAVE));
		file.add(getAction(ActionKey.SAVE_AS));
		file.addSeparator();
		file.add(getAction(ActionKey.IMPORT_SOURCE));
		file.addSeparator();
		file.add(getAction(ActionKey.EXIT));

		JMenu edit = new JMenu(Messages.getString("Menu.edit"));
		edit.add(getAction(ActionKey.UNDO));
		edit.add(getAction(ActionKey.REDO));
		edit.addSeparator();
		edit.add(getAction(ActionKey.CUT));
		edit.add(getAction(ActionKey.COPY));
		edit.add(getAction(ActionKey.PASTE));
		edit.addSeparator();
		edit.add(getAction(ActionKey.REMOVE_NODE));
		edit.add(getAction(ActionKey.SELECT_ALL));
		edit.addSeparator();
		edit.add(getAction(ActionKey.FIND));
		edit.addSeparator();
		edit.add(getAction(ActionKey.COPY_SCRIPT));

		JMenu node = new JMenu(Messages.getString("Menu.node"));
		node.add(getAction(ActionKey.EDIT_NODE));
		node.addSeparator();
		node.add(getAction(ActionKey.NEW_NODE));
		node.add(getAction(ActionKey.NEW_FREE_NODE));
		node.addSeparator();
		node.add(getAction(ActionKey.CREATE_SUBFLOW_NODE));
		// The five control-structure and function creators go into a nested submenu of the Node
		// menu rather than the Node menu itself.
		JMenu special = new JMenu(Messages.getString("Menu.create_special_box"));
		special.add(getAction(ActionKey.CREATE_FUNCTION_NODE));
		special.add(getAction(ActionKey.CREATE_IF_NODE));
		special.add(getAction(ActionKey.CREATE_FOR_NODE));
		special.add(getAction(ActionKey.CREATE_WHILE_NODE));
		special.add(getAction(ActionKey.CREATE_REPEAT_NODE));
		node.add(special);

		JMenu exec = new JMenu(Messages.getString("Menu.run"));
		exec.add(getAction(ActionKey.RUN));
		exec.add(getAction(ActionKey.RUN_CLEAR));
		exec.add(getAction(ActionKey.RUN_SELECTED));
		exec.add(getAction(ActionKey.STOP));

		JMenu option = new JMenu(Messages.getString("Menu.option"));
		option.add(getAction(ActionKey.CHANGE_DIRECTORY));
		option.add(getAction(ActionKey.FLOW_OPTION));
		option.addSeparator();
		option.add(getAction(ActionKey.PREFERENCES));

		JMenu window = new JMenu(Messages.getString("Menu.window"));
		window.add(getAction(ActionKey.MINIMIZE_WINDOWS));
		window.add(getAction(ActionKey.CLOSE_ALL_WINDOWS));

		JMenu help = new JMenu(Messages.getString("Menu.help"));
		help.add(getAction(ActionKey.HELP));
		help.add(getAction(ActionKey.ABOUT));

		menuBar.add(file);
		menuBar.add(edit);
		menuBar.add(node);
		menuBar.add(exec);
		menuBar.add(option);
		menuBar.add(window);
		menuBar.add(help);

		return menuBar;
	}

	/**
	 * A fixed, non-floating bar reusing the same Action instances as the menus, so its buttons
	 * enable and disable together with the menu items.
	 */
	JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		toolBar.add(getAction(ActionKey.NEW));
		toolBar.add(getAction(ActionKey.SAVE));
		toolBar.addSeparator();
		toolBar.add(getAction(ActionKey.RUN));
		toolBar.add(getAction(ActionKey.STOP));

		return toolBar;
	}

	/**
	 * Only retargets the borrowed actions; it does not refresh enabled state, which is why
	 * activeViewerChanged follows it with both update methods.
	 */
	void setViewer(FlowViewer viewer) {
		viewerActionManager.setViewer(viewer);
	}

	/**
	 * Any item event triggers a full recompute; the event itself is not inspected.
	 */
	public void itemStateChanged(ItemEvent e) {
		updateActionState();
	}

	public void activeViewerChanged(FlowViewer activeViewer) {
		setViewer(activeViewer);
		updateActionState();
		updateUndoState();
	}

	/**
	 * Zero means idle and any other value means busy. For example, which = 2 sets notBusy to
	 * false, enables STOP, and updateActionState then disables run, import, change-directory and
	 * copy-script.
	 */
	public void busyStateChanged(int which) {
		notBusy = (which == 0);

		getAction(ActionKey.STOP).setEnabled(!notBusy);

		updateActionState();
	}

	/**
	 * Reads the active viewer without a null check, so it needs one. With 0 picked vertices: cut,
	 * copy, remove, edit, copy-script, run and run-clear are off; with 1 picked: cut, copy, remove
	 * and edit are on, and copy-script needs idle; with 2 picked: cut, copy and remove are on,
	 * edit and run are off.
	 */
	public void updateActionState() {
		FlowViewer viewer = rflow.getActiveViewer();

		getAction(ActionKey.IMPORT_SOURCE).setEnabled(notBusy);
		getAction(ActionKey.CHANGE_DIRECTORY).setEnabled(notBusy);

		boolean isSelection = (viewer.getPickedState().getPickedVertices().size() > 0);

		getAction(ActionKey.CUT).setEnabled(isSelection);
		getAction(ActionKey.COPY).setEnabled(isSelection);
		getAction(ActionKey.REMOVE_NODE).setEnabled(isSelection);

		boolean singleSelection = (isSelection && (viewer.getPickedState().getPickedVertices().size() == 1));
		// Copy-script also requires the idle state, while edit-node depends only on the selection.
		getAction(ActionKey.COPY_SCRIPT).setEnabled(singleSelection && notBusy);
		getAction(ActionKey.EDIT_NODE).setEnabled(singleSelection);

		boolean canExec = false;
		boolean isCache = false;
		// The cache scan runs only for a single executable node; it walks the node list returned
		// by FlowUtil.getStream and stops at the first node whose cache data exists and is valid.
		if (singleSelection) {
			FlowNode node = (FlowNode) viewer.getPickedState().getPickedVertices().iterator().next();
			canExec = viewer.isExecutable(node);
			if (canExec) {
				List<FlowNode> flow = FlowUtil.getStream(node, true, false);
				for (FlowNode fn : flow) {
					if (fn.isCacheData() && fn.getCacheData().isValid()) {
						isCache = true;
						break;
					}
				}
			}
		}
		getAction(ActionKey.RUN).setEnabled(canExec && notBusy);
		getAction(ActionKey.RUN_CLEAR).setEnabled(canExec && notBusy);
		// Run-selected ignores the single-selection rule and passes the whole picked set to
		// FlowExecuter to decide.
		getAction(ActionKey.RUN_SELECTED).setEnabled(notBusy && FlowExecuter.isSelectionExectuable(viewer.getPickedState().getPickedVertices()));

		// Both labels are rebuilt from their base messages on every call, so the cache notice is
		// appended once when isCache is true and removed again when it turns false, never stacking
		// across calls.
		String runClearName = Messages.getString("Action.run_clear");
		if (isCache) runClearName += Messages.getString("Action.cache_notice");
		getAction(ActionKey.RUN_CLEAR).putValue(Action.NAME, runClearName);
		String runName = Messages.getString("Action.run");
		if (isCache) runName += Messages.getString("Action.cache_notice");
		getAction(ActionKey.RUN).putValue(Action.NAME, runName);
	}

	/**
	 * Enabled flags follow canUndo and canRedo, and the action names are replaced by the manager's
	 * presentation names, so the menu labels describe the edit that would be undone or redone.
	 */
	public void updateUndoState() {
		UndoManager undoManager = rflow.getActiveViewer().getUndoManager();

		getAction(ActionKey.UNDO).setEnabled(undoManager.canUndo());
		getAction(ActionKey.REDO).setEnabled(undoManager.canRedo());

		getAction(ActionKey.UNDO).putValue(Action.NAME, undoManager.getUndoPresentationName());
		getAction(ActionKey.REDO).putValue(Action.NAME, undoManager.getRedoPresentationName());
	}

	/**
	 * A null file returns silently. The old working file and flow folder are captured before init
	 * replaces them; a ReadException or IOException shows its own message, anything else shows the
	 * generic read error, and on every failure the old folder is left untouched.
	 */
	public void open(File file, boolean clearObject) {
		if (file == null) return;
		try {
			File oldFile = rflow.getWorkingFile();
			File oldFlowFolder = rflow.getFlowDir();

			FlowDataReader reader = new FlowDataReader();
			// Sized from rflow.viewer, the main viewer, not from the active viewer.
			GraphReader graphReader = new GraphReader(rflow.frame, rflow.viewer.getSize());

			// The reader fills graphReader, whose settings, layout and state then seed init
			// together with the file's parent directory.
			reader.read(file, new ElementReader[]{graphReader});
			rflow.init(clearObject, file, graphReader.getFlowSettings(), file.getParentFile(), graphReader.getViewLayout(), graphReader.getFlowState());
			
			// Cleanup runs only after a successful init, and only when a different file was open
			// before, so reopening the same file keeps its flow folder.
			if (oldFile != null && !oldFile.equals(file)) FlowFolderSupport.cleanFlowDir(rflow.fileControl, oldFlowFolder);
			
		} catch (ReadException e1) {
			if (Rflow.DEBUG>0) e1.printStackTrace();
			JOptionPane.showMessageDialog(rflow.frame, e1.getMessage(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return;
		} catch (IOException e1) {
			if (Rflow.DEBUG>0) e1.printStackTrace();
			JOptionPane.showMessageDialog(rflow.frame, e1.getMessage(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return;
		} catch (Exception e1) {
			if (Rflow.DEBUG>0) e1.printStackTrace();
			JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.read"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
	}

	/**
	 * A flow with no working file goes through the save-as chooser; otherwise it writes over the
	 * working file. False means cancelled or failed, which askSave passes on to its caller.
	 */
	private boolean save() {
		File file = rflow.getWorkingFile();
		if (file == null) {
			return save_as();
		} else {
			return save_internal(file);
		}
	}

	/**
	 * The chooser starts in Prefs.WORKING_DIRECTORY and offers only the flow file filter; a null
	 * choice makes save_internal return false.
	 */
	private boolean save_as() {
		FileFilter[] filters = {
				RflowFileFilterFactory.createRflowFileFilter()
		};
		File file = FileChooserUtility.chooseSaveFile(Messages.getString("Message.save"), Prefs.WORKING_DIRECTORY, filters, rflow.frame);
		return save_internal(file);
	}

	/**
	 * The backup thread stays paused for the whole save and is restarted in finally, including on
	 * the cancel return inside the switch. The flow is written first, and only then are the
	 * working file, caches, marker file and folders updated, so a write failure leaves the working
	 * file unchanged.
	 */
	private boolean save_internal(File file) {
		if (file == null) return false;
		rflow.backupThread.pause();
		try {
			// Example: working file a.rflow and chosen b.rflow that already exists gives save_as
			// true and save_as_overwrite true; choosing a.rflow again gives both false.
			boolean save_as = rflow.getWorkingFile() == null || !file.equals(rflow.getWorkingFile());
			boolean save_as_overwrite = save_as && file.exists();

			boolean copyAdditionalData = true;
			// Asks only when saving to a new location from a flow that is not new and has
			// additional data. Yes copies the caches, No drops them, and cancelling or closing the
			// dialog aborts the save with false.
			if (save_as &&
					!rflow.isNewFlow() &&
					FlowFolderSupport.isAdditionalData(rflow.viewer.getPickedState())) {

				int ret = JOptionPane.showConfirmDialog(rflow.frame,
					Messages.getString("Message.ask_copy_caches"),
					Messages.getString("Message.confirm"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
				switch (ret) {
				case JOptionPane.YES_OPTION:
					copyAdditionalData = true;
					break;
				case JOptionPane.NO_OPTION:
					copyAdditionalData = false;
					break;
				default:
					return false;
				}
			}

			// The temp directory is read before setNewFolder runs, and is later handed to
			// saveCaches and then deleted.
			File temp = rflow.getTempDir();
			if (save_as) FlowFolderSupport.setNewFolder(rflow.getFlowSetting(), file, save_as_overwrite);

			// Captured before setWorkingFile replaces them; saveCaches and the final folder
			// cleanup both need the previous location.
			File oldFile = rflow.getWorkingFile();
			File oldFlowFolder = rflow.getFlowDir();
			// The writer receives copies of the layout and setting rather than the live objects.
			ElementWriter[] elementWriters = {new GraphWriter(
					rflow.viewer.getViewLayout().fullCopy(),
					rflow.getFlowSetting().copy()
			)};
			new FlowDataWriter().write(file, elementWriters);

			rflow.setWorkingFile(file);
			
			if (copyAdditionalData) rflow.viewer.getCacheHandler().saveCaches(oldFile, file, temp);
			
			//Add filename file
			if (rflow.getFlowDir().exists()) {
				// A marker file named FILE_ plus the saved file's name with its extension removed
				// is created in the flow folder when it does not exist yet.
				File fileNameFile = new File(rflow.getFlowDir(), "FILE_"+ExtensionUtility.removeExtension(file.getName()));
				if (!fileNameFile.exists()) {
					fileNameFile.createNewFile();
				}
			}

			// After a No answer the caches are cleared instead of being carried to the new file.
			if (!copyAdditionalData) rflow.viewer.getCacheHandler().clearAllCache();

			rflow.fileControl.delete_file(temp, false);
			
			rflow.viewer.getCacheHandler().cleanCaches();
			
			// Mirrors open: the old flow folder is removed only when the file actually changed.
			if (oldFile != null && !oldFile.equals(file)) FlowFolderSupport.cleanFlowDir(rflow.fileControl, oldFlowFolder);
			
			// The dirty flag is cleared only after every earlier step succeeded; any exception
			// skips it, so the flow stays marked unsaved.
			rflow.setWorkingDirectory(file.getParentFile());
			
			rflow.setDirty(false);
			rflow.updateFolderlog();
		} catch (IOException e1) {
			if (Rflow.DEBUG>0) e1.printStackTrace();
			JOptionPane.showMessageDialog(rflow.frame, e1.getMessage(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (Exception e) {
			if (Rflow.DEBUG>0) e.printStackTrace();
			JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.save"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		} finally {
			rflow.backupThread.restart();
		}

		return true;
	}

	/**
	 * Returns true when the caller may go on. While busy, the user must confirm the interrupt and
	 * stop is called. A clean flow then passes without a prompt; Yes proceeds only if the save
	 * succeeds, No discards the changes, and Cancel or closing the dialog aborts.
	 */
	public boolean askSave() {
		if (Rflow.isBusy()) {
			int ret = JOptionPane.showConfirmDialog(rflow.frame, Messages.getString("Message.comfirm_interrupt"), Messages.getString("Message.comfirm"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (ret != JOptionPane.OK_OPTION) return false;
			stop();
		}

		if (!rflow.isDirty()) return true;

		int ret = RflowOptionPane.showConfirmDialog(rflow.frame, Messages.getString("Message.confirm_save"), Messages.getString("Message.confirm"), JOptionPane.QUESTION_MESSAGE);
		switch (ret) {
		case JOptionPane.YES_OPTION:
			return save();
		case JOptionPane.NO_OPTION:
			return true;
		case JOptionPane.CANCEL_OPTION:
		default:
			return false;
		}
	}
	
	/**
	 * Starts from Prefs.WORKING_DIRECTORY and replaces it with R's getwd, converted from UTF-8 to
	 * the locale charset and to system separators, whenever the evaluation returns a value.
	 */
	void changeDirectory() {
		File currentDir = Prefs.WORKING_DIRECTORY;

		REXP wdEXP = RCommand.silentIdleEval(
				"ifelse(Encoding(getwd())==\"UTF-8\", iconv(getwd(), \"UTF-8\", localeToCharset()), getwd())");
		if (wdEXP != null) currentDir = new File(Constants.replaceFileSepR2System(wdEXP.asString()));

		File ret = DirectoryChooser.chooseDirectory(rflow.frame, Messages.getString("Action.change_directory"), currentDir);
		// A cancelled chooser returns null and leaves the working directory unchanged.
		if (ret != null) rflow.setWorkingDirectory(ret);
	}

	/**
	 * Interrupts the R engine first and then cancels the console, returning the Command that the
	 * console's cancel gives back.
	 */
	public Command stop() {
		rflow.R.rniStop(0);
		return rflow.console.cancel();
	}

	private class NewAction extends AbstractAction {
		NewAction() {
			putValue(NAME, Messages.getString("Action.new"));
			putValue(SMALL_ICON, FileResource.ACTION_NEW);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Constants.MENU_KEY_MASK));
		}
		/**
		 * Resets to an empty flow only after askSave allows discarding the current one.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!askSave()) return;
			rflow.init();
		}
	}

	private class OpenAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.open"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Constants.MENU_KEY_MASK));
		}
		/**
		 * askSave runs before the chooser, so a user may save the current flow and then still
		 * cancel the open. The file is opened with clearObject true.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!askSave()) return;

			FileFilter[] filters = {RflowFileFilterFactory.createRflowFileFilter()};
			File file = FileChooserUtility.chooseOpenFile(Messages.getString("Action.open"), Prefs.WORKING_DIRECTORY, filters, rflow.frame);
			if (file == null) return;

			open(file, true);
		}
	}

	private class SaveAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.save"));
			putValue(SMALL_ICON, FileResource.ACTION_SAVE);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, Constants.MENU_KEY_MASK));
		}
		public void actionPerformed(ActionEvent e) {
			save();
		}
	}

	private class SaveAsAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.save_as"));
		}
		public void actionPerformed(ActionEvent e) {
			save_as();
		}
	}

	private class FlowOptionAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.file_option"));
		}
		public void actionPerformed(ActionEvent e) {
			// A null result from the dialog leaves the flow setting unchanged.
			FlowSetting setting = FlowSettingDialog.showSettingDialog(rflow.frame, rflow.getFlowSetting());
			if (setting != null) rflow.setFlowSetting(setting);
		}
	}

	private class ImportSourceAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.import.source"));
		}
		/**
		 * The import happens before init, so a cancelled or failed import keeps the current flow;
		 * a successful one resets the flow and adds the imported layout into the fresh viewer.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!askSave()) return;
			ViewLayout layout = RflowUtil.importSource(rflow.frame);
			if (layout == null) return;
			rflow.init();

			rflow.viewer.addSubLayout(layout, null);
		}
	}

	private class ExitAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.exit"));
		}
		public void actionPerformed(ActionEvent e) {
			rflow.quit();
		}
	}

	/**
	 * The dialog is created once on first use and reused afterwards, so it is centred on the frame
	 * only when it is created.
	 */
	private class FindAction extends AbstractAction {
		private SearchDialog dialog;

		{
			putValue(NAME, Messages.getString("Action.find"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Constants.MENU_KEY_MASK));
		}
		public void actionPerformed(ActionEvent e) {
			if (dialog == null) {
				dialog = new SearchDialog(rflow.frame, rflow);
				dialog.setLocationRelativeTo(rflow.frame);
			}

			dialog.setVisible(true);
		}
	}

	private class StopAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.stop"));
			putValue(SMALL_ICON, FileResource.ACTION_STOP);
			// Escape with no modifier triggers stop.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		}
		public void actionPerformed(ActionEvent e) {
			stop();
		}
	}

	private class ChangeDirAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.change_directory"));
		}
		public void actionPerformed(ActionEvent e) {
			changeDirectory();
		}
	}

	private class PreferencesAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.preferences"));
		}

		/**
		 * The new settings are written to the settings file first and applied to the live
		 * Rflow.setting only if that write succeeds, so a write failure changes neither.
		 */
		public void actionPerformed(ActionEvent e) {
			Setting setting = SettingDialog.showSettingDialog(rflow.frame, Rflow.setting, false);
			if (setting != null) {
				try {
					PropertiesUtility.store(setting, FileResource.SETTING_FILE);
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.write_option"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				Rflow.setting.setPropertyAll(setting);
			}
		}
	}

	private class HelpAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.help"));
		}
		public void actionPerformed(ActionEvent e) {
			// Windows platforms open the compiled HTML help in hh.exe; every other platform loads
			// a JavaHelp set and shows it through CSH.DisplayHelpFromSource, fed with the
			// triggering event.
			switch (Platform.getPlatform()) {
			case WINDOWS:
			case WINDOWS6:
				if (!FileResource.CHTML_HELP_FILE.exists()) {
					JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.no_help"));
					break;
				}
				try {
					// pass the path as its own argument so paths with spaces survive
					Runtime.getRuntime().exec(new String[] {"hh.exe", FileResource.CHTML_HELP_FILE.getAbsolutePath()});
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.run_help"));
					ex.printStackTrace();
				}
				break;
			default:
				// A null or missing JavaHelp file gives the same no-help message as a missing
				// Windows help file.
				if (FileResource.JHELP_FILE != null && FileResource.JHELP_FILE.exists()) {
					try {
						URL url = FileResource.JHELP_FILE.toURI().toURL();
						HelpSet helpset = new HelpSet(ClassLoader.getSystemClassLoader(), url);
						HelpBroker broker = helpset.createHelpBroker();
						ActionListener helper = new CSH.DisplayHelpFromSource(broker);
						helper.actionPerformed(e);
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.run_help"));
						if (Rflow.DEBUG>0) e1.printStackTrace();
					}
				} else {
					JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.no_help"));
				}
				break;
			}
		}
	}

	private class AboutAction extends AbstractAction {
		{
			putValue(NAME, Messages.getString("Action.about"));
		}
		public void actionPerformed(ActionEvent e) {
			// A new About dialog is built for every call instead of being cached like the search
			// dialog.
			AboutDialog dialog = new AboutDialog(rflow.frame);
			dialog.setLocationRelativeTo(rflow.frame);
			dialog.setVisible(true);
		}
	}
}

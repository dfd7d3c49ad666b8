/*
 * Gathers the application's menu and toolbar actions under string keys and carries out the flow,
 * project, save and exit work they start. The constructor registers this object for node
 * breakpoint changes, active-view events and application events, then fills the inherited
 * key-to-action map. The devel-only actions go into that map only in devel mode. Busy-state and
 * breakpoint callbacks feed updateActionState, which enables or disables the stop and directory
 * actions, while active-view changes switch the save actions on and off. Paths that replace the
 * project or end the program first pass through askSave, which can interrupt R, ask each open
 * editor to save and offer to save a new project.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.BusyListener;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.base.LogManager;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.ProjectsManager;
import com.cysalix.rflow.core.base.RflowEvent;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.base.SampleEntry;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.backup.FlowBackupManager;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.core.util.CancelledSaxException;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.core.util.ReadException;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.RequestNodeModelNotifyEvent;
import com.cysalix.rflow.node.ui.OpTabPagesView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.file.FileEditViewFactory;
import com.cysalix.rflow.ui.app.file.FileUIUtility;
import com.cysalix.rflow.ui.base.AboutDialog;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.LogView;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.base.OpeningRflowFileView;
import com.cysalix.rflow.ui.base.ProjectExportView;
import com.cysalix.rflow.ui.base.ProjectImportView;
import com.cysalix.rflow.ui.base.ProjectNode;
import com.cysalix.rflow.ui.base.ProjectWizard;
import com.cysalix.rflow.ui.base.ProjectsView;
import com.cysalix.rflow.ui.base.RflowActionLogger;
import com.cysalix.rflow.ui.base.SaveProjectWizard;
import com.cysalix.rflow.ui.base.SubstanceUI;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.FileFilterFactory;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.MyFileFilter;
import com.cysalix.rflow.ui.common.component.RflowOptionPane;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.FileEvent;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesView;
import com.cysalix.rflow.ui.common.view.PagesViewFactory;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.ActiveViewEvent;
import com.cysalix.rflow.ui.view.ActiveViewEventHandler;
import com.cysalix.rflow.ui.view.BasicFileNode;
import com.cysalix.rflow.ui.view.FileEditView;
import com.cysalix.rflow.ui.view.ViewPosition;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeModel;

public class RflowActions extends Actions implements BusyListener, NodeBreakpointChangeListener, RflowEventHandler, ActiveViewEventHandler {
	private static final Logger LOGGER = Logger.getLogger(RflowActions.class.getName());
	
	/**
	 * Keys under which the constructor stores each action; callers fetch them through the
	 * inherited get. STARTER_GUIDE's stored string differs from the constant's name, so lookups
	 * must go through the constant.
	 */
	public static final String PROJECTS = "PROJECTS";
	public static final String BOOKMARK = "BOOKMARK";
	public static final String NEW_PROJECT = "NEW_PROJECT";
	public static final String NEW_FLOW = "NEW_FLOW";
	public static final String OPEN_FLOW = "OPEN_FLOW";
	public static final String SAVE_PROJECT = "SAVE_PROJECT";
	public static final String SAVE = "SAVE";
	public static final String SAVE_AS = "SAVE_AS";
	public static final String EXPORT_PROJECT = "EXPORT_PROJECT";
	public static final String IMPORT_PROJECT = "IMPORT_PROJECT";
	public static final String EXIT = "EXIT";
	public static final String CONSOLE_WINDOW = "CONSOLE_WINDOW";
	public static final String STOP = "STOP";
	public static final String R_STOP = "R_STOP";
	public static final String R_RESTART = "R_RESTART";
	public static final String CHANGE_DIRECTORY = "CHANGE_DIRECTORY";
	public static final String FOCUS_CONSOLE = "FOCUS_CONSOLE";
	public static final String PREFERENCES = "PREFERENCES";
	public static final String PROJECT_PROPERTIES = "PROJECT_PROPERTIES";
	public static final String STARTER_GUIDE = "FIRST_GUIDE";
	public static final String LOG = "LOG";
	public static final String ABOUT = "ABOUT";
	/**
	 * These two keys are filled only when Rflow.isDevel() is true, so outside devel mode they have
	 * no entry in the map.
	 */
	public static final String DEVEL_SKIN = "DEVEL_SKIN";
	public static final String DEVEL_SETTINGS_ACTION = "DEVEL_SETTINGS_ACTION";
	public static final String TEST_ACTION = "TEST_ACTION";

	private final Rflow rflow;
	/**
	 * Mirrors R's busy state as last reported to busyStateChanged. It starts true, so the
	 * directory action is usable before any busy report arrives.
	 */
	private boolean notBusy = true;

	/**
	 * Each put binds a fresh action instance to its key. The GeneralMenuAction entries also keep
	 * their own key so they can forward to the active view's action of the same key.
	 */
	public RflowActions(Rflow rflow) {
		this.rflow = rflow;

		FlowNode.addNodeBreakpointChangeListener(this);
		EventManager.getInstance().registerEventHandler(ActiveViewEvent.class, this);
		rflow.addRflowEventHandler(this);

		put(PROJECTS, new Projects());
		put(BOOKMARK, new Bookmark());
		put(NEW_PROJECT, new NewProjectAction());
		put(NEW_FLOW, new NewFlowAction());
		put(OPEN_FLOW, new OpenFlowAction());
		put(SAVE_PROJECT, new SaveProjectAction());
		put(SAVE, new SaveAction());
		put(SAVE_AS, new SaveAsAction());
		put(EXPORT_PROJECT, new ExportProject());
		put(IMPORT_PROJECT, new ImportProject());
		put(EXIT, new ExitAction());
		put(STOP, new StopAction());
		put(R_STOP, new RStopAction());
		put(R_RESTART, new RRestart());
		put(CHANGE_DIRECTORY, new ChangeDirAction());
		put(PREFERENCES, new PreferencesAction());
		put(PROJECT_PROPERTIES, new ProjectProperties());
		put(STARTER_GUIDE, new StarterGuideAction());
		put(LOG, new LogDialogAction());
		put(ABOUT, new AboutAction());
		put(FOCUS_CONSOLE, new FocusConsole());

		// The MENU_ACTION_* entries are generic. Each delegates to the active view when that view
		// supplies an action for the same key, and otherwise does nothing. The find entry is the
		// exception: it falls back to focusing the search field.
		put("MENU_ACTION_SAVE", new GeneralMenuAction(
				"MENU_ACTION_SAVE",
				Messages.getString("Action.save"),
				KeyStroke.getKeyStroke(KeyEvent.VK_S, UIUtility.MENU_KEY_MASK),
				Icons.getIcon("16/diskette.png")));
		put("MENU_ACTION_SAVE_AS", new GeneralMenuAction(
				"MENU_ACTION_SAVE_AS",
				Messages.getStringWithDots("Action.save_as"),
				null,
				null));
		put("MENU_ACTION_UNDO", new GeneralMenuAction(
				"MENU_ACTION_UNDO",
				Messages.getString("Action.undo"),
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, UIUtility.MENU_KEY_MASK),
				null));
		put("MENU_ACTION_REDO", new GeneralMenuAction(
				"MENU_ACTION_REDO",
				Messages.getString("Action.redo"),
				KeyStroke.getKeyStroke(KeyEvent.VK_Y, UIUtility.MENU_KEY_MASK),
				null));
		put("MENU_ACTION_COPY", new GeneralMenuAction(
				"MENU_ACTION_COPY",
				Messages.getString("Action.copy"),
				KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK),
				null));
		put("MENU_ACTION_CUT", new GeneralMenuAction(
				"MENU_ACTION_CUT",
				Messages.getString("Action.cut"),
				KeyStroke.getKeyStroke(KeyEvent.VK_X, UIUtility.MENU_KEY_MASK),
				null));
		put("MENU_ACTION_PASTE", new GeneralMenuAction(
				"MENU_ACTION_PASTE",
				Messages.getString("Action.paste"),
				KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtility.MENU_KEY_MASK),
				null));
		put("MENU_ACTION_FIND", new FindAction("MENU_ACTION_FIND"));

		if (Rflow.isDevel()) {
			put(DEVEL_SKIN, new SkinOptions());
			put(DEVEL_SETTINGS_ACTION, new DevelSettingsAction());
		}
	}

	/**
	 * Returns the flow model of the active main view, which may be null; NextTutorialAction checks
	 * for that case.
	 */
	private FlowModel getFlowModel() {
		return Rflow.mainView().getActiveFlowModel();
	}

	@Override
	public void busyStateChanged(int state) {
		// state 0 means R is not busy
		notBusy = (state == 0);
		updateActionState();
	}

	@Override
	public void nodeBreakpointChanged(FlowNode node, int old_breakpoint, int new_breakpoint) {
		// Any breakpoint change triggers the same refresh as a busy-state change; the node and the
		// old and new breakpoint values are not inspected.
		updateActionState();
	}

	@Override
	public void rflowWillShutdown() {
	}

	/**
	 * Runs on each project start, so export follows project switches: disabled while the started
	 * project is new, enabled otherwise.
	 */
	@Override
	public void rflowProjectDidStart() {
		get(EXPORT_PROJECT).setEnabled(!Rflow.project().isNewProject());
	}

	@Override
	public void rflowProjectWillEnd() {
	}

	/**
	 * CHANGE_DIRECTORY needs R idle. R_STOP needs R busy and, on platforms other than the Windows
	 * family, also a console that is not waiting for a command. STOP copies R_STOP's state.
	 * Example: R busy on Linux with the console waiting gives all three disabled.
	 */
	public void updateActionState() {
		get(CHANGE_DIRECTORY).setEnabled(notBusy);
		get(R_STOP).setEnabled(!notBusy && (Platform.isWindowsFamily() || !rflow.getConsole().isWaitingForCommand()));
		get(STOP).setEnabled(get(R_STOP).isEnabled());
	}

	/**
	 * Returns false without loading when askSave is cancelled. Otherwise it passes a project built
	 * from file, and saveToTemp, to loadProject and returns true.
	 */
	public boolean openProject(File file, boolean saveToTemp) {
		if (!askSave()) {
			return false;
		}
		rflow.loadProject(Project.createProject(file), saveToTemp, null);
		return true;
	}

	/**
	 * Marks the loaded project as a dirty quick-start only when openProject went ahead;
	 * saveProject clears the flag again after a successful save wizard.
	 */
	public void openSavedQuickStartProject(File file) {
		if (openProject(file, true)) {
			rflow.getProject().setDirtyQuickStart(true);
		}
	}

	/**
	 * A single file opens directly only if it exists and has a flow file name; any other single
	 * file is ignored. For several files the import dialog appears unless one of them is a
	 * non-flow file whose project home is the current project's location, in which case nothing
	 * happens.
	 */
	public void open(List<File> flowFiles) {
		if (flowFiles.size() == 1) {
			File flowFile = flowFiles.get(0);
			if (flowFile.exists() && FlowModel.isRflow(flowFile.getName())) {
				// Goes through the singleton's actions with checkProject true, so a flow from
				// outside the current project brings up the open-or-import dialog.
				Rflow.getInstance().getActions().openFlow(flowFile, false, true);
			}
		} else {
			boolean isAnotherProjectFlowFileSelected = true;
			for (File flowFile : flowFiles) {
				// The flag only moves from true to false, so after the first match the remaining
				// iterations cannot change the outcome.
				if (isAnotherProjectFlowFileSelected && !FlowModel.isRflow(flowFile.getName()) && Rflow.project().getLocation().equals(Project.getProjectHome(flowFile))) {
					isAnotherProjectFlowFileSelected = false;
				}
			}
			if (isAnotherProjectFlowFileSelected) {
				OpeningRflowFileView openingRflowFileView = new OpeningRflowFileView(true);
				// Forces the width to 800 pixels and adds 10 pixels to the preferred height before
				// wrapping the view in an OK/Cancel pane.
				openingRflowFileView.setPreferredSize(new Dimension(800, (int) openingRflowFileView.getPreferredSize().getHeight() + 10));
				JOptionPane optionPane = new JOptionPane(openingRflowFileView, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
				if (RflowOptionPane.showDialog(optionPane, Rflow.mainFrame(), Messages.getString("Message.confirm"), true) != JOptionPane.OK_OPTION) {
					return;
				}
				// Only reached on OK; the files are copied into the destination directory the
				// dialog reports.
				importFlowFiles(flowFiles, openingRflowFileView.getImportDestinationDir());
			}
		}
	}

	/**
	 * For each file: read it, copy it into dir, refresh the project tree root and register the new
	 * path with FileManager. The copied model is loaded only when exactly one file is imported.
	 * The first read or copy failure ends the loop, is logged and shown, and leaves earlier files
	 * already copied.
	 */
	private void importFlowFiles(List<File> flowFiles, File dir) {
		try {
			for (File flowFile : flowFiles) {
				FlowModel model = FlowModel.readFlowModel(flowFile, flowFile, null).copyToDir(dir);
				// The tree model can be null, and then the refresh is skipped. Otherwise
				// refreshChildrenWork and refreshChildrenDone run in that order before the tree is
				// told its structure changed.
				DefaultTreeModel treeModel = ProjectsManager.getInstance().getCurrentProjectTreeModel();
				if (treeModel != null){
					ProjectNode node = (ProjectNode) treeModel.getRoot();
					node.refreshChildrenWork();
					node.refreshChildrenDone();
					treeModel.nodeStructureChanged(node);
				}
				// The registered path is built from dir and the source file's name.
				FileManager.getInstance().addNewItem(new File(dir, flowFile.getName()));
				if (flowFiles.size() == 1) {
					rflow.loadFlow(model, true);
				}
			}
		} catch (IOException | ReadException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			UIUtility.showErrorDialog(rflow.getMainFrame(), e);
		}
	}

	/**
	 * Returns null when the file cannot be turned into a FileEdit for the view class chosen by its
	 * type. Otherwise the factory is asked for a view. A non-null view opens as a new tab in the
	 * pane at vp, at index idx, and then takes the session entry if one is given. A null view from
	 * the factory is returned as is.
	 */
	public View openFileEditView(Path file, SessionEntry sessionEntry, boolean showTab, int idx, ViewPosition vp) {
		Class<? extends FileEditView> clazz = FileEditViewFactory.getInstance().getViewClass(file);
		FileEdit fileEdit = FileEditView.toFileEdit(clazz, file);
		if (fileEdit == null) {
			return null;
		}
		FileEditView view = FileEditViewFactory.getInstance().getView(file.toFile());
		if (view != null) {
			ViewTabbedPane pane = Rflow.mainView().getTabbedPane(vp);
			pane.openView(view, ViewOpenType.OPEN_NEW, showTab, idx);
			if (sessionEntry != null) {
				view.loadSessionEntry(sessionEntry);
			}
		}
		return view;
	}

	/**
	 * Opens without the outside-project check.
	 */
	public void openFlow(File file, boolean dialog) {
		openFlow(file, dialog, false);
	}

	/**
	 * With a null file, the user picks one; cancelling returns quietly. If the file is already
	 * open, its view is brought forward, unless it has unsaved changes and the user agrees to drop
	 * them, in which case it is unloaded and read again. With checkProject and a file outside the
	 * current project, the user picks import, opening in a new empty project, or a plain open.
	 * Errors caused by a cancelled SAX parse stay silent; all others are logged and shown.
	 */
	public void openFlow(File flowFile, boolean dialog, boolean checkProject) {
		try {
			if (flowFile == null) {
				FileFilter[] filters = new FileFilter[] { FileFilterFactory.createRflowFileFilter() };
				flowFile = UIUtility.chooseOpenFile(Messages.getString("Action.open"), WorkingDirectory.getWorkingDirectory(), filters, rflow.getMainFrame());
				if (flowFile == null) {
					return;
				}
			}
			FileEditManager manager = FileEditManager.getInstance();
			// Matching is by working file, so models without one never match the chosen file.
			for (FlowModel _model : manager.getFlowModels()) {
				if (!flowFile.equals(_model.getWorkingFile())) {
					continue;
				}
				boolean reopen = false;
				if (_model.isDirty()) {
					int ans = JOptionPane.showConfirmDialog(
							rflow.getMainFrame(),
							Messages.getString("Message.reopen"),
							Messages.getString("Message.confirm"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					if (ans == JOptionPane.YES_OPTION) {
						reopen = true;
						// The dirty flag is cleared before unloading so the edits are dropped. The
						// loop then continues, and the file is read fresh further down.
						_model.setDirty(false);
						manager.unload(_model, _model);
					}
				}
				// already open and not reloaded: just bring its view to front
				if (!reopen) {
					View flowEditView = Rflow.mainView().getView(_model.getRootNode());
					if (flowEditView != null) {
						flowEditView.toFront();
					}
					return;
				}
			}
			// The dialog is skipped when the file's project home equals the current project's
			// location.
			if (checkProject && !Rflow.project().getLocation().equals(Project.getProjectHome(flowFile))) {
				OpeningRflowFileView openingRflowFileView = new OpeningRflowFileView(false);
				openingRflowFileView.setPreferredSize(new Dimension(800, (int) openingRflowFileView.getPreferredSize().getHeight() + 10));
				JOptionPane optionPane = new JOptionPane(openingRflowFileView, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
				if (RflowOptionPane.showDialog(optionPane, Rflow.mainFrame(), Messages.getString("Message.confirm"), true) != JOptionPane.OK_OPTION) {
					return;
				}
				// On import the file is copied into the chosen directory and loaded from there by
				// importFlowFiles, so the plain open below is skipped.
				if (openingRflowFileView.getType() == "import") {
					List<File> flowFiles = new ArrayList<File>();
					flowFiles.add(flowFile);
					importFlowFiles(flowFiles, openingRflowFileView.getImportDestinationDir());
					return;
				} else if (openingRflowFileView.getType() == "open_in_new_project") {
					if (!askSave()) {
						return;
					}
					rflow.loadEmptyProject(true);
					boolean ok = WorkingDirectory.setWorkingDirectory(flowFile.getParentFile());
					Rflow.project().setWorkingDirectory(flowFile.getParentFile().getAbsolutePath());
					boolean showHiddenFile = Rflow.settings().getValue(Settings.SHOW_HIDDEN_FILES);
					FileManager manager2 = FileManager.getInstance();
					manager2.add(new BasicFileNode(flowFile.getParentFile(), showHiddenFile));
					manager2.load();
					if (!ok) {
						Rflow.actions().showSettingRWorkingDirFailedMessage(false);
					}
				}
			}
			// Reads and loads the flow with the file as both source and working file and with
			// createNewFile null.
			openFlowFile(flowFile, flowFile, dialog, null, null);
			OpenRflowFile open = new OpenRflowFile();
			open.doAction();
		} catch (Exception e) {
			if (e.getCause() instanceof CancelledSaxException) {
				return;
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			UIUtility.showErrorDialog(rflow.getMainFrame(), Messages.getString("Error.read"), e);
		}
	}

	/**
	 * An action with no body of its own, run after each successful open in openFlow.
	 */
	private class OpenRflowFile extends LoggableAction {

		@Override
		public void action(ActionEvent e) {
		}

	}

	/**
	 * Reads a model from src, using workingFile (null for samples) and sampleEntry, then loads it;
	 * createNewFile is passed straight to loadFlow. Read and I/O errors propagate to the caller.
	 */
	public FlowModel openFlowFile(Object src, File workingFile, boolean doFileCheck, SampleEntry sampleEntry, Boolean createNewFile) throws ReadException, IOException {
		FlowModel flowModel = FlowModel.readFlowModel(src, workingFile, sampleEntry);
		rflow.loadFlow(flowModel, createNewFile);
		return flowModel;
	}

	/**
	 * Samples are read from the entry's file with a null working file passed in. Failures are only
	 * logged, with no dialog for the user.
	 */
	private void openSampleFlow(SampleEntry entry) {
		try {
			boolean doFileCheck = false;
			openFlowFile(entry.getFile(), null, doFileCheck, entry, false);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * A model without a working file falls back to save_as. Otherwise it saves in place, which can
	 * still turn into a save-as through the changed-on-disk prompt.
	 */
	public boolean save(FlowModel model) {
		File workingFile = model.getWorkingFile();
		if (workingFile == null) {
			return save_as(model);
		}
		return save_internal(model, workingFile);
	}

	/**
	 * The chooser starts in the project location with the flow filter preselected. A cancelled
	 * chooser yields null, which save_internal turns into false.
	 */
	public boolean save_as(FlowModel model) {
		JFileChooser chooser = new JFileChooser(Rflow.project().getLocation());
		chooser.setDialogTitle(Messages.getString("Message.save"));
		MyFileFilter filter = FileFilterFactory.createRflowFileFilter();
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		File ret = UIUtility.chooseSaveFile(chooser, rflow.getMainFrame());
		return save_internal(model, ret);
	}

	/**
	 * Steps run in this order: dispatch RequestNodeModelNotifyEvent, pause backups, decide between
	 * save and save-as, confirm an overwrite if the file changed on disk, ask about copying caches
	 * on save-as, then write, back up and broadcast a FileEvent. The finally block restarts the
	 * backup thread on every path after the pause, including early returns and errors.
	 */
	private boolean save_internal(FlowModel model, File fl) {
		if (fl == null) {
			return false;
		}
		EventManager.getInstance().dispatchEvent(RequestNodeModelNotifyEvent.getInstance());
		rflow.getBackupThread().pause();
		try {
			boolean saveAs = false;
			// Save-as means there is no current working file, or the target differs from it.
			// Example: a model stored at x.rflow saved to x.rflow is an overwrite; saved to
			// y.rflow it is a save-as.
			if (model.getWorkingFile() == null || !fl.equals(model.getWorkingFile())) {
				saveAs = true;
			}
			// overwrite
			if (!saveAs && model.hasLastModifiedChanged()) {
				String msg = Messages.format("Message.confirm_changed", fl.getName());
				JOptionPane optionPane = new JOptionPane(msg, JOptionPane.WARNING_MESSAGE);
				String saveasBtn = Messages.getStringWithDots("Action.save_as");
				String overwriteBtn = Messages.getString("ConfirmOverwrite.overwrite");
				String cancel = Messages.getString("Button.cancel");
				optionPane.setOptions(new String[] { saveasBtn, overwriteBtn, cancel });
				JDialog dialog = optionPane.createDialog(Rflow.mainFrame(), Messages.getString("Error.title.warning"));
				dialog.setVisible(true);
				dialog.dispose();
				String selectedOption = (String) optionPane.getValue();
				if (selectedOption == null) {
					return false;
				} else if (selectedOption.equals(saveasBtn)) {
					return save_as(model);
				} else if (!selectedOption.equals(overwriteBtn)) {
					return false;
				}
			}
			boolean copyFiles = true;
			// Only a save-as of an existing flow that holds flow data asks about copying caches.
			// Yes copies, No skips the copy, and Cancel or closing aborts. In every other case
			// copyFiles stays true.
			if (saveAs && !model.isNewFlow() && model.isFlowData()) {
				int ans = JOptionPane.showConfirmDialog(
						rflow.getMainFrame(),
						Messages.getString("Message.ask_copy_caches"),
						Messages.getString("Message.confirm"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				switch (ans) {
				case JOptionPane.YES_OPTION:
					copyFiles = true;
					break;
				case JOptionPane.NO_OPTION:
					copyFiles = false;
					break;
				default:
					return false;
				}
			}
			model.save(fl, copyFiles);
			// The backup and the FileEvent happen only after model.save returned without throwing.
			FlowBackupManager.saveToBackup(model, fl);
			EventManager.getInstance().dispatchEvent(new FileEvent(fl));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			UIUtility.showErrorDialog(rflow.getMainFrame(), Messages.getString("Error.save"), e);
			return false;
		} finally {
			rflow.getBackupThread().restart();
		}
	}

	/**
	 * Returns false when askSave cancels; otherwise the wizard's success decides. The wizard is
	 * shown at width 600 with height 0.
	 */
	public boolean newProject() {
		if (!askSave()) {
			return false;
		}
		ProjectWizard wizard = new ProjectWizard();
		wizard.showDialog(rflow.getMainFrame(), Messages.getString("Action.new_project"), true, new Dimension(600, 0));
		return wizard.isSucceeded();
	}

	/**
	 * The quick-start dirty flag is cleared only when the wizard succeeds, and the wizard's result
	 * is returned either way.
	 */
	private boolean saveProject() {
		SaveProjectWizard wizard = new SaveProjectWizard(rflow.getProject());
		wizard.showDialog(Rflow.mainFrame(), Messages.getString("Action.save_project"), true, new Dimension(600, 0));
		if (wizard.isSucceeded()) {
			rflow.getProject().setDirtyQuickStart(false);
		}
		return wizard.isSucceeded();
	}

	/**
	 * Three checks run in order, and each can cancel with false. First, interrupt a busy R after
	 * confirmation. Second, ask each open editor to save. Third, for a new project with changes,
	 * offer to save it. In that last prompt Yes saves and cancels if saving fails, No continues,
	 * and any other answer cancels.
	 */
	public boolean askSave() {
		Project project = rflow.getProject();
		if (Rflow.getInstance().isBusy()) {
			int ans = JOptionPane.showConfirmDialog(
					rflow.getMainFrame(),
					Messages.getString("Message.confirm_interrupt"),
					Messages.getString("Message.confirm"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (ans != JOptionPane.OK_OPTION) {
				return false;
			}
			// gui is passed as true to the console's stop here.
			stop(true);
		}
		if (!askSaveEditingFiles()) {
			return false;
		}
		if (project.isNewProject() && project.checkDirty()) {
			String msg = Messages.format("Message.confirm_save_project", Messages.getString("Action.new_project"));
			switch (RflowOptionPane.showConfirmDialog(rflow.getMainFrame(), msg, Messages.getString("Message.confirm"), JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.YES_OPTION:
				if (!saveProject()) {
					return false;
				}
				break;
			case JOptionPane.NO_OPTION:
				break;
			default:
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks all views and asks each FileEditView or OpTabPagesView to save. Views whose FileEdit
	 * was already asked are skipped, so a file open in two views prompts once. The first refusal
	 * returns false. Once all views agree, every managed FileEdit is marked clean, including ones
	 * without an open view, so later checks do not prompt for them again.
	 */
	private boolean askSaveEditingFiles() {
		Set<FileEdit> checkedFes = new HashSet<FileEdit>();
		for (View view : Rflow.mainView().getAllViews()) {
			if (view instanceof FileEditView) {
				FileEditView fileView = (FileEditView) view;
				FileEdit fileEdit = fileView.getFileEdit();
				if (checkedFes.contains(fileEdit)) {
					continue;
				}
				if (!fileView.askSave(true)) {
					return false;
				}
				checkedFes.add(fileEdit);
			} else if (view instanceof OpTabPagesView) {
				OpTabPagesView opvView = (OpTabPagesView) view;
				FileEdit fileEdit = opvView.getFileEdit();
				if (checkedFes.contains(fileEdit)) {
					continue;
				}
				if (!opvView.askSave(true)) {
					return false;
				}
				checkedFes.add(fileEdit);
			}
		}
		for (FileEdit fileEdit : FileEditManager.getInstance().getFileEdits()) {
			fileEdit.setDirty(false);
		}
		return true;
	}

	/**
	 * Cancelling askSave aborts the restart; prepareRestart runs before exit.
	 */
	public void restart() {
		if (!askSave()) {
			return;
		}
		Rflow.prepareRestart();
		// exit code 2 requests a restart
		exit(2);
	}

	/**
	 * Shuts down in a fixed order: unload the project, dispatch the event, save settings, remove
	 * the tray icon, close the action logger, log handlers and log thread, and clear temp dirs.
	 * Only then does it deal with R and call System.exit with code. A settings save failure is
	 * logged and does not stop the exit.
	 */
	public void exit(int code) {
		rflow.unloadProject();

		rflow.dispatchEvent(new RflowEvent(1));
		try {
			Rflow.settings().save();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to save the settings file", e);
		}

		if (SystemTray.isSupported()) {
			SystemTray.getSystemTray().remove(rflow.getTrayIcon());
		}

		RflowActionLogger.getInstance().close();
		for (Handler handler : LogManager.getInstance().getRootLogger().getHandlers()) {
			handler.close();
		}
		rflow.getLogThread().close();
		UserFolder.clearTempDirs();

		// If R is paused in the debugger waiting for input, it is sent Q to leave the browser,
		// with a wait of up to 1000 ms. An interrupt only ends the wait early.
		if (R.console().isDebugWaitingForInput()) {
			BasicCommand command = new BasicCommand("Q");
			R.receiver().passCommand(command);
			try {
				command.waitForCommand(1000L);
			} catch (InterruptedException e) {
			}
		}
		// A non-embedded R has its session manager shut down. An embedded R is asked to quit
		// without saving only when code is 0, and is then given 5 seconds. Reaching the warning
		// means the quit did not end the process, and System.exit follows.
		if (!R.client().isEmbedded()) {
			R.sessionManager().shutdown();
		}
		if (code == 0 && R.client().isEmbedded()) {
			R.receiver().passCommand("base::q(save=\"no\")");
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
			}
			LOGGER.warning("Failed to exit with R q() command");
		}
		System.exit(code);
	}

	/**
	 * Delegates to the console. askSave passes true here, and the R stop action passes false.
	 */
	public void stop(final boolean gui) {
		rflow.getConsole().stop(gui);
	}

	/**
	 * Disables the restart action on the event thread and restarts the session. It then queues a
	 * task on the session manager that re-enables the action on the event thread, so the action
	 * stays off until that queued task runs.
	 */
	public void restartR() {
		SwingUtilities.invokeLater(() -> get(R_RESTART).setEnabled(false));
		R.sessionManager().restart(false);
		R.sessionManager().execute(() -> SwingUtilities.invokeLater(() -> get(R_RESTART).setEnabled(true)));
	}

	/**
	 * When fired, both tutorial action kinds open the entry's sample flow through openSampleFlow.
	 */
	public Action createNextTutorialAction(SampleEntry entry) {
		return new NextTutorialAction(entry);
	}

	public Action createTutorialSelectionAction(SampleEntry entry) {
		return new TutorialSelectionAction(entry);
	}

	/**
	 * The message is the base error line, then an optional guide line, then, when R reports a
	 * directory, a blank line, the directory label and the directory itself.
	 */
	public void showSettingRWorkingDirFailedMessage(boolean showGuide) {
		String wd = R.client().getWorkingDirectory();
		StringBuilder msg = new StringBuilder();
		msg.append(Messages.getString("Error.set_r_wd") + "\n");
		if (showGuide) {
			msg.append(Messages.getString("Error.set_r_wd_guide") + "\n");
		}
		if (wd != null) {
			msg.append("\n");
			msg.append(Messages.getString("Error.current_working_dir") + ":" + "\n");
			msg.append(wd);
		}
		UIUtility.showErrorDialog(Rflow.mainFrame(), msg.toString());
	}

	/**
	 * Forwards to the active view's own action for key when that view is a MenuActionProvider and
	 * returns one. Otherwise it calls defaultAction, which does nothing unless a subclass
	 * overrides it. The accelerator and icon are set only when given.
	 */
	private class GeneralMenuAction extends LoggableAction {
		private String key;

		public GeneralMenuAction(String key, String label, KeyStroke accelerator, Icon icon) {
			this.key = key;
			putValue(Action.NAME, label);
			if (accelerator != null) {
				putValue(Action.ACCELERATOR_KEY, accelerator);
			}
			if (icon != null) {
				putValue(SMALL_ICON, icon);
			}
		}

		@Override
		public void action(ActionEvent e) {
			View view = Rflow.mainView().getActiveView();
			if (view instanceof MenuActionProvider) {
				MenuActionProvider provider = (MenuActionProvider) view;
				Action action = provider.getAction(key);
				if (action != null) {
					action.actionPerformed(e);
					return;
				}
			}
			defaultAction(e);
		}

		protected void defaultAction(ActionEvent e) {
		}
	}

	/**
	 * Builds a new projects dialog on every call and shows it.
	 */
	private class Projects extends LoggableAction {
		Projects() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.start_page"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/package.png"));
			putValue(LARGE_ICON_KEY, Icons.getIcon("32/package.png"));
		}

		public void action(ActionEvent e) {
			ProjectsManager manager = ProjectsManager.getInstance();
			JDialog dialog = ProjectsView.createDialog(Rflow.mainFrame(), manager);
			dialog.setVisible(true);
		}
	}

	/**
	 * Shows the same dialog as Projects, but for a saved project the current location is first
	 * added as a bookmark. The cast relies on the dialog's first content component being the
	 * ProjectsView.
	 */
	private class Bookmark extends LoggableAction {
		Bookmark() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.bookmark"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/star.png"));
			putValue(LARGE_ICON_KEY, Icons.getIcon("32/star.png"));
		}

		public void action(ActionEvent e) {
			ProjectsManager manager = ProjectsManager.getInstance();
			JDialog dialog = ProjectsView.createDialog(Rflow.mainFrame(), manager);
			if (!Rflow.project().isNewProject()) {
				ProjectsView panel = (ProjectsView) dialog.getContentPane().getComponent(0);
				panel.addBookmark(Rflow.project().getLocation().getAbsolutePath());
			}
			dialog.setVisible(true);
		}
	}

	private class NewProjectAction extends LoggableAction {
		NewProjectAction() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.new_project"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/page_white.png"));
		}

		public void action(ActionEvent e) {
			newProject();
		}
	}

	private class NewFlowAction extends LoggableAction {
		NewFlowAction() {
			putValue(Action.NAME, Messages.getString("Action.new_flow"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/page_white.png"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, UIUtility.MENU_KEY_MASK));
		}

		public void action(ActionEvent e) {
			rflow.loadEmptyFlow(false);
		}
	}

	private class OpenFlowAction extends LoggableAction {
		OpenFlowAction() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.open_flow"));
		}

		public void action(ActionEvent e) {
			openFlow(null, true);
		}
	}

	/**
	 * Does nothing for a project that is already saved. Only a new project goes through the save
	 * wizard, and the wizard's result is ignored here.
	 */
	private class SaveProjectAction extends LoggableAction {
		SaveProjectAction() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.save_project"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/diskette.png"));
			putValue(LARGE_ICON_KEY, Icons.getIcon("32/diskette.png"));
		}

		public void action(ActionEvent e) {
			if (!rflow.getProject().isNewProject()) {
				return;
			}
			saveProject();
		}
	}

	/**
	 * Saves the active file edit view in place; activeViewChanged keeps this action disabled while
	 * no file edit is active.
	 */
	private class SaveAction extends LoggableAction {
		SaveAction() {
			putValue(Action.NAME, Messages.getString("Action.save"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/diskette.png"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, UIUtility.MENU_KEY_MASK));
		}

		public void action(ActionEvent e) {
			FileEditView view = Rflow.mainView().getActiveFileEditView();
			if (view != null) {
				view.save(false);
			}
		}
	}

	/**
	 * Same as SaveAction, but save(true) asks the view for a save-as.
	 */
	private class SaveAsAction extends LoggableAction {
		SaveAsAction() {
			putValue(Action.NAME, Messages.getString("Action.save_as") + "...");
		}

		public void action(ActionEvent e) {
			FileEditView view = Rflow.mainView().getActiveFileEditView();
			if (view != null) {
				view.save(true);
			}
		}
	}

	private class ExportProject extends LoggableAction {
		ExportProject() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.export"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/saved_exports.png"));
		}

		public void action(ActionEvent e) {
			ProjectExportView.showExportDialog(Rflow.mainFrame(), Rflow.project());
		}
	}

	/**
	 * Shows the import dialog at 600 by 285.
	 */
	public boolean importProject() {
		ProjectImportView importView = new ProjectImportView();
		importView.showDialog(rflow.getMainFrame(), Messages.getString("Action.import_project"), true, new Dimension(600, 285));
		// RESULT_OK means the import dialog was confirmed.
		return importView.getResult() == PagesView.RESULT_OK;
	}

	private class ImportProject extends LoggableAction {
		ImportProject() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.import"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/saved_imports.png"));
		}

		public void action(ActionEvent e) {
			if (!askSave()) {
				return;
			}
			importProject();
		}
	}

	/**
	 * Passes code 0 to exit, which is the only code that makes exit ask an embedded R to quit.
	 */
	private class ExitAction extends LoggableAction {
		ExitAction() {
			putValue(Action.NAME, Messages.format("Action.exit_app", "R AnalyticFlow"));
		}

		public void action(ActionEvent e) {
			if (!askSave()) {
				return;
			}
			exit(0);
		}
	}

	/**
	 * When the active view supplies no find action, the search field is focused instead.
	 */
	private class FindAction extends GeneralMenuAction {
		FindAction(String key) {
			super(
					key,
					Messages.getString("Action.find_replace"),
					KeyStroke.getKeyStroke(KeyEvent.VK_F, UIUtility.MENU_KEY_MASK),
					null);
		}

		@Override
		protected void defaultAction(ActionEvent e) {
			Rflow.mainView().getSearchExplorer().requestFocusOnSearchField();
		}
	}

	/**
	 * Cancels the TaskQueue rather than interrupting R. updateActionState enables it together with
	 * R_STOP.
	 */
	private class StopAction extends LoggableAction {
		StopAction() {
			putValue(Action.NAME, Messages.getString("Action.stop"));
			putValue(Action.SMALL_ICON, FileResource.getIcon("img/action/stop.png"));
		}

		public void action(ActionEvent e) {
			TaskQueue.getInstance().cancel();
		}
	}

	/**
	 * Escape with no modifiers triggers an R interrupt through stop(false).
	 */
	private class RStopAction extends LoggableAction {
		RStopAction() {
			putValue(Action.NAME, Messages.getString("Action.interrupt_r"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/stop.png"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		}

		public void action(ActionEvent e) {
			stop(false);
		}
	}

	private class RRestart extends LoggableAction {
		RRestart() {
			putValue(Action.NAME, Messages.getString("Action.restart_r"));
		}

		/**
		 * Restarts R only after the warning dialog is confirmed.
		 */
		public void action(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(
					Rflow.mainFrame(),
					Messages.getString("Message.confirm_restart_r"),
					Messages.getString("Error.title.warning"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}
			restartR();
		}
	}

	/**
	 * The chooser starts at R's current directory, with separators converted, when R reports one,
	 * and at the stored working directory otherwise. If setting the chosen directory fails, the
	 * error is shown without the guide line.
	 */
	private class ChangeDirAction extends LoggableAction {
		ChangeDirAction() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.change_directory"));
		}

		public void action(ActionEvent e) {
			File dir = WorkingDirectory.getWorkingDirectory();
			final String curDir = R.client().getWorkingDirectory();
			if (curDir != null) {
				dir = new File(RUtility.replaceFileSeparatorRtoSystem(curDir));
			}
			File dirFile = UIUtility.chooseDirFx(rflow.getMainFrame(), dir);
			if (dirFile != null) {
				boolean ok = WorkingDirectory.setWorkingDirectory(dirFile);
				if (!ok) {
					showSettingRWorkingDirFailedMessage(false);
				}
			}
		}
	}

	/**
	 * Toggles focus: to the console input if it lacks focus, otherwise back to the last active
	 * view's tabbed pane, if there is one.
	 */
	private class FocusConsole extends LoggableAction {
		FocusConsole() {
			putValue(Action.NAME, Messages.getString("Action.focus_console"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0, PlatformUtility.getAltMask()));
		}

		public void action(ActionEvent e) {
			if (!rflow.getConsole().inputHasFocus()) {
				rflow.getConsole().requestFocusOnInput();
			} else {
				View view = Rflow.mainView().getLastActiveView();
				if (view != null) {
					ViewTabbedPane tabbedPane = view.getParentTabbedPane();
					if (tabbedPane != null) {
						tabbedPane.requestFocusOnView();
					}
				}
			}
		}
	}

	/**
	 * The dialog returns new Settings, or null on cancel. They are written to file first, and a
	 * write failure stops here. Only after that does checkRestartRequired compare the current
	 * settings with the new ones, before setPropertyAll overwrites them; that order matters
	 * because the comparison needs the old values.
	 */
	private class PreferencesAction extends LoggableAction {
		PreferencesAction() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.preferences"));
		}

		public void action(ActionEvent e) {
			Settings settings = SettingsDialog.showSettingsDialog(rflow.getMainFrame(), Rflow.settings(), false);
			if (settings == null) {
				return;
			}
			try {
				settings.save();
			} catch (IOException ex) {
				LOGGER.log(Level.SEVERE, "Failed to write settings file", ex);
				UIUtility.showErrorDialog(
						rflow.getMainFrame(),
						Messages.getString("Error.write_option"), ex);
				return;
			}
			boolean showDialog = Rflow.settings().checkRestartRequired(settings);
			Rflow.settings().setPropertyAll(settings);
			if (showDialog) {
				if (JOptionPane.showConfirmDialog(rflow.getMainFrame(), Messages.getString("Message.confirm_prefs_restart"),
						Messages.getString("Action.preferences"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					restart();
				}
			}
		}
	}

	/**
	 * Edits a copy, so Cancel leaves the live settings untouched. On OK the values are copied back
	 * and stored, with a store failure only logged, and the change event is dispatched either way.
	 */
	private class DevelSettingsAction extends LoggableAction {
		DevelSettingsAction() {
			putValue(Action.NAME, "Devel Settings...");
		}

		public void action(ActionEvent e) {
			DevelSettings settings = Rflow.develSettings();
			DevelSettings settings2 = (DevelSettings) settings.copy();
			Component comp = WidgetFactory.getInstance().create(settings2);
			Page page = new Page();
			page.add(comp);
			PagesView view = PagesViewFactory.createOkCancelView(page);
			view.showDialog(Rflow.mainFrame(), "Devel Settings", true, null);
			if (view.getResult() != PagesView.RESULT_OK) {
				return;
			}
			settings.putValues(settings2);
			try {
				settings.store();
			} catch (IOException ex2) {
				LOGGER.log(Level.SEVERE, ex2.getMessage(), ex2);
			}
			settings.dispatchEvent();
		}
	}

	private class ProjectProperties extends LoggableAction {

		public ProjectProperties() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.properties"));
		}

		public void action(ActionEvent e) {
			// Shows the name, the project location under a fixed key, the encoding and the newline
			// setting. On OK the edited values go back into the project and the project file is
			// saved; a save failure is only logged.
			StrKey pathKS = StrKey.builder("path", Messages.getString("Project.location"))
					.setFixed(true)
					.build();
			WidgetNode namespace = new PanelWidgetNode()
					.addKeys(
							Project.KEY_NAME,
							pathKS,
							Project.ENCODING,
							Project.NEWLINE);
			ValueMap valueMap = rflow.getProject().getProjectProperties();
			valueMap.putValue(pathKS, rflow.getProject().getLocation().getAbsolutePath());
			Component comp = WidgetFactory.getInstance().create(valueMap, namespace);
			int ret = JOptionPane.showConfirmDialog(
					Rflow.mainFrame(),
					comp,
					Messages.getString("Project.properties"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
			if (ret != JOptionPane.OK_OPTION) {
				return;
			}
			rflow.getProject().putValues(valueMap);
			try {
				rflow.getProject().saveProjectFile();
			} catch (IOException e2) {
				LOGGER.log(Level.SEVERE, e2.getMessage(), e2);
			}
		}
	}

	private class StarterGuideAction extends LoggableAction {

		public StarterGuideAction() {
			putValue(Action.NAME, Messages.getString("Action.starter_guide"));
		}

		public void action(ActionEvent e) {
			Path starterGuide = FileResource.getStarterGuide();
			FileUIUtility.openFileWithSystemEditor(Rflow.mainFrame(), starterGuide.toFile());
		}
	}

	/**
	 * The log view and its dialog are built on first use and reused afterwards. Closing only hides
	 * the dialog, so the same instance reappears next time.
	 */
	private class LogDialogAction extends LoggableAction {
		private JDialog dialog;
		private LogView logView;

		public LogDialogAction() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.applog"));
		}

		public void action(ActionEvent e) {
			if (logView == null) {
				logView = new LogView();
				logView.install();
				dialog = new JDialog(rflow.getMainFrame(), logView.getTitle());
				dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				dialog.add(logView);
				dialog.setSize(800, 400);
				dialog.setLocationRelativeTo(null);
			}
			dialog.setVisible(true);
		}
	}

	private class AboutAction extends LoggableAction {
		AboutAction() {
			putValue(Action.NAME, Messages.getStringWithDots("Action.about"));
		}

		@Override
		public void action(ActionEvent e) {
			AboutDialog.show(rflow.getMainFrame());
		}
	}

	/**
	 * Keeps the entry to open when fired. A non-null entry's key path is also stored under
	 * logparameter.
	 */
	private abstract class TutorialAction extends LoggableAction {
		private SampleEntry entry;

		public TutorialAction(SampleEntry entry) {
			this.entry = entry;
			if (entry != null) {
				putValue("logparameter", entry.getPathToKey());
			}
		}

		@Override
		public void action(ActionEvent e) {
			openSampleFlow(entry);
		}
	}

	private class TutorialSelectionAction extends TutorialAction {

		public TutorialSelectionAction(SampleEntry entry) {
			super(entry);
			putValue(NAME, entry.getName());
		}

	}

	/**
	 * Disabled when there is no next entry. When fired, it does nothing if no flow is active;
	 * otherwise it unloads the active flow and then opens the entry.
	 */
	private class NextTutorialAction extends TutorialAction {

		public NextTutorialAction(SampleEntry entry) {
			super(entry);
			putValue(NAME, Messages.getString("Action.next_tutorial"));
			setEnabled(entry != null);
		}

		@Override
		public void action(ActionEvent e) {
			FileEditManager manager = FileEditManager.getInstance();
			FlowModel flowModel = getFlowModel();
			if (flowModel == null) {
				return;
			}
			manager.unload(flowModel, flowModel);
			super.action(e);
		}
	}

	private class SkinOptions extends LoggableAction {
		public SkinOptions() {
			putValue(NAME, "Skin...");
		}

		@Override
		public void action(ActionEvent e) {
			SubstanceUI.getInstance().showSkinOptionsDialog();
		}
	}

	/**
	 * Save and Save As are switched only when the active file edit changed, and are enabled
	 * exactly when one is active.
	 */
	@Override
	public void activeViewChanged(ActiveViewEvent event) {
		if (event.isActiveFileEditChanged()) {
			boolean enabled = (event.getActiveFileEdit() != null);
			get(SAVE).setEnabled(enabled);
			get(SAVE_AS).setEnabled(enabled);
		}
	}

}

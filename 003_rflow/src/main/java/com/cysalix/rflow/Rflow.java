package com.cysalix.rflow;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RSupport;
import com.cysalix.rflow.core.app.r.base.RSupport.RInitException;
import com.cysalix.rflow.core.base.ClassRef;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.base.LocaleSettings;
import com.cysalix.rflow.core.base.LogManager;
import com.cysalix.rflow.core.base.LogThread;
import com.cysalix.rflow.core.base.MemoryMonitor;
import com.cysalix.rflow.core.base.OldSettings;
import com.cysalix.rflow.core.base.PluginManager;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.RflowEvent;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.UpdateChecker;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.feature.backup.BackupThread;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.core.util.ReadException;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.console.RConsoleView;
import com.cysalix.rflow.ui.base.Bar;
import com.cysalix.rflow.ui.base.MainFrame;
import com.cysalix.rflow.ui.base.RflowUI;
import com.cysalix.rflow.ui.base.WindowSizeSetEvent;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.PropertiesUtility;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.MainView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The application: holds the settings, the main window, the console and the current project.
 * The instance is created without any UI or R, so a launcher may read the settings first; main
 * runs the start-up.
 */
public class Rflow implements RflowEventHandler {
	private static final Logger LOGGER = Logger.getLogger(Rflow.class.getName());

	/**
	 * The locale of the system, taken when the class loads, before the locale settings change the
	 * default.
	 */
	public static final Locale SYSTEM_LOCALE = Locale.getDefault();

	/**
	 * Key-based settings (OldSettings.Key) read by the views that still use that API; filled from
	 * the old settings file when one exists.
	 */
	public static final OldSettings SETTINGS = OldSettings.defaultSetting();

	private static Rflow instance;

	private final Settings settings = new Settings();
	private final DevelSettings develSettings = new DevelSettings();
	private final EventSupport<RflowEvent, RflowEventHandler> eventSupport = new EventSupport<>();

	/**
	 * The dummy project (no location) stands while no project is loaded.
	 */
	private Project project = Project.createEmptyProject();
	private MainFrame mainFrame;
	private MainView mainView;
	private RflowActions actions;
	private RConsoleView console;
	private TrayIcon trayIcon;
	private BackupThread backupThread;
	private LogThread logThread;

	public static synchronized Rflow getInstance() {
		if (instance == null) {
			instance = new Rflow();
		}
		return instance;
	}

	private Rflow() {
	}

	public static Settings settings() {
		return getInstance().getSettings();
	}

	public static DevelSettings develSettings() {
		return getInstance().getDevelSettings();
	}

	public static MainView mainView() {
		return getInstance().getMainView();
	}

	public static MainFrame mainFrame() {
		return getInstance().getMainFrame();
	}

	public static Project project() {
		return getInstance().getProject();
	}

	public static RflowActions actions() {
		return getInstance().getActions();
	}

	/**
	 * A development build holds the Devel class; only then are the devel views and actions
	 * offered.
	 */
	public static boolean isDevel() {
		try {
			Class.forName(ClassRef.DEVEL);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * The window goes away at once while the shut-down before the restart runs.
	 */
	public static void prepareRestart() {
		MainFrame frame = mainFrame();
		if (frame != null) {
			frame.setVisible(false);
		}
	}

	public Settings getSettings() {
		return settings;
	}

	public DevelSettings getDevelSettings() {
		return develSettings;
	}

	public MainView getMainView() {
		return mainView;
	}

	public MainFrame getMainFrame() {
		return mainFrame;
	}

	public Project getProject() {
		return project;
	}

	public RflowActions getActions() {
		return actions;
	}

	public RConsoleView getConsole() {
		return console;
	}

	public TrayIcon getTrayIcon() {
		return trayIcon;
	}

	public BackupThread getBackupThread() {
		return backupThread;
	}

	public LogThread getLogThread() {
		return logThread;
	}

	public File getWorkingDirectory() {
		return WorkingDirectory.getWorkingDirectory();
	}

	/**
	 * A saved project starts choosers at its folder, a new one at the default working directory.
	 */
	public File getDefaultDirForSelection() {
		if (project.isNewProject()) {
			return settings.getDefaultWorkingDir();
		}
		return project.getLocation();
	}

	public boolean isBusy() {
		return console != null && console.isBusy();
	}

	public void addRflowEventHandler(RflowEventHandler handler) {
		eventSupport.addEventHandler(handler);
	}

	public void dispatchEvent(RflowEvent event) {
		eventSupport.dispatchEvent(event);
	}

	/**
	 * Reads the settings, the devel settings and the key-based settings; a missing file leaves the
	 * defaults.
	 */
	public void loadSettings() throws IOException {
		settings.load();
		develSettings.load();
		File old = UserFolder.getOldUserSettings();
		if (old.exists()) {
			PropertiesUtility.load(SETTINGS, old);
		}
	}

	/**
	 * @param saveToTemp whether the current project is unloaded first (its session and open files
	 *        saved); false when the caller has already unloaded it
	 * @param restore true restores the project session whatever the settings say; null follows
	 *        the settings
	 */
	public void loadProject(Project project, boolean saveToTemp, Boolean restore) {
		if (saveToTemp) {
			unloadProject();
		}
		try {
			project.load();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to load project.", e);
			UIUtility.showErrorDialog(mainFrame, e);
			return;
		}
		this.project = project;
		boolean ok = WorkingDirectory.setWorkingDirectory(project.getWorkspaceDir());
		dispatchEvent(new RflowEvent(RflowEvent.PROJECT_START));
		FileEditManager.getInstance().loadProjectSession(restore);
		// a new project's files as loaded: one added or changed later asks to save it at its end
		if (project.isNewProject()) {
			project.saveFileRecord();
		}
		if (!ok) {
			actions.showSettingRWorkingDirFailedMessage(true);
		}
	}

	public void loadEmptyProject(boolean saveToTemp) {
		loadProject(Project.createEmptyProject(), saveToTemp, null);
	}

	/**
	 * Ends the current project: its session is saved, the handlers are told, and the dummy
	 * project takes its place. Does nothing while no project is loaded.
	 */
	public void unloadProject() {
		if (project.isDummyProject()) {
			return;
		}
		if (mainView != null) {
			mainView.projectWillEnd();
		}
		dispatchEvent(new RflowEvent(RflowEvent.PROJECT_END));
		project.unload();
		project = Project.createEmptyProject();
	}

	/**
	 * Opens the flow in the flow pane. When its data folder is tagged for another flow file (the
	 * file was copied or renamed outside), createNewFile decides: true gives the flow a new empty
	 * data folder, false keeps the folder, null asks whether to copy the data to a new folder.
	 */
	public void loadFlow(FlowModel model, Boolean createNewFile) {
		if (!Boolean.FALSE.equals(createNewFile) && !model.checkDataConnection()) {
			try {
				if (createNewFile != null) {
					model.createNewDataDir();
				} else if (JOptionPane.showConfirmDialog(mainFrame,
						model.getWorkingFile().getName() + ": " + Messages.getString("Message.ask_copy_caches"),
						Messages.getString("Message.confirm"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					model.copyDataToNewDataDir();
				} else {
					model.createNewDataDir();
				}
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Failed to set the flow's data folder.", e);
			}
		}
		mainView.openViewer(model.getRootNode(), ViewOpenType.OPEN_NEW);
	}

	public void loadEmptyFlow(boolean createNewFile) {
		loadFlow(FlowModel.createEmptyFlowModel(), createNewFile);
	}

	/**
	 * Opens a flow from a recovery file into the place of the given model, marked dirty when the
	 * file holds unsaved changes. Returns false when there is no such file.
	 */
	public boolean restoreFromBackup(FlowModel model, File file, boolean dirty) throws ReadException, IOException {
		if (!file.exists()) {
			return false;
		}
		FlowModel restored = actions.openFlowFile(file, model.getWorkingFile(), false, model.getSample(), false);
		restored.setDirty(dirty);
		return true;
	}

	@Override
	public void rflowWillShutdown() {
		if (mainFrame == null) {
			return;
		}
		int state = mainFrame.getExtendedState() & Frame.MAXIMIZED_BOTH;
		settings.putValue(Settings.WINDOW_MAXIMIZED, state);
		if (state == Frame.NORMAL) {
			settings.putValue(Settings.WINDOW_SIZE, Arrays.asList(mainFrame.getWidth(), mainFrame.getHeight()));
			settings.putValue(Settings.WINDOW_LOCATION, Arrays.asList(mainFrame.getX(), mainFrame.getY()));
		}
	}

	@Override
	public void rflowProjectDidStart() {
	}

	@Override
	public void rflowProjectWillEnd() {
	}

	/**
	 * Builds the console, starts R, then builds the window, the actions and views, the background
	 * threads, and opens the given file; runs on the event thread.
	 */
	private void start(File open) {
		console = new RConsoleView(FileEditManager.getInstance());
		// The client must stand before the console view is built: its toolbar asks the client.
		R.initClient(console);
		R.sessionManager().restart(true);

		// The node toolbars: the default one, the user's and the add-ons; Bar shows them.
		OpManager.getInstance().init();
		mainFrame = new MainFrame();
		addRflowEventHandler(this);
		actions = new RflowActions(this);
		console.addBusyListener(actions);
		mainView = new MainView();
		mainView.getDefaultConsolePane().openView(console.getView());
		Bar bar = new Bar();
		if (settings.getValue(Settings.TOOLBAR_LOCATION) == Settings.POSITION_BORDER_WEST) {
			bar.setOrientation(SwingConstants.VERTICAL);
			mainFrame.add(bar, BorderLayout.WEST);
		} else {
			mainFrame.add(bar, BorderLayout.NORTH);
		}
		mainFrame.add(mainView, BorderLayout.CENTER);
		mainView.getActions().installActions(mainView, false);
		mainFrame.setJMenuBar(createMenuBar());
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				actions.get(RflowActions.EXIT).actionPerformed(new ActionEvent(mainFrame, 0, null));
			}
		});

		if (SystemTray.isSupported()) {
			try {
				trayIcon = new TrayIcon(FileResource.getIcon(FileResource.DESKTOP_16).getImage(), "R AnalyticFlow");
				SystemTray.getSystemTray().add(trayIcon);
			} catch (Exception e) {
				trayIcon = null;
				LOGGER.log(Level.WARNING, "Failed to add the tray icon.", e);
			}
		}
		if (Platform.isMac()) {
			try {
				Utility.invokeStaticMethod(ClassRef.RFLOW_MAC, "install");
			} catch (InvocationTargetException e) {
				LOGGER.log(Level.WARNING, "Failed to install Mac OS X handlers.", e);
			}
		}

		// Plugins load their views into the main view, so it must exist.
		PluginManager.getInstance().init();
		backupThread = new BackupThread(FileEditManager.getInstance());
		backupThread.start();
		logThread = new LogThread();
		logThread.start();
		if (isDevel()) {
			new MemoryMonitor().start();
		}

		restoreWindowBounds();
		mainFrame.setVisible(true);
		EventManager.getInstance().dispatchEvent(new WindowSizeSetEvent());

		if (settings.getValue(Settings.IS_AUTO_UPDATE)) {
			UpdateChecker.updateCheck();
		}
		// A file given at start is opened once R's session is ready, so that R takes its project's
		// folder. With no project loaded then, the start page is shown; closing it starts a quick project.
		R.sessionManager().execute(() -> SwingUtilities.invokeLater(() -> {
			if (open != null) {
				openFile(open);
			}
			if (project.isDummyProject()) {
				actions.get(RflowActions.PROJECTS).actionPerformed(new ActionEvent(mainFrame, 0, null));
			}
		}));
	}

	/**
	 * A project folder is loaded as project; a flow file is opened in the project that holds it,
	 * or in a quick project.
	 */
	private void openFile(File file) {
		if (!file.exists()) {
			UIUtility.showErrorDialog(mainFrame, Messages.getString("Error.file.file_not_found") + ": " + file.getAbsolutePath());
			return;
		}
		if (file.isDirectory() && Project.isProject(file)) {
			loadProject(Project.createProject(file), true, null);
		} else if (FlowModel.isRflow(file.getName())) {
			File home = Project.getProjectHome(file);
			if (home != null) {
				loadProject(Project.createProject(home), true, null);
			} else {
				loadEmptyProject(true);
			}
			actions.openFlow(file, false);
		}
	}

	private void restoreWindowBounds() {
		List<Integer> size = settings.getValue(Settings.WINDOW_SIZE);
		List<Integer> location = settings.getValue(Settings.WINDOW_LOCATION);
		if (size != null && size.size() == 2) {
			mainFrame.setSize(size.get(0), size.get(1));
		}
		if (location != null && location.size() == 2) {
			mainFrame.setLocation(location.get(0), location.get(1));
		} else {
			mainFrame.setLocationRelativeTo(null);
		}
		mainFrame.setExtendedState(settings.getValue(Settings.WINDOW_MAXIMIZED));
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(createMenu("Menu.file", RflowActions.PROJECTS, RflowActions.NEW_PROJECT, RflowActions.SAVE_PROJECT,
				null, RflowActions.NEW_FLOW, RflowActions.OPEN_FLOW, "MENU_ACTION_SAVE", "MENU_ACTION_SAVE_AS",
				null, RflowActions.IMPORT_PROJECT, RflowActions.EXPORT_PROJECT, RflowActions.PROJECT_PROPERTIES,
				null, RflowActions.EXIT));
		menuBar.add(createMenu("Menu.edit", "MENU_ACTION_UNDO", "MENU_ACTION_REDO", null, "MENU_ACTION_CUT",
				"MENU_ACTION_COPY", "MENU_ACTION_PASTE", null, "MENU_ACTION_FIND"));
		menuBar.add(createMenu("Menu.run", RflowActions.STOP, RflowActions.R_STOP, RflowActions.R_RESTART,
				null, RflowActions.CHANGE_DIRECTORY, RflowActions.FOCUS_CONSOLE));
		JMenu option = createMenu("Menu.option", RflowActions.PREFERENCES);
		if (isDevel()) {
			option.add(actions.get(RflowActions.DEVEL_SKIN));
			option.add(actions.get(RflowActions.DEVEL_SETTINGS_ACTION));
		}
		menuBar.add(option);
		menuBar.add(createMenu("Menu.help", RflowActions.STARTER_GUIDE, RflowActions.LOG, null, RflowActions.ABOUT));
		return menuBar;
	}

	/**
	 * A null key stands for a separator.
	 */
	private JMenu createMenu(String titleKey, String... keys) {
		JMenu menu = new JMenu(Messages.getString(titleKey));
		for (String key : keys) {
			if (key == null) {
				menu.addSeparator();
			} else {
				menu.add(actions.get(key));
			}
		}
		return menu;
	}

	/**
	 * Options: -userdir DIR (the user folder), -settings FILE (the settings file); any other
	 * argument is a project folder or flow file to open.
	 */
	private static File parseArguments(String[] args) {
		File open = null;
		for (int i = 0; i < args.length; i++) {
			if ("-userdir".equals(args[i]) && i + 1 < args.length) {
				UserFolder.setUserDir(args[++i]);
			} else if ("-settings".equals(args[i]) && i + 1 < args.length) {
				UserFolder.setUserSettings(args[++i]);
			} else {
				open = new File(args[i]).getAbsoluteFile();
			}
		}
		return open;
	}

	public static void main(String[] args) {
		final File open = parseArguments(args);
		// Messages follow the locale, so it is set before anything shows a text.
		LocaleSettings.initLocale();
		final Rflow rflow = getInstance();
		try {
			rflow.loadSettings();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to read settings file.", e);
		}
		// The log header holds the settings, so they are loaded first.
		LogManager.getInstance().init();

		RflowUI.initLookAndFeel();
		if (RflowUI.checkFx()) {
			RflowUI.initFx();
		}
		Settings prepared = RflowUI.prepareSetting(rflow.settings);
		if (prepared == null) {
			System.exit(0);
		}
		if (prepared != rflow.settings) {
			rflow.settings.setPropertyAll(prepared);
		}

		try {
			RSupport.init();
		} catch (RInitException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			UIUtility.showErrorDialog(null, e.getMessage());
			System.exit(1);
		}

		try {
			SwingUtilities.invokeAndWait(() -> rflow.start(open));
		} catch (InterruptedException | InvocationTargetException e) {
			LOGGER.log(Level.SEVERE, "Failed to start.", e);
			System.exit(1);
		}
	}
}

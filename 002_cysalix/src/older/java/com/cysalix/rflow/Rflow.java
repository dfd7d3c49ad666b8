/*
 * Starts a desktop editor for flows of nodes and drives an embedded R engine through JRI. The
 * constructor runs in a fixed order: it loads settings and the locale, registers the node model
 * controllers, and builds the window, viewer, code bar, explorer, menus and console. It then
 * starts R, sets the working directory, sources the R helper scripts into a locked environment,
 * imports the function tree and resets to an empty flow. The instance holds the state the rest of
 * the program shares: the working file, flow setting, dirty flags, registered viewers and active
 * viewer. Closing the window goes through quit, which saves state, sends q() to R and exits.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.console.BusyListener;
import com.cysalix.rflow.console.CommandReceiver;
import com.cysalix.rflow.console.RConsole;
import com.cysalix.rflow.explorer.Explorer;
import com.cysalix.rflow.flow.FlowSetting;
import com.cysalix.rflow.flow.FlowState;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.FlowViewerScrollPane;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.group.AppearanceGroupManager;
import com.cysalix.rflow.node.DefaultNodeModelController;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.FreeNodeModelController;
import com.cysalix.rflow.node.base.FunctionNodeModel;
import com.cysalix.rflow.node.base.FunctionNodeModelController;
import com.cysalix.rflow.node.base.IfNodeModel;
import com.cysalix.rflow.node.base.IfNodeModelController;
import com.cysalix.rflow.node.base.LoopNodeModel;
import com.cysalix.rflow.node.base.LoopNodeModelController;
import com.cysalix.rflow.node.base.SentenceNodeModel;
import com.cysalix.rflow.node.base.SentenceNodeModelController;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.SubflowNodeModelController;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModelController;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.BusyLabel;
import com.cysalix.rflow.tool.UpdateChecker;
import com.cysalix.rflow.tool.WorkingDirSetter;
import com.cysalix.rflow.util.BackgroundLayout;
import com.cysalix.rflow.util.FileControl;
import com.cysalix.rflow.util.PropertiesUtility;
import com.cysalix.rflow.xml.XMLException;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.rosuda.JRI.Rengine;

public class Rflow {

  /**
   * Above zero, this enables stack traces in several catch blocks and an exit message. The static
   * initializer copies it to Rengine.DEBUG once, so changing it later does not reach the engine.
   */
  public static int DEBUG = 0;
  public static final boolean TEST = false;

  public final MainFrame frame;
  public final Rengine R;
  public final FileControl fileControl;
  public final CommandReceiver receiver;
  public final FlowViewer viewer;

  public final JDesktopPane desktop;
  public final CodeBar codeBar;
  public final Explorer explorer;
  public final RConsole console;
  public final ActionManager actionManager;

  /**
   * Passed to the function tree import so that imported functions share these appearance groups.
   */
  public final AppearanceGroupManager groupManager=new AppearanceGroupManager();

  /**
   * Shared by every part of the program. The constructor loads it from the settings file and
   * onExit stores it back.
   */
  public static final Setting setting=new Setting();

  /**
   * Parent folders of saved flows whose flow folder exists, kept in insertion order without
   * duplicates. It is replaced from FOLDERLOG_FILE at startup and rewritten each time a new folder
   * is added.
   */
  public static LinkedHashSet<String> folderlog = new LinkedHashSet<String>();

  public final BackupThread backupThread=new BackupThread(this);

  /**
   * Written by the console busy listener: true only while the console reports state 1.
   */
  private static boolean IS_BUSY;

  /**
   * Every registered viewer. setFlowSetting walks this list to push a changed flow setting to each
   * viewer.
   */
  private List<FlowViewer> viewers=new Vector<FlowViewer>();

  /**
   * Starts as the root viewer. Listeners hear of changes only through setActiveViewer.
   */
  private FlowViewer activeViewer;

  private List<ActiveViewerListener> activeViewerListenerList=new ArrayList<ActiveViewerListener>();

  /**
   * Null means an unsaved new flow. isNewFlow, getFlowDir and updateFolderlog all branch on this.
   */
  private File workingFile;

  private FlowSetting flowSetting=new FlowSetting();

  private boolean isDirty;
  private boolean isDirtySub;
  /**
   * Set when importing the function tree throws, so onExit will not overwrite the user function
   * file with an incomplete tree.
   */
  private boolean isFunctionTreeLoadFailed;

  static {
    Rengine.DEBUG = DEBUG;
  }

  /**
   * Joins the lines of the first-run update question.
   */
  private static final String NEW_LINE_CODE = System.getProperty("line.separator");


  public Rflow() {
    // The look and feel is set before any component is created, so every component of the window
    // picks it up.
    setLookAndFeel();
    try {
      // If reading fails, an error dialog is shown and startup goes on with whatever the shared
      // setting already holds.
      PropertiesUtility.load(setting, FileResource.SETTING_FILE);
      setting.update();
    } catch (IOException e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null,
          Messages.getString("Error.read_option"), // Message : read_option
          Messages.getString("Error.title.error"), // Title : Error
          JOptionPane.ERROR_MESSAGE);
    }

    // The default locale is set from the settings before setResource prepares the message bundle
    // and the Swing texts.
    Locale.setDefault(setting.getLocale());

    FileResource.prepareFiles();
    setResource();

    try {
      // The log is replaced only when its file exists; if reading fails, the empty set is kept.
      if(FileResource.FOLDERLOG_FILE.exists()) {
        folderlog=new LinkedHashSet<String>(PropertiesUtility.readList(FileResource.FOLDERLOG_FILE));
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    frame=new MainFrame();
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e){
        // quit may return without exiting when the user cancels the save prompt, so closing the
        // window can be refused.
        quit();
      }
    });

    fileControl=new FileControl((Integer) setting.getProperty(Setting.Key.MAX_PATH), frame);

    // Controllers are registered and installed before any viewer or node exists.
    initializeNodeModelManager();

    // Initialize Root pane
    JPanel panel=new JPanel(new BorderLayout());
    // Initialize CommandReceiver
    receiver=new CommandReceiver(this);
    // Initialize Flow Pane
    Box flowBox=Box.createVerticalBox();
    desktop=new JDesktopPane();
    viewer=new FlowViewer(this);
    // The root viewer is the first active viewer.
    activeViewer=viewer;
    FlowViewerScrollPane graphPane=new FlowViewerScrollPane(viewer);
    desktop.add(graphPane);
    // The scroll pane sits on the default layer of the desktop, and BackgroundLayout sizes it as
    // the background.
    desktop.setLayer(graphPane, JLayeredPane.DEFAULT_LAYER + 0, -1);
    desktop.setLayout(new BackgroundLayout(graphPane));

    codeBar=new CodeBar(viewer);
    flowBox.add(codeBar);
    flowBox.add(desktop);

    explorer=new Explorer(this);
    JSplitPane centerSplitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
        explorer, flowBox);
    // The explorer starts 200 pixels wide.
    centerSplitPane.setDividerLocation(200);
    panel.add(centerSplitPane, BorderLayout.CENTER);

    actionManager=new ActionManager(this);
    JToolBar toolbar = actionManager.createToolBar();
    panel.add(toolbar, BorderLayout.NORTH); // Toolbar is added to panel

    JMenuBar menuBar = actionManager.createMenuBar(); // Menu bar is created
    frame.add(panel, BorderLayout.CENTER);
    frame.setJMenuBar(menuBar); // Menu bar is added to frame

    // This must come after the code bar, action manager and explorer exist, because addViewer
    // attaches all three to the root viewer's picked state.
    addViewer(viewer);
    FlowNode.addNodeModelChangeListener(codeBar);
    FlowNode.addNodePropertyChangeListener(codeBar);
    // Any change to a node's model or property marks the flow dirty. Subflow model changes are
    // ignored here.
    FlowNode.addNodeModelChangeListener(new NodeModelChangeListener() {
      @Override
      public void nodeModelChanged(FlowNode node, NodeModel oldModel,
          NodeModel newModel) {
        setDirty(true);
      }
      @Override
      public void subflowNodeModelChanged(FlowNode node) {
      }
    });
    FlowNode.addNodePropertyChangeListener(new NodePropertyChangeListener() {
      @Override
      public void nodePropertyChanged(FlowNode node,
          NodeProperty oldProperty, NodeProperty newProperty) {
        setDirty(true);
      }
    });

    // Initialize Console
    console=new RConsole(this);
    console.addBusyListener(new BusyListener() {
      @Override
      public void busyStateChanged(int state) {
        // State 1 means busy; any other value clears the flag.
        IS_BUSY = state == 1;
      }
    });
    console.addBusyListener(actionManager);
    final BusyLabel busyLabel=new BusyLabel();
    console.addBusyListener(busyLabel);
    // The glue pushes the busy label to the right end of the toolbar, and the strut leaves a
    // 5-pixel margin.
    toolbar.add(Box.createHorizontalGlue());
    toolbar.add(busyLabel);
    toolbar.add(Box.createHorizontalStrut(5));

    // The console is the engine's callback target, so it and every busy listener must exist before
    // the engine is created; if waitForR fails an error is shown and the program ends.
    R=new Rengine(new String[]{"--vanilla"}, false, console);
    // If R never becomes ready, the error is shown and the process ends with status 1.
    if(!R.waitForR()) {
      JOptionPane.showMessageDialog(null, "R could not be started.",
          Messages.getString("Error.title.error"), // Title : Error
          JOptionPane.ERROR_MESSAGE);
      System.exit(1);
      return;
    }
    // RCommand keeps the engine and receiver statically, so later commands need no reference to
    // this instance.
    RCommand.setR(R);
    RCommand.setReceiver(receiver);

    // An empty string means no default directory, and null is passed instead.
    String dir=(String) setting
        .getProperty(Setting.Key.DEFAULT_WORKING_DIRECTORY);
    if (!WorkingDirSetter.setWorkingDir(fileControl,
        frame, dir.equals("") ? null : new File(dir))) {
      // If the user does not settle on a working directory, the program ends normally.
      System.exit(0);
    }

    R.eval("source(\"initRflow.R\", encoding=\"UTF-8\")");
    if (Platform.getPlatform() == Platform.LINUX
        || Platform.getPlatform() == Platform.MAC) {
      // rJava is loaded on Linux and Mac so that .jinit can be called further down.
      R.eval("library(rJava)");
    }
    if (Platform.getPlatform() == Platform.MAC) {
      R.eval("options(device = X11)");
    }
    // Attaches a new hashed environment named .RflowEnv under the global environment. The next
    // evals source rflow.R and func.R into it, using the expression from
    // RCommand.getRflowEnvCommand.
    R.eval("attach(new.env(hash=TRUE, parent=.GlobalEnv), name=\".RflowEnv\")");

    R.eval("eval(quote(source(\"rflow.R\", encoding=\"UTF-8\", local=TRUE)), envir="+ RCommand.getRflowEnvCommand()+")");
    R.eval("eval(quote(source(\"func.R\", encoding=\"UTF-8\", local=TRUE)), envir="+ RCommand.getRflowEnvCommand()+")");
    // Defines .errorHandler in that environment. It stores the condition as .errorObject. If the
    // failing call was doTryCatch, it records "Error : message" as R's last error message and
    // prints it to stderr when show.error.messages is TRUE. Any other condition is signalled again
    // with stop.
    R.eval("assign(\".errorHandler\", function(e){assign(\".errorObject\", e, envir = "+ RCommand.getRflowEnvCommand()+")"+'\n' +
        "if(deparse(conditionCall(e)[[1]]) == \"doTryCatch\"){"+'\n' +
        "msg <- paste(\"Error : \", conditionMessage(e), \"\n\", sep = \"\")"+'\n' +
        ".Internal(seterrmessage(msg[1]))"+'\n' +
        "if (identical(getOption(\"show.error.messages\"), TRUE)) {"+'\n' +
        "    cat(msg, file = stderr())"+'\n' +
        "    .Internal(printDeferredWarnings())"+'\n' +
        "}"+'\n' +
        "}else{"+'\n' +
        "stop(e)}"+'\n' +
        "}, envir="+ RCommand.getRflowEnvCommand()+")");
    // This comes after every definition, because a locked R environment accepts no new bindings.
    R.eval("lockEnvironment("+ RCommand.getRflowEnvCommand()+")");
    if(Platform.getPlatform()==Platform.LINUX || Platform.getPlatform() == Platform.MAC){
      R.eval("options(pager=.rflow.pager)");
      R.eval(".jinit()");
    }

    // A user function file takes precedence over the default one; an error while importing is
    // printed and startup continues, but the tree is then not saved on exit.
    try {
      File file=FileResource.USER_FUNCTION_FILE;
      if (!file.exists()) {
        file=FileResource.FUNCTION_FILE;
      }
      if (file.exists()) {
        explorer.getFunctionExplorer().importFunctionTree(file, groupManager);
      }
    } catch (Exception e) {
      e.printStackTrace();
      isFunctionTreeLoadFailed = true;
    }

    /* initialize */
    init(false, null, null, dir.equals("") ? null : new File(dir), null, null);

    // The engine's main loop starts only after all setup evaluations have run.
    R.startMainLoop();

    try {
      // invokeAndWait blocks until the frame and console are shown on the event thread.
      // Interruption or an exception in run is ignored.
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          frame.setVisible(true);
          console.setVisible(true);
        }
      });
    } catch (InterruptedException | InvocationTargetException e) {
    }

    // The update check and the backup thread start last, once the window is visible.
    checkUpdate();
    backupThread.start();
  }

  /**
   * A look and feel named by the swing.defaultlaf property is kept. Otherwise Linux gets Metal and
   * other platforms get the system look. Tooltips appear at once and never time out. Any failure
   * is printed and the defaults stay.
   */
  private static void setLookAndFeel() {
    JPanel panel=new JPanel();
    try {
      if(System.getProperty("swing.defaultlaf")==null){
        if(Platform.getPlatform() == Platform.LINUX){
          UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        }else{
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
      }
      ToolTipManager.sharedInstance().setInitialDelay(0);
      ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Replaces Swing's built-in undo and redo texts, option pane button texts and the file chooser
   * cancel text with localized messages.
   */
  private void setResource() {
    Messages.prepareResourceBundle();

    // Main Menu bar
    UIManager.put("AbstractUndoableEdit.undoText", Messages.getString("Action.undo")); // Undo
    UIManager.put("AbstractUndoableEdit.redoText", Messages.getString("Action.redo")); // Redo

    // Default Cancel Button
    UIManager.put("OptionPane.cancelButtonText", Messages.getString("Button.cancel")); // Cancel
    // For Multi Language
    UIManager.put("OptionPane.okButtonText", Messages.getString("Button.ok")); // Default OK button
    // JFileChooser
    UIManager.put("FileChooser.cancelButtonText", Messages.getString("Button.cancel")); // Cancel button
  }


  /**
   * Maps each of the seven node model classes to its controller. Then every registered controller
   * that is a DefaultNodeModelController gets install(this), which passes it this instance.
   */
  private void initializeNodeModelManager() {
    NodeModelManager.addNodeModel(SentenceNodeModel.class, new SentenceNodeModelController());
    NodeModelManager.addNodeModel(FreeNodeModel.class, new FreeNodeModelController());
    NodeModelManager.addNodeModel(SubflowNodeModel.class, new SubflowNodeModelController());
    NodeModelManager.addNodeModel(LoopNodeModel.class, new LoopNodeModelController());
    NodeModelManager.addNodeModel(FunctionNodeModel.class, new FunctionNodeModelController());
    NodeModelManager.addNodeModel(IfNodeModel.class, new IfNodeModelController());
    NodeModelManager.addNodeModel(TunnelNodeModel.class, new TunnelNodeModelController());
    for (NodeModelController controller : NodeModelManager.getModelControllerList()) {
      if (controller instanceof DefaultNodeModelController) {
        ((DefaultNodeModelController)controller).install(this);
      }
    }
  }

  public FlowViewer getActiveViewer() {
    return activeViewer;
  }

  /**
   * Listeners fire only when a different viewer object becomes active; setting the same viewer
   * again does nothing.
   */
  public void setActiveViewer(FlowViewer viewer) {
    if (this.activeViewer!=viewer) {
      this.activeViewer=viewer;
      for (ActiveViewerListener l : activeViewerListenerList) {
        l.activeViewerChanged(activeViewer);
      }
    }
  }

  public void addActiveViewerListener(ActiveViewerListener listener) {
    activeViewerListenerList.add(listener);
  }

  public void removeActiveViewerListener(ActiveViewerListener listener) {
    activeViewerListenerList.remove(listener);
  }

  public List<FlowViewer> getViewers() {
    return viewers;
  }

  /**
   * Only a root viewer's picked state feeds the code bar, action manager and hierarchy explorer,
   * and only then do the state and cache handler follow model changes. Every viewer listens for
   * node model and property changes.
   */
  public void addViewer(FlowViewer viewer) {
    viewers.add(viewer);
    if (viewer.isRootViewer()) {
      FlowState state=viewer.getPickedState();
      state.addItemListener(codeBar);
      state.addItemListener(actionManager);
      state.addItemListener(explorer.getHierarchyExplorer());
      FlowNode.addNodeModelChangeListener(state);
      FlowNode.addNodeModelChangeListener(viewer.getCacheHandler());
    }
    FlowNode.addNodeModelChangeListener(viewer);
    FlowNode.addNodePropertyChangeListener(viewer);
  }

  /**
   * This undoes only the two per-viewer listener registrations; the root-only registrations made
   * in addViewer stay.
   */
  public void removeViewer(FlowViewer viewer) {
    viewers.remove(viewer);
    FlowNode.removeNodeModelChangeListener(viewer);
    FlowNode.removeNodePropertyChangeListener(viewer);
  }


  void quit() {
    // askSave returning false means the user cancelled, so the program keeps running.
    if (!actionManager.askSave()) {
      return;
    }

    onExit();
    try {
      // After onExit has sent q() to R, this waits 500 ms before the JVM exits.
      Thread.sleep(500);
    }catch(InterruptedException e) {
    }

    if(DEBUG>0){
      System.out.println("system exit");
    }
    System.exit(0);
  }
  /* Process before exiting */
  private void onExit() {

    try {
      // The tree is saved only if it loaded, so a failed import does not replace the user file.
      // Save and store errors are swallowed unless DEBUG is on.
      if (!isFunctionTreeLoadFailed) {
        explorer.getFunctionExplorer().save(FileResource.USER_FUNCTION_FILE);
      }
      PropertiesUtility.store(setting, FileResource.SETTING_FILE);

    } catch (IOException e) {
      if (DEBUG > 0) {
        e.printStackTrace();
      }
    } catch (XMLException e) {
      if(DEBUG>0){
        e.printStackTrace();
      }
    }

    fileControl.delete_file(Constants.TEMP_DIR, false);
    fileControl.delete_file(getTempDir(), false);
    File cacheDir=viewer.getCacheHandler().getCacheDir(false);
    // The cache folder is removed only when it holds no files.
    if (cacheDir.exists() && cacheDir.listFiles().length==0) {
      fileControl.delete_file(cacheDir, false);
    }


    // Flow folder cleanup applies only to saved flows; a new flow's folder lies under TEMP_DIR,
    // which was just deleted.
    if(!isNewFlow()) {
      FlowFolderSupport.cleanFlowDir(fileControl, getFlowDir());
    }
    // R is told to quit without saving its workspace.
    receiver.passCommand("q(save=\"no\")");

  }

  /**
   * Resets to a new flow and also clears R objects and the console.
   */
  void init() {
    init(true);
  }

  void init(boolean clearObject) {
    init(clearObject, null, null, null, null, null);
  }

  /**
   * Resets the editor, then applies the given file, setting and directory. A null flowSetting
   * becomes the defaults, and a null workingDirectory leaves R's directory unchanged. A non-null
   * layout is loaded into the root viewer.
   */
  void init(boolean clearObject,
      File workingFile, FlowSetting flowSetting, File workingDirectory,
      ViewLayout layout, FlowState state) {
    if (clearObject) {
      RCommand.clearObjects();
    }

    viewer.clearFlow();
    if (clearObject) {
      console.clearConsole();
    }
    codeBar.clear();

    // getTempDir still sees the previous working file here, so this deletes the tmp folder of the
    // flow being left, before setWorkingFile switches to the new one.
    fileControl.delete_file(getTempDir(), false);

    setFlowSetting(flowSetting);
    setWorkingFile(workingFile);
    setWorkingDirectory(workingDirectory);

    if (!isNewFlow()) {
      FlowFolderSupport.setFolderDefault(getFlowSetting(), getWorkingFile());
    }

    // If the flow folder check fails, the editor resets to a new flow. There workingFile is null,
    // so the nested call skips this check and cannot recurse again.
    if (!isNewFlow() && !FlowFolderSupport.checkFlowFolder(this, layout, state)) {
      init();
      return;
    }
    // This runs after setFlowSetting, which sets dirty when the setting changes, so a freshly
    // loaded flow starts clean.
    setDirty(false);

    // The picked state is restored, the cache handler is initialized and updated, and errors are
    // checked, all before repainting.
    if (layout != null) {
      viewer.init(layout);
      if(state!=null){
        viewer.getPickedState().add(state);
      }
      viewer.getCacheHandler().init();
      viewer.getCacheHandler().update();
      viewer.checkError();
      viewer.repaint();
    }
    explorer.getHierarchyExplorer().update();
    updateFolderlog();
  }

  public void setWorkingFile(File workingFile) {
    this.workingFile=workingFile;
    frame.setFileName(workingFile, isDirty());
  }

  public File getWorkingFile() {
    return workingFile;
  }

  public boolean isNewFlow() {
    if (workingFile == null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Example: for dir/x.rflow with FOLDER set to "x", this gives dir/.raf/x. A new flow uses
   * TEMP_DIR/new_flow.
   */
  public File getFlowDir() {
    if (isNewFlow()) {
      return new File(Constants.TEMP_DIR, "new_flow");
    }
    String folder=".raf/";
    folder += (String)getFlowSetting().getProperty(FlowSetting.Key.FOLDER);
    return new File(getWorkingFile().getParent(), folder);
  }

  public File getTempDir() {
    return new File(getFlowDir(), "tmp");
  }

  /**
   * The viewers are refreshed and the flow marked dirty only when the new setting is not equal to
   * the current one; an equal setting changes nothing.
   */
  public void setFlowSetting(FlowSetting flowSetting) {
    if (flowSetting == null) {
      flowSetting = FlowSetting.createDefaultSettings();
    }
    if (!this.flowSetting.equals(flowSetting)) {
      this.flowSetting = flowSetting;
      for (FlowViewer fv : viewers) {
        fv.updateFlowSetting();
      }
      setDirty(true);
    }
  }

  public FlowSetting getFlowSetting() {
    return flowSetting;
  }

  public void setWorkingDirectory(File file) {
    setWD(file);
    explorer.getFileExplorer().update();
  }

  /**
   * Prefs.WORKING_DIRECTORY is updated only when R reports success. A null file changes nothing.
   */
  private static void setWD(File file) {
    if (file == null) {
      return;
    }
    String dir=Constants.replaceFileSeparator(file.getAbsolutePath());
    boolean success=false;

    success=RCommand.setWD(dir);

    if(success) {
      Prefs.WORKING_DIRECTORY = file;
    }
  }

  /**
   * The frame title is refreshed only when the flag flips. isDirtySub is always overwritten with
   * the same value.
   */
  public void setDirty(boolean isDirty) {
    if (this.isDirty!=isDirty) {
      frame.setFileName(workingFile, isDirty);
    }
    this.isDirty=isDirty;
    setDirtySub(isDirty);
  }

  public boolean isDirty() {
    return isDirty;
  }

  public void setDirtySub(boolean isDirtySub) {
    this.isDirtySub=isDirtySub;
  }

  public boolean isDirtySub() {
    return isDirtySub;
  }

  public static boolean isBusy() {return IS_BUSY;}


  /**
   * Only saved flows whose flow folder exists are logged. The file is rewritten only for a new
   * folder, and a write failure keeps the entry in memory.
   */
  public void updateFolderlog() {
    if(!isNewFlow() && getFlowDir().exists()){
      if(!folderlog.contains(workingFile.getParentFile().getAbsolutePath())){
        folderlog.add(workingFile.getParentFile().getAbsolutePath());
        try {
          PropertiesUtility.writeList(FileResource.FOLDERLOG_FILE,
              new ArrayList<String>(folderlog));
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public static void main(String[] args) {
    // The first-run check must finish before the constructor, because the constructor reloads the
    // settings file that the check may rewrite.
    checkIsFirst();
    Rflow rflow=new Rflow();
    // Only a single argument ending in .rflow is acted on; other arguments are ignored.
    if (args.length == 1 && args[0].endsWith(".rflow")) {
      File file=new File(args[0]);
      if (file.exists()) {
        rflow.actionManager.open(file, true);
      } else {
        JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.file.file_not_found")  + " : " + file.getAbsolutePath(),
            Messages.getString("Error.title.error"),JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  /**
   * Runs only when auto-update is enabled; any exception from the setting or the check is
   * swallowed.
   */
  private static void checkUpdate() {
    try{
    if((Boolean)setting.getProperty(Setting.Key.IS_AUTO_UPDATE)){
    UpdateChecker.updateCheck();
    }
    }catch(Exception e){
      if(DEBUG>0){
      e.printStackTrace();
      }
    }
  }

  /**
   * Uses its own default Setting, separate from the shared one; a missing or unreadable file
   * leaves the defaults. On first run it may offer to delete old files from the user folder. It
   * then asks about automatic updates, clears IS_FIRST and stores the result, which the
   * constructor then loads.
   */
  private static void checkIsFirst() {
    Setting setting = Setting.defaultSetting();
    try {
      PropertiesUtility.load(setting, FileResource.SETTING_FILE);
    } catch (FileNotFoundException e1) {
    } catch (IOException e1) {
    }
    Locale.setDefault(setting.getLocale());

    // If the check were skipped, IS_FIRST would never be cleared and these questions would repeat
    // on every start.
    if ((Boolean) setting.getProperty(Setting.Key.IS_FIRST)) {
      setLookAndFeel();

      File file = new File(Platform.getUserDir(), "rflow.settings");
      if (file.exists()) {
        try {
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              int value = JOptionPane.showConfirmDialog(null,
                  Messages.getString("Main.ask_del_preview_setting"),
                  Messages.getString("Message.confirm"),
                  JOptionPane.YES_NO_OPTION);
              if (value == JOptionPane.YES_OPTION) {
                try {
                  new File(Platform.getUserDir(), "rflow.settings").delete();
                  new File(Platform.getUserDir(), "run.vbs").delete();
                  new File(Platform.getUserDir(), "function.xml").delete();
                } catch (RuntimeException e) {
                }
              }
            }
          });
        } catch (InterruptedException | InvocationTargetException e) {
        }
      }

      int ans=JOptionPane.showConfirmDialog(null,
          Messages.getString("Rflow.first_update_option_check.1")+NEW_LINE_CODE +
          Messages.getString("Rflow.first_update_option_check.2")+NEW_LINE_CODE + NEW_LINE_CODE +
          Messages.getString("Rflow.first_update_option_check.3"),
          Messages.getString("Message.select"),
          JOptionPane.YES_NO_OPTION);
      setting.setProperty(Setting.Key.IS_AUTO_UPDATE, Boolean.valueOf(ans == JOptionPane.YES_OPTION));
      setting.setProperty(Setting.Key.IS_FIRST, Boolean.valueOf(false));
      try {
        PropertiesUtility.store(setting, FileResource.SETTING_FILE);
      } catch (IOException e1) {
        if (DEBUG > 0) {
          e1.printStackTrace();
        }
      }
    }

  }

}

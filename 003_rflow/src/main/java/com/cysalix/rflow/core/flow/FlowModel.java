package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditBackups;
import com.cysalix.rflow.core.base.FileEditSupplier;
import com.cysalix.rflow.core.base.FileEditSupport;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.SampleEntry;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskGroup;
import com.cysalix.rflow.core.util.ReadException;
import com.cysalix.rflow.core.util.XMLException;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.LockFile;
import com.cysalix.rflow.ui.common.component.OptionPaneChoiceHandler;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.flow.CacheEvent;
import com.cysalix.rflow.ui.flow.CacheHandler;
import com.cysalix.rflow.ui.flow.FlowExecutor;
import com.cysalix.rflow.ui.flow.FlowViewer;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Class to manage flow data.
 */
public class FlowModel implements FileEdit, NodeModelChangeListener, NodePropertyChangeListener, NodeCommentListener,
    NodeBreakpointChangeListener, ChangeEventHandler, GraphEventListener {

    public static boolean isRflow(final String path) {
        return FilenameUtils.isExtension(path, RFLOW_EXT);
    }

    public static FlowModel createEmptyFlowModel() {
        return new FlowModel(null, null, null, null, null, null, null, null);
    }

    /**
     * Read a flow model from a file or a reader.
     */
    public static FlowModel readFlowModel(final Object source, final File workingFile, final SampleEntry sample) throws ReadException, IOException {
        final FlowDataReader reader = new FlowDataReader();
        final GraphReader graphReader = new GraphReader(new OptionPaneChoiceHandler(Rflow.getInstance().getMainFrame()), Rflow.mainView()
            .getDefaultFlowPane().getSize());
        File originalFile = null;
        if (source instanceof File) {
            originalFile = (File) source;
            reader.read(originalFile, new ElementReader[] { graphReader });
        } else {
            reader.read((Reader) source, new ElementReader[] { graphReader });
        }

        return new FlowModel(workingFile, graphReader.getFlowSettings(), graphReader.getFlowProperties(), graphReader.getViewLayout(), graphReader.getFlowState(),
            graphReader.getRootTask(), sample, originalFile);
    }

    private static final Logger LOGGER = Logger.getLogger(FlowModel.class.getName());

    public final static String RFLOW_EXT = "rflow";

    public final static String DIR_RAF = ".raf";

    private final static String DIR_TMP = "tmp";
    
    private final static String DIR_NEWFLOW = "new_flow";

    private final static String EXT_BACKUP = ".bak";

    private final static String FILE_NEW_BACKUP = "new" + EXT_BACKUP;

    private final static String FILE_STATE_SAVE = ".rflow";

    private final static String EXT_SAVE_TEMP = ".savetemp";

    private final static String NAME_FILE_PREFIX = "FILE_";

    private final static Comparator<File> FILE_LAST_MODIFIED_SORTER = new Comparator<File>() {
        @Override
        public int compare(final File o1, final File o2) {
            // Equal times are never reported as equal; this order only separates older from newer.
            return o1.lastModified() < o2.lastModified() ? -1 : 1;
        }
    };
    
    private FileEditSupport resourceSupport = new FileEditSupport(this);


    // -- settings --

    /**
     * Work file of flow data. If value is null, this flow data is new data.
     */
    private File workingFile;

    /**
     * File from which flow data is imported
     */
    private File originalFile;

    /**
     * Settings of flow data.
     */
    private FlowSettings flowSettings;

    /**
     * View of flow data.
     */
    private ViewLayout layout;

    /**
     * State of flow data.
     */
    private FlowState state;

    /**
     * Root of task hierarchy list.
     */
    private NodeTask rootTask;

    // -- control --

    /**
     * The topic of this flow.
     */
    private SampleEntry sample;

    /**
     * Root node of flow data.
     */
    private FlowNode rootNode;

    /**
     * Cache handler of this.
     */
    private CacheHandler cacheHandler;

    /**
     * Executors of this.
     */
    private FlowExecutor executor;

    /**
     * Lock file of the new flow folder.
     */
    private LockFile newFlowDirLock;

    /**
     * Flow properties
     */
    private FlowProperties flowProperties;

    /**
     * Flag used after restore.
     */
    private boolean isDirtyAfterRestore;

    private Object primaryView;

    private boolean clearOnUnloadLock;

    /**
     * FlowModel constructor
     */
    private FlowModel(final File workingFile, final FlowSettings flowSettings, final FlowProperties flowProperties, final ViewLayout layout,
            final FlowState state, final NodeTask rootTask, final SampleEntry sample, final File originalFile) {

        FlowSettings fSettings = null;
        FlowProperties fProperties = null;
        ViewLayout lay = null;
        NodeTask root = null;

        if (flowSettings == null) {
            fSettings = FlowSettings.createDefaultSettings();
        } else {
            fSettings = flowSettings;
        }

        if (flowProperties == null) {
            fProperties = new FlowProperties();
        } else {
            fProperties = flowProperties;
        }

        if (layout == null) {
            lay = new ViewLayout();
        } else {
            lay = layout;
        }

        FlowState fState = state;
        if (fState == null) {
            fState = new FlowState();
        }

        if (rootTask == null) {
            root = new NodeTaskGroup();
        } else {
            root = rootTask;
        }
        // The root task title is always replaced with the localized text, including on a task read
        // from a file.
        root.getProperty().setTitle(Messages.getString("Explorer.task.root"));

        this.workingFile = workingFile;
        this.flowSettings = fSettings;
        this.flowProperties = fProperties;
        this.layout = lay;
        this.state = fState;
        this.rootTask = root;
        this.sample = sample;
        this.originalFile = originalFile;

        // Create the root node.
        this.rootNode = FlowNode.createRootNode(this, new SubflowNodeModel(lay));

        // Makes FlowGraph having the reference to this.
        final FlowGraph graph = new FlowGraph();
        // The root node is placed in a separate graph that refers back to this model, not in the
        // layout graph.
        graph.setFlowModel(this);
        graph.addVertex(this.rootNode);

        this.cacheHandler = new CacheHandler(this);

        // Don't create a cache folder for a new flow.
        if (!this.isNewFlow()) {
            this.cacheHandler.init();
        }

        this.executor = new FlowExecutor(this);

        // To access whole flow model.
        this.layout.getGraph().setFlowModel(this);
        this.state.setFlowModel(this);
        this.flowProperties.setFlowModel(this);

        // Set unique folder name
        if (!this.isNewFlow() && this.flowSettings.getValue(FlowSettings.FOLDER).equals(FlowSettings.FOLDER.getDefaultValue())) {
            setFlowDataFolder(workingFile, getNewFlowDataFolder(workingFile, false));
            this.getCacheHandler().init();
        }
        
        // Any change to the flow properties marks this flow dirty through handleChanged.
        this.flowProperties.addChangeEventHandler(this);
    }

    
    /**
     * Get the title of this flow.
     * @return - title of this flow
     */
    public String getTitle() {

        String title = null;
        if (this.isSample()) {
            title = this.getSample().getName();
        } else if (this.isNewFlow()) {
            title  = Messages.getString("Flow.new_flow");
        } else {
            title = this.getWorkingFileName();
        }
        return title;
    }

    /**
     * Get the file name of this.
     * @return file name of this
     */
    private String getWorkingFileName() {

        return this.workingFile == null ? "" : FilenameUtils.removeExtension(this.workingFile.getName());
    }

    /**
     * Get a file which is used to write data.
     * @return - work file
     */
    public File getWorkingFile() {
        return this.workingFile;
    }

    /**
     * Get original file path
     * @return - original file path
     */
    public File getOriginalFile() {
        return originalFile;
    }

    /**
     * @see com.cysalix.rflow.core.base.FileEdit#getFile()
     */
    @Override
    public File getFile() {
        return getWorkingFile();
    }
    
    /**
     * Get setting of this.
     * @return - setting of this
     */
    public FlowSettings getFlowSetting() {
        return this.flowSettings;
    }

    /**
     * Get view layout of this.
     * @return - view layout of this
     */
    public ViewLayout getLayout() {
        return this.layout;
    }

    /**
     * Get state of this.
     * @return - state of this
     */
    public FlowState getState() {
        return this.state;
    }

    public NodeTask getRootTask() {
        return rootTask;
    }

    /**
     * Get the topic of this.
     * @return - topic of this, or <code>null</code> if this is not a sample
     */
    public SampleEntry getSample() {
        return this.sample;
    }

    /**
     * Get root node of this.
     * @return - root node of this
     */
    public FlowNode getRootNode() {
        return this.rootNode;
    }

    /**
     * Get cache handler of this.
     * @return - cache handler of this
     */
    public CacheHandler getCacheHandler() {
        return this.cacheHandler;
    }

    
    /**
     * Get executor of this.
     * @return - executor of this
     */
    public FlowExecutor getExecutor() {
        return this.executor;
    }

    /**
     * Get FlowProperties of this.
     * @return - FlowProperties flow properties
     */
    public FlowProperties getFlowProperties() {
        return this.flowProperties;
    }

    /**
     * Get RPackage list include remove and add list.
     * @return - RPackage list include remove add list
     */
    public List<RPackage> getRPackages() {
        return this.flowProperties.getRPackages();
    }

    /**
     * Get RPackage list of "isRequired == true" include remove and add list.
     * @return - RPackage list: isRequired == true
     */
    public List<RPackage> getRequiredRPackages() {
        // The list is pruned in place, so a caller gets only required packages as long as
        // getRPackages returns a new list.
        final List<RPackage> rPackages = this.flowProperties.getRPackages();
        final Iterator<RPackage> iterator = rPackages.iterator();
        while (iterator.hasNext()) {
            final RPackage rPackage = iterator.next();
            if (!rPackage.isRequired()) {
                iterator.remove();
            }
        }
        return rPackages;
    }

    /**
     * Get RPackage list of "isAttach == true" include remove and add list.
     * @return - RPackage list: isAttach == true
     */
    public List<RPackage> getAttachPackages() {
        // This prunes in place in the same way as getRequiredRPackages, keeping only packages that
        // are attached.
        final List<RPackage> rPackages = this.flowProperties.getRPackages();
        final Iterator<RPackage> iterator = rPackages.iterator();
        while (iterator.hasNext()) {
            final RPackage rPackage = iterator.next();
            if (!rPackage.isAttach()) {
                iterator.remove();
            }
        }
        return rPackages;
    }

    /**
     * Refresh the RPackage states of FlowNode.
     */
    public void refreshRPackageStates() {
        for (final Vertex vertex : this.getLayout().getGraph().getVertexList()) {
            final FlowNode node = (FlowNode) vertex;
            this.getState().checkRPackage(node);
            if (node.getModel().isSubflow()) {
                // Nodes inside subflows are also checked, since the top-level vertex list does not
                // hold them.
                for (FlowNode n : FlowUtil.getAllDescendants(((SubflowNodeModel) node.getModel()))) {
                    final FlowState state = getState();
                    state.checkRPackage(n);
                }
            }
        }
    }

    /**
     * Get FlowNode.
     * @return Optional of FlowNode
     */
    public Optional<FlowNode> getFlowNode(final String uid) {

        final Set<FlowNode> nodes = FlowUtil.getAllDescendants((SubflowNodeModel) this.rootNode.getModel());
        for (final FlowNode node : nodes) {
            if (node.getUid().equals(uid)) {
                return Optional.of(node);
            }
        }
        return Optional.empty();
    }

    /**
     * Check if node is contained with this.
     * @param node - node
     * @return - true if node is contained within this
     */
    public boolean contains(final FlowNode node) {
        // A null node, or one attached to another flow, does not belong to this model.
        if (node == null) {
            return false;
        }
        return this == node.getFlowModel().orElse(null);
    }

    /**
     * Check if this is new flow.
     * @return true - if this is new flow
     */
    public boolean isNewFlow() {
        return this.workingFile == null;
    }

    /**
     * Check if this is sample.
     * @return - true if this is sample
     */
    public boolean isSample() {

        return this.sample != null;
    }

    /**
     * Get child view of this FlowModel.
     */
    public Object getPrimaryView() {

        return this.primaryView;
    }

    /**
     * Set child view of this FlowModel.
     */
    public void setPrimaryView(final Object view) {

        this.primaryView = view;
    }

    /**
     * @param clearOnUnloadLock
     *            the clearOnUnloadLock to set
     */
    public void setClearOnUnloadLock(final boolean clearOnUnloadLock) {
        this.clearOnUnloadLock = clearOnUnloadLock;
    }

    /**
     * @return the clearOnUnloadLock
     */
    public boolean isClearOnUnloadLock() {
        return this.clearOnUnloadLock;
    }

    @Override
    public String getFileEditName() {
        return getTitle();
    }
    
    /**
     * Set whether this flow is dirty.
     * @param isDirty - whether dirty
     */
    @Override
    public void setDirty(boolean isDirty) {
        // This also updates the flag that is kept after a restore.
        resourceSupport.setDirty(isDirty);
        setDirtyAfterRestore(isDirty);
    }
    
    /**
     * Get whether this flow is dirty.
     * @return - true if this flow is dirty
     */
    @Override
    public boolean isDirty() {
        // A sample is never reported as dirty, whatever the stored flag says.
        return resourceSupport.isDirty() && !isSample();
    }

    /**
     * @param isDirtyAfterRestore
     *            the isDirtyAfterRestore to set
     */
    public void setDirtyAfterRestore(final boolean isDirtyAfterRestore) {
        this.isDirtyAfterRestore = isDirtyAfterRestore;
    }

    /**
     * @return the isDirtyAfterRestore
     */
    public boolean isDirtyAfterRestore() {
        return this.isDirtyAfterRestore;
    }

    /* (non-Javadoc)
     * @see com.cysalix.rflow.core.base.FileEdit#getFileEditSupport()
     */
    @Override
    public FileEditSupport getFileEditSupport() {
        return resourceSupport;
    }

    @Override
    public void loadFileEdit() {
        resourceSupport.loadFileEdit();
        
        // Try to lock original flow data folder 
        if (isNewFlow()) {
            tryOriginalFlowDataDirLock();
            // getFlowDataDir for a new flow depends on this lock being set.
            if (newFlowDirLock == null) {
                newFlowDirLock = LockFile.getDirWithLock(Rflow.project().getTempDir(), DIR_NEWFLOW);
            }
            this.cacheHandler.init();
        }
        
        // The listeners are static and shared by all flows, so each handler checks contains(node)
        // and they must be removed again in unloadFileEdit.
        EventManager.getInstance().registerEventHandler(CacheEvent.class, this.state);
        FlowNode.addNodeModelChangeListener(this);
        FlowNode.addNodePropertyChangeListener(this);
        FlowNode.addNodeCommentListener(this);
        FlowNode.addNodeModelChangeListener(this.state);
        FlowNode.addNodeModelChangeListener(this.cacheHandler);
        FlowNode.addNodeBreakpointChangeListener(this);
        FlowNode.addNodeBreakpointChangeListener(this.cacheHandler);
        FlowViewer.addGraphEventListener(this);
        FlowViewer.addGraphEventListener(this.state);
        FlowViewer.addGraphEventListener(this.cacheHandler);

        Rflow.mainView().addActiveViewerListener(this.state);
        // This runs after the listeners are registered so that every existing node's file edits
        // are loaded once.
        protectFileEdits(true);
        
        // set last modified
        updateLastModified();
    }

    /**
     * Check if there is directory lock for this flow model.
     * 
     * @see com.cysalix.rflow.core.base.FileEdit#loadFileEdit()
     */
    private void tryOriginalFlowDataDirLock() {
        
        if (originalFile == null) {
            return;
        }
        File originalDataFolder = originalFile.getParentFile();
        if (originalDataFolder == null) {
            return;
        }
        File originalNewFlowDataFolder = originalDataFolder.getParentFile();
        if (originalNewFlowDataFolder == null) {
            return;
        }
        if (!originalNewFlowDataFolder.getName().startsWith(DIR_NEWFLOW)) {
            return;
        }
        File lockFile = new File(originalNewFlowDataFolder, ".lock");
        LockFile newFlowLock = new LockFile(lockFile);
        // A failed tryLock leaves the field unchanged, and the caller then creates a new folder.
        if (newFlowLock.tryLock() != null) {
            // Lock it!
            newFlowDirLock = newFlowLock;
        }
    }

    /**
     * Enable or disable nodes' file edits.
     * @param load true for load, false for unload
     */
    private void protectFileEdits(boolean load) {
        Set<FlowNode> nodes = FlowUtil.getAllDescendants(this.layout.getGraph().getParentNode());
        for (FlowNode node : nodes) {
            protectFileEdit(node, load);
        }
    }

    /**
     * Enable or disable node's file edits.
     * @param node target node
     * @param load true for load, false for unload
     */
    private void protectFileEdit(FlowNode node, boolean load) {
        FileEditSupplier supplier = node.getFileEditSupplier();
        if (supplier != null) {
            if (load) {
                supplier.load(node);
            } else {
                supplier.unload(node);
            }
        }
    }

    @Override
    public void unloadFileEdit(boolean saveOnUnload) {
        resourceSupport.unloadFileEdit(saveOnUnload);
        
            EventManager.getInstance().removeEventHandler(CacheEvent.class, this.state);
            FlowNode.removeNodeModelChangeListener(this);
            FlowNode.removeNodePropertyChangeListener(this);
            FlowNode.removeNodeCommentListener(this);
            FlowNode.removeNodeModelChangeListener(this.state);
            FlowNode.removeNodeModelChangeListener(this.cacheHandler);
            FlowNode.removeNodeBreakpointChangeListener(this);
            FlowNode.removeNodeBreakpointChangeListener(this.cacheHandler);
            FlowViewer.removeGraphEventListener(this);
            FlowViewer.removeGraphEventListener(this.state);
            FlowViewer.removeGraphEventListener(this.cacheHandler);

            Rflow.mainView().removeActiveViewerListener(state);
            protectFileEdits(false);

            // The state of a new flow is written to .rflow in its temp folder so the flow can be
            // recovered later; the old state file is deleted first.
            if (isNewFlow() && saveOnUnload) {
                try {
                    File userFlowTempDir = getStateSaveFile();
                    ElementWriter[] writers = new ElementWriter[] { new GraphWriter(this.layout, this.flowSettings, this.rootTask, this.flowProperties) };
                    if (userFlowTempDir.exists()) {
                        FileUtils.forceDelete(userFlowTempDir);
                    }
                    FileUtils.forceMkdir(userFlowTempDir.getParentFile());
                    new FlowDataWriter().write(userFlowTempDir, writers);
                } catch (IOException | XMLException e) {
                    LOGGER.log(Level.SEVERE, "Failed to save flow's state.", e);
                }
            }

            // The lock is released in every case, but the folder is deleted only when the flow is
            // closed without saving and is not marked to keep it.
            releaseNewDirLock(saveOnUnload);
            
            if (!saveOnUnload && clearOnUnloadLock == false) {
                // Remove temp folder
                removeTempDirs();
            }
            
            // Empty subfolders and an empty data folder are removed so closing a flow leaves no
            // bare .raf entries.
            if (!isNewFlow()) {
                // Clean up if flow data folder is empty
                cleanFlowDir();
            }
        }
    
    /**
     * Release new_flow folder lock
     * @param saveOnUnload
     */
    private void releaseNewDirLock(boolean saveOnUnload) {
        if (newFlowDirLock != null) {
            newFlowDirLock.release();
            if (!saveOnUnload && clearOnUnloadLock == false) {
                FileUtils.deleteQuietly(newFlowDirLock.getFile().getParentFile());
            }
        }
    }

    /**
     * Remove flow data folder if it is empty.
     * Path: .raf/<FLOW_DATA_FOLDER>
     */
    private void cleanFlowDir() {
        File flowDataDir = getFlowDataDir();
        if (!flowDataDir.exists()) {
            return;
        }
        File[] files = flowDataDir.listFiles();
        if (files == null) {
            return;
        }
        // Plain files in the data folder do not count here; only subfolders that cannot be listed
        // or are not empty keep it.
        boolean isEmpty = true;
        for (File file : files) {
            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                if (childFiles == null) {
                    isEmpty = false;
                } else if (childFiles.length == 0) {
                    FileUtils.deleteQuietly(file);
                } else {
                    isEmpty = false;
                }
            }
        }
        if (isEmpty) {
            FileUtils.deleteQuietly(flowDataDir);
        }
    }

    /**
     * Get the folder which contains data of this.<br>
     * @return - folder which contains data of this
     */
    public File getFlowDataDir() {
        if (!isNewFlow()) {
            String fileSeparator = String.valueOf(File.separatorChar);
            String folder = DIR_RAF + fileSeparator + flowSettings.getValue(FlowSettings.FOLDER);
            return new File(workingFile.getParent(), folder);
        } else {
            // This relies on newFlowDirLock being set, which loadFileEdit does for new flows.
            return newFlowDirLock.getFile().getParentFile();
        }
    }

    /**
     * Get folder path of temp dir under the flow data folder.
     */
    public File getFlowDataTempDir() {
        return new File(getFlowDataDir(), DIR_TMP);
    }

    /**
     * Get folder path for user flow's temp files folder.
     * @return Path of temp folder
     */
    public File getUserFlowTempDir() throws IOException {
        if (isNewFlow()) {
            return getFlowDataTempDir();
        } else {
            // A stored flow keeps its temp files outside its data folder, in the directory that
            // FileEditBackups assigns to it.
            return FileEditBackups.getInstance().createTempDirectory(this).toFile();
        }
    }

    /**
     * Remove temp folder.
     */
    private void removeTempDirs() {
        // Remove temp folder
        FileUtils.deleteQuietly(getFlowDataTempDir());
        FileEditBackups.getInstance().removeTempDirectory(this);
    }

    /**
     * Get flow save temp file.
     */
    public File getStateSaveFile() throws IOException {
        return new File(getUserFlowTempDir(), FILE_STATE_SAVE);
    }

    /**
     * Get recovery file for this flow model
     * @return
     * @throws IOException 
     */
    public File getBackupFile() throws IOException {
        // For example, "a.rflow" gets the backup "a.rflow.bak", and a new flow uses "new.bak".
        String fileName = isNewFlow() ? FILE_NEW_BACKUP : getWorkingFile().getName() + EXT_BACKUP;
        return new File(getUserFlowTempDir(), fileName);
    }

    /**
     * Get temp file for saving this flow model to workingFile
     * @return file object for saving
     * @throws IOException 
     */
    public File getSaveTempFile() throws IOException {
        String fileName = isNewFlow() ? "new" : getWorkingFile().getName();
        fileName += EXT_SAVE_TEMP;
        return new File(getUserFlowTempDir(), fileName);
    }

    /**
     * Check if folder which contains the file(s) of this flow model.<br>
     * @return - true if there are flow data files of this
     */
    public boolean isFlowData() {
        File[] files = getFlowDataDir().listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.isFile()) {
                return true;
            }
            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                if (childFiles != null && childFiles.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void save(Path file) throws IOException {
        try {
            save(file.toFile(), false);
        } catch (XMLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void saveBackup(Path file) throws IOException {
        final ElementWriter[] writers = new ElementWriter[] { new GraphWriter(this.layout, this.flowSettings, this.rootTask, this.flowProperties) };
        try {
            new FlowDataWriter().write(file.toFile(), writers);
        } catch (XMLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Save this flow to file.<br>
     */
    public void save(final File newWorkingFile, boolean forceOverwrite)
            throws IOException, XMLException {

        boolean isNewFlow = isNewFlow();
        boolean newWorkingFileExists = newWorkingFile.exists();
        // A moved file covers both a new flow's first save and a save to a different path; only
        // then is a new data folder chosen, and an existing target file lets that folder be reused
        // when its name tag matches.
        boolean fileMoved = isNewFlow || !newWorkingFile.equals(getWorkingFile());

        // Save the folder path just in case
        File oldFlowDataDir = getFlowDataDir();

        if (fileMoved) {
            // Update the flow data folder setting
            File newFlowDataFolder = getNewFlowDataFolder(newWorkingFile, fileMoved && newWorkingFileExists);
            setFlowDataFolder(newWorkingFile, newFlowDataFolder);
        }

        // If file exist, double check if temp directory exist
        File saveTempFile = newWorkingFile;
        // When the target already exists, the data is first written to a temp file so the existing
        // file is replaced only after a complete write; a new path is written directly.
        if (newWorkingFileExists) {
            saveTempFile = getSaveTempFile();
            FileUtils.forceMkdir(saveTempFile.getParentFile());
        }

        // Create a readable graph.
        final ElementWriter[] writers = new ElementWriter[] { new GraphWriter(this.getLayout(), this.getFlowSetting(), this.getRootTask(), this.getFlowProperties()) };

        final FlowDataWriter writer = new FlowDataWriter();
        writer.write(saveTempFile, writers);
        
        if (!saveTempFile.equals(newWorkingFile)) {
            // The existing file is first renamed to a numbered backup beside it, then the temp
            // file takes its place, and only then is the backup deleted, so the old content
            // survives if the second move fails.
            File oldFileCopy = FileUtility.getUniqueNumberFile(newWorkingFile.getParentFile(), newWorkingFile.getName(), "-", EXT_BACKUP, 3, true);
            FileUtils.moveFile(newWorkingFile, oldFileCopy);
            FileUtils.moveFile(saveTempFile, newWorkingFile);
            FileUtils.deleteQuietly(oldFileCopy);
        }

        // Make it to the working file.
        this.workingFile = newWorkingFile;
        updateLastModified();

        // Reset the topic flag.
        this.sample = null;
        this.getRootNode().getProperty().setTitle(this.getTitle());

        // With forceOverwrite the old data folder is carried over to the new one, and its old name
        // tag is removed so that only the tag for the new name remains.
        if (fileMoved && forceOverwrite) {
            FileUtils.copyDirectory(oldFlowDataDir, getFlowDataDir());
            // Remove the old data file
            String dataName = searchForName(oldFlowDataDir);
            File oldfile = new File(getFlowDataDir(), NAME_FILE_PREFIX + dataName);
            if (oldfile.exists()) {
                FileUtils.forceDelete(oldfile);
            }
            // A new flow's data lives under its own new_flow folder until now; passing false also
            // deletes that folder once its contents have been copied.
            if (isNewFlow) {
                releaseNewDirLock(false);
            }
        }
        // The FILE_ tag names the working file that owns the data folder; for example, saving to
        // "a.rflow" creates "FILE_a" if it is missing.
        if (getFlowDataDir().exists()) {
            File dataName = new File(getFlowDataDir(), NAME_FILE_PREFIX + FilenameUtils.removeExtension(newWorkingFile.getName()));
            if (!dataName.exists()) {
                dataName.createNewFile();
            }
        }

        // A move without forceOverwrite starts from an empty data folder, so the old caches no
        // longer apply and are cleared rather than saved.
        boolean isClearCache = fileMoved && forceOverwrite != true;
        
        // Force clean all cache
        if (isClearCache) {
            getCacheHandler().clearAllCache();
        } else {
            if (fileMoved) {
                getCacheHandler().init();
            }
            // Remove dirty cache and save valid cache
            getCacheHandler().saveCaches();
        }
        
        getCacheHandler().cleanCaches();
        
        removeTempDirs();
        setDirty(false);
        
        // Dispatch file edit save event
        dispatchFileEditEvent(3);
    }
    
    @Override
    public void clearEdit() {
        // do nothing.
    }

    /**
     * This method is for file open process. Returns a file which is contains
     * previous editing data.
     * @return - recovery file
     */
    public static File getRecoveryFile(File dataDir) {

        // A saved state file is preferred; otherwise "new.bak" is returned even when it does not
        // exist, so callers must check exists().
        File saveTempFile = new File(dataDir, DIR_TMP + File.separatorChar + FILE_STATE_SAVE);
        if (saveTempFile.exists()) {
            return saveTempFile;
        } else {
            File backupTempFile = new File(dataDir, DIR_TMP + File.separatorChar + FILE_NEW_BACKUP);
            return backupTempFile;
        }
    }

    /**
     * This method determines that this folder contains recovery file / working data folder.<br>
     * @param folder - folder
     * @return - true if there is a backup temp file under this folder
     * @throws IOException 
     */
    public static boolean isRecoveryFile(Path folder) throws IOException {

        // The stream from Files.list is not closed here.
        return Files.list(folder)
            .filter((Path path) -> FilenameUtils.isExtension(path.getFileName().toString(), "bak"))
            .count() > 0;
    }

    /**
     * This method determines that this file is backup and editing file that is same as working data file.<br>
     * @param file - file
     * @return - true if this file is backup of flow editing
     */
    public static boolean isStateSaveFile(File file) {
        return file.getName().equals(FILE_STATE_SAVE);
    }

    /**
     * Search and list up all the new_flow backup files.
     * @return
     */
    public static File[] searchAndCleanUpNewFlowBackupFiles(Project project) {

        final File[] files = project.getTempDir().listFiles();
        if (files == null) {
            return new File[] {};
        }

        final List<File> targetFiles = new ArrayList<File>();

        for (final File dir : files) {
            // Only new_flow folders are considered; a folder with no recovery file is deleted, and
            // a folder still locked by an open flow is skipped.
            if (dir.isDirectory() == false || dir.getName().startsWith(DIR_NEWFLOW) == false) {
                continue;
            }

            final LockFile lockFile = LockFile.createLockFile(dir);
            final File tmpFile = getRecoveryFile(dir);
            if (tmpFile.exists() == false) {
                FileUtils.deleteQuietly(dir);
            } else if (lockFile.canObtainLock()) {
                // Recovery file.
                targetFiles.add(tmpFile);
            }
        }

        // The oldest recovery file comes first.
        Collections.sort(targetFiles, FILE_LAST_MODIFIED_SORTER);

        return targetFiles.toArray(new File[targetFiles.size()]);
    }
    
    /**
     * Set flow data folder name to flow settings
     * @param newFile working file path.
     * @param dataFolder data folder
     */
    private void setFlowDataFolder(File newFile, File dataFolder) {
        flowSettings.putValue(FlowSettings.FOLDER, dataFolder.getName());
    }

    /**
     * Create new folder path with uniqueness.<br>
     * If reuseExisting is true, and if there is a folder with uniqueness and corresponding name, it will be returned. Let's reuse it!
     * @param flowFile - flow file
     * @param reuseExisting - reuse existing valid path
     * @return - new folder path
     */
    private static File getNewFlowDataFolder(File flowFile, boolean reuseExisting) {

        // Create a unique folder for data.
        String baseNumber = FilenameUtils.removeExtension(flowFile.getName());
        File flowDataParentDirectory = new File(flowFile.getParentFile(), DIR_RAF);
        File flowDataDir = new File(flowDataParentDirectory, baseNumber);
        int folderNumber = 1;
        // This probes "name", then "name_1", "name_2" and so on under .raf until a free folder is
        // found; with reuseExisting, an occupied folder whose tag matches the base name is
        // returned instead.
        while (flowDataDir.exists()) {
            if (reuseExisting) {
            	// A folder whose FILE_ tag equals the base name already belongs to a flow of this
            	// name, so it is safe to take over.
            	String name = searchForName(flowDataDir);
                if (name != null && name.equals(baseNumber)) {
                    return flowDataDir;
                }
            }
            String newBaseNumber = baseNumber + "_" + folderNumber ;
            flowDataDir = new File(flowDataParentDirectory, newBaseNumber);
            folderNumber++;
        }

        return flowDataDir;
    }

    /**
     * Check if flow working file name and flow data file name are identical.<br>
     * 
     * @return - true if they are same
     */
    public boolean checkDataConnection() {

        if (isNewFlow()) {
            return true;
        }

        File flowDataDir = getFlowDataDir();
        File fileNameFile = searchForNameFile(flowDataDir);

        // A data folder without a tag cannot contradict the working file, so it counts as
        // connected.
        if (fileNameFile == null) {
            return true;
        }

        String currentName = getWorkingFileName();

        // This strips the "FILE_" prefix; for example, "FILE_a" matches the working file
        // "a.rflow".
        return fileNameFile.getName().substring(NAME_FILE_PREFIX.length()).equals(currentName);
    }

    /**
     * Rename work file name.
     * @param newName - new file name
     * @throws IOException 
     */
    public void rename(String newName) throws IOException {
        File file = new File(getWorkingFile().getParentFile(), newName + "." + RFLOW_EXT);
        move(file);
    }

    /**
     * Move work file to new location.
     * @param newFile - new file
     * @throws IOException 
     */
    public void move(File newFile) throws IOException {

        // A new flow has no working file to move, and moving onto the same file needs no work.
        if (isNewFlow() || getWorkingFile().equals(newFile)) {
            return;
        }

        File oldFile = getWorkingFile();
        File oldFlowDataDirectory = getFlowDataDir();

        // An existing target flow is removed together with its data folder before it is replaced,
        // so its data does not stay behind under a stale tag.
        if (newFile.exists()) {
            try {
                FlowModel model = FlowModel.readFlowModel(newFile, newFile, null);
                model.remove();
            } catch (ReadException e) {
                throw new IOException(e);
            }
        }

        // Rename and replace flow file
        FileUtils.moveFile(getWorkingFile(), newFile);

        // Change the references.
        this.workingFile = newFile;

        // Check old name's validation
        File oldDataFileName = new File(oldFlowDataDirectory, NAME_FILE_PREFIX + searchForName(oldFlowDataDirectory));
        // The name tag is renamed before the folder moves, so the tag inside the moved folder
        // already matches the new file name.
        File newDataFileName = new File(oldFlowDataDirectory, NAME_FILE_PREFIX + FilenameUtils.removeExtension(newFile.getName()));
        if (!oldDataFileName.equals(newDataFileName) && oldDataFileName.exists()) {
            FileUtils.moveFile(oldDataFileName, newDataFileName);
        }

        // Create a unique folder for data.
        File newFlowDataDirectory = getNewFlowDataFolder(this.workingFile, false);

        // Create data folder in order to avoid to reuse. (create unique folder)
        if (oldFlowDataDirectory.isDirectory()) {
            // The folder is moved only if it exists; the setting is updated in every case so the
            // saved file points to the new unique name.
            FileUtils.moveDirectory(oldFlowDataDirectory, newFlowDataDirectory);
        }
        setFlowDataFolder(this.workingFile, newFlowDataDirectory);

        // Save the flow tag data.
        save();
        
        this.getCacheHandler().init();

        // This removes the old .raf folder only when the move left it empty.
        FileUtility.removeDirectoryIfEmpty(new File(oldFile.getParentFile(), DIR_RAF));
        
        // Dispatch file edit save event
        dispatchFileEditEvent(3);
    }
    
    /**
     * Remove this flow from disk.
     * @throws IOException 
     */
    public void remove() throws IOException {

        // Removing the data folder is skipped when its tag names another working file, since that
        // folder then belongs to another flow.
        if (checkDataConnection() && getFlowDataDir().exists()) {
            FileUtility.removeFile(getFlowDataDir());
        }

        if (getWorkingFile().exists()) {
            FileUtility.removeFile(getWorkingFile());
        }

        // This removes .raf only when nothing is left in it.
        FileUtility.removeDirectoryIfEmpty(new File(getWorkingFile().getParentFile(), DIR_RAF));
    }

    /**
     * Copy this flow data to given directory.
     * @param destinationDirectory
     * @return
     * @throws IOException
     */
    public FlowModel copyToDir(File destinationDirectory) throws IOException {

        File oldFlowDataDirectory = getFlowDataDir();
        String oldDataTagName = searchForName(oldFlowDataDirectory);

        // This picks a free file name in the destination by appending "_" and a number when
        // needed.
        File newWorkingFile = FileUtility.getUniqueNumberFile(destinationDirectory, getWorkingFileName(), "_", "." + RFLOW_EXT, 1, true);
        // The copy shares the settings, layout, state and task objects of this model;
        // setFlowDataFolder on the copy therefore also changes this model's folder setting.
        FlowModel copy = new FlowModel(newWorkingFile, this.flowSettings, this.flowProperties, this.layout, this.state, this.rootTask, this.sample, newWorkingFile);

        String newDataTagName = copy.getWorkingFileName();
        File newFlowDataDirectory = getNewFlowDataFolder(newWorkingFile, false);
        copy.setFlowDataFolder(newWorkingFile, newFlowDataDirectory);
        File destinationFlowDataDirectory = copy.getFlowDataDir();
        
        if (oldFlowDataDirectory.exists()) {
            FileUtils.copyDirectory(oldFlowDataDirectory, destinationFlowDataDirectory);
            // The copied tag still names the source file; it is renamed, or created when the
            // source had none, so checkDataConnection passes for the copy.
            if (!newDataTagName.equals(oldDataTagName)) {
                File oldFile = new File(destinationFlowDataDirectory, NAME_FILE_PREFIX + oldDataTagName);
                File newFile = new File(destinationFlowDataDirectory, NAME_FILE_PREFIX + newDataTagName);
                if (oldFile.exists()) {
                    FileUtils.moveFile(oldFile, newFile);
                } else {
                    FileUtils.touch(newFile);
                }
            }
        }

        copy.save();
        // This model's data folder setting may have changed through the shared settings, so its
        // cache handler is initialised again.
        this.getCacheHandler().init();
        
        return copy;
    }

    /**
     * Copy data of this flow to new directory and save after changing data tag name.<br>
     * New directory is automatically set to the flow settings and saved to working file.
     * 
     * @throws IOException
     */
    public void copyDataToNewDataDir() throws IOException {
        
        File oldFlowDataDirectory = getFlowDataDir();
        String oldDataTagName = searchForName(oldFlowDataDirectory);
        String newDataTagName = getWorkingFileName();

        File newFlowDataDir = getNewFlowDataFolder(getWorkingFile(), false);
        setFlowDataFolder(getWorkingFile(), newFlowDataDir);
        File destinationFlowDataDirectory = getFlowDataDir();
        
        FileUtils.copyDirectory(oldFlowDataDirectory, destinationFlowDataDirectory);
        // This assumes the old folder has a name tag; the tag is renamed to the current working
        // file name.
        FileUtils.moveFile(new File(destinationFlowDataDirectory, NAME_FILE_PREFIX + oldDataTagName), new File(destinationFlowDataDirectory, NAME_FILE_PREFIX + newDataTagName));

        save();
        getCacheHandler().init();
    }

    /**
     * Move data of this flow to new directory and save after changing data tag name.<br>
     * 
     * @throws IOException
     */
    public void moveDataToNewDataDir() throws IOException {

        File oldFlowDataDirectory = getFlowDataDir();
        String oldDataTagName = searchForName(oldFlowDataDirectory);
        String newDataTagName = getWorkingFileName();

        // The tag is renamed inside the old folder before the whole folder is moved to its new
        // unique location.
        FileUtils.moveFile(new File(oldFlowDataDirectory, NAME_FILE_PREFIX + oldDataTagName), new File(oldFlowDataDirectory, NAME_FILE_PREFIX + newDataTagName));
        File newFlowDataDir = getNewFlowDataFolder(this.workingFile, false);
        FileUtils.moveDirectory(oldFlowDataDirectory, newFlowDataDir);
        setFlowDataFolder(this.workingFile, newFlowDataDir);
        save();
        
        this.getCacheHandler().init();
    }

    /**
     * Invalidate cached data and switch this flow to a new empty data directory, then save.
     * 
     * @throws IOException
     */
    public void createNewDataDir() throws IOException {

        // Marking every cache invalid first means no cache from the old folder is treated as
        // present in the new, empty one.
        for (FlowNode node : getState().getCacheNodes()) {
            node.getCacheData().setValid(false);
        }

        File newFlowDataDir = getNewFlowDataFolder(this.workingFile, false);
        setFlowDataFolder(this.workingFile, newFlowDataDir);

        save();
        
        this.getCacheHandler().init();
    }

    /**
     * Save model data to working file without data copy.
     * @throws IOException
     */
    private void save() throws IOException {

        final ElementWriter[] writers = new ElementWriter[] { new GraphWriter(this.layout, this.flowSettings, this.rootTask, this.flowProperties) };

        try {
            final FlowDataWriter writer = new FlowDataWriter();
            writer.write(this.workingFile, writers);
            updateLastModified();
        } catch (final XMLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Search for name tag
     * @param flowParentDirectory
     * @return tag name or null
     */
    private static String searchForName(File flowParentDirectory) {

        // A missing folder yields null, which callers turn into a "FILE_null" path or treat as no
        // tag.
        if (flowParentDirectory == null || !flowParentDirectory.exists()) {
            return null;
        }

        File[] childFiles = flowParentDirectory.listFiles();
        // The first file with the FILE_ prefix wins; the order of listFiles is unspecified, so a
        // folder should hold only one tag.
        for (File file : childFiles) {
            if (file.getName().startsWith(NAME_FILE_PREFIX)) {
                return file.getName().substring(NAME_FILE_PREFIX.length());
            }
        }

        return null;
    }

	/**
	 * Search for name tag
	 * @param flowParentDirectory
	 * @return tag name file or null
	 */
	private static File searchForNameFile(File flowParentDirectory) {

	    if (flowParentDirectory == null || !flowParentDirectory.exists()) {
	        return null;
	    }
	    
	    File[] childFiles = flowParentDirectory.listFiles();
	    for (File file : childFiles) {
	        if (file.getName().startsWith(NAME_FILE_PREFIX)) {
	            return file;
	        }
	    }
	    return null;
	}

    
    @Override
    public void nodePropertyChanged(final FlowNode node) {

        if (this.contains(node)) {
            this.setDirty(true);
        }
    }

    @Override
    public void nodeCommentChanged(FlowNode node, NodeComment oldProperty, NodeComment newProperty) {

        if (this.contains(node)) {
            this.setDirty(true);
        }
    }
    
    @Override
    public void nodeModelChanged(final FlowNode node) {

        if (this.contains(node)) {
            this.setDirty(true);
        }
    }

    @Override
    public void subflowNodeModelChanged(final FlowNode node) {

        if (this.contains(node)) {
            this.setDirty(true);
        }
    }

    @Override
    public void handleChanged(final ChangeEvent event) {

            // Any change event from the flow properties marks the flow dirty without a contains
            // check.
            this.setDirty(true);
    }
    
    @Override
    public void vertexAdded(final GraphEvent e) {
        
        // Events raised while the graph is adjusting are ignored so that batch changes do not load
        // or unload file edits one by one.
        if (!(((FlowGraph) e.getGraph()).isAdjusting())) {
            FlowNode node = (FlowNode) e.getGraphElement();
            protectFileEdit(node, true);
        }
    }

    @Override
    public void vertexRemoved(final GraphEvent e) {

        if (!(((FlowGraph) e.getGraph()).isAdjusting())) {
            FlowNode node = (FlowNode) e.getGraphElement();
            protectFileEdit(node, false);
        }
    }

    @Override
    public void edgeAdded(GraphEvent e) {

    }

    @Override
    public void edgeRemoved(GraphEvent e) {

    }

    @Override
    public void nodeBreakpointChanged(FlowNode node, int oldType, int newType) {

        if (this.contains(node)) {
            this.setDirty(true);
        }
    }

}

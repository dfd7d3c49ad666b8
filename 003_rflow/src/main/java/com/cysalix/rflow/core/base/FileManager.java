/*
 * Keeps the project's file tree as a Swing DefaultTreeModel and reports file-system activity as
 * item events. A single shared instance registers itself at creation for Rflow lifecycle events,
 * for working-directory changes, and as the item manager of the file app. When a project starts,
 * it reads the saved tree from file.yaml (or the older file.xml), inserts the project home node at
 * index 0 and, if the devel file-update setting is on, starts a FileWatcher thread. Add, remove,
 * rename and move write the tree back to file.yaml. The watcher registers the directories of
 * top-level file nodes and turns create, delete and modify events into ItemEvents, collapsing
 * bursts of modifications on one file into a single event.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.ui.app.file.FileTransferable;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemEventHandler;
import com.cysalix.rflow.ui.common.item.ItemManager;
import com.cysalix.rflow.ui.common.item.ItemManagerSupport;
import com.cysalix.rflow.ui.common.item.ItemManagers;
import com.cysalix.rflow.ui.view.FileNode;
import com.cysalix.rflow.ui.view.GroupFileNode;
import com.cysalix.rflow.ui.view.ProjectHomeFileNode;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileManager implements RflowEventHandler, ItemManager, PropertyChangeListener {
    private static final Logger LOGGER = Logger.getLogger(FileManager.class.getName());

    private static final String CONFIG_FILE = "file.xml";
    public static final String CONFIG_YAML_FILE = "file.yaml";

    private Project project;
    private FileWatcher fileWatcher;
    private DefaultTreeModel treeModel;
    private ProjectHomeFileNode projectHomeFileNode;
    private ChangeEventSupport changeEventSupport = new ChangeEventSupport(this);
    private ItemManagerSupport itemManagerSupport = new ItemManagerSupport(this);

    /**
     * Created eagerly when the class initializes, so the constructor's registrations with Rflow,
     * WorkingDirectory and ItemManagers happen as soon as the class is first touched.
     */
    private static final FileManager instance = new FileManager();

    protected FileManager() {
        // Starts with an empty group as root so getRoot works before any project loads; the true
        // flag makes the tree ask each node whether it allows children, instead of treating
        // childless nodes as leaves.
        this.treeModel = new DefaultTreeModel(new GroupFileNode(""), true);
        installEventHandlers();
    }

    public static FileManager getInstance() {
        return instance;
    }

    protected void installEventHandlers() {
        Rflow.getInstance().addRflowEventHandler(this);
        WorkingDirectory.addPropertyChangeListener(this);
        ItemManagers.getInstance().add(Apps.FILE.getId(), this);
    }

    /**
     * Produces the string key used for item events and new-item marks: the file is resolved
     * against the working directory and its separators are made forward slashes, so on Windows
     * C:\a\b.txt becomes C:/a/b.txt.
     */
    public static String fileToString(File f) {
        if (f == null) return "";
        return FilenameUtils.separatorsToUnix(WorkingDirectory.toAbsolutePath(f).getAbsolutePath());
    }

    public static String pathToString(Path path) {
        if (path == null) return "";
        return FilenameUtils.separatorsToUnix(WorkingDirectory.toAbsolutePath(path).toString());
    }

    /**
     * Not an exact inverse of fileToString: the string is wrapped as given, with no resolution
     * against the working directory.
     */
    public static File stringToFile(String s) {
        if (s == null) return null;
        return new File(s);
    }

    /**
     * forceDelete also removes whole directories; if it throws, no event is sent. A missing file
     * is a silent no-op. Code 6 is the same type the watcher sends for ENTRY_DELETE.
     */
    public void removeFile(File f) throws IOException {
        if (f.exists()) {
            FileUtils.forceDelete(f);
            dispatchItemEvent(6, fileToString(f));
        }
    }

    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    public FileNode getRoot() {
        return (FileNode) treeModel.getRoot();
    }

    public FileNode getProjectHomeFileNode() {
        return projectHomeFileNode;
    }

    public void add(FileNode fileNode) {
        add(fileNode, getRoot().getChildCount());
    }

    /**
     * The index must lie between 0 and the root's child count, or insertNodeInto throws. Only
     * nodes whose isFile is true get their directory watched, and watchDirectory does nothing when
     * the watcher is not running.
     */
    public void add(FileNode fileNode, int index) {
        treeModel.insertNodeInto(fileNode, getRoot(), index);
        if (fileNode.isFile()) watchDirectory(fileNode.getFile().toPath());
        autoStore();
    }

    /**
     * Compares only the root's direct children, using FileNode.equals, and returns the first match
     * or null.
     */
    public FileNode getSameLink(FileNode n) {
        FileNode root = getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            FileNode child = (FileNode) root.getChildAt(i);
            if (child.equals(n))
                return child;
        }
        return null;
    }

    /**
     * Fixed nodes are skipped without notice. Every other node must have a parent, or
     * removeNodeFromParent throws. The tree is stored once after the whole batch.
     */
    public void remove(Collection<FileNode> nodes) {
        for (FileNode node : nodes) {
            if (!node.isFixedNode()) {
                treeModel.removeNodeFromParent(node);
            }
        }
        autoStore();
    }

    public void rename(FileNode node, String value) {
        if (node.isFixedNode()) return;

        node.setName(value);
        treeModel.nodeChanged(node);
        autoStore();
    }

    public void moveUp(List<FileNode> nodes) {
        move(nodes, true);
    }

    public void moveDown(List<FileNode> nodes) {
        move(nodes, false);
    }

    /**
     * If any given node already sits at the edge it would move past, the whole move is cancelled
     * and nothing is stored. Nodes that are not direct children of the root (index -1) are
     * ignored.
     */
    private void move(List<FileNode> nodes, boolean up) {
        FileNode root = getRoot();
        List<Integer> indexes = new ArrayList<>();
        for (FileNode n : nodes) {
            int i = root.getIndex(n);

            if (up && i == 0)
                return;
            if (!up && i == root.getChildCount() - 1)
                return;

            if (i >= 0)
                indexes.add(i);
        }
        Collections.sort(indexes);
        // Moving up walks indexes from low to high and moving down from high to low, so adjacent
        // selections shift together instead of swapping with each other. For indexes [1,2] moved
        // down, 2 goes to 3 first, then 1 goes to 2.
        if (up) {
            for (int j = 0; j < indexes.size(); j++) {
                int i = indexes.get(j);
                FileNode node = (FileNode) root.getChildAt(i);
                treeModel.removeNodeFromParent(node);
                treeModel.insertNodeInto(node, root, i - 1);
            }
        } else {
            for (int j = indexes.size() - 1; j >= 0; j--) {
                int i = indexes.get(j);
                FileNode node = (FileNode) root.getChildAt(i);
                treeModel.removeNodeFromParent(node);
                treeModel.insertNodeInto(node, root, i + 1);
            }
        }
        autoStore();
    }

    /**
     * Searches the whole tree for nodes whose file equals the given file; the result can hold
     * several nodes, or none.
     */
    public List<FileNode> getNodes(File file) {
        ArrayList<FileNode> list = new ArrayList<>();
        getNodes(list, getRoot(), file);
        return list;
    }

    /**
     * Below a file node, the search descends only when FileUtility.isChild places the target under
     * that node's file. After a match there, it returns without looking at the remaining siblings
     * or inside the match. Under group nodes, it keeps scanning and also descends into matches.
     */
    private void getNodes(List<FileNode> list, FileNode parent, File file) {
        if (parent.isFile() && !FileUtility.isChild(parent.getFile(), file))
            return;

        for (int i = 0; i < parent.getChildCount(); i++) {
            FileNode node = (FileNode) parent.getChildAt(i);
            if (node.getFile().equals(file)) {
                list.add(node);
                if (parent.isFile()) return;
            }
            getNodes(list, node, file);
        }
    }

    private File getConfigFile() {
        return new File(project.getConfDir(), CONFIG_FILE);
    }

    private File getYamlConfigFile() {
        return new File(project.getConfDir(), CONFIG_YAML_FILE);
    }

    /**
     * Synchronized with store so a save cannot run while the tree is being rebuilt. YAML wins when
     * both config files exist. A load error is logged, and the root keeps whatever had been read
     * before the failure.
     */
    public synchronized void load() {
        if (project == null) return;

        GroupFileNode root = new GroupFileNode("");

        if (getYamlConfigFile().exists()) {
            try {
                new YamlEx().loadYamlable(getYamlConfigFile(), root);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        } else if (getConfigFile().exists()) {
            try {
                XmlContext context = new XmlContext();
                root.loadElement(XmlUtility.getChild("group",
                        XmlUtility.readXml(getConfigFile()).getDocumentElement()), context);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        Boolean showHiddenFiles = Rflow.settings().getValue(Settings.SHOW_HIDDEN_FILES);
        projectHomeFileNode = new ProjectHomeFileNode(project.getLocation(), showHiddenFiles);

        // The project home node is inserted after loading, so it always ends up at index 0 of the
        // fresh root, whatever the saved file holds.
        root.insert(projectHomeFileNode, 0);

        // Swapping the root notifies the model's listeners of a complete structure change.
        treeModel.setRoot(root);

        // The new watcher's run reads getRoot, so it must start after setRoot; any previous
        // watcher is interrupted first so two threads do not watch at once.
        if (isAutoFileUpdateEnabled()) {
            if (fileWatcher != null && fileWatcher.isAlive()) fileWatcher.interrupt();
            fileWatcher = new FileWatcher();
            fileWatcher.start();
        }

        changeEventSupport.dispatchEvent();
    }

    private boolean isAutoFileUpdateEnabled() {
        return Rflow.develSettings().getValue(DevelSettings.KEY_FILE_UPDATE);
    }

    /**
     * Every edit in this class saves through this hook, and the save happens immediately.
     */
    protected void autoStore() {
        store();
    }

    /**
     * Always writes YAML, even when the tree came from file.xml, so after the first save load
     * prefers file.yaml. Errors are logged, not thrown.
     */
    public synchronized void store() {
        try {
            storeYaml(getYamlConfigFile());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public void storeYaml(File file) throws IOException {
        new YamlEx().dump(file, getRoot());
    }

    public void addLoadEventHandler(ChangeEventHandler h) {
        changeEventSupport.addEventHandler(h);
    }

    public void removeLoadEventHandler(ChangeEventHandler h) {
        changeEventSupport.removeEventHandler(h);
    }

    @Override
    public void rflowWillShutdown() {
    }

    @Override
    public void rflowProjectDidStart() {
        this.project = Rflow.project();
        load();
    }

    /**
     * With project null, load and propertyChange return early. Interrupting the watcher ends its
     * run loop, and it then clears its state. The tree model itself is left as it is.
     */
    @Override
    public void rflowProjectWillEnd() {
        this.project = null;

        if (fileWatcher != null && fileWatcher.isAlive()) fileWatcher.interrupt();
        fileWatcher = null;
    }

    /**
     * On a working-directory change, notifies the tree model that nodes for the old and new
     * directories changed, so views holding them are refreshed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("WORKING_DIRECTORY".equals(evt.getPropertyName())) {
            if (project == null) return;

            File oldFile = (File) evt.getOldValue();
            File newFile = (File) evt.getNewValue();

            List<FileNode> nodes = getNodes(oldFile);
            nodes.addAll(getNodes(newFile));

            for (FileNode node : nodes) {
                treeModel.nodeChanged(node);
            }
        }
    }

    /**
     * Wraps the key's file in a FileTransferable without checking that it exists; only a null key
     * gives null.
     */
    @Override
    public Item getItem(String key) {
        File f = stringToFile(key);
        if (f == null) return null;
        return new FileTransferable(Lists.newArrayList(f));
    }

    @Override
    public void addNewItem(String key) {
        itemManagerSupport.addNewItem(key);
    }

    /**
     * The File overloads pass through fileToString, so their keys match those in dispatched item
     * events; a null file is ignored, or reported as not new.
     */
    public void addNewItem(File f) {
        if (f == null) return;
        addNewItem(fileToString(f));
    }

    @Override
    public void removeNewItem(String key) {
        itemManagerSupport.removeNewItem(key);
    }

    public void removeNewItem(File f) {
        if (f == null) return;
        removeNewItem(fileToString(f));
    }

    @Override
    public void clearNewItems() {
        itemManagerSupport.clearNewItems();
    }

    @Override
    public boolean isNewItem(String key) {
        return itemManagerSupport.isNewItem(key);
    }

    public boolean isNewItem(File f) {
        if (f == null) return false;
        return isNewItem(fileToString(f));
    }

    @Override
    public void addItemEventHandler(ItemEventHandler h) {
        itemManagerSupport.addItemEventHandler(h);
    }

    @Override
    public void removeItemEventHandler(ItemEventHandler h) {
        itemManagerSupport.removeItemEventHandler(h);
    }

    @Override
    public void dispatchItemEvent(ItemEvent event) {
        itemManagerSupport.dispatchItemEvent(event);
    }

    /**
     * Registration runs in the background, so this returns before the directory is actually
     * watched. Failures are logged, not thrown.
     */
    public void watchDirectory(Path dir) {
        if (fileWatcher == null || !fileWatcher.isAlive()) {
            return;
        }

        try {
            fileWatcher.add(dir);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to watch directory.", e);
        }
    }

    /**
     * While a path is ignored, the watcher drops events whose full path, or registered directory,
     * equals it.
     */
    public void ignorePath(Path path, boolean ignore) {
        if (fileWatcher == null || !fileWatcher.isAlive()) {
            return;
        }
        fileWatcher.ignore(path, ignore);
    }

    public boolean isRecursiveFileWatch() {
        if (fileWatcher == null || !fileWatcher.isAlive()) {
            return false;
        }
        return fileWatcher.isRecursive();
    }

    /**
     * Holds the watch registrations in keyToPath, with writes synchronized on that map, and serves
     * both delayed modification events and delayed un-ignores from one scheduler.
     */
    @SuppressWarnings("unchecked")
    private class FileWatcher extends Thread {
        private WatchService watchService;
        private BiMap<WatchKey, Path> keyToPath = HashBiMap.create();

        private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(0,
                ThreadUtility.threadFactory("FileWatcher-EntryModify-%d", true));
        /**
         * Latest pending modification dispatch for each file key, so a newer event can cancel the
         * older one.
         */
        private Map<String, Future<?>> futures = new HashMap<>();

        private Set<Path> ignoreSet = new HashSet<>();

        /**
         * Stays null when not on Windows or when the lookup fails; registrations then cover only
         * the given directory, not its subdirectories.
         */
        private WatchEvent.Modifier modifier;

        public FileWatcher() {
            super("File Watcher");
            setDaemon(true);

            if (Platform.isWindowsFamily()) {
                try {
                    // Loaded reflectively so the code still runs on JDKs without this class; any
                    // Throwable just leaves the modifier null.
                    Class<?> eventsModifierClass = Class.forName("com.sun.nio.file.ExtendedWatchEventModifier");
                    Field treeField = eventsModifierClass.getField("FILE_TREE");
                    modifier = (WatchEvent.Modifier) treeField.get(null);
                } catch (Throwable e) {
                    LOGGER.info("Recursive file watch option is not available");
                }
            }
        }

        public boolean isRecursive() {
            return modifier != null;
        }

        /**
         * Skips anything that is not a directory, and any path that already has an exact
         * registration.
         */
        public void add(Path dir) throws Exception {
            if (!Files.isDirectory(dir))
                return;

            Path absoluteDir = dir.toAbsolutePath();

            WatchKey key = keyToPath.inverse().get(absoluteDir);
            if (key != null)
                return;

            // Path.startsWith compares whole name elements, so with /p watched, /p/src is skipped
            // but /pa is not.
            if (isRecursive()) {
                // dir is already covered by a watched ancestor.
                synchronized (keyToPath) {
                    for (Path p : keyToPath.values()) {
                        if (absoluteDir.startsWith(p)) {
                            return;
                        }
                    }
                }
            }

            FutureTask<Void> futureTask = new FutureTask<>(() -> {
                try {
                    WatchEvent.Kind<?>[] events = new WatchEvent.Kind<?>[]{
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE,
                            StandardWatchEventKinds.ENTRY_MODIFY};
                    WatchKey watchKey;
                    if (modifier != null) {
                        watchKey = absoluteDir.register(watchService, events, modifier);
                    } else {
                        watchKey = absoluteDir.register(watchService, events);
                    }

                    synchronized (keyToPath) {
                        keyToPath.put(watchKey, absoluteDir);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to watch directory.", e);
                }
            }, null);

            // The outer task waits on the registration so the caller is never blocked; get times
            // out after 60 seconds, and cancel(true) then interrupts the registering thread.
            ThreadUtility.execute(() -> {
                ThreadUtility.execute(futureTask);

                // Cancel the registration when it takes longer than 60 seconds.
                try {
                    futureTask.get(60, TimeUnit.SECONDS);
                } catch (Exception e) {
                    futureTask.cancel(true);
                    LOGGER.log(Level.WARNING, "Failed to watch directory. Operation canceled.", e);
                }
            });
        }

        /**
         * Ignoring takes effect at once, but the removal waits 500 ms, so events delivered shortly
         * after the caller's operation are still dropped.
         */
        public void ignore(Path path, boolean ignore) {
            if (ignore) {
                ignoreSet.add(path);
            } else {
                executorService.schedule(() -> {
                    ignoreSet.remove(path);
                }, 500, TimeUnit.MILLISECONDS);
            }
        }

        public void run() {
            // The service is opened in try-with-resources and closed when run exits. The field is
            // set before any add, because queued registrations read it.
            try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
                this.watchService = watchService;

                // Only the root's direct children are registered here; nested nodes are reached
                // through recursive watching, where it is available.
                for (Enumeration e = getRoot().children(); e.hasMoreElements(); ) {
                    FileNode node = (FileNode) e.nextElement();
                    if (node.isFile()) {
                        try {
                            add(node.getFile().toPath());
                        } catch (Exception ex) {
                            LOGGER.log(Level.WARNING, "Failed to watch directory.", ex);
                        }
                    }
                }

                do {
                    // Blocks until a key is signalled; an interrupt during the wait throws
                    // InterruptedException and ends the loop.
                    WatchKey key = watchService.take();

                    try {
                        // Drops finished futures on each wakeup so the map keeps only pending
                        // dispatches.
                        Iterator<Map.Entry<String, Future<?>>> it = futures.entrySet().iterator();

                        while (it.hasNext()) {
                            Future<?> future = it.next().getValue();
                            if (future.isDone()) {
                                it.remove();
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.WARNING, "Failed to clear futures.", ex);
                    }

                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();

                        // Events lost to an overflow are not reported in any way.
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }

                        // The context is relative to the registered directory, and in recursive
                        // mode it can span several levels, so resolving against dir gives the full
                        // path.
                        Path filename = (Path) event.context();
                        if (filename == null) {
                            continue;
                        }

                        // A key missing from keyToPath has had its events polled but none
                        // dispatched.
                        Path dir = keyToPath.get(key);
                        if (dir == null) {
                            continue;
                        }

                        try {
                            Path resolvedPath = dir.resolve(filename);

                            // Create maps to 2 and delete to 6; anything else that reaches this
                            // point, which is a modify, keeps 0.
                            int type = 0;

                            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                                type = 2;
                            } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                                type = 6;
                            }

                            // Skip paths that are currently ignored.
                            if (ignoreSet.contains(resolvedPath) || ignoreSet.contains(dir)) {
                                continue;
                            }

                            if (type == 0) {
                                // Modification events are delayed and
                                // collapsed, so a file modified several times
                                // in a row dispatches an ItemEvent only once.
                                String fileKey = fileToString(resolvedPath.toFile());

                                // For modifications at 0 ms, 300 ms and 700 ms, each new event
                                // cancels the pending one, so a single event fires at about 1700
                                // ms. cancel(false) leaves a dispatch that is already running
                                // alone.
                                Future<?> previousFuture = futures.get(fileKey);
                                if (previousFuture != null && !previousFuture.isDone()) {
                                    previousFuture.cancel(false);
                                }

                                ScheduledFuture<?> future = executorService.schedule(() -> {
                                    dispatchItemEvent(new ItemEvent(FileManager.this,
                                            0, fileKey));
                                }, 1, TimeUnit.SECONDS);

                                futures.put(fileKey, future);

                                continue;
                            }

                            // Create and delete events are sent immediately on the watcher thread,
                            // with no delay.
                            dispatchItemEvent(new ItemEvent(FileManager.this,
                                    type, fileToString(resolvedPath.toFile())));
                        } catch (Exception ex) {
                            LOGGER.log(Level.WARNING, "Failed to dispatch ItemEvent.", ex);
                        }
                    }

                    // reset returns false once the key is invalid, for example when its directory
                    // is gone, so the registration is forgotten.
                    if (!key.reset()) {
                        synchronized (keyToPath) {
                            keyToPath.remove(key);
                        }
                    }

                    // Also cancels keys whose directory no longer exists; NOFOLLOW_LINKS counts a
                    // symlink as existing even when its target is missing.
                    synchronized (keyToPath) {
                        for (Iterator<Map.Entry<WatchKey, Path>> it = keyToPath.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<WatchKey, Path> entry = it.next();

                            Path path = entry.getValue();
                            if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
                                entry.getKey().cancel();
                                it.remove();
                            }
                        }
                    }
                } while (!Thread.currentThread().isInterrupted());
                // Turns a set interrupt flag into the same silent exit path as an interrupted
                // take.
                throw new InterruptedException();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to watch files.", e);
            } catch (InterruptedException e) {
            }

            // By default, shutdown still runs delayed tasks that are already scheduled, so pending
            // modification events can fire after the watcher stops; clearing the map does not
            // cancel them.
            futures.clear();
            keyToPath.clear();
            executorService.shutdown();
        }
    }
}

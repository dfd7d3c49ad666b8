/*
 * Keeps the bookmarked project tree as a Swing tree model backed by a YAML file in the user
 * folder, and notifies listeners after each change. The single instance builds the tree when the
 * class is loaded. It reads YAML when present and otherwise falls back to the older XML file. Each
 * public mutation follows the same path: change the tree model, write the whole tree back as YAML,
 * then dispatch a change event. Flow-file nodes are handled differently from plain bookmarks:
 * renaming or removing them also changes the flow files on disk.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.util.ReadException;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.FileProjectNode;
import com.cysalix.rflow.ui.base.FileProjectNodeEx;
import com.cysalix.rflow.ui.base.FolderProjectNode;
import com.cysalix.rflow.ui.base.ProjectNode;
import com.cysalix.rflow.ui.common.component.TreeIterator;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultTreeModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class manages the tree of bookmarked projects.
 * 
 */
public class ProjectsManager {

    private static final Logger LOGGER = Logger.getLogger(ProjectsManager.class
            .getName());
    private static final String PROJECTS_FILE = "projects.xml";
    private static final String PROJECTS_YAML_FILE = "projects.yaml";

    private DefaultTreeModel treeModel;
    /**
     * Stays null until createCurrentProjectTreeModel() is called, and is replaced on each such
     * call.
     */
    private DefaultTreeModel currentProjectTreeModel;
    private ProjectNode root;

    /**
     * Created eagerly during class initialisation, so load() runs at that point; it must stay
     * declared after LOGGER, otherwise load() would see a null logger when reporting a failure.
     */
    private static final ProjectsManager instance = new ProjectsManager();
    private ChangeEventSupport changeEventSupport = new ChangeEventSupport(this);

    private ProjectsManager() {
        load();
    }

    public static ProjectsManager getInstance() {
        return instance;
    }

    private File getProjectsFile() {
        return UserFolder.getUserDirFile(PROJECTS_FILE);
    }

    private File getYamlProjectsFile() {
        return UserFolder.getUserDirFile(PROJECTS_YAML_FILE);
    }

    /**
     * Load projects from a file.
     */
    private void load() {
        // A fresh root is created before reading, so a failed or absent file still leaves an empty
        // but usable tree.
        root = new FolderProjectNode("");

        try {
            File yamlFile = getYamlProjectsFile();
            // The YAML file takes precedence; since store() only ever writes YAML, the XML file is
            // read only until the first save.
            if (yamlFile.exists()) {
                YamlEx yaml = new YamlEx();
                yaml.loadYamlable(yamlFile, root);
            } else {
                File file = getProjectsFile();
                if (file.exists()) {
                    // for backward compatibility
                    Document document = XmlUtility.readXml(file);
                    Element element = XmlUtility.getChild("group",
                            document.getDocumentElement());
                    XmlContext context = new XmlContext();
                    root.loadElement(element, context);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to load bookmarks.", e);
        }

        // Set after loading so the localized label replaces whatever name the file supplied.
        root.setName(Messages.getString("StartPage.bookmark"));
        // The second argument makes the model ask each node whether it allows children, rather
        // than treating every leaf as a possible folder.
        treeModel = new DefaultTreeModel(root, true);
    }

    private void store() throws IOException {
        YamlEx yaml = new YamlEx();
        yaml.dumpYamlable(getYamlProjectsFile(), root);
    }

    /**
     * Appends the node as the last child, then saves. A save failure is logged and the change
     * event is still dispatched, so the tree and the file can differ until the next successful
     * save.
     */
    public void addNode(ProjectNode node, ProjectNode parent) {
        treeModel.insertNodeInto(node, parent, parent.getChildCount());
        try {
            store();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to save bookmarks.", e);
        }
        changeEventSupport.dispatchEvent();
    }

    public void addEntry(File file) {
        FileProjectNode fileEntry = new FileProjectNode(file);
        addNode(fileEntry, root);
    }

    public void addNode(ProjectNode node) {
        addNode(node, root);
    }

    public void removeNode(List<ProjectNode> nodes) {
        for (ProjectNode node : nodes) {
            // Nodes whose parent is a file node are skipped and stay in the tree; all other listed
            // nodes are detached before a single save.
            if (node.getParent().isFile()) {
                continue;
            }
            treeModel.removeNodeFromParent(node);
        }
        try {
            store();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to save bookmarks.", e);
        }
        changeEventSupport.dispatchEvent();
    }

    /**
     * Acts only on flow-file nodes: it deletes the flow from disk and then detaches the node.
     * Unlike removeNode, it neither saves the bookmarks nor dispatches a change event.
     */
    public void removeFlow(ProjectNode node) throws ReadException, IOException {
        if (!node.isFlowFile()) {
            return;
        }

        removeFlow(node.getFile());
        treeModel.removeNodeFromParent(node);
    }

    private void removeFlow(File file) throws ReadException, IOException {
        FileEditManager fem = FileEditManager.getInstance();

        // Every open model whose working file is this file is unloaded before anything is deleted,
        // so no editor still holds it.
        for (FlowModel flowModel : fem.getFlowModels()) {
            if (!file.equals(flowModel.getWorkingFile())) {
                continue;
            }
            fem.unload(flowModel, flowModel);
        }

        // The flow is reread from disk to learn whether it has a data directory; that directory is
        // deleted before the flow file itself.
        FlowModel model = FlowModel.readFlowModel(file, file, null);
        if (model.checkDataConnection()) {
            FileUtility.removeFile(model.getFlowDataDir());
        }
        FileUtility.removeFile(file);
    }

    public void rename(ProjectNode node, String name) throws ReadException,
            IOException {
        // Flow files are renamed through their model; any other node just gets a new display name.
        if (node.isFlowFile()) {
            renameFlow(node.getFile(), name);
        } else {
            node.setUserObject(name);
        }

        // The node change, save and event happen even when renameFlow returned early without
        // renaming.
        treeModel.nodeChanged(node);

        try {
            store();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to save bookmarks.", e);
        }
        changeEventSupport.dispatchEvent();
    }

    private void renameFlow(File file, String name) throws ReadException,
            IOException {
        FlowModel model = null;

        // Uses the first open model that matches the file; if that model has unsaved changes, the
        // rename is silently skipped.
        for (FlowModel flowModel : FileEditManager.getInstance().getFlowModels()) {
            if (!file.equals(flowModel.getWorkingFile())) {
                continue;
            }
            model = flowModel;
            if (model.isDirty()) {
                return;
            }
            break;
        }

        // When the flow is not open, it is read from disk just to perform the rename.
        if (model == null) {
            model = FlowModel.readFlowModel(file, file, null);
        }

        model.rename(name);
    }

    /**
     * Only saves the tree, which has already been moved by the caller; no change event is
     * dispatched here.
     */
    public void projectNodeMoved() {
        try {
            store();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to save bookmarks.", e);
        }
    }

    /**
     * Walks every node of the bookmark tree and compares only project nodes by file against the
     * project's location.
     */
    public boolean contains(Project localProject) {
        TreeIterator iterator = new TreeIterator(root);
        while (iterator.hasNext()) {
            ProjectNode projectNode = (ProjectNode) iterator.next();
            if (!projectNode.isProject()) {
                continue;
            }
            if (projectNode.getFile().equals(localProject.getLocation())) {
                return true;
            }
        }
        return false;
    }

    public DefaultTreeModel getProjectsTreeModel() {
        return treeModel;
    }

    public DefaultTreeModel createCurrentProjectTreeModel() {
        // Builds a new model rooted at the current project's folder each time and keeps it for
        // getCurrentProjectTreeModel().
        File file = Rflow.project().getLocation();
        currentProjectTreeModel = new DefaultTreeModel(new FileProjectNodeEx(file), true);
        return currentProjectTreeModel;
    }

    public DefaultTreeModel getCurrentProjectTreeModel() {
        return currentProjectTreeModel;
    }

    /**
     * A new, uncached model is returned on every call, with the given node as its root.
     */
    public DefaultTreeModel getProjectTreeModel(ProjectNode projectNode) {
        return new DefaultTreeModel(projectNode, true);
    }

    public void addChangeEventHandler(ChangeEventHandler changeEventHandler) {
        changeEventSupport.addEventHandler(changeEventHandler);
    }

    public void removeChangeEventHandler(ChangeEventHandler changeEventHandler) {
        changeEventSupport.removeEventHandler(changeEventHandler);
    }
}

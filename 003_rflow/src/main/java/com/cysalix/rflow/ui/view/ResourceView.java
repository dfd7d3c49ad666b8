/*
 * A Swing view tied to one Resource, which it gets either directly or by loading a file in the
 * background with a SwingWorker. setResource registers the view as the resource's event handler
 * and asks ResourceManager to load it. Each state-change event refreshes the tab, and the tab
 * title gets a leading "*" while the resource is dirty. Closing prompts to save only when the
 * resource is dirty, the project is not in new-project save mode, and this is the only view
 * showing it. When the view becomes undisplayable it unregisters itself, and it unloads the
 * resource once no views list it. Subclasses supply loading, saving and post-load hooks.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Resource;
import com.cysalix.rflow.core.base.ResourceEvent;
import com.cysalix.rflow.core.base.ResourceEventHandler;
import com.cysalix.rflow.core.base.ResourceManager;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.view.LazyLoadView;
import com.cysalix.rflow.ui.component.RflowOptionPane;
import com.google.common.collect.Iterables;

import java.io.File;
import java.text.MessageFormat;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;

/**
 * リソースに関連するViewです。
 * 
 * <pre>
 * ファイルを読み込む場合は、{@link #loadResource(File)}をオーバーライドする。
 * 読み込み完了後の処理は、{@link #resourceLoaded}をオーバーライドする。
 * ファイルを読み込まない場合は、{@link #setResource(Resource)}を実行する。
 * </pre>
 */
@SuppressWarnings("serial")
public abstract class ResourceView extends LazyLoadView implements ResourceEventHandler {
    private static final Logger LOGGER = Logger.getLogger(ResourceView.class.getName());

    /**
     * Null until setResource runs; for a view built from a file it stays null until the background
     * loader calls setResource.
     */
    private Resource resource;
    /**
     * Set directly by the file constructor and later replaced by the resource's own file, so
     * getTitle can show a name before loading finishes.
     */
    private File file;

    public ResourceView(Resource resource) {
        init();
        if (resource == null) return;
        setResource(resource);
    }

    public ResourceView(File file) {
        // Stored before the worker starts so the title has a file name while loading runs.
        this.file = file;
        init();
        doBusyWork(new ResouceLoader(file));
    }

    private void init() {
        setClosable(true);
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        // Setting an equal resource returns early, so this view is not registered as a handler
        // twice; otherwise the old resource stops notifying this view before the switch.
        if (this.resource != null) {
            if (this.resource.equals(resource)) return;

            this.resource.removeResourceEventHandler(this);
        }
        this.resource = resource;
        file = resource.getFile();

        if (this.resource != null) ResourceManager.getInstance().load(this.resource);
        this.resource.addResourceEventHandler(this);
    }

    @Override
    public String getTitle() {
        Resource resource = getResource();
        if (resource == null) {
            if (file != null) return FilenameUtils.removeExtension(file.getName());

            return super.getTitle();
        }
        String label = resource.getResourceName();
        if (resource.isDirty()) {
            label = "*" + label;
        }
        return label;
    }

    public SessionEntry getSessionEntry(String key) {
        return null;
    }

    @Override
    protected void viewDidBecomeDisplayable() {
    }

    @Override
    protected void viewDidBecomeUndisplayable() {
        // The handler is removed first; unloading depends only on whether the main view still
        // lists any views for the resource.
        if (getResource() != null) getResource().removeResourceEventHandler(this);
        if (shouldUnloadResource()) ResourceManager.getInstance().unload(getResource());
    }

    @Override
    public boolean viewWillClose() {
        Resource resource = getResource();
        if (resource != null && resource.isDirty()) {
            if (Rflow.project().isNewProjectSaveMode()) {
                return true;
            }

            if (shouldConfirmSave()) {
                boolean ret = askSave();
                // The dirty flag is cleared on the resource after Yes or No, so later checks do
                // not prompt again.
                if (ret) resource.setDirty(false);
                return ret;
            }
        }
        return true;
    }

    /**
     * Yes returns the result of saveResource, No returns true without saving, and any other dialog
     * value returns false, which keeps the view open.
     */
    public boolean askSave() {
        String message = MessageFormat.format(
            Messages.getString("Message.confirm_save_file"),
            resource.getResourceName());
        // 3: yes/no/cancel dialog; 0: yes, 1: no
        switch (RflowOptionPane.showConfirmDialog(
            Rflow.getInstance().getMainFrame(),
            message,
            Messages.getString("Message.confirm"),
            3)) {
        case 0:
            return saveResource();
        case 1:
            return true;
        default:
            return false;
        }
    }

    protected abstract boolean saveResource();

    public abstract boolean save(boolean saveAs);

    protected boolean shouldUnloadResource() {
        // Unload only when the main view lists no views for this resource.
        Set<?> views = Rflow.mainView().getViews(getResource());
        return views.isEmpty();
    }

    protected boolean shouldConfirmSave() {
        // Prompt only when exactly one view shows the resource and it is this one; with two views
        // open, size is 2 and closing one does not prompt.
        Set<?> views = Rflow.mainView().getViews(getResource());
        if (views.size() == 1) {
            ResourceView view = (ResourceView) Iterables.getOnlyElement(views);
            if (view.equals(this)) return true;
        }
        return false;
    }

    @Override
    public void resourceStateChanged(ResourceEvent event) {
        updateTab();
    }

    /**
     * The default returns null; subclasses built from a File override it. It runs on the worker
     * thread, not the Swing event thread.
     */
    protected Resource loadResource(File file) throws Exception {
        return null;
    }

    /**
     * Called from done, on the Swing event thread, only after get returned without an exception.
     */
    protected void resourceLoaded() {
    }

    /**
     * doInBackground both loads the resource and passes it to setResource. Because done calls get,
     * an exception from either step is logged and resourceLoaded is skipped.
     */
    private class ResouceLoader extends SwingWorker<Resource, Void> {
        private File file;

        public ResouceLoader(File file) {
            this.file = file;
        }

        @Override
        protected Resource doInBackground() throws Exception {
            Resource resource = loadResource(file);
            setResource(resource);
            return resource;
        }

        @Override
        protected void done() {
            try {
                get();

                resourceLoaded();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to load file.", e);
            }
        }
    }
}

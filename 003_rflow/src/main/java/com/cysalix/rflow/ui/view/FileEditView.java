/*
 * Base view for editing a file through a FileEdit shared with other holders. A view is built
 * either from a FileEdit, or from a File whose FileEdit FileLoader gets from the subclass hook
 * loadResource(File) in the background, then hands to setFileEdit on the event thread. setFileEdit
 * moves the registration from the old edit to the new one, both with FileEditManager under
 * getProtectKey() and as an event handler, so edit events refresh the tab and actions. Saving runs
 * askSave, the confirm dialog, save, then the subclass's doSave. reload clears the edit and
 * broadcasts state 4, which calls reloaded() unless reloadLock is set.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditEvent;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.base.SessionEntrySupplier;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.RflowOptionPane;
import com.cysalix.rflow.ui.common.component.ShapeIconFactory;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemEventHandler;
import com.cysalix.rflow.ui.common.view.LazyLoadView;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;

public abstract class FileEditView extends LazyLoadView
        implements FileEditEventHandler, MenuActionProvider,
        ItemEventHandler, SessionEntrySupplier {

    public static final String SAVE = "FileEditView.SAVE";
    public static final String SAVE_AS = "FileEditView.SAVE_AS";
    public static final String SAVE_AS_DROP_DOWN = "FileEditView.SAVE_AS_DROP_DOWN";
    public static final String REOPEN = "FileEditView.REOPEN";

    private static final Logger LOGGER =
            Logger.getLogger(FileEditView.class.getName());

    /**
     * Set directly by the File constructor before any edit exists, then follows
     * fileEdit.getFile(); the title, tooltip and getKey fall back to it.
     */
    private File file;
    private FileEdit fileEdit;

    private FileEditViewActions actions = new FileEditViewActions();

    /**
     * When true, state 4 events no longer call reloaded().
     */
    private boolean reloadLock;

    public FileEditView(FileEdit fileEdit) {
        init();
        if (fileEdit != null) {
            setFileEdit(fileEdit);
        }
    }

    /**
     * The FileEdit arrives later through FileLoader; until then getFileEdit() returns null and the
     * title comes from the file name.
     */
    public FileEditView(File file) {
        this.file = file;

        init();

        doBusyWork(new FileLoader(file));
    }

    private void init() {
        setClosable(true);

        // Binds the save, save-as and reopen actions so their key strokes fire while focus is
        // anywhere inside this view.
        actions.installActions(this, false,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }
    
    /**
     * Reflectively calls a public static toFileEdit(Path) found on the given class. Any failure,
     * such as no such method or an instance method invoked with a null target, is logged and gives
     * null.
     */
    public static FileEdit toFileEdit(Class<? extends FileEditView> c, Path path) {
        try {
            Method m = c.getMethod("toFileEdit", Path.class);
            return (FileEdit) m.invoke(null, path);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed invoke toFileEdit()", e);
            return null;
        }
    }

    public FileEdit getFileEdit() {
        return fileEdit;
    }

    public void setFileEdit(FileEdit fileEdit) {
        // The same edit, or null followed by null, is a no-op, so the edit is not unloaded and
        // reloaded.
        if (Objects.equals(this.fileEdit, fileEdit)) {
            return;
        }

        // Closing is blocked while resources are swapped, and finally unlocks it even if loading
        // throws.
        setCloseLocked(true);
        try {
            if (this.fileEdit != null) {
                unloadResource();
            }
            this.fileEdit = fileEdit;
            this.file = fileEdit == null ? null : fileEdit.getFile();

            loadResource();
            updateTab();
        } finally {
            setCloseLocked(false);
        }
    }

    /**
     * Key under which FileEditManager records this view's hold on the edit. A subclass returning
     * null skips load and unload but still receives edit events.
     */
    protected Object getProtectKey() {
        return this;
    }

    protected void loadResource() {
        if (fileEdit != null) {
            if (getProtectKey() != null) {
                FileEditManager.getInstance().load(fileEdit, getProtectKey());
            }

            fileEdit.addFileEditEventHandler(this);
        }

        // Runs even with no edit, so a null edit disables save, save as and reopen.
        actions.update();
    }

    protected void unloadResource() {
        if (fileEdit != null) {
            // shouldUnloadResource lets a subclass keep the edit loaded in FileEditManager while
            // still removing this view as a listener.
            if (shouldUnloadResource() && getProtectKey() != null) {
                FileEditManager.getInstance().unload(fileEdit, getProtectKey());
            }
            fileEdit.removeFileEditEventHandler(this);
        }
    }

    @Override
    public String getTitle() {
        // Example: a dirty edit named "script" gives "*script"; with no edit yet, file "data.R"
        // gives "data".
        FileEdit fe = getFileEdit();
        if (fe == null) {
            return file != null ? FilenameUtils.removeExtension(file.getName())
                    : super.getTitle();
        }

        String name = fe.getFileEditName();
        return fe.isDirty() ? "*" + name : name;
    }

    @Override
    public String getIconToolTip() {
        return file != null ? file.getAbsolutePath() : super.getIconToolTip();
    }

    @Override
    public Object getKey() {
        return fileEdit != null ? fileEdit : file;
    }

    @Override
    public SessionEntry getSessionEntry(boolean overwrite) {
        return null;
    }

    public void loadSessionEntry(SessionEntry sessionEntry) {
    }

    @Override
    protected void viewDidBecomeDisplayable() {
        FileManager.getInstance().addItemEventHandler(this);
    }

    /**
     * Drops this view's protect key and listener first, then saves its session entry to history.
     */
    @Override
    protected void viewDidBecomeUndisplayable() {
        FileManager.getInstance().removeItemEventHandler(this);
        if (getFileEdit() != null) {
            unloadResource();
        }
        saveSessionEntryToHistory();
    }

    @Override
    public boolean viewWillClose() {
        return askSave(false);
    }

    /**
     * Returns true when closing can go ahead: there is no edit, nothing is unsaved, or the project
     * is in new-project save mode; otherwise it asks the user.
     */
    public boolean askSave(boolean forceDismiss) {
        FileEdit fe = getFileEdit();
        if (fe == null || !fe.isDirty() || Rflow.project().isNewProjectSaveMode()) {
            return true;
        }
		return showSaveConfirmDialog(forceDismiss);
    }

	protected boolean showSaveConfirmDialog(boolean forceDismiss) {
		String fmt = Messages.format("Message.confirm_save_file",
                fileEdit.getFileEditName());
        int res = RflowOptionPane.showConfirmDialog(Rflow.mainFrame(), fmt,
                Messages.getString("Message.confirm"),
                3);

        // Yes returns the save result, so a failed save keeps the view open. No with forceDismiss
        // marks the edit clean and lets it close. Any other answer, such as cancel or closing the
        // dialog, returns false.
        switch (res) {
        case JOptionPane.YES_OPTION:
            return save(false);
        case JOptionPane.NO_OPTION:
            if (forceDismiss) {
				fileEdit.setDirty(false);
				return true;
			}
            return confirmRetainingChanges();
        default:
            return false;
        }
	}

    /**
     * With at most one protect key this view is the only holder, so unsaved changes are left as
     * they are. Otherwise the edit is shared, so it is marked clean and reloaded to drop the
     * changes for the other holders; clearing dirty first stops reload() from asking again.
     */
    protected boolean confirmRetainingChanges() {
        if (fileEdit.getProtectKeys().size() <= 1) {
            return true;
        }

        // Cancel changes
        fileEdit.setDirty(false);
        reload();
        return true;
    }

    /**
     * Three-way result: true if the file on disk is unchanged or the user picks overwrite, false
     * for save as, and null if the dialog is cancelled or closed.
     */
    protected Boolean checkExternalEdit() {
        if (!getFileEdit().hasLastModifiedChanged()) {
            return true;
        }

        String msg = Messages.format("Message.confirm_changed",
                getFileEdit().getFile().getName());
        JOptionPane pane = new JOptionPane(msg, JOptionPane.WARNING_MESSAGE);
        String saveAsText = Messages.getStringWithDots("Action.save_as");
        String overwriteText =
                Messages.getString("ConfirmOverwrite.overwrite");
        String cancelText = Messages.getString("Button.cancel");

        pane.setOptions(new String[] {
                saveAsText, overwriteText, cancelText});
        JDialog dlg = pane.createDialog(
                Rflow.mainFrame(),
                Messages.getString("Error.title.warning"));
        dlg.setVisible(true);
        dlg.dispose();

        String res = (String) pane.getValue();
        if (res == null) {
            return null;
        } else if (res.equals(saveAsText)) {
            return false;
        } else if (res.equals(overwriteText)) {
            return true;
        } else {
            return null;
        }
    }

    public boolean save(boolean saveAs) {
        // File.lastModified() returns 0 for a missing file, so 0 here also covers the case of no
        // file.
        long oldLastModified = file == null ? 0 : file.lastModified();

        try {
            boolean success = doSave(saveAs);
            if (success) {
                getFileEdit().updateLastModified();
            }

            return success;
        } catch (Exception e) {
            // If the failed save still changed the file on disk, the stored timestamp is refreshed
            // to match it.
            if (oldLastModified !=
                    (file == null ? 0 : file.lastModified())) {
                getFileEdit().updateLastModified();
            }

            String fileName = file == null ? "" : file.getPath();
            UIUtility.showErrorDialog(Rflow.mainFrame(),
                    Messages.getString("Error.save") + ": " + fileName, e);
        }
        
        return false;
    }

    protected abstract boolean doSave(boolean saveAs) throws IOException;

    public void reload() {
        FileEdit fe = getFileEdit();
        if (fe == null) {
            return;
        }

        // A dirty edit needs OK before its changes are discarded; any other answer leaves the edit
        // untouched.
        if (fe.isDirty()) {
            int ret = JOptionPane.showConfirmDialog(Rflow.mainFrame(),
                    Messages.getString("Message.reopen"),
                    Messages.getString("Message.confirm"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (ret != JOptionPane.OK_OPTION) {
                return;
            }
        }

        fe.clearEdit();

        // State 4 reaches every registered handler, this view included, whose fileEditStateChanged
        // calls reloaded().
        fe.dispatchFileEditEvent(4);
    }

    protected void reloaded() {
        refresh();
    }

    protected boolean shouldUnloadResource() {
        return true;
    }

    public void setReloadLock(boolean reloadLock) {
        this.reloadLock = reloadLock;
    }

    @Override
    public void fileEditStateChanged(FileEditEvent e) {
        // The tab is refreshed for every state, so the dirty "*" in the title stays current.
        updateTab();

        switch (e.getState()) {
        case 2:
            actions.update();
            break;
        case 4:
            if (!reloadLock) {
                reloaded();
            }
            break;
        }
    }

    /**
     * Runs on the FileLoader background thread, not the event thread; the default null leaves the
     * view without an edit.
     */
    protected FileEdit loadResource(File file) throws Exception {
        return null; // Overridden by subclasses that load from a file.
    }

    protected void resourceLoaded() {
    }

    @Override
    public Action getAction(String key) {
        switch (key) {
        case "MENU_ACTION_SAVE":
            return getActionMap().get(SAVE);
        case "MENU_ACTION_SAVE_AS":
            return getActionMap().get(SAVE_AS);
        default:
            return null;
        }
    }

    @Override
    public void itemChanged(ItemEvent e) {
        switch (e.getType()) {
        case 0:
            // Reacts only to events whose name resolves to this view's own file.
            if (fileEdit != null && file != null
                    && FileManager.stringToFile(e.getName()).equals(file)) {
                if (fileEdit.isDirty()) {
                    actions.get(REOPEN).setEnabled(true);
                } else {
                    // The size stays -1 when it cannot be read, which leads to enabling reopen
                    // instead of reloading.
                    long size = -1L;
                    try {
                        size = Files.size(file.toPath());
                    } catch (Exception ex) {
                        // Ignore
                    }
                    // 5L * 1024 * 1024 is 5,242,880 bytes. For example, a clean 6 MB file is not
                    // reloaded automatically; only the reopen action is enabled.
                    if (size >= 0 && size < (5L * 1024 * 1024)) { // < 5 MB
                        reload();
                    } else {
                        actions.get(REOPEN).setEnabled(true);
                    }
                }
            }
            break;
        case 6:
            // Reloads only an edit without unsaved changes; a dirty edit is left as it is.
            if (fileEdit != null && file != null
                    && FileManager.stringToFile(e.getName()).equals(file)
                    && !fileEdit.isDirty()) {
                reload();
            }
            break;
        default:
            break;
        }
    }

    private class FileLoader extends SwingWorker<FileEdit, Void> {
        private File file;

        public FileLoader(File file) {
            this.file = file;
        }

        @Override
        protected FileEdit doInBackground() throws Exception {
            FileEdit fileEdit = loadResource(file);

            return fileEdit;
        }

        @Override
        protected void done() {
            try {
                // Runs on the event thread. get() rethrows a failure from loadResource(File) as
                // ExecutionException, which is logged, and resourceLoaded() is skipped.
                setFileEdit(get());

                resourceLoaded();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to load file.", e);
            }
        }
    }

    private class FileEditViewActions extends Actions {
        public FileEditViewActions() {
            put(SAVE, new Save());
            put(SAVE_AS, new SaveAs());
            put(SAVE_AS_DROP_DOWN, new SaveAsDropDown());
            put(REOPEN, new Reload());
        }

        /**
         * Save and reopen are enabled only for a dirty edit, and save as for any edit; itemChanged
         * may also enable reopen for a file changed on disk.
         */
        public void update() {
            get(SAVE).setEnabled(getFileEdit() != null
                    && getFileEdit().isDirty());
            get(SAVE_AS).setEnabled(getFileEdit() != null);

            get(REOPEN).setEnabled(getFileEdit() != null
                    && getFileEdit().isDirty());
        }

        private class Save extends LoggableAction {
            public Save() {
                putValue(NAME, Messages.getString("Action.save"));
                putValue(SMALL_ICON, Icons.getIcon("16/diskette.png"));
                putValue(ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_S, UIUtility.MENU_KEY_MASK));
            }

            @Override
            public void action(ActionEvent e) {
                save(false);
            }
        }

        private class SaveAs extends LoggableAction {
            public SaveAs() {
                putValue(NAME, Messages.getStringWithDots("Action.save_as"));
            }

            @Override
            public void action(ActionEvent e) {
                save(true);
            }
        }

        private class SaveAsDropDown extends LoggableAction {
            public SaveAsDropDown() {
                putValue(SMALL_ICON,
                        ShapeIconFactory.create(3,
                                8, Color.DARK_GRAY));
            }

            @Override
            public void action(ActionEvent e) {
                // The event source must be a Component; the popup opens right below it, at y equal
                // to its height.
                Component c = (Component) e.getSource();

                JPopupMenu menu = new JPopupMenu();
                menu.add(get(SAVE_AS));

                menu.show(c, 0, c.getHeight());
            }
        }

        private class Reload extends LoggableAction {
            public Reload() {
                putValue(NAME, Messages.getString("Action.reopen"));
                putValue(SMALL_ICON, Icons.getIcon("16/update.png"));
            }

            @Override
            public void action(ActionEvent e) {
                reload();
            }
        }
    }
}

package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.app.base.App;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditFiles;
import com.cysalix.rflow.core.base.FileEditSupport;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.common.keyvalue.AutoValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.UIValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.base.Preview;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemManager;
import com.cysalix.rflow.ui.common.item.ItemName;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * Calculation with settings.
 *
 */
public abstract class Operation extends UIValueMap implements FileEdit {

    private static final Logger LOGGER = Logger.getLogger(Operation.class.getName());

    /**
     * Title of this operation.
     */
    private String title;

    /**
     * Large icon of this operation.
     */
    protected Icon icon;

    /**
     * Small icon of this operation.
     */
    protected Icon smallIcon;

    /**
     * File support.
     */
    private FileEditSupport fileSupport = new FileEditSupport(this);

    public Operation() {
        // The title starts from the default and may later be replaced by localize, which looks it
        // up by this default text.
        this.title = getDefaultTitle();
    }

    /**
     * Copy constructor keeps the source's current title, which may already be localized, instead
     * of the default.
     */
    protected Operation(Operation configure) {
        super(configure);
        this.title = configure.title;
    }

    @Override
    protected void localize(Map<String, String> map) {
        // The current title is the lookup key, so only an exact match in the resource map replaces
        // it; a missing entry keeps the title unchanged.
        final String title = map.get(this.title);
        if (title != null) {
            this.title = title;
        }
    }

    /**
     * Gets ID of this operation.
     * {@link #copyValues} does not copy this value.
     * @return ID
     */
    public String getId() {
        // The ID is the runtime class name, so every instance of one subclass shares it; copy()
        // gives the same class and therefore the same ID.
        return getClass().getName();
    }

    /**
     * Gets version of this operation.
     * @return version
     */
    public Version getVersion() {
        return Version.ZERO;
    }

    @Override
    public boolean isValidationEnabled() {
        return true;
    }

    /**
     * Gets title of this operation.
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets default title of this operation.
     * This value will be used to initialize title.
     * @return default title
     */
    protected abstract String getDefaultTitle();

    /**
     * Get summary of this operation.
     * @return summary
     */
    public String getSummary() {
        return getTitle();
    }

    /**
     * Gets description of this operation.
     * @return description
     */
    public String getDescription() {
        return null;
    }

    /**
     * Initializes this operation.
     * @param isTemplate this operation is template
     */
    public void initialize(boolean isTemplate) {
    }

    /**
     * Run calculation.
     * @param task this task
     * @param isTemplate this operation is template
     * @throws Exception failed to run
     */
    public abstract void run(Task task, boolean isTemplate) throws Exception;

    public void runSavedCommand(Task task, String command) throws Exception {
        // Do nothing.
    }

    /**
     * Gets item manager to check quick view state.
     * @return item manager
     */
    public ItemManager getItemManager() {
        return null;
    }

    /**
     * Gets operation item.
     * @return operation item
     */
    public ItemEvent getItemEvent() {
        return null;
    }

    /**
     * Gets names of newly created items.
     * @return new item names
     */
    public ItemName[] getNewItemNames() {
        return null;
    }

    /**
     * Gets item that should be selected.
     * @return new item name
     */
    public ItemName getPrimaryItem() {
        // Returns the last new item name as the one to select; null when there are no new items.
        final ItemName[] names = getNewItemNames();
        if (names == null) {
            return null;
        }
        // An empty array (not null) would make this index -1 and throw.
        return names[names.length - 1];
    }

    /**
     * Check if this operation is overwritten.
     * @return names of overwritten objects
     */
    public List<ItemName> checkOverwrite() {
        return null;
    }

    /**
     * Create a R script.
     * @param template this operation is template
     * @param wizard the wizard dialog is opened
     * @param option options
     * @return R script
     * @throws Exception failed to create script
     */
    public String getRScript(boolean template, boolean wizard, PreviewOption option) throws Exception {
        return null;
    }

    /**
     * Create a display R script.
     * @param template this operation is template
     * @param wizard the wizard dialog is opened
     * @param option options
     * @return display R script
     * @throws Exception failed to create script
     */
    public String getDisplayRScript(boolean template, boolean wizard, PreviewOption option) throws Exception {
        return null;
    }

    /**
     * Get script of debuging.
     * @param is_template this operation is template
     * @param wizard wizard dialog is open
     * @param option options
     * @return R script
     * @throws Exception error
     */
    public final Command getRCommand(boolean is_template, boolean wizard, boolean read,
            PreviewOption option) throws Exception {
        // The wizard flag goes into the wizard parameter of both script methods; the read flag is
        // not passed on.
        String command = getRScript(is_template, wizard, option);
        if (command == null) {
            return null;
        }
        String display_command = getDisplayRScript(is_template, wizard, option);
        Command append = new BasicCommand(command, false, display_command);
        // In template mode the debug command from the R client runs before the operation's own
        // command, wrapped as one composite command.
        if (is_template) {
            return new BasicCommand(new Command[]{new BasicCommand(R.client().getDebugCommand()), append});
        } else {
            return append;
        }
    }

    /**
     * Gets small icon.
     * @return icon
     */
    public Icon getSmallIcon() {
        // The icon is looked up once and cached; a null lookup result is retried on every call.
        if (smallIcon == null) {
            smallIcon = OpClass.getSmallIcon(getSmallIconKey());
        }
        return smallIcon;
    }

    /**
     * Gets icon.
     * @return icon
     */
    public Icon getIcon() {
        if (icon == null) {
            icon = OpClass.getIcon(getIconKey());
        }
        return icon;
    }

    /**
     * Gets small icon key.
     * @return small icon key
     */
    public String getSmallIconKey() {
        // Both icon keys fall back to the op class, which may be null.
        return getOpClass() != null ? getOpClass() : null;
    }

    /**
     * Gets icon key.
     * @return icon key
     */
    public String getIconKey() {
        return getOpClass() != null ? getOpClass() : null;
    }

    /**
     * Gets op class.
     * @return op class
     */
    public String getOpClass() {
        return null;
    }

    /**
     * Checks if this operation can import the transferable data.
     * @param transfer transfer
     * @return can import
     */
    public boolean canImport(Transferable transfer) {
        return false;
    }

    /**
     * Checks if this operation supports the app.
     * @param app app
     * @return supported
     */
    public boolean isSupported(App app) {
        return false;
    }

    /**
     * imports one item.
     * @param transfer transfer
     */
    public void importTransferable(Transferable transfer) {
        if (!canImport(transfer)) {
            return;
        }
        // While importing, each value change refreshes auto-linked values whose link flag is on;
        // the handler is always removed afterward, even if importValues throws.
        AutoLinkUpdater autoLinkUpdater = new AutoLinkUpdater();
        addEventHandler(autoLinkUpdater);
        try {
            importValues(transfer);
        } finally {
            removeEventHandler(autoLinkUpdater);
        }
    }

    /**
     * Set values from the specified transferable item.
     * @param transfer transfer data
     */
    protected void importValues(Transferable transfer) {
        // Do nothing.
    }

    /**
     * Seaches data.
     * Use #validateSearchResult when search result is replaced or cleared.
     * @param context context data
     * @return search results
     */
    public List<SearchResult> search(SearchContext context) {
        ArrayList<SearchResult> results = new ArrayList<>();
        // The search walks the non-wizard, tabbed widget tree, so only keys shown in that layout
        // are searched.
        Iterator<WidgetNode> it = getWidgetNode(
                ViewOptions.builder().setWizard(false).setTab(true).build()).treeIterator();
        while (it.hasNext()) {
            WidgetNode node = it.next();
            if (node instanceof KeyWidgetNode) {
                Key key = ((KeyWidgetNode) node).getKey();
                if (isSearchable(key)) {
                    key.search(results, context, getValue(key), this);

                }
            }
        }
        return results;
    }

    /**
     * Replaces data.
     * @param context context data
     * @param replace replace data
     * @param results search results
     * @param index the index of original search result
     * @return true replace has been executed
     */
    public boolean replace(SearchContext context, String replace, SearchResult[] results, int index) {
        // The index must be within results; only a KeySearchResult can be replaced.
        SearchResult original_result = results[index];
        if (!(original_result instanceof KeySearchResult)) {
            return false;
        }
        KeySearchResult result = (KeySearchResult) original_result;
        // Collects every result that belongs to the same key so the key can validate the
        // replacement against all of them.
        List validation_results = new ArrayList();
        for (SearchResult r : results) {
            if (r instanceof KeySearchResult) {
                KeySearchResult key_result = (KeySearchResult) r;
                if (key_result.getKey().equals(result.getKey())) {
                    validation_results.add(key_result.getResult());
                }
            }
        }

        // Records keys changed as side effects of the replacement; the replaced key itself is
        // excluded. The handler is removed even if replace throws.
        ChangedKeyCollector collector = new ChangedKeyCollector(result.getKey());
        addEventHandler(collector);
        boolean has_replaced;
        try {
            has_replaced = result.getKey().replace(context, replace, result.getResult(),
                    validation_results, getValue(result.getKey()), this);
        } finally {
            removeEventHandler(collector);
        }
        Set<Key<?>> change_keys = collector.getChangedKeys();
        // Results of other keys changed by the replacement are checked again and disabled when
        // they no longer match their key's value. Results of the replaced key are not checked
        // here.
        if (!change_keys.isEmpty()) {
            int success = 0;
            for (SearchResult r : results) {
                if (r instanceof KeySearchResult) {
                    KeySearchResult key_result = (KeySearchResult) r;
                    if (change_keys.contains(key_result.getKey())) {
                        if (!key_result.getKey().validateSearchResult(context, key_result.getResult(),
                                getValue(key_result.getKey()))) {
                            key_result.setEnabled(false);
                        }
                    }
                }
            }
        }
        return has_replaced;
    }

    /**
     * Collects changed keys.
     */
    private static class ChangedKeyCollector implements ValueChangeEventHandler {

        /**
         * Replacing key.
         */
        private Key<?> replace_key;

        /**
         * Set of changed keys.
         */
        private Set<Key<?>> keys = new HashSet<>(2);

        public ChangedKeyCollector(Key<?> replace_key) {
            this.replace_key = replace_key;
        }

        @Override
        public void valueChanged(ValueChangeEvent event) {
            // Changes to the key being replaced are ignored; only dependent keys are collected.
            if (event.getKey().equals(replace_key)) {
                return;
            }
            keys.add(event.getKey());
        }

        public Set<Key<?>> getChangedKeys() {
            return keys;
        }
    }

    /**
     * Updating auto link value.
     */
    private static class AutoLinkUpdater implements ValueChangeEventHandler {

        public AutoLinkUpdater() {
        }

        @Override
        public void valueChanged(ValueChangeEvent event) {
            ValueMap value_map = event.getValueMap();
            // For each key with an auto link whose boolean link-key value is on, recompute its
            // value when the changed key is one it links to.
            for (Key key_i : value_map.keys()) {
                AutoValueLink link = key_i.getAutoValueLink();
                if (link == null) {
                    continue;
                }
                if (value_map.getValue(key_i.getAutoValueLinkKey())) {
                    if (link.isLinked(event.getKey().getId())) {
                        value_map.putAutoValue(key_i);
                    }
                }
            }
        }
    }

    protected static ItemName fileItemName(File file) {
        return new ItemName(Apps.FILE.getId(), FileManager.fileToString(file));
    }

    ////////////////////////////////////////////////////////////
    // preview
    ////////////////////////////////////////////////////////////

    /**
     * Set preview specific values.
     * @param option options
     */
    public void setPreviewOption(PreviewOption option) {
        // Turns off every auto-link flag quietly first, so the preview values set below do not
        // overwrite linked values.
        for (Key key : keySet()) {
            if (key.isAutoValueLink()) {
                putValueQuietly(key.getAutoValueLinkKey(), false);
            }
        }
        for (Key key : keySet()) {
            PreviewFunction previewFunction = key.getPreviewFunction();
            if (previewFunction != null) {
                // putValue, unlike the quiet put above, fires change events.
                putValue(key,previewFunction.apply(getValue(key),this, option));

            }
        }
        // Subclass-specific preview values are applied last, so they win over preview functions.
        setPreviewValues(option);
    }

    /**
     * Set preview specific values.
     */
    protected void setPreviewValues(PreviewOption option) {
    }

    /**
     * Gets widget node of preview.
     * @return {@link Preview}
     */
    public WidgetNode getPreviewWidgetNode() {
        return null;
    }

    /**
     * Configures this operation for flow.
     */
    public void configureForFlow() {
    }

    public boolean supportsPreview() {
        WidgetNode previewNode = getPreviewWidgetNode();
        // Preview is offered only when a preview widget exists and its PREVIEW_RUN property is
        // set.
        return previewNode != null && previewNode.getProperty(Preview.PREVIEW_RUN);
    }

    ////////////////////////////////////////////////////////////
    // upgrade
    ////////////////////////////////////////////////////////////

    /**
     * Updates op version for loading analysis that has an old value.
     * @param version op version
     */
    public void updateVersion(Version version) {
        // Do nothing.
    }

    /**
     * Check if this analysis can be upgraded.
     * @return upgradable
     */
    public boolean isUpgradable() {
        return false;
    }

    /**
     * Upgrade analysis.
     * @return new analysis
     */
    public Operation upgrade() {
        return null;
    }

    ////////////////////////////////////////////////////////////
    // copy
    ////////////////////////////////////////////////////////////

    /**
     * Create analysis copy.
     * @return analysis copy
     */
    @Override
    public Operation copy() {
        Operation op;
        try {
            // Copy needs a public no-argument constructor; without one the copy fails with a
            // RuntimeException.
            op = this.getClass().newInstance();
        } catch (Exception ex) {
            throw new RuntimeException("Failed to copy : default constructor is required.");
        }

        // Values are copied before the title is set, so the source's title stays even if
        // copyValues changes it.
        op.copyValues(this);
        op.title = title;

        // The localization map is shared with the copy, not duplicated.
        op.i18nMap = i18nMap;

        return op;
    }

    ////////////////////////////////////////////////////////////
    // save/load
    ////////////////////////////////////////////////////////////

    public void load(String id) throws IOException {
        // Does nothing when no backup exists for the ID. After loading, the backup is bound to
        // this instance and the operation is marked clean.
        Path backup_file = FileEditFiles.getInstance().getBackupFile(id);
        if (backup_file == null) {
            return;
        }
        loadFromXml(backup_file.toFile());
        FileEditFiles.getInstance().updateBackupID(id, this);
        setDirty(false);
    }

    @Override
    public void unloadFileEdit(boolean clear) {
        FileEdit.super.unloadFileEdit(clear);
        // Unsaved changes are written to a backup when the edit is unloaded. A failed backup is
        // only logged, so unloading still goes ahead.
        if (isDirtyForBackup()) {
            try {
                FileEditFiles.getInstance().backup(this);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Failed to backup flow file.", ex);
            }
        }
    }

    @Override
    public void clearEdit() {
        // for FileEdit UI
    }

    @Override
    public String getFileEditName() {
        // for FileEdit UI
        return getTitle();
    }

    @Override
    public File getFile() {
        // for FileEdit UI
        return null;
    }

    @Override
    public boolean noSave() {
        return true;
    }

    @Override
    public FileEditSupport getFileEditSupport() {
        return fileSupport;
    }

    @Override
    public void save(Path file) throws IOException {
        // A real save clears the dirty flag and removes the backup. A backup save only clears the
        // backup-dirty flag.
        saveInternal(file);
        setDirty(false);
        FileEditFiles.getInstance().removeBackup(this);
    }

    @Override
    public void saveBackup(Path backup_file) throws IOException {
        saveInternal(backup_file);
        setDirtyForBackup(false);
    }

    private void saveInternal(Path backup_file) throws IOException {
        storeToXml(backup_file.toFile(), "uimodel");
    }
}

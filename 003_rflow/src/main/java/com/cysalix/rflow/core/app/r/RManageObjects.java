/*
 * Generates R code that copies, deletes or renames global R objects, with the COMMAND choice
 * picking which script getRScript builds. All three commands read one two-column table of source
 * names and destination names. The destination column is shown only for copy and rename, and its
 * heading switches between "Copy to" and "Rename to" through tableDestTitle and the unsaved
 * RESOURCE labels. Three older per-command tables stay registered so updateVersion can move their
 * rows into the single table when it loads settings saved before version 0.1. When a source name
 * also appears among the destinations, copy and rename switch to a local block that snapshots
 * every source before writing anything.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TitleLink;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RManageObjects extends ROperation {
    private static final String COMMAND_COPY     = "copy";
    private static final String COMMAND_DELETE   = "delete";
    private static final String COMMAND_RENAME   = "rename";
    private static final ChoiceKey COMMAND = ChoiceKey.builder("type", "Type")
            .setValuesAndLabels(
                    COMMAND_COPY,   "Copy",
                    COMMAND_DELETE, "Delete",
                    COMMAND_RENAME, "Rename")
            .build();
    private static final RChoiceKey TABLE_OBJECT = RChoiceKey.builder("table_object", "Object")
            .setChoiceEditable(true)
            .setRequired(true)
            .setChoiceProvider(RChoiceProvider.globalObjects(false))
            .build();
    private static final StrKey TABLE_DEST = StrKey.builder("table_dest", "Copy to")
            .setRequired(true)
            .addVisibleKeyLink(COMMAND, COMMAND_COPY, COMMAND_RENAME)
            .setTitleLink(new TitleLink(RManageObjects::tableDestTitle, COMMAND))
            .build();
    /**
     * The single table used by all three commands; delete reads only the object column, so its
     * destination cells stay empty.
     */
    private static final RTableKey TABLE = RTableKey.builder("table", "Table", TABLE_OBJECT, TABLE_DEST)
            .setUiControls(GeneralTableModel.UI_DEFAULT2)
            .setDefaultRowPredicate()
            .build();

    /**
     * Holds only the per-command labels for the destination column heading; it is not saved and
     * has no widget.
     */
    private static final ChoiceKey RESOURCE = ChoiceKey.builder("resource", "")
            .setValuesAndLabels(
                    COMMAND_COPY,   "Copy to",
                    COMMAND_RENAME, "Rename to")
            .setNoSave(true)
            .build();

    /**
     * The deprecated keys below exist so that values saved before 0.1 still load; only
     * updateVersion reads them, and they are never shown.
     */
    @Deprecated
    private static final StrKey TABLE_ASSIGN_TO = StrKey.builder("table_assign_to", "Copy to")
            .setRequired(true)
            .setObsolete(true)
            .build();

    @Deprecated
    private static final RTableKey ASSIGN_TABLE = RTableKey.builder("assign_table",  "Table", TABLE_OBJECT, TABLE_ASSIGN_TO)
            .setUiControls(GeneralTableModel.UI_DEFAULT2)
            .addVisibleKeyLink(COMMAND, COMMAND_COPY)
            .setDefaultRowPredicate()
            .setNoSave(true)
            .setObsolete(true)
            .build();

    @Deprecated
    private static final RTableKey DELETE_TABLE = RTableKey.builder("delete_table",  "Object", TABLE_OBJECT)
            .setUiControls(GeneralTableModel.UI_DEFAULT2)
            .addVisibleKeyLink(COMMAND, COMMAND_DELETE)
            .setDefaultRowPredicate()
            .setNoSave(true)
            .setObsolete(true)
            .build();

    @Deprecated
    private static final StrKey TABLE_RENAME_TO = StrKey.builder("table_rename_to", "Rename to")
            .setRequired(true)
            .setObsolete(true)
            .build();

    @Deprecated
    private static final RTableKey RENAME_TABLE = RTableKey.builder("rename_table", "Table", TABLE_OBJECT, TABLE_RENAME_TO)
            .setUiControls(GeneralTableModel.UI_DEFAULT2)
            .addVisibleKeyLink(COMMAND, COMMAND_RENAME)
            .setDefaultRowPredicate()
            .setNoSave(true)
            .setObsolete(true)
            .build();

    @Override
    public Version getVersion() {
        return new Version(0, 1, 0);
    }

    @Override
    public void updateVersion(Version version) {
        // For older settings, rows of the table that matches the saved command are appended to
        // TABLE in their original order. Copy and rename rows need both columns, while delete rows
        // need one and get an empty destination; rows with fewer columns are skipped.
        if (version.isOlderThan("0.1")) {
            KeysTableModel table = getValue(TABLE);

            switch (getValue(COMMAND)) {
            case COMMAND_COPY:
                for (KeysTableRow row: getValue(ASSIGN_TABLE)) {
                    if (row.getColumnCount() > 1) {
                        table.addNewRow(row.getValue(0), row.getValue(1));
                    }
                }
                break;

            case COMMAND_RENAME:
                for (KeysTableRow row: getValue(RENAME_TABLE)) {
                    if (row.getColumnCount() > 1) {
                        table.addNewRow(row.getValue(0), row.getValue(1));
                    }
                }
                break;

            case COMMAND_DELETE:
                for (KeysTableRow row: getValue(DELETE_TABLE)) {
                    if (row.getColumnCount() > 0) {
                        table.addNewRow(row.getValue(0), "");
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void initKeys() {
        // The deprecated tables must be registered here, or updateVersion could not read their
        // saved values.
        registerKeys(COMMAND, TABLE, RESOURCE, ASSIGN_TABLE, DELETE_TABLE, RENAME_TABLE);
    }

    @Override
    protected String getDefaultTitle() {
        return "Manage Objects";
    }

    @Override
    public String getOpClass() {
        return "transform";
    }

    @Override
    public boolean canImport(Transferable t) {
        return RObjectFlavor.isSupported(t);
    }

    @Override
    protected void importValues(Transferable t) {
        List<RObject> values = RObjectFlavor.get(t);
        if (values == null || values.isEmpty()) {
            return;
        }

        // Dropped objects fill column 0, the object column, with their full names.
        importToTableFullName(TABLE, 0, values);
    }

    @Override
    protected String[] getNewRObjects() {
        // Copy and rename report their valid destination names as the objects this node creates;
        // delete adds nothing beyond the superclass result.
        switch (getValue(COMMAND)) {
        case COMMAND_COPY:
        case COMMAND_RENAME:
            return getValue(TABLE).getValidValues(TABLE_DEST).toArray(new String[0]);
        default:
            return super.getNewRObjects();
        }
    }

    @Override
    public String getRScript(boolean previewMode, boolean exportMode, PreviewOption option) throws Exception {
        switch (getValue(COMMAND)) {
        case COMMAND_COPY:
            return copyCommand(option);
        case COMMAND_DELETE:
            return deleteCommand(option);
        case COMMAND_RENAME:
            return renameCommand(option);
        default:
            // Reached only if the saved command is none of the three values.
            throw new RuntimeException("Invalid command.");
        }
    }

    private String copyCommand(PreviewOption option) {
        ScriptBuilder b = scriptBuilder();
        KeysTableModel table = getValue(TABLE);
        List<String> objects = table.getValidValues(TABLE_OBJECT);
        List<String> dests = table.getValidValues(TABLE_DEST);
        if (objects.isEmpty()) {
            return "";
        }

        // With no name shared between sources and destinations, each row becomes an independent
        // assignment, so row order does not matter. With the preview option enabled, each source
        // is first assigned to its own name before the copy.
        if (!CollectionUtils.containsAny(objects, dests)) {
            for (KeysTableRow row: table.validRows()) {
                String value = row.getValue(TABLE_OBJECT);
                if (option.isEnabled()) {
                    b.appendLn(RUtility.assign(value, value));
                }
                b.appendLn(RUtility.assign(row.getValue(TABLE_DEST), value));
            }
        }
        else {
            // In the overlap case, e.g. rows (a, b) and (b, a), writing b first would lose the old
            // b before it reaches a. All sources are therefore fetched into the list source with
            // mget before any assignment, and to[i] then receives source[[i]]. The pairing is by
            // position, so from and to must line up row by row.
            b.appendLn("local({")
                .indent();

            b.appendLn("from <- " + RUtility.combineCharacters(objects));
            b.appendLn("to <- " + RUtility.combineCharacters(dests));
            b.appendLn();

            if (!option.isEnabled()) {
                // Reads and writes target sys.frame(-2) rather than the local block's own
                // environment, so the new objects are not lost with that environment.
                b.appendLn("source <- mget(from, envir = sys.frame(-2))");
            }
            else {
                // In preview, each source is first re-assigned into that frame under its own name,
                // found by get's normal lookup, before the snapshot is taken.
                b.appendLn("for (i in seq_along(from))");
                b.appendLn("\tassign(from[i], value = get(from[i]), pos = sys.frame(-2))");
                b.appendLn("source <- mget(from, envir = sys.frame(-2))");
            }
            b.appendLn();
            b.appendLn("for (i in seq_along(to))");
            b.appendLn("\tassign(to[i], value = source[[i]], pos = sys.frame(-2))");

            b.unind_Ln("})");
        }

        return b.toString();
    }

    private String deleteCommand(PreviewOption option) {
        // Ignore if preview.
        if (option.isEnabled()) {
            return "";
        }

        // rm gets the bare names joined by commas, e.g. objects a and b give rm(a, b).
        List<String> objects = getValue(TABLE).getValidValues(TABLE_OBJECT);
        if (objects.isEmpty()) {
            return "";
        }

        return "rm(" + StringUtils.join(objects, ", ") + ")";
    }

    private String renameCommand(PreviewOption option) {
        ScriptBuilder b = scriptBuilder();
        KeysTableModel table = getValue(TABLE);
        List<String> objects = table.getValidValues(TABLE_OBJECT);
        List<String> dests = table.getValidValues(TABLE_DEST);
        if (objects.isEmpty()) {
            return "";
        }

        // Without overlap, each row becomes the assignment followed on the same line by rm of the
        // source, e.g. row (a, b) assigns b from a and then removes a. In preview the source is
        // kept.
        if (!CollectionUtils.containsAny(objects, dests)) {
            for (KeysTableRow row: table.validRows()) {
                String value = row.getValue(TABLE_OBJECT);
                b.append(RUtility.assign(row.getValue(TABLE_DEST), value));
                if (option.isEnabled()) {
                    b.appendLn();
                }
                else {
                    b.appendLn("; rm(" + value + ")");
                }
            }
        }
        else {
            String from = RUtility.combineCharacters(objects);
            String to = RUtility.combineCharacters(dests);

            b.appendLn("local({")
                .indent();

            b.appendLn("from <- " + from);
            b.appendLn("to <- " + to);
            b.appendLn();

            if (!option.isEnabled()) {
                b.appendLn("source <- mget(from, envir = sys.frame(-2))");
            }
            else {
                // In preview, inherits = TRUE also lets mget find a source in environments that
                // enclose that frame.
                b.appendLn("source <- mget(from, envir = sys.frame(-2), inherits = TRUE)");
            }
            b.appendLn();
            b.appendLn("for (i in seq_along(to))");
            b.appendLn("\tassign(to[i], value = source[[i]], pos = sys.frame(-2))");

            if (!option.isEnabled()) {
                b.appendLn();
                // Only sources that are not also destinations are removed. Renaming a to b and b
                // to c gives from = (a, b) and to = (b, c), so only a is removed, and b keeps the
                // old value of a.
                b.appendLn("rm(list = setdiff(from, to), pos = sys.frame(-2))");
            }

            b.unind_Ln("})");
        }

        return b.toString();
    }

    @Override
    protected WidgetNode getContentWidgetNode(ViewOptions options) {
        // Only COMMAND and TABLE get widgets; RESOURCE and the deprecated tables have none.
        return new PanelWidgetNode().addKeys(COMMAND, TABLE);
    }

    private static String tableDestTitle(ValueMap values) {
        // Copy and rename map to their RESOURCE labels; when getLabel returns null, the key's own
        // title "Copy to" is used.
        String label = RESOURCE.getLabel(values.getValue(COMMAND), values);
        return (label == null ? TABLE_DEST.getTitle() : label);
    }

}

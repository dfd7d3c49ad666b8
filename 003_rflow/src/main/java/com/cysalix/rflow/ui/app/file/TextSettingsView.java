/*
 * Settings panel in the file explorer that shows the text settings of the selected file as
 * editable widgets bound to its TextFile. There is no background work: refreshWork returns null
 * and refreshWorkDone builds the panel, choosing the keys by which views are registered for the
 * file's type.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.awt.BorderLayout;
import java.util.List;

public class TextSettingsView extends FileView {

    public TextSettingsView(FileExplorer fileExplorer) {
        super(fileExplorer);
    }

    /**
     * Offered for any file whose FileInfo reports text.
     */
    public static boolean isViewable(FileInfo fileInfo) {
        return fileInfo.isText();
    }

    public static String[] extensions() {
        return FileViewMap.EXT_ALL_ARRAY;
    }

    @Override
    public String getTitle() {
        return Messages.getString("File.TextSettings.title");
    }

    private TextFile getTextFile() {
        return TextFile.get(getFile());
    }

    @Override
    protected void loadContent() {

    }

    @Override
    protected Object refreshWork() {
        return null;
    }

    @Override
    protected void refreshWorkDone(Object result) {
        TextFile textFile = getTextFile();
        FileInfo fileInfo = FileInfos.getInstance().getFileInfo(getFile());
        List viewList = FileViewMap.getInstance().get(fileInfo);
        // Files with a data view get encoding, separator, header, syntax and whitespace; R script
        // files get encoding and whitespace only; all others get encoding, syntax and whitespace.
        Key<?>[] keys;
        if (viewList.contains(DataTextView.class)) {
            keys = new Key[]{
                    TextFile.ENCODING, TextFile.SEP, TextFile.HEADER,
                    TextFile.SYNTAX, TextFile.WHITESPACE
            };
        } else if (viewList.contains(RScriptFileView.class)) {
            keys = new Key[]{
                    TextFile.ENCODING,
                    TextFile.WHITESPACE
            };
        } else {
            keys = new Key[]{
                    TextFile.ENCODING, TextFile.SYNTAX, TextFile.WHITESPACE
            };
        }
        // The widgets are bound to the TextFile from TextFile.get, so edits go straight to that
        // object.
        add(WidgetFactory.getInstance().create(textFile, new PanelWidgetNode().addKeys(keys)),
                BorderLayout.CENTER);
    }
}

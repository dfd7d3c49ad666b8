/*
 * Shows the current file's name, parent path, size and last-modified time through a generated
 * widget. loadContent builds a FileProperty value map and asks WidgetFactory for a widget bound to
 * it. refreshWorkDone adds that widget on first use, fills the map from the file or clears it when
 * there is none, and then has the widget reread the values.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class PropertyFileView extends FileView {
    private PropertyFileView.FileProperty fileProperty;
    private Widget widget;

    public static boolean isViewable(FileInfo entry) {
        // Only entries whose getContainer returns null are offered this view.
        return entry.getContainer() == null;
    }

    public static String[] extensions() {
        return FileViewMap.EXT_ALL_ARRAY;
    }

    public PropertyFileView(FileExplorer view) {
        super(view);
        this.setTitle(Messages.getString("File.Property.title"));
    }

    protected void loadContent() {
        this.fileProperty = new PropertyFileView.FileProperty();
        this.widget = (Widget)WidgetFactory.getInstance().create(this.fileProperty);
    }

    protected void refreshWorkDone(Object o) {
        // The widget is added on the first completed refresh instead of in loadContent; the parent
        // check keeps it from being added twice.
        if (this.widget.getParent() == null) {
            this.add(this.widget, "Center");
        }

        File file = this.getFile();
        if (file == null) {
            this.fileProperty.clear();
        } else {
            this.fileProperty.set(file);
        }

        this.widget.updateWidgetValue();
    }

    private static class FileProperty extends ValueMap {
        /**
         * Hidden key holding whether the file is a directory; SIZE is linked to it with the value
         * true.
         */
        private static final BoolKey DIRECTORY = BoolKey.builder("dir", "Directory").setHidden(true).build();
        private static final StrKey NAME;
        private static final StrKey PATH;
        private static final StrKey SIZE;
        private static final StrKey LAST_MODIFIED;

        public FileProperty() {
            // Keys are registered in the order name, path, size, last modified, directory.
            this.registerKeys(new Key[]{NAME, PATH, SIZE, LAST_MODIFIED, DIRECTORY});
        }

        /**
         * Resets every key to an empty string, or false for the directory flag, so no stale file
         * data remains.
         */
        public void clear() {
            this.putValue(DIRECTORY, Boolean.FALSE);
            this.putValue(NAME, "");
            this.putValue(PATH, "");
            this.putValue(SIZE, "");
            this.putValue(LAST_MODIFIED, "");
        }

        public void set(File file) {
            boolean dir = file.isDirectory();
            // Directories are formatted as 0 bytes; a 2048-byte file gives "2 KB".
            String size = FileUtils.byteCountToDisplaySize(dir ? 0L : file.length());
            // Uses the default locale's date-time format.
            String lastModified = DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
            this.putValue(DIRECTORY, dir);
            this.putValue(NAME, file.getName());
            // getParent returns null for a path with no parent, and that null is stored as it is.
            this.putValue(PATH, file.getParent());
            this.putValue(SIZE, size);
            this.putValue(LAST_MODIFIED, lastModified);
        }

        static {
            // The static block runs after DIRECTORY's initializer, so SIZE can link to it; the
            // message lookups happen when the class is first initialized.
            NAME = StrKey.builder("name", Messages.getString("File.Property.name")).setFixed(true).build();
            PATH = StrKey.builder("path", Messages.getString("File.Property.path")).setFixed(true).build();
            SIZE = StrKey.builder("size", Messages.getString("File.Property.size")).addInvisibleKeyLink(DIRECTORY, true).setFixed(true).build();
            LAST_MODIFIED = StrKey.builder("last_modified", Messages.getString("File.Property.last_modified")).setFixed(true).build();
        }
    }
}

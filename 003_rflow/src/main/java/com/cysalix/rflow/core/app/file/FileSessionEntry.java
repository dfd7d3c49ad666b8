/*
 * Records one open file view in the saved session: which file, whether it was opened for editing,
 * and its encoding, newline and syntax settings. The path is stored in the project's abstract form
 * and turned back into an absolute path by getFile. All fields are written to and read back from
 * XML attributes on the session element.
 */
package com.cysalix.rflow.core.app.file;

import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.ui.view.ViewPosition;

import java.io.File;

import javax.swing.Icon;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileSessionEntry extends SessionEntry {
    private String file;
    private boolean edit;
    private String encoding;
    private String newline;
    private String syntax;

    /**
     * Converts the file to the project's abstract path before storing it; new entries go through
     * this factory because the full constructor is private.
     */
    public static FileSessionEntry create(Project project, File file, Icon icon, boolean edit, ViewPosition position,
            boolean selected, String encoding, String newline, String syntax) {
        return new FileSessionEntry(project.toProjectAbstractPath(file), icon, edit, position, selected, encoding,
                newline, syntax);
    }

    /**
     * Used when restoring from XML; the fields stay unset until loadElement fills them.
     */
    public FileSessionEntry() {}

    private FileSessionEntry(String file, Icon icon, boolean edit, ViewPosition position, boolean selected,
            String encoding, String newline, String syntax) {
        super(position, selected, icon);
        this.file = file;
        this.edit = edit;
        this.encoding = encoding;
        this.newline = newline;
        this.syntax = syntax;
    }

    @Override
    public String getTitle() { return FilenameUtils.getName(file); }

    @Override
    public String getType() { return "file"; }

    /**
     * Turns the stored abstract path back into an absolute one for the given project.
     */
    public String getFile(Project project) { return project.toProjectAbsolutePath(file); }

    public boolean isEdit() { return edit; }

    public String getEncoding() { return encoding; }

    public String getNewline() { return newline; }

    public String getSyntax() { return syntax; }

    @Override
    public void storeToElement(XmlContext ctx, Document doc, Element elm) {
        super.storeToElement(ctx, doc, elm);
        // Null settings are left out rather than written, and loadElement restores a missing
        // attribute as null.
        if (file != null) elm.setAttribute("file", file);
        elm.setAttribute("edit", Boolean.toString(edit));
        if (encoding != null) elm.setAttribute("encoding", encoding);
        if (newline != null) elm.setAttribute("newline", newline);
        if (syntax != null) elm.setAttribute("syntax", syntax);
    }

    @Override
    public void loadElement(Element elm, XmlContext ctx) {
        super.loadElement(elm, ctx);
        file = XmlUtility.getAttribute(elm, "file", null);
        // A missing edit attribute reads as false.
        edit = Boolean.parseBoolean(XmlUtility.getAttribute(elm, "edit", "false"));
        encoding = XmlUtility.getAttribute(elm, "encoding", null);
        newline = XmlUtility.getAttribute(elm, "newline", null);
        syntax = XmlUtility.getAttribute(elm, "syntax", null);
    }
}

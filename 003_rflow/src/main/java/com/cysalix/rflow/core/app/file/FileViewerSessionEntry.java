/*
 * A session entry of type "fileviewer" that records one file. The file is kept as a
 * project-relative string made by Project at construction. It is stored in and loaded from the
 * 'file' XML attribute and turned back into an absolute path only when getFile receives a project.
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

public class FileViewerSessionEntry extends SessionEntry {

	private String file;

	public FileViewerSessionEntry() {
	}

	public FileViewerSessionEntry(Project project, File file, ViewPosition position, boolean active, Icon icon) {
		super(position, active, icon);
		this.file = project.toProjectAbstractPath(file);
	}

	@Override
	public String getTitle() {
		return FilenameUtils.getName(file);
	}

	@Override
	public String getType() {
		return "fileviewer";
	}

	public String getFile(Project project) {
		return project.toProjectAbsolutePath(file);
	}

	@Override
	public void storeToElement(XmlContext ctx, Document doc, Element elm) {
		super.storeToElement(ctx, doc, elm);

		// A null file writes no attribute, and loadElement then reads it back as null.
		if(this.file != null) {
			elm.setAttribute("file", this.file);
		}
	}

	@Override
	public void loadElement(Element elm, XmlContext ctx) {
		super.loadElement(elm, ctx);

		this.file = XmlUtility.getAttribute(elm, "file", null);
	}
}

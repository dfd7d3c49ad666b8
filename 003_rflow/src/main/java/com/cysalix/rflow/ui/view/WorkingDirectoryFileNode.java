/*
 * A fixed, always visible tree node rooted at the application's working directory, falling back to
 * the project's workspace directory when none is set. Each call to retrieveChildren resolves that
 * directory again and stores its path with Unix separators before handing off to the base class.
 * YAML output holds only the type key, and XML storing and loading do nothing.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.util.YamlEx;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Deprecated
public class WorkingDirectoryFileNode extends BasicFileNode {
	public WorkingDirectoryFileNode() {
		// Null is passed because the directory is resolved in retrieveChildren, which runs right
		// after.
		super(null);
		retrieveChildren();
	}

	@Override
	public List<FileNode> retrieveChildren() {
		File file = Rflow.getInstance().getWorkingDirectory();
		if (file == null) {
			file = Rflow.project().getWorkspaceDir();
		}
		this.file = file;
		if (this.file != null)
			this.filePath = FilenameUtils.separatorsToUnix(this.file.getAbsolutePath());

		return super.retrieveChildren();
	}

	@Override
	public String getTypeKey() {
		return "work";
	}

	@Override
	public String getName() {
		return file.getName() + " (" + "Working Directory" + ")";
	}

	@Override
	public boolean isFixedNode() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public void storeToElement(XmlContext context, Document document, Element element) {
	}

	@Override
	public void loadElement(Element element, XmlContext context) {
	}

	@Override
	public Object toYamlValue(YamlEx yamlex) {
		// The directory is not written, since retrieveChildren resolves it again each time.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("type", getTypeKey());
		return map;
	}

	@Override
	public void loadYamlValue(YamlEx yaml, Object value) {
	}

}

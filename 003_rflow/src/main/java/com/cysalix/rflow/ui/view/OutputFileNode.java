/*
 * Serves as a file tree node for the project's output directory. The directory is read again on
 * every retrieveChildren, so the node follows whichever project is current. Saving writes only the
 * type key to YAML and nothing to XML, and loading restores nothing.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.util.YamlEx;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OutputFileNode extends BasicFileNode {

	public OutputFileNode() {
		// No file is passed in because retrieveChildren sets it from the project on every call.
		super(null);
		retrieveChildren();
	}

	@Override
	public List<FileNode> retrieveChildren() {
		file = Rflow.project().getOutputDir();
		return super.retrieveChildren();
	}

	@Override
	public String getTypeKey() {
		return "output";
	}

	@Override
	public void storeToElement(XmlContext con, Document document, Element el) {
		// Note : do nothing
	}

	@Override
	public void loadElement(Element el, XmlContext con) {
		// Note : do nothing
	}

	@Override
	public Object toYamlValue(YamlEx yaml) {
		// A LinkedHashMap keeps the key order stable in the YAML output.
		Map<String, Object> instance = new LinkedHashMap<>();
		instance.put("type", getTypeKey());
		return instance;
	}

	@Override
	public void loadYamlValue(YamlEx yaml, Object value) {

	}

}

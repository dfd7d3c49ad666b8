/*
 * Generates skeleton localization XML files for UI value-map classes, writing one file per class
 * named after its simple name. main takes a root tag, a class or package name and an optional
 * output directory. Each class that implements UIValueMap is built with its no-arg constructor,
 * and its title, key and widget strings become replace elements with an empty target, grouped
 * under comments. Existing files are left alone, so a rerun only adds templates for new classes.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.UIValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.google.common.reflect.ClassPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpResource {

	public static void main(String[] args) {
		String rootTag = args[0];
		String className = args[1];
		// Without a third argument the output goes to the process working directory, because an
		// empty relative path resolves against it.
		String resourceDir = args.length > 2 ? args[2] : new File("").getAbsolutePath();

		createResourceTemplate(className, rootTag, resourceDir);
	}

	private static void createResourceTemplate(String className, String rootTag, String resourceDir) {
		try {
			Class<?> clazz = Class.forName(className);
			createResourceTemplate(clazz, rootTag, resourceDir);
		} catch (ClassNotFoundException e) {
			// not a class name: treat it as a package and process its top-level classes
			try {
				ClassPath classPath = ClassPath.from(Thread.currentThread().getContextClassLoader());
				// Only top-level classes directly in the named package are loaded; nested classes
				// and subpackages are not visited.
				classPath.getTopLevelClasses(className).forEach((ClassPath.ClassInfo info) -> {
					createResourceTemplate(info.load(), rootTag, resourceDir);
				});
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	private static void createResourceTemplate(Class<?> clazz, String rootTag, String resourceDir) {
		if (!UIValueMap.class.isAssignableFrom(clazz))
			return;

		UIValueMap model;
		try {
			model = (UIValueMap)clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
			return;
		}

		File targetFile = new File(resourceDir, clazz.getSimpleName() + ".xml");
		// A template that already exists is never overwritten, so hand-edited translations survive
		// a rerun.
		if (targetFile.exists())
			return;
		Document document = createDocument(rootTag, model);

		try {
			XmlUtility.writeXml(targetFile, document, 2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Document createDocument(String rootTag, UIValueMap model) {
		Document document = XmlUtility.createDocument();

		// The resulting layout is nodedef > i18n > the caller's root tag, and every replace
		// element is appended to that innermost element.
		Element nodedef =  document.createElement("nodedef");
		document.appendChild(nodedef);
		Element i18n = document.createElement("i18n");
		nodedef.appendChild(i18n);
		Element root = document.createElement(rootTag);
		i18n.appendChild(root);

		// One list serves all three sections and is cleared before each, so no section repeats
		// strings from the previous one.
		List<String> values = new ArrayList<>();

		if (model instanceof Operation) {
			Operation operation = (Operation)model;
			root.appendChild(document.createComment("Title"));
			values.add(operation.getTitle());
			addReplaceElements(document, root, values);
		}

		root.appendChild(document.createComment("Keys"));
		Key<?>[] keys = model.keys();
		values.clear();
		for (Key<?> key : keys)
			key.localizationValues(values);
		addReplaceElements(document, root, values);

		root.appendChild(document.createComment("Widgets"));
		WidgetNode widgetNode = model.getWidgetNode(ViewOptions.builder().build());
		values.clear();
		widgetNode.localizationValues(values);
		addReplaceElements(document, root, values);

		return document;
	}

	private static void addReplaceElements(Document document, Element root, List<String> values) {
		for (String value : values) {
			// Null and empty strings produce no element; for values ["Input", "", null] only one
			// replace element, with from="Input" and to="", is written.
			if (value == null || value.isEmpty())
				continue;

			Element child = document.createElement("replace");
			child.setAttribute("from", value);
			child.setAttribute("to", "");

			root.appendChild(child);
		}
	}
}

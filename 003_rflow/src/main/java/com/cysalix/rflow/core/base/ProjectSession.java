/*
 * Persists a project's open session entries as session.xml in the project's state directory. load
 * reads the XML and maps each entry's "type" attribute to a class through TYPE_MAP. If only the
 * older session.yaml exists, it builds flow entries from the paths listed there, and if neither
 * file exists it returns an empty session. save writes through FileUtility.safeSave using the
 * project's temp directory.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.app.file.FileSessionEntry;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.file.FileViewerSessionEntry;
import com.cysalix.rflow.core.app.r.base.RObjectViewerSessionEntry;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlElement;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.flow.FlowSessionEntry;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.ui.NewNodeSessionEntry;
import com.cysalix.rflow.ui.view.ViewPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectSession implements XmlElement
{
	private static final Logger LOGGER = Logger
			.getLogger(ProjectSession.class.getName());

	private static final String SESSION_YAML = "session.yaml"; //$NON-NLS-1$
	private static final String SESSION_XML = "session.xml"; //$NON-NLS-1$

	private List<SessionEntry> entries;

	/**
	 * Maps a type tag to its entry class. The tag comes from a throwaway instance's getType, so it
	 * matches what each entry writes.
	 */
	private static final Map<String, Class<? extends SessionEntry>> TYPE_MAP = new HashMap<>();

	static
	{
		addType(FlowSessionEntry.class);
		addType(FileSessionEntry.class);
		addType(NewNodeSessionEntry.class);
		addType(RObjectViewerSessionEntry.class);
		addType(FileViewerSessionEntry.class);
	}

	private static void addType(Class<? extends SessionEntry> type)
	{
		SessionEntry sessionEntry = Utility.createInstance(type
				.getName());
		// A type whose instance comes back null is left out, so saved entries of that type cannot
		// be loaded.
		if (sessionEntry != null)
		{
			String tag = sessionEntry.getType();
			TYPE_MAP.put(tag, type);
		}
	}

	public static ProjectSession load(Project project) throws IOException
	{
		File file = getSessionFile(project);
		if (!file.exists())
		{
			/*
			 * 旧形式からの移行 yamlからxmlに変更のため
			 */
			File oldFile = getSessionFileOld(project);
			if (!oldFile.exists())
			{
				return new ProjectSession(new ArrayList<>());
			}
			YamlEx yamlEx = new YamlEx();
			Object loaded = yamlEx.load(oldFile);
			List<?> entries = YamlEx.typeCheck(List.class,
					loaded);
			// Despite the name, each stored path is resolved here against the project location.
			List<String> abstractPaths = new ArrayList<>();
			for (Object path : entries)
			{
				abstractPaths.add(project.toProjectAbsolutePath(YamlEx
						.typeCheck(String.class, path)));
			}
			List<SessionEntry> entriesOld = new ArrayList<>(
					abstractPaths.size());
			for (String abstractPath : abstractPaths)
			{
				// Each old path becomes a flow entry in the main view.
				entriesOld.add(FlowSessionEntry.create(ViewPosition.MAIN,
						false, new File(abstractPath), null, project, false));
			}
			// The old YAML file is kept; once save writes session.xml, that file takes precedence.
			return new ProjectSession(entriesOld);
		}
		ProjectSession session = XmlUtility.readXml(file,
				new ProjectSession());
		return session;
	}

	private static File getSessionFileOld(Project project)
	{
		return new File(project.getStateDir(), SESSION_YAML);
	}

	private static File getSessionFile(Project project)
	{
		return new File(project.getStateDir(), SESSION_XML);
	}

	/**
	 * Used by XmlUtility.readXml, which fills entries through loadElement.
	 */
	private ProjectSession()
	{
	}

	public ProjectSession(List<SessionEntry> entries)
	{
		this.entries = entries;
	}

	public List<SessionEntry> getEntries()
	{
		return entries;
	}

	public void save(Project project) throws IOException
	{
		File sessionFile = getSessionFile(project);
		FileUtils.forceMkdir(sessionFile.getParentFile());
		// safeSave receives the target and the project's temp directory; the lambda writes the XML
		// to the path it is given.
		FileUtility.safeSave(sessionFile.toPath(), project.getTempDir().toPath(),
				path -> {
					XmlUtility.writeXml(path.toFile(), "session", this); //$NON-NLS-1$
				});
	}

	/**
	 * Deletes the stored session of the project.
	 */
	public void clear(Project project)
	{
		FileUtils.deleteQuietly(getSessionFile(project));
	}

	@Override
	public void storeToElement(XmlContext context, Document document,
			Element element)
	{
		// Writes one "entry" child per entry, in list order.
		for (SessionEntry entry : entries)
		{
			XmlUtility.addElement(context, document, element,
					"entry", entry); //$NON-NLS-1$
		}
	}

	@Override
	public void loadElement(Element element, XmlContext context)
	{
		List<Element> entryElements = XmlUtility.getChildren("entry", element); //$NON-NLS-1$
		entries = new ArrayList<>(entryElements.size());
		// An entry that fails to load is logged and skipped, so one bad entry does not discard the
		// rest of the session.
		for (Element entryElement : entryElements)
		{
			try
			{
				entries.add(XmlUtility.loadElement(context, entryElement, "type", TYPE_MAP)); //$NON-NLS-1$
			}
			catch (IOException e)
			{
				LOGGER.log(Level.WARNING, "Failed to read session entry.", e); //$NON-NLS-1$
			}
		}
	}
}

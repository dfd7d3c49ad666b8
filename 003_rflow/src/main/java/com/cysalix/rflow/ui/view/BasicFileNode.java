/*
 * A Swing tree node for a file that caches its existence, directory and hidden flags from
 * FileInfos and builds its children on demand. retrieveChildren refreshes the FileInfo, then lists
 * directory entries, top-level zip entries or Excel sheets as new child nodes. The tree passes
 * that list to setChildren, which stores it, marks the node ready and may register file watches.
 * The node is saved and restored as a project-relative path plus an optional user name in XML or
 * YAML. Equality and hashing rest on the Unix-style absolute path alone.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.ExcelConnection;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.ZipFileUtility;
import com.cysalix.rflow.core.app.file.ZipInfo;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.file.FileEditViewFactory;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicFileNode implements FileNode {

	/**
	 * Icon for natto files, loaded once by reflection in getIcon and then shared by every node.
	 */
	private static Icon nattoIcon;

	/**
	 * ファイルアクセス
	 */
	protected File file;

	/**
	 * フルパス
	 */
	protected String filePath;

	/**
	 * ファイル情報
	 */
	protected FileInfo info;

	/**
	 * 隠しファイルか否か
	 */
	private boolean isHidden;

	/**
	 * ファイルが有効か
	 */
	private boolean fileValid;

	/**
	 * ディレクトリか否か
	 */
	private boolean isDirectory;

	/**
	 * ユーザーが付けた名前
	 */
	private String name;

	/**
	 * 子ノード
	 */
	protected List<FileNode> children = new ArrayList<>();

	/**
	 * 親ノード
	 */
	private FileNode parent;

	/**
	 * 隠しファイルを表示するか否か
	 */
	private boolean hiddenFiles;

	/**
	 * 子がセットされたかどうか。
	 */
	private boolean childrenReady;

	/**
	 * ファイル名比較
	 */
	public static final Comparator<FileForSort> NAME_COMPARATOR = new Comparator<FileForSort>() {

		@Override
		public int compare(FileForSort f1, FileForSort f2) {
			// The XOR is true only when exactly one side is a directory, and that side sorts
			// first; otherwise names are compared case-insensitively.
			if (f1.isDirectory() ^ f2.isDirectory()) {
				return f1.isDirectory() ? -1 : 1;
			}
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	/**
	 * ファイルタイプ比較
	 */
	public static final Comparator<FileForSort> TYPE_COMPARATOR = new Comparator<FileForSort>() {

		@Override
		public int compare(FileForSort f1, FileForSort f2) {
			// Directories sort before files, as in NAME_COMPARATOR.
			if (f1.isDirectory() ^ f2.isDirectory()) {
				return f1.isDirectory() ? -1 : 1;
			}
			// Files are ordered by extension, then by name, so "b.csv" comes before "a.txt";
			// directories skip the extension step and go by name only.
			if (!f1.isDirectory()) {
				int i = f1.getExtension().compareToIgnoreCase(f2.getExtension());
				if (i != 0) {
					return i;
				}
			}
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	/**
	 * ファイルの並び順
	 */
	protected static Comparator<FileForSort> comparator = TYPE_COMPARATOR;


	public BasicFileNode(File file) {
		this(file, true);
	}

	public BasicFileNode(File file, boolean hiddenFiles) {
		init(file);
		this.hiddenFiles = hiddenFiles;
	}

	/**
	 * Leaves file, info and filePath unset until init runs, for example through loadElement or
	 * loadYamlValue.
	 */
	BasicFileNode(boolean hiddenFiles) {
		this.hiddenFiles = hiddenFiles;
	}

	private void init(File file) {
		this.file = file;
		this.info = FileInfos.getInstance().getFileInfo(file);
		if (file != null) {
			// Separators are normalised so that equals and hashCode match the same file however
			// its path was written.
			this.filePath = FilenameUtils.separatorsToUnix(file.getAbsolutePath());
		}
		updateAttributes();
	}

	protected void updateAttributes() {
		// A node with no file counts as a valid, visible directory, so info is never read when
		// file is null.
		if (file == null) {
			// ファイルがない場合
			fileValid = true;
			isDirectory = true;
			isHidden = false;
		} else {
			fileValid = info.exists();
			isDirectory = info.isDirectory();
			isHidden = isHidden(file);
		}
	}

	protected static boolean isHidden(File file) {
		FileInfo info = FileInfos.getInstance().getFileInfo(file);
		// A file counts as hidden if the platform flags it or its name starts with a dot.
		return info.isHidden() || file.getName().startsWith(".");
	}

	protected static boolean isHidden(FileInfo info) {
		return info.isHidden() || info.getFile().getName().startsWith(".");
	}

	public static Comparator<FileForSort> getComparator() {
		return comparator;
	}

	public static void setComparator(Comparator<FileForSort> comparator) {
		BasicFileNode.comparator = comparator;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	@Override
	public List<FileNode> retrieveChildren() {
		// FileInfo is refreshed first so that the directory, zip and Excel checks below reflect
		// the file as it is on disk now, not as cached.
		info = FileInfos.getInstance().refreshFileInfo(file);
		updateAttributes();

		// Directories are checked before zip and Excel, and each branch returns fresh nodes whose
		// parent is this node.
		if (isDirectory) {
			return refreshDirectoryChildren();
		}

		if (info.is(FileInfo.ZIP)) {
			return refreshZipChildren();
		}

		if (info.is(FileInfo.EXCEL)) {
			return refreshExcelChildren();
		}

		return new ArrayList<>(0);
	}

	@Override
	public void setChildren(List<FileNode> children) {
		// A null list is ignored, and childrenReady stays as it was.
		if (children == null) {
			return;
		}

		childrenReady = true;
		this.children = children;

		// Watches are registered here only when recursive watching is off; the loop is handed to
		// ThreadUtility.execute, and for each child whose isFile is true it watches that child's
		// path.
		if (watchChildren() && !FileManager.getInstance().isRecursiveFileWatch()) {
			// ファイル監視対象に
			ThreadUtility.execute(() -> {
				for (FileNode node : children) {
					if (node.isFile()) {
						FileManager.getInstance().watchDirectory(node.getFile().toPath());
					}
				}
			});
		}
	}

	public List<FileNode> getChildren() {
		return children;
	}

	@Override
	public boolean areChildrenReady() {
		return childrenReady;
	}

	public void resetChildrenReady() {
		childrenReady = false;
	}

	/**
	 * このノードの子が増減・変更されたのを検知するためにファイルを監視するべきかどうかを返す
	 *
	 * @return true なら監視する
	 */
	protected boolean watchChildren() {
		return true;
	}

	@Override
	public void refreshState() {
		// The new setting takes effect the next time children are retrieved, since
		// refreshDirectoryChildren reads hiddenFiles then.
		hiddenFiles = Rflow.settings().getValue(Settings.SHOW_HIDDEN_FILES);
	}

	private List<FileNode> refreshDirectoryChildren() {
		boolean hiddenFiles = isHiddenFiles();
		List<FileForSort> list = getFileChildren(hiddenFiles);

		List<FileNode> nodes = new ArrayList<>(list.size());
		for (FileForSort f : list) {
			// Each child inherits this node's hidden-file setting.
			var node = new BasicFileNode(f.getFile(), isHiddenFiles());
			nodes.add(node);

			node.setParent(this);
		}

		return nodes;
	}

	protected List<FileForSort> getFileChildren(boolean hiddenFiles) {
		var list = new ArrayList<FileForSort>();
		try {
			// A maximum depth of 1 lists only direct entries; at that depth subdirectories also
			// reach visitFile, which is why attrs.isDirectory() is recorded there.
			Files.walkFileTree(file.toPath(), Sets.newHashSet(), 1, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					FileInfo fileInfo = FileInfos.getInstance().getFileInfo(file.toFile(), attrs);
					if (hiddenFiles || !isHidden(fileInfo)) {
						list.add(new FileForSort(file, attrs.isDirectory()));
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			;
		}

		// If the walk throws IOException, the entries gathered so far are still sorted and
		// returned.
		Collections.sort(list, comparator);

		return list;
	}

	private List<FileNode> refreshZipChildren() {
		if (!info.isZip()) {
			return new ArrayList<>(0);
		}

		try {
			try (ZipFile zipFile = ZipInfo.get(file).createZipFile()) {
				Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
				List<FileForSort> list = new ArrayList<>();
				Set<String> set = new HashSet<>();

				while (entries.hasMoreElements()) {
					ZipArchiveEntry e = entries.nextElement();
					String path = ZipFileUtility.path(e.getName());
					// Entries with no slash, or whose only slash is the last character, become
					// children as they are; deeper entries are cut to their first segment plus
					// "/". For "a/", "a/b.txt" and "x.txt", the children are "a/" and "x.txt",
					// because "a/" is already in the set when "a/b.txt" arrives.
					int i = path.indexOf('/');
					if (i < 0 || i >= path.length() - 1) {
						set.add(path);
						FileForSort fs = new FileForSort(path);
						list.add(fs);
						continue;
					}

					path = path.substring(0, i + 1);
					if (set.contains(path)) {
						continue;
					}
					set.add(path);

					ZipArchiveEntry e2 = new ZipArchiveEntry(path);
					FileForSort fs = new FileForSort(path);
					list.add(fs);
				}

				Collections.sort(list, comparator);

				List<FileNode> fileNodes = new ArrayList<>(list.size());
				for (FileForSort fs : list) {
					// Each child gets a pseudo path under the archive's path, together with the
					// archive file and the entry name.
					File file = new File(this.file.getAbsolutePath(), fs.getName());
					ZipFileNode node = new ZipFileNode(file, this.file, fs.getName());
					node.setParent(this);
					fileNodes.add(node);
				}
				return fileNodes;

			}
		} catch (IOException e) {
		}

		return new ArrayList<>(0);
	}

	private List<FileNode> refreshExcelChildren() {
		// Files over 10 * 1024 * 1024 = 10,485,760 bytes are not opened and show no sheets.
		if (file.length() > 10 * 1024 * 1024) {
			// 10MB超はやめとく
			return new ArrayList<>(0);
		}

		ExcelConnection con = null;
		try {
			con = new ExcelConnection(file);
			List<String> sheets = con.getSheetNames();
			List<FileNode> fileNodes = new ArrayList<>(sheets.size());

			for (String sheet : sheets) {
				var sheetFile = new File(file, sheet);
				var fileNode = new ExcelSheetFileNode(sheetFile);
				fileNodes.add(fileNode);
				fileNode.setParent(this);
			}
			return fileNodes;

		} catch (IOException e) {
		} finally {
			if (con != null) {
				// The connection is closed on every path out of the try, including after an
				// IOException.
				con.close();
			}
		}
		return new ArrayList<>(0);
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return isHidden;
	}

	@Override
	public boolean isFileValid() {
		return fileValid;
	}

	@Override
	public boolean isLinkEntry() {
		return getParent() instanceof GroupFileNode;
	}

	@Override
	public boolean isFixedNode() {
		return false;
	}

	@Override
	public String getName() {
		// A user-set name replaces the file name taken from filePath.
		String fileName = name == null ? FilenameUtils.getName(filePath) : name;

		// The working directory gets an HTML label with a coloured suffix, so callers may receive
		// markup instead of a plain name.
		if (file.equals(WorkingDirectory.getWorkingDirectory())) {
			return "<html>" + fileName + " <font color=\"#4f71a8\">("
					+ Messages.getString("View.FileTree.working_dir") + ")</font></html>";
		}
		return fileName;
	}

	@Override
	public void setName(String name) {
		// An empty name, or one equal to the file's own name, is stored as null; so
		// setName("data.csv") on data.csv clears it, and storeToElement and toYamlValue then write
		// no name.
		if (name != null && (name.isEmpty() || name.equals(FilenameUtils.getName(filePath)))) {
			name = null;
		}
		this.name = name;
	}

	@Override
	public Icon getIcon() {
		if (info.isRflow()) {
			return FileResource.getIcon("img/doc_16.png");
		} else if (Rflow.isDevel() && info.isExtension("natto")) {
			// Nattoのクラスは存在しない場合があるので、リフレクションで取得
			if (nattoIcon == null) {
				try {
					Class<?> clazz = Class.forName("natto.resource.NattoImages");
					Field field = clazz.getField("APP_16");
					nattoIcon = (Icon) field.get(null);
				} catch (ClassNotFoundException | NoSuchFieldException | SecurityException
						| IllegalArgumentException | IllegalAccessException e) {
					// If the class or field cannot be reached, the usual icon for the extension is
					// cached in its place.
					nattoIcon = FileEditViewFactory.getInstance().getIcon(info.getExtension());
				}
			}
			return nattoIcon;
		} else {
			return FileEditViewFactory.getInstance().getIcon(info.getExtension());
		}
	}

	public void setHiddenFiles(boolean hiddenFiles) {
		this.hiddenFiles = hiddenFiles;
	}

	public boolean isHiddenFiles() {
		return hiddenFiles;
	}


	@Override
	public Enumeration<FileNode> children() {
		return Collections.enumeration(children);
	}

	@Override
	public boolean getAllowsChildren() {
		// Directories, zip files and Excel files accept children, matching the three branches of
		// retrieveChildren.
		return isDirectory || info.is(FileInfo.ZIP) || info.is(FileInfo.EXCEL);
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return children.get(childIndex);
	}

	@Override
	public int getChildCount() {
		// Guards against a null list, although setChildren never stores null.
		if (children == null) {
			return 0;
		}
		return children.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public boolean isLeaf() {
		if (info.is(FileInfo.ZIP)) {
			return false;
		}
		return !isDirectory;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void insert(MutableTreeNode child, int index) {
	}

	@Override
	public void remove(int index) {
	}

	@Override
	public void remove(MutableTreeNode node) {
	}

	@Override
	public void removeFromParent() {
		if (parent == null) {
			return;
		}

		// The parent decides how to detach this node.
		parent.remove(this);
	}

	@Override
	public void setParent(MutableTreeNode newParent) {
		this.parent = (FileNode) newParent;
	}

	@Override
	public void setUserObject(Object object) {
	}

	@Override
	public String getTypeKey() {
		return "entry";
	}

	@Override
	public void storeToElement(XmlContext context, Document doc, Element elem) {
		// The path is stored in project-relative form so that the project can move without
		// breaking entries.
		elem.setAttribute("path", Rflow.project().toProjectAbstractPath(file));
		if (name != null) {
			elem.setAttribute("name", name);
		}
	}

	@Override
	public void loadElement(Element elem, XmlContext context) {
		String path = elem.getAttribute("path");
		path = Rflow.project().toProjectAbsolutePath(path);
		init(new File(path));
		// DOM returns an empty string for a missing attribute, and setName turns that into null.
		setName(elem.getAttribute("name"));
	}

	@Override
	public Object toYamlValue(YamlEx yaml) {
		var map = new LinkedHashMap<String, Object>();
		map.put("type", getTypeKey());
		map.put("path", Rflow.project().toProjectAbstractPath(file));
		if (name != null) {
			map.put("name", name);
		}
		return map;
	}

	@Override
	public void loadYamlValue(YamlEx yaml, Object value) {
		@SuppressWarnings("unchecked")
		var map = (Map<String, Object>) YamlEx.typeCheck(Map.class, value);
		String path = (String) map.get("path");
		path = Rflow.project().toProjectAbsolutePath(path);
		init(new File(path));
		setName((String) map.get("name"));
	}

	@Override
	public int hashCode() {
		return filePath == null ? 0 : filePath.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BasicFileNode)) {
			return false;
		}

		var other = (BasicFileNode) obj;
		// Only the normalised path is compared, so two nodes for the same file are equal whatever
		// their user names.
		return Objects.equals(filePath, other.filePath);
	}
}

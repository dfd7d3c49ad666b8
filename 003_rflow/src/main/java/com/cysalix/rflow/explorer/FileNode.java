package com.cysalix.rflow.explorer;

import com.cysalix.rflow.util.ObjectUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Converts directory and file into node on FileExplorer.
 *
 */
public class FileNode implements MutableTreeNode {
	private File file;
	private File[] children;
	private FileNode parent;

	public static final Comparator<File> NAME_COMPARATOR = new Comparator<File>() {

		public int compare(File o1, File o2) {
			// Exactly one of the two is a directory, so directories always sort before files
			// regardless of name.
			if (o1.isDirectory() ^ o2.isDirectory()) { //If compared objects are one directory and other file,
				return o1.isDirectory() ? -1 : 1; //directory is prior to file.
			}
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	};

	public static final Comparator<File> TYPE_COMPARATOR = new Comparator<File>() {
		public int compare(File o1, File o2) {
			if (o1.isDirectory() ^ o2.isDirectory()) {
				return o1.isDirectory() ? -1 : 1;
			}
			// Both are of the same kind here; directories skip the extension step and sort by name
			// only.
			if (!o1.isDirectory()) {
				int extComp = getExtension(o1.getName()).compareToIgnoreCase(
						getExtension(o2.getName()));
				if (extComp != 0) {
					return extComp;
				}
			}
			return o1.getName().compareToIgnoreCase(o2.getName());
		}

		private String getExtension(String name) {
			int index = name.lastIndexOf('.');
			// A name with no dot has an empty extension, so such files sort ahead of files with
			// extensions.
			if (index < 0) {
				return "";
			}
			// Takes the text after the last dot, e.g. "a.tar.gz" gives "gz" and ".profile" gives
			// "profile".
			return name.substring(index + 1, name.length());
		}
	};

	/**
	 * Shared by all nodes; a change only affects nodes whose children are listed after it.
	 */
	private static Comparator<File> comparator = TYPE_COMPARATOR;

	public FileNode(File file, FileNode parent) {
		this.file = file;
		this.parent = parent;
		updateChildren();
	}

	public static Comparator<File> getComparator() {
		return comparator;
	}

	public static void setComparator(Comparator<File> comparator) {
		FileNode.comparator = comparator;
	}

	/**
	 * Updates child files and sorts it.
	 */
	void updateChildren() {
		// listFiles returns null for a plain file or an unreadable directory; an empty array keeps
		// the child methods free of null checks.
		children = file.listFiles();
		if (children == null) {
			children = new File[0];
		}
		Arrays.sort(children, comparator);
	}

	/**
	 * Gets file this node represents.
	 *
	 * @return file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Gets enumeration of nodes for the sorted child files of file this node
	 * represents. The enumeration is empty if the children could not be listed.
	 *
	 * @return enumeration of children nodes
	 */
	public Enumeration children() {
		// A fresh node is built per child on every call, so node identity is not stable; equals
		// and hashCode compare the file instead.
		Vector<FileNode> v = new Vector<FileNode>();
		for (File file : children) {
			v.add(new FileNode(file, this));
		}
		return v.elements();
	}

	/**
	 * Checks whether this node can have children or not.
	 *
	 * @return <code>true</code> if directory, <code>false</code> if not
	 */
	public boolean getAllowsChildren() {
		return file.isDirectory();
	}

	/**
	 * Gets node of <code>childIndex</code>th File child of file this represents.
	 *
	 * @return node of childIndex'th file
	 */
	public TreeNode getChildAt(int childIndex) {
		// Throws ArrayIndexOutOfBoundsException when childIndex is outside the listed children.
		return new FileNode(children[childIndex], this);
	}

	/**
	 * Gets number of total children of file this represents.
	 *
	 * @return number of total children
	 */
	public int getChildCount() {
		return children.length;
	}

	/**
	 * Matches by file, not node identity, because children() and getChildAt() create new nodes
	 * each time; returns -1 when absent.
	 */
	public int getIndex(TreeNode node) {
		FileNode fNode = (FileNode) node;
		for (int i = 0; i < children.length; i++) {
			if (children[i].equals(fNode.getFile())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets its parent node in File tree.
	 *
	 * @return parent node
	 */
	public TreeNode getParent() {
		return parent;
	}

	/**
	 * Checks the file it represents is leaf or not. Simply, it checks whether the
	 * file is a normal file or not.
	 *
	 * @return <code>true</code> if leaf, <code>false</code> if not
	 */
	public boolean isLeaf() {
		// Unlike getAllowsChildren, a path that is neither file nor directory, such as one that no
		// longer exists, is not a leaf.
		return file.isFile();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof FileNode) {
			FileNode node = (FileNode) obj;
			return ObjectUtilities.equals(getFile(), node.getFile());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getFile().hashCode();
	}

	/**
	 * String value of this is its file name. This means when used to JTree, its
	 * node string format is just only file name. Path to the file does not appear
	 * in file tree.
	 *
	 * @return file name
	 */
	@Override
	public String toString() {
		return file.getName();
	}

	/**
	 * The tree's edit requests are ignored; the node only re-reads the directory so it reflects
	 * whatever the file system now holds.
	 */
	public void insert(MutableTreeNode child, int index) {
		updateChildren();
	}

	public void remove(int index) {
		updateChildren();
	}

	public void remove(MutableTreeNode node) {
		updateChildren();
	}

	public void removeFromParent() {
		// Throws ClassCastException if the parent is not a FileNode and NullPointerException on
		// the root.
		FileNode parentNode = (FileNode) getParent();
		parentNode.updateChildren();
	}

	/**
	 * Updates the children files lists of the current parent and the new parent.
	 *
	 * @param node new parent node
	 */
	public void setParent(MutableTreeNode node) {
		// The parent reference itself is not changed; both directories are only re-listed.
		FileNode f = (FileNode) getParent();
		f.updateChildren();
		FileNode newParent = (FileNode) node;
		newParent.updateChildren();
	}

	public void setUserObject(Object object) {
		// Do nothing
	}
}

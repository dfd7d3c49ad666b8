/*
 * Tree node for an operation palette. Folder nodes carry an id, a name and icons. Model nodes hold
 * an Operation either directly or as a key that OpManager resolves on first use. Icons given as
 * keys are also looked up lazily and cached. Model nodes are leaves and refuse children, while
 * folders can be searched by child id and deep-copied with copy.
 */
package com.cysalix.rflow.node.ui;

import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.StringUtils;

public class OpTreeNode extends DefaultMutableTreeNode implements Iterable<OpTreeNode> {

	public static OpTreeNode folder(String id, String name, Icon smallIcon, Icon icon) {
		return new OpTreeNode(id, name, smallIcon, icon);
	}

	public static OpTreeNode folder(String id, String name, String smallIconKey, String iconKey) {
		String opId = id;
		// A valid operation-class id takes its name and icons from OpClass, ignoring the passed
		// name and icon keys.
		if (OpClass.isValid(opId))
			return folder(opId);

		// An empty small-icon key falls back to the large icon key.
		if (StringUtils.isEmpty(smallIconKey))
			smallIconKey = iconKey;

		return new OpTreeNode(id, name, smallIconKey, iconKey);
	}

	public static OpTreeNode folder(String id) {
		return new OpTreeNode(
				id,
				OpClass.getName(id),
				OpClass.getSmallIcon(id),
				OpClass.getIcon(id));
	}

	public static OpTreeNode rootFolder(String name) {
		return new OpTreeNode(null, name, (String)null, (String)null);
	}

	public static OpTreeNode model(Operation model) {
		return new OpTreeNode(model);
	}

	public static OpTreeNode model(String modelKey, String category) {
		return new OpTreeNode(modelKey, category);
	}

	private OpTreeNode(String id, String name, Icon smallIcon, Icon icon) {
		this.id = id;
		this.name = name;
		this.smallIcon = smallIcon;
		this.icon = icon;
	}

	private OpTreeNode(String id, String name, String smallIconKey, String iconKey) {
		this.id = id;
		this.name = name;
		this.smallIconKey = smallIconKey;
		this.iconKey = iconKey;
	}

	private OpTreeNode(Operation model) {
		this.model = model;
	}

	/**
	 * The first argument becomes the display name, and the second is stored as the key that
	 * getModel uses for its lazy lookup.
	 */
	private OpTreeNode(String modelKey, String category) {
		this.name = modelKey;
		this.modelKey = category;
	}

	private OpTreeNode(OpTreeNode root) {
		this.name = root.name;
		this.id = root.id;
		this.model = root.model;
		this.smallIcon = root.smallIcon;
		this.icon = root.icon;
		this.modelKey = root.modelKey;
		this.smallIconKey = root.smallIconKey;
		this.iconKey = root.iconKey;

		// Children are copied recursively, so the copy shares no child nodes with the source;
		// Operation and Icon references are shared.
		if (root.getChildCount() > 0)
			for (OpTreeNode node : root)
				add(node.copy());
	}

	public String getId() {
		return id;
	}

	public String getName() {
		if (name != null)
			return name;

		if (model != null)
			return model.getTitle();

		return "";
	}

	public boolean isModel() {
		return model != null || modelKey != null;
	}

	public boolean isModelValid() {
		return getModel() != null;
	}

	public Operation getModel() {
		// A failed lookup leaves model null, so every later call retries the lookup and logs
		// again.
		if (model == null && modelKey != null) {
			model = OpManager.getInstance().getInstance(modelKey);
			if (model == null)
				LOGGER.severe("Failed to create node: " + modelKey);
		}
		return model;
	}

	public void setModel(Operation model) {
		this.model = model;
	}

	public Icon getSmallIcon() {
		// A resolvable model supplies the icon; otherwise the key is resolved once through OpClass
		// and cached.
		if (isModelValid())
			return getModel().getSmallIcon();
		else {
			if (smallIcon == null && smallIconKey != null)
				smallIcon = OpClass.getSmallIcon(smallIconKey);

			return smallIcon;
		}
	}

	public Icon getIcon() {
		if (isModelValid())
			return getModel().getIcon();
		else {
			if (icon == null && iconKey != null)
				icon = OpClass.getIcon(iconKey);

			return icon;
		}
	}

	@Override
	public OpTreeNode getParent() {
		return (OpTreeNode)super.getParent();
	}

	@Override
	public boolean getAllowsChildren() {
		return !isModel();
	}

	@Override
	public boolean isLeaf() {
		return isModel();
	}

	@Override
	public Object getUserObject() {
		return getName();
	}

	public OpTreeNode getChildById(String id) {
		// Returns the first child whose id equals the argument, or null for a leaf, an empty id or
		// no match.
		if (isLeaf() || StringUtils.isEmpty(id))
			return null;

		for (int i = 0; i < getChildCount(); i++) {
			OpTreeNode child = (OpTreeNode)getChildAt(i);
			String childId = child.getId();
			if (childId != null && childId.equals(id))
				return child;
		}

		return null;
	}

	public OpTreeNode copy() {
		return new OpTreeNode(this);
	}

	@Override
	public Iterator<OpTreeNode> iterator() {
		// Children of other node types are skipped by the filter.
		return Iterators.filter(Iterators.forEnumeration(children()), OpTreeNode.class);
	}

	private static final Logger LOGGER = Logger.getLogger(OpTreeNode.class.getName());

	private String name;
	private String id;
	private Operation model;
	private Icon smallIcon;
	private Icon icon;

	private String modelKey;
	private String smallIconKey;
	private String iconKey;
}

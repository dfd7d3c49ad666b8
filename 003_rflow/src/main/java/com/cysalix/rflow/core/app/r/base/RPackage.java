/*
 * Names an R package, with required and attach flags, and collects the packages that flow nodes
 * need. A node model leads to packages only when it is a UINodeModel whose operation is an
 * ROperation; other models yield null. Those lists feed getMissingPackages, which checks them
 * against installed names, and getDetectedPackages, which merges them over a node and its
 * descendants. Equality, hashing and ordering use the name alone, so sets keep one entry per name.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class RPackage implements Comparable<RPackage> {

	private String name;
	private boolean required;
	private boolean attach;

	public RPackage(String name) {
		// Defaults to required and not attached.
		this(name, true, false);
	}

	public RPackage(String name, boolean required, boolean attach) {
		super();
		this.name = name;
		this.required = required;
		this.attach = attach;
	}

	public static List<String> getMissingPackages(String[] installed,
			NodeModel model) {
		return getMissingPackages(installed, getRPackages(model));
	}

	public static List<String> getMissingPackages(String[] installed,
			RPackage[] packages) {
		// A null or empty package array gives an empty list.
		if (ArrayUtils.isEmpty(packages))
			return Collections.emptyList();
		Set<String> set = Sets.newHashSet(installed);
		List<String> result = new ArrayList<String>(packages.length);
		for (int i = 0; i < packages.length; i++) {
			String name = packages[i].getName();
			// Missing names keep the order of packages, and a repeated missing package appears
			// each time.
			if (!set.contains(name))
				result.add(name);
		}
		return result;
	}

	public static RPackage[] getRPackages(NodeModel model) {
		// Any other model type, or a non-R operation, gives null rather than an empty array.
		if (model instanceof UINodeModel)
			return getRPackages(((UINodeModel) model).getModel());
		else
			return null;
	}

	public static RPackage[] getRPackages(Operation operation) {
		if (operation instanceof ROperation) {
			return ((ROperation) operation).getRPackages();
		} else {
			return null;
		}
	}

	/**
	 * The packages the node's operation needs; for a subflow node, those of every node inside it.
	 * Each package is listed once, sorted by name.
	 */
	public static List<RPackage> getDetectedPackages(FlowNode node) {
		// The TreeSet keeps the first package added for each name, so a later entry with different
		// flags is dropped.
		Set<RPackage> set = new TreeSet<RPackage>();
		Set<FlowNode> nodes = FlowUtil.getAllDescendants(node);
		nodes.add(node);
		for (FlowNode n : nodes) {
			RPackage[] pkgs = getRPackages(n.getModel());
			if (pkgs != null)
				Collections.addAll(set, pkgs);
		}
		return new ArrayList<RPackage>(set);
	}

	/**
	 * The package names joined with ", ".
	 */
	public static String packageListToString(List<RPackage> packages) {
		return packages.stream().map(RPackage::getName).collect(Collectors.joining(", "));
	}

	public static String[] toNames(RPackage[] packages) {
		// Gives null, not an empty array, for a null or empty input.
		if (packages == null || packages.length == 0)
			return null;
		String[] tmp = new String[packages.length];
		for (int i = 0; i < tmp.length; i++)
			tmp[i] = packages[i].getName();
		return tmp;
	}

	public String getName() {
		return name;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isAttach() {
		return attach;
	}

	/**
	 * Compares by name only; required and attach play no part in ordering, equality or hashing.
	 */
	public int compareTo(RPackage o) {
		return name.compareTo(o.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RPackage))
			return false;
		else
			return name.equals(((RPackage) obj).name);
	}
}

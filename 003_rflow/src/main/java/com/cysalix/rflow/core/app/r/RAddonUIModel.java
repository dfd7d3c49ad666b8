/*
 * Wraps an RAddonOpData as an R node model: the constructor registers the data's keys, and id,
 * title, version, script, packages and value import are each handed to that data object. Copies
 * share the same data instance.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.RAddonOpData;
import com.cysalix.rflow.node.ui.UIModel;
import com.cysalix.rflow.resource.Messages;

import java.awt.datatransfer.Transferable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A node model whose keys, title, script and packages all come from RAddonOpData; it keeps no
 * keys of its own.
 */
public class RAddonUIModel extends RUIModel {
	private RAddonOpData data;

	/**
	 * The data's keys become this model's keys; initKeys is empty, so these are the only keys this
	 * class registers.
	 */
	public RAddonUIModel(RAddonOpData data){
		this.data = data;
		registerKeys(data.getKeys().toArray(new Key<?>[0]));
	}

	/**
	 * The base class copies its own state, while the data reference is shared, not duplicated.
	 */
	protected RAddonUIModel(RAddonUIModel other) {
		super(other);
		data = other.data;
	}

	@Override
	protected void initKeys() {
	}

	public RAddonOpData getData() {
		return data;
	}

	@Override
	public String getId() {
		return data.getId();
	}

	@Override
	public String getTitle() {
		return data.getTitle();
	}

	@Override
	protected String getDefaultTitle() {
		return "";
	}

	@Override
	public String getUIModelClass() {
		return "addon";
	}

	@Override
	public Version getVersion() {
		return data.getVersion();
	}

	/**
	 * A null or empty summary falls back to the title, so a summary of "" returns getTitle().
	 */
	public String getSummary() {
		String summary = data.getSummary();
		return StringUtils.isEmpty(summary) ? getTitle() : summary;
	}

	@Override
	public String getRScript(boolean lastNode, PreviewOption option) throws Exception {
		// lastNode is ignored; the data builds the script from this model and the preview option.
		return data.getScript(this, option);
	}

	@Override
	protected void importValues(Transferable object) {
		data.setValues(this, object);
	}

	@Override
	public RPackage[] getRPackages() {
		return data.getRPackages();
	}

	@Override
	protected void localize(Map<String, String> localizers) {
		super.localize(localizers);
		// Runs after the base entries so the "Output Object" label is added alongside them.
		localizers.put("Output Object", Messages.getString("Node.builder.key.output"));
	}

	@Override
	public UIModel copy() {
		return new RAddonUIModel(this);
	}
}

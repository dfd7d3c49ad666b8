/*
 * Runs an R add-on operation described by an RAddonOpData. The constructor registers the keys
 * carried by that data, so initKeys has nothing to add. Id, title, version, summary, script,
 * packages and value import all come from the data object. The copy constructor reuses the same
 * data reference.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.RAddonOpData;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.base.Preview;
import com.cysalix.rflow.ui.app.r.RObjectPreviewView;

import java.awt.datatransfer.Transferable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RAddonOp extends ROperation {
	private RAddonOpData data;
	
	public RAddonOp(RAddonOpData data) {
		this.data = data;
		// Keys come from the data, for example the "_output" key and the argument keys built by
		// RAddonBuilderModel.getModelData.
		registerKeys(data.getKeys().toArray(new Key<?>[0]));
	}
	
	protected RAddonOp(RAddonOp copy) {
		super(copy);
		// Copies share one RAddonOpData instead of building their own.
		data = copy.data;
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
	public String getOpClass() {
		return "addon";
	}

	@Override
	public Version getVersion() {
		return data.getVersion();
	}
	
	@Override
	public String getSummary() {
		String summary = data.getSummary();
		// Falls back to the title when the data has no summary.
		return StringUtils.isEmpty(summary) ? getTitle() : summary;
	}

	@Override
	public String getRScript(boolean forPreview, boolean forRun, PreviewOption option) throws Exception {
		return data.getScript(this, option);
	}

	@Override
	public WidgetNode getPreviewWidgetNode() {
		return new ViewWidgetNode(RObjectPreviewView.class)
				.setProperty(Preview.PREVIEW_RUN, data.isPreviewEnabled());
	}

	@Override
	protected void importValues(Transferable t) {
		data.setValues(this, t);
	}

	@Override
	public RPackage[] getRPackages() {
		return data.getRPackages();
	}
	
	@Override
	protected void localize(Map<String, String> nameMap) {
		super.localize(nameMap);
		// Maps the "Output Object" label of the generated output key to its localized text.
		nameMap.put("Output Object", Messages.getString("Node.builder.key.output"));
	}

	@Override
	public Operation copy() {
		return new RAddonOp(this);
	}
}

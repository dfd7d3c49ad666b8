/*
 * Reports missing R packages as a flow error whose message is the localized text followed by ": "
 * and the names joined by ", " (for example "…: a, b"), while still marking the flow as
 * executable.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.resource.Messages;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RPackageError implements FlowError {

	private List<String> missingPackages;

	public RPackageError(List<String> missingPackages) {
		this.missingPackages = missingPackages;
	}

	@Override
	public String getErrorMessage() {
		return Messages.getString("Error.missing_r_package") + ": " + StringUtils.join(missingPackages, ", ");
	}

	@Override
	public boolean isExecutable() {

		// もし他のノードで不足が出たらどうするか・・・
		// 考慮していない
		return true;
	}
}

/*
 * Defines a form model that writes an R script computing a correlation or covariance matrix from a
 * chosen data object. The user picks the data, the type, the method and how missing values are
 * handled. The output name is derived from the data name and the type. getRScript reads these key
 * values and passes them to RUtility.assignFunction, which produces the assignment of the result
 * to the output name.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

public class RCorCov extends RUIModel {

	private static final String TYPE_COR = "cor";
	private static final String TYPE_COV = "cov";

	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data").setCompletionSupport(
			RChoiceProvider.inheritsOrMatrices(new String[] { "data.frame" }, new String[] { "double", "integer" })).setRequired(true).build();

	private static final ChoiceKey TYPE = ChoiceKey.builder("type", "Type").setValuesAndLabels(TYPE_COR, "Correlation", TYPE_COV,
			"Variance and Covariance").build();

	/**
	 * Its value is filled in by getAutoValue below from the DATA and TYPE values.
	 */
	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output").setAutoValueLink(DATA, TYPE).setRequired(true)
			.setOutput(true).build();

	private static final RChoiceKey METHOD = RChoiceKey.builder("method", "Method")
			.setValuesAndLabels(quote("pearson"), "Pearson's r", quote("kendall"), "Kendall's tau (rank)", quote("spearman"),
					"Spearman's rho (rank)")
			.setDefaultValue(quote("pearson")).build();

	/**
	 * Like METHOD, each value is stored already quoted, so it reaches the script as an R string
	 * literal.
	 */
	private static final RChoiceKey USE = RChoiceKey
			.builder("use", "Ignore Data with Missing Values").setValuesAndLabels(quote("everything"), "Do Not Ignore",
					quote("na.or.complete"), "by Rows", quote("pairwise.complete.obs"), "by Each Pair of Variables")
			.setDefaultValue(quote("everything")).build();

	@Override
	protected void initKeys() {
		registerKeys(DATA, OUTPUT, TYPE, METHOD, USE);
	}

	@Override
	protected String getDefaultTitle() {
		return "Correlation/Covariance Matrix";
	}

	@Override
	public String getUIModelClass() {
		return "summary";
	}

	@Override
	protected StrKey getRObjectImportKey() {
		return DATA;
	}

	@Override
	public void setPreviewValues(PreviewOption option) {
		setPreviewData(DATA, option);
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		if (key == OUTPUT) {
			String type = getValue(TYPE);
			// Any TYPE other than "cor" gets ".cov". For example, data "iris" with type "cov"
			// gives "iris.cov".
			String suffix = type.equals("cor") ? ".cor" : ".cov";
			return getValue(DATA) + suffix;
		} else
			return super.getAutoValue(key);
	}

	@Override
	public String getRScript(boolean forPreview, PreviewOption previewOption) throws Exception {
		String type = getValue(TYPE);
		String function = type.equals("cor") ? "cor" : "cov";
		// For data "m" this yields "if(is.data.frame(m)) m[, sapply(m, is.numeric), drop = FALSE]
		// else m". Only the numeric columns of a data frame are kept, and drop = FALSE keeps a
		// single remaining column as a data frame.
		String data = "if(is.data.frame($x)) $x[, sapply($x, is.numeric), drop = FALSE] else $x".replaceAll("\\$x", getValue(DATA));
		return RUtility.assignFunction(getValue(OUTPUT), function, "\n\tx", data, "\n\tuse", getValue(USE), "method",
				getValue(METHOD));
	}
}

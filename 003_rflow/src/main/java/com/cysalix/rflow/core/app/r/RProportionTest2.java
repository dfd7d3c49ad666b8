/*
 * Generates an R script for a test of proportion from the values held in this operation's keys,
 * and defines the form that edits those keys. getRScript sends a one-sample setup to oneSample,
 * which builds a binom.test or prop.test call inside a with(data, ...) or local block. A
 * multi-sample setup goes to multiSample, which either sums counts per group with aggregate or
 * treats each row as a group. It then runs prop.test or pairwise.prop.test through do.call and can
 * relabel the result with group names. getAutoValue derives the read-only hypothesis labels, the
 * shown probability and the argument-switch value from the keys they mirror, and both script paths
 * assign their block to the OUTPUT name.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RArgsKey;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.AutoValueLink;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKeyTest;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceProvider;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.MultipleKeyTest;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.SeparatorWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.StrKeyTest;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.List;

public class RProportionTest2 extends ROperation {
	
	/**
	 * The TYPE codes decide which count columns are shown and how getValidation, oneSample and
	 * multiSample build their R expressions; any other value makes getValidation throw.
	 */
	private static final String TYPE_SUCCESS_TRIAL = "success_trial";
	private static final String TYPE_SUCCESS_FAILURE = "success_failure";
	private static final String TYPE_LOGICAL = "logical";
	
	private static final String GROUP_TYPE_GROUP_COLUMN = "group_column";
	private static final String GROUP_TYPE_EACH_ROW = "each_row";
	
	/**
	 * getAlternative maps these codes to R alternative strings, and nullToAlt maps them to
	 * operator text.
	 */
	private static final String ALTERNATIVE_TWO_SIDEED = "two_sided";
	private static final String ALTERNATIVE_LESS = "less";
	private static final String ALTERNATIVE_GREATER = "greater";
	
	private static final String METHOD_EXACT_TEST = "exact";
	/**
	 * This code selects prop.test in oneSample, and every code other than METHOD_EXACT_TEST does
	 * the same.
	 */
	private static final String METHOD_CHI_SQUARED_TEST = "norm_app";
	
	private static final String MC_TYPE_FWER = "fwer";
	private static final String MC_TYPE_FDR = "fdr";
	private static final String MC_TYPE_NO_CORRECTION = "no_correction";
	
	/**
	 * The name the whole generated block is assigned to through RUtility.assign.
	 */
	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output")
			.setOutput(true).setRequired(true).setDefaultValue("test.result")
			.build();
	private static final RadioButtonKey TYPE = RadioButtonKey.builder("type", "Type")
			.setValuesAndLabels(
					TYPE_SUCCESS_TRIAL, "Number of Success/Trial", 
					TYPE_SUCCESS_FAILURE, "Number of Success/Failure", 
					TYPE_LOGICAL, "Logical or 0/1")
			.setLabelPosition("none")
			.build();
	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
			.setChoiceProvider(RChoiceProvider.globalDataFrames())
			.setPreviewFunction(DATA_PREVIEW)
			.build();
	
	/**
	 * Choices are the numeric column names of the data frame held by DATA; SUCCESS is shown for
	 * both count types, while TRIAL and FAILURE each belong to one of them.
	 */
	private static final RChoiceKey SUCCESS = RChoiceKey.builder("success", "Success")
			.setChoiceProvider(RChoiceProvider.names(DATA.getId(), true, "is.numeric"))
			.setRequired(true)
			.addVisibleKeyLink(TYPE, TYPE_SUCCESS_TRIAL, TYPE_SUCCESS_FAILURE)
			.build();
	private static final RChoiceKey TRIAL = RChoiceKey.builder("trial", "Trial")
			.setChoiceProvider(RChoiceProvider.names(DATA.getId(), true, "is.numeric"))
			.setRequired(true)
			.addVisibleKeyLink(TYPE, TYPE_SUCCESS_TRIAL)
			.build();
	private static final RChoiceKey FAILURE = RChoiceKey.builder("failure", "Failure")
			.setChoiceProvider(RChoiceProvider.names(DATA.getId(), true, "is.numeric"))
			.setRequired(true)
			.addVisibleKeyLink(TYPE, TYPE_SUCCESS_FAILURE)
			.build();
	
	/**
	 * Choices come from BinaryVariableProvider rather than from a column list, and the key is
	 * shown only for the logical type.
	 */
	private static final RChoiceKey TARGET = RChoiceKey.builder("target", "Target")
			.setChoiceProvider(new BinaryVariableProvider())
			.setRequired(true)
			.addVisibleKeyLink(TYPE, TYPE_LOGICAL)
			.build();
	
	private static final BoolKey MULTISAMPLE = BoolKey.builder("multisample", "Compare groups")
			.setLabelPosition("none")
			.build();
	/**
	 * Shown only for multi-sample count types, because multiSample always aggregates by GROUP when
	 * TYPE is logical, whatever this key holds.
	 */
	private static final RadioButtonKey GROUP_TYPE = RadioButtonKey.builder("group_type", "Group Type")
			.setValuesAndLabels(
					GROUP_TYPE_GROUP_COLUMN, "Sum by group",
					GROUP_TYPE_EACH_ROW, "Each row is a group")
			.setLabelPosition("none")
			.addKeyLink(KeyLink.visible(MultipleKeyTest.and(
					BoolKeyTest.create(MULTISAMPLE, true),
					StrKeyTest.create(TYPE, TYPE_SUCCESS_TRIAL, TYPE_SUCCESS_FAILURE))))
			.build();
	/**
	 * The visibility test matches the aggregate branch of multiSample: eachRow is false when TYPE
	 * is logical or the group type is a group column.
	 */
	private static final RChoiceKey GROUP = RChoiceKey.builder("group", "Group")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.addKeyLink(KeyLink.visible(MultipleKeyTest.and(
					BoolKeyTest.create(MULTISAMPLE, true),
					MultipleKeyTest.or(
							StrKeyTest.create(TYPE, TYPE_LOGICAL),
							StrKeyTest.create(GROUP_TYPE, GROUP_TYPE_GROUP_COLUMN)
							)
					)))
			.build();
	private static final BoolKey REPLACE_GROUP_NAMES = BoolKey.builder("replace_group_names", "Set Group Names in Output Object")
			.setLabelPosition("none")
			.setDefaultValue(Boolean.TRUE)
			.addVisibleKeyLink(MULTISAMPLE, true)
			.build();
	/**
	 * When empty and DATA is set, the empty message reads "row.names", which matches the fallback
	 * in multiSample that names each-row groups by row.names(data).
	 */
	private static final RChoiceKey GROUP_NAMES = RChoiceKey.builder("group_names", "Group Names")
			.setEmptyMessageLink(RProportionTest2::getGroupNamesDescription, "group_names", DATA.getId())
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.addKeyLink(KeyLink.visible(MultipleKeyTest.and(
					StrKeyTest.create(GROUP_TYPE, GROUP_TYPE_EACH_ROW),
					BoolKeyTest.create(REPLACE_GROUP_NAMES, true)
					)))
			.build();
	private static final BoolKey NA_AS_FALSE = BoolKey.builder("na_as_false", "Count NA's as Failures")
			.setLabelPosition("none")
			.addVisibleKeyLink(TYPE, TYPE_LOGICAL)
			.build();
	private static final StrKey NULL_HYPOTHESIS_LABEL = StrKey.builder("label_null_hyp", "Null Hypothesis")
			.label().build();
	private static final StrKey ALT_HYPOTHESIS_LABEL = StrKey.builder("label_alt_hyp", "Alternative Hypothesis")
			.label().build();
	/**
	 * The labels show the null hypothesis, so "less" displays ">=" here (null P >= p) while
	 * ALT_HYPOTHESIS shows the matching "<".
	 */
	private static final ChoiceKey NULL_HYPOTHESIS = ChoiceKey.builder("null_hyp", "P")
			.setValuesAndLabels(
					ALTERNATIVE_TWO_SIDEED, "=", 
					ALTERNATIVE_LESS, ">=",
					ALTERNATIVE_GREATER, "<=")
			.setMinWidth(0)
			.build();
	/**
	 * A disabled display whose text getAutoValue computes from NULL_HYPOTHESIS through nullToAlt.
	 */
	private static final StrKey ALT_HYPOTHESIS = StrKey.builder("alt_hyp", "P")
			.label().disabled()
			.setAutoValueLink(true, NULL_HYPOTHESIS)
			.build();
	private static final ChoiceKey NULL_HYPOTHESIS_2 = ChoiceKey.builder("null_hyp_2", "Group 1")
			.setValuesAndLabels(
					ALTERNATIVE_TWO_SIDEED, "=", 
					ALTERNATIVE_LESS, ">=",
					ALTERNATIVE_GREATER, "<=")
			.setMinWidth(0)
			.build();
	private static final StrKey ALT_HYPOTHESIS_2 = StrKey.builder("alt_hyp_2", "Group 1")
			.label().disabled()
			.setAutoValueLink(true, NULL_HYPOTHESIS_2)
			.build();
	private static final StrKey GROUP2_LABEL = StrKey.builder("group2", "Group 2")
			.label()
			.setLabelPosition("none")
			.setDefaultValue("Group 2").build();
	private static final StrKey GROUP2_LABEL2 = StrKey.builder("group2_2", "Group 2")
			.label().disabled()
			.setLabelPosition("none")
			.setDefaultValue("Group 2").build();
	/**
	 * The description link shows the level as a percentage computed in R by getDescription, for
	 * example "0.95" gives "(95%)".
	 */
	private static final RStrKey CONF_LEVEL = RStrKey.builder("conf.level", "Confidence Level")
			.setDefaultValue("0.95")
			.setDescriptionLink(RProportionTest2::getDescription)
			.build();
	
	/**
	 * Used as the p argument only in oneSample; multiSample does not pass it.
	 */
	private static final RStrKey P = RStrKey.builder("p", "Probability")
			.setLabelPosition("none")
			.setDefaultValue("0.5")
			.setDescriptionLink(RProportionTest2::getDescription)
			.build();
	private static final StrKey ALT_P = StrKey.builder("alt_p", "P")
			.label().disabled()
			.setLabelPosition("none")
			.setAutoValueLink(true, P)
			.build();
	/**
	 * Shown only for one sample; multiSample uses the prop.test family for all its calls.
	 */
	private static final RadioButtonKey METHOD = RadioButtonKey.builder("method", "Method")
			.setValuesAndLabels(METHOD_EXACT_TEST, "Exact Test", METHOD_CHI_SQUARED_TEST, "Chi-squared Test")
			.addVisibleKeyLink(MULTISAMPLE, false)
			.build();
	
	/**
	 * Hidden when the exact test is chosen, because binom.test takes no correct argument;
	 * multiSample passes its value in all cases.
	 */
	private static final BoolKey YATES_CORRECTION = BoolKey.builder("correct", "Yates' Continuity Correction")
			.setLabelPosition("none")
			.setDefaultValue(Boolean.TRUE)
			.addInvisibleKeyLink(METHOD, METHOD_EXACT_TEST).build();
	
	private static final BoolKey MULTIPLE_COMPARISONS = BoolKey.builder("multiple_comparisons", "Multiple Comparisons")
			.addVisibleKeyLink(MULTISAMPLE, true)
			.setLabelPosition("none")
			.build();
	private static final ChoiceKey MC_TYPE = ChoiceKey.builder("mc_type", "Type")
			.setValuesAndLabels(
					MC_TYPE_FWER, "Family-Wise Error Rate / FWER",
					MC_TYPE_FDR, "False Discovery Rate / FDR",
					MC_TYPE_NO_CORRECTION, "No Correction"
					)
			.addVisibleKeyLink(MULTIPLE_COMPARISONS, true)
			.build();
	/**
	 * The values are wrapped in sQuote, so they can be placed directly into p.adjust.method as R
	 * string literals, as the FDR values below are.
	 */
	private static final ChoiceKey FWER_METHOD = ChoiceKey.builder("fwer_method", "Method")
			.setValuesAndLabels(
					sQuote("holm"), "Holm",
					sQuote("hochberg"), "Hochberg",
					sQuote("hommel"), "Hommel",
					sQuote("bonferroni"), "Bonferroni"
					)
			.showValueAndLabel(true)
			.addVisibleKeyLink(MC_TYPE, MC_TYPE_FWER)
			.build();
	private static final ChoiceKey FDR_METHOD = ChoiceKey.builder("fdr_method", "Method")
			.setValuesAndLabels(
					sQuote("BH"), "Benjamini & Hochberg",
					sQuote("BY"), "Benjamini & Yekutieli"
					)
			.showValueAndLabel(true)
			.addVisibleKeyLink(MC_TYPE, MC_TYPE_FDR)
			.build();
	
	
	/**
	 * Its auto value from getAutoValue is "binom.test" for a one-sample exact test and "prop.test"
	 * otherwise.
	 */
	private static final ChoiceKey ARGS_SWITCH = argsSwitchKey("args_switch",
			new AutoValueLink(true, METHOD, MULTISAMPLE),
			"binom.test", "prop.test", "pairwise.prop.test"
			);
	/**
	 * Its extra arguments are appended by oneSample for the exact test; ARGS_PROP serves
	 * oneSample's chi-squared test and multiSample without multiple comparisons, and
	 * ARGS_PAIRWISE_PROP serves multiSample with them.
	 */
	private static final RArgsKey ARGS_BINOM = argsKey("args_binom_test",
			"binom.test", null, ARGS_SWITCH,
			"alternative",
			"x", "n"
			);
	private static final RArgsKey ARGS_PROP = argsKey("args_prop_test",
			"prop.test", null, ARGS_SWITCH,
			"alternative",
			"x", "n"
			);
	private static final RArgsKey ARGS_PAIRWISE_PROP = argsKey("args_pairwise_prop_test",
			"pairwise.prop.test", null, ARGS_SWITCH,
			"alternative",
			"x", "n",
			"p.adjust.method"
			);
	
	@Override
	protected void initKeys() {
		registerKeys(
				OUTPUT, TYPE, DATA,
				SUCCESS, TRIAL, FAILURE, TARGET,
				GROUP_TYPE, GROUP, GROUP_NAMES, NA_AS_FALSE,
				YATES_CORRECTION,
				NULL_HYPOTHESIS_LABEL, ALT_HYPOTHESIS_LABEL,
				NULL_HYPOTHESIS, ALT_HYPOTHESIS,
				NULL_HYPOTHESIS_2, ALT_HYPOTHESIS_2,
				CONF_LEVEL,
				MULTISAMPLE, P,
				METHOD,
				ARGS_SWITCH, ARGS_BINOM, ARGS_PROP, ARGS_PAIRWISE_PROP, ALT_P, 
				REPLACE_GROUP_NAMES,
				MULTIPLE_COMPARISONS, MC_TYPE, FWER_METHOD, FDR_METHOD
				);
	}
	
	@Override
	public void initValueMap() {
		// The base values are set first, then the four derived keys are filled from getAutoValue
		// so their displays hold text based on the current source values.
		super.initValueMap();
		putAutoValueQuietly(ALT_HYPOTHESIS);
		putAutoValueQuietly(ALT_HYPOTHESIS_2);
		putAutoValueQuietly(ARGS_SWITCH);
		putAutoValueQuietly(ALT_P);
	}
	
	@Override
	protected String getDefaultTitle() {
		return "Test of Proportion";
	}
	
	@Override
	public String getOpClass() {
		return "summary";
	}
	
	@Override
	public boolean canImport(Transferable transferable) {
		List list = RObjectFlavor.get(transferable);
		// Only a single dropped object is accepted; isDataOrColumns then decides whether it can
		// fill DATA.
		if (list != null && list.size() == 1) {
			return isDataOrColumns(transferable, DATA);
		}
		return false;
	}
	
	@Override
	protected void importValues(Transferable transferable) {
		RObject obj = RObjectFlavor.getObject(transferable);
		if (obj == null) return;
		RObject parent = obj.getParent();
		// A non-data-frame object that has a parent is treated as a column: its parent goes to
		// DATA, its name to TARGET, and TYPE switches to logical so TARGET is shown. Anything else
		// becomes DATA itself.
		if (parent != null && !obj.inherits("data.frame")) {
			putValue(DATA, parent.getFullName(false));
			putValue(TARGET, obj.getName(true));
			putValue(TYPE, TYPE_LOGICAL);
		}
		else {
			putValue(DATA, obj.getFullName(false));
		}
	}
	
	@Override
	public Object getAutoValue(Key<?> key) {
		if (ALT_HYPOTHESIS.equals(key)) {
			return nullToAlt(getValue(NULL_HYPOTHESIS));
		}
		else if (ALT_HYPOTHESIS_2.equals(key)) {
			return nullToAlt(getValue(NULL_HYPOTHESIS_2));
		}
		else if (ARGS_SWITCH.equals(key)) {
			// For example, MULTISAMPLE false with METHOD "exact" gives "binom.test"; with
			// MULTISAMPLE true the result is "prop.test" whatever METHOD holds.
			if (!getValue(MULTISAMPLE) && getValue(METHOD).equals(METHOD_EXACT_TEST)) {
				return "binom.test";
			} else {
				return "prop.test";
			}
		}
		else if (ALT_P.equals(key)) {
			return getValue(P);
		}
		return super.getAutoValue(key);
	}
	
	/**
	 * Any code other than less or greater, two_sided included, yields the "!=" text.
	 */
	private String nullToAlt(String nullHypothesis) {
		String nullHypothesisText;
		switch (nullHypothesis) {
		case ALTERNATIVE_LESS:
			nullHypothesisText = " <      ";
			break;
		case ALTERNATIVE_GREATER:
			nullHypothesisText = " >      ";
			break;
		default:
			nullHypothesisText = " !=     ";
			break;
		}
		return nullHypothesisText;
	}
	
	
	@Override
	public String getRScript(boolean preview, boolean debug, PreviewOption previewOption) throws Exception {
		// The MULTISAMPLE flag alone chooses between the two script builders.
		if (!getValue(MULTISAMPLE)) {
			return oneSample(preview, previewOption);
		} else {
			return multiSample(preview, previewOption);
		}
	}
	
	/**
	 * Returns a quoted R literal; a code outside the three known ones throws, which stops script
	 * generation.
	 */
	private String getAlternative(String nullHypothesis) {
		switch (nullHypothesis) {
		case ALTERNATIVE_TWO_SIDEED:
			return quote("two.sided");
		case ALTERNATIVE_LESS:
			return quote("less");
		case ALTERNATIVE_GREATER:
			return quote("greater");
		default:
			throw new RuntimeException("Unknown alternative");
		}
	}
	
	/**
	 * Builds the condition for stopifnot, which refers to columns by bare name and so must be
	 * evaluated where those names resolve. oneSample puts it inside its with block, and
	 * multiSample wraps it with with(). For example, success "k" and trial "n" give all(n >= 0) &&
	 * all(n >= k).
	 */
	private String getValidation() {
		switch (getValue(TYPE)) {
		case TYPE_SUCCESS_TRIAL:
		{
			return "all(" + getValue(TRIAL) + " >= 0) && all(" + getValue(TRIAL) + " >= " + getValue(SUCCESS) + ")";
		}
		case TYPE_SUCCESS_FAILURE:
		{
			return "all(" + getValue(SUCCESS) + " >= 0) && all(" + getValue(FAILURE)  + " >= 0)";
		}
		case TYPE_LOGICAL:
		{
			// R's %in% coerces TRUE and FALSE to 1 and 0, so logical columns pass as well as 0/1
			// columns; NA is also allowed.
			return "all(" + getValue(TARGET) + " %in% c(0L, 1L, NA))";
		}
		default:
			throw new RuntimeException("Unknown type");
		}
	}
	
	public String oneSample(boolean preview, PreviewOption previewOption) throws Exception {
		ArgsList args = new ArgsList();
		
		// The method decides both the function called and, for success/failure data, the shape of
		// x.
		boolean exactTest = getValue(METHOD).equals(METHOD_EXACT_TEST);
		switch (getValue(TYPE)) {
		case TYPE_SUCCESS_TRIAL:
		{
			// Sums over every row, so the whole column is pooled into a single count of successes
			// and trials.
			args.add("x", "sum(" + getValue(SUCCESS) + ")");
			args.add("n", "sum(" + getValue(TRIAL) + ")");
			break;
		}
		case TYPE_SUCCESS_FAILURE:
		{
			// binom.test receives the two sums as x directly, while prop.test receives them as a
			// one-row, two-column matrix of successes and failures, so no n is added in this case.
			String prop = RUtility.combine("sum(" + getValue(SUCCESS) + ")", "sum(" + getValue(FAILURE) + ")");
			if (exactTest) {
				args.add("x", prop);
			} else {
				args.add("x", "matrix(" + prop + ", ncol = 2)");
			}
			break;
		}
		case TYPE_LOGICAL:
		{
			// NA is removed from the success count, and n decides whether NA counts as a trial;
			// for c(1, 0, NA, 1), x is 2 and n is 3, or 4 when NA_AS_FALSE is set.
			args.add("x", "sum(" + getValue(TARGET) + ", na.rm = TRUE)");
			if (!getValue(NA_AS_FALSE)) {
				args.add("n", "sum(!is.na(" + getValue(TARGET) + "))");
			} else {
				args.add("n", "length(" + getValue(TARGET) + ")");
			}
			break;
		}
		}
		args.add("p", getValue(P));
		args.add("alternative", getAlternative(getValue(NULL_HYPOTHESIS)));
		args.add("conf.level", getValue(CONF_LEVEL));
		
		String method = exactTest ? "binom.test" : "prop.test";
		// binom.test has no correct argument, so it is added only for prop.test.
		if (!exactTest) {
			args.add("correct", RUtility.toRBoolean(getValue(YATES_CORRECTION)));
		}
		
		// The user's extra arguments follow the fixed ones.
		args.addAll(exactTest ? getArgs(ARGS_BINOM) : getArgs(ARGS_PROP));
		
		String validate = "stopifnot(" + getValidation() + ")";
		
		ScriptBuilder sb = scriptBuilder();
		// Without a data frame, local({ ... }) keeps the block's evaluation in its own scope and
		// column names are looked up as plain variables; with one, with(data, { ... }) resolves
		// them as columns.
		if (getValue(DATA).isEmpty()) {
			sb.appLnInd("local({");
		} else {
			sb.appLnInd("with(" + getValue(DATA) + ", {");
		}
		
		sb.appendLn(validate);
		sb.appendLn(RUtility.function(method, args));
		sb.unind_Ln("})");
		return RUtility.assign(getValue(OUTPUT), sb.toString());
	}
	
	/**
	 * multiSample's outer block is always local, so each expression that names columns is wrapped
	 * separately with this helper; with no DATA, the expression is returned unchanged.
	 */
	private String with(String exp) {
		if (getValue(DATA).isEmpty()) return exp;
		return "with(" + getValue(DATA) + ", " + exp + ")";
	}
	
	public String multiSample(boolean preview, PreviewOption previewOption) throws Exception {
		ScriptBuilder sb = scriptBuilder();
		sb.appLnInd("local({");
		// Validation runs first, so bad counts stop the script before any aggregation.
		sb.appendLn("stopifnot(" + with(getValidation()) + ")");
		
		String prop = "";
		switch (getValue(TYPE)) {
		case TYPE_SUCCESS_TRIAL:
		{
			// Each prop form is a two-column matrix of success and trial per row, which the
			// aggregate branch sums per group.
			prop = "cbind(success = " + getValue(SUCCESS) + ", trial = " + getValue(TRIAL) + ")";
			break;
		}
		case TYPE_SUCCESS_FAILURE:
		{
			prop = "cbind(success = " + getValue(SUCCESS) + ", trial = " + getValue(SUCCESS) + " + " + getValue(FAILURE) + ")";
			break;
		}
		case TYPE_LOGICAL:
		{
			
			// With NA_AS_FALSE every row is one trial; otherwise only non-NA rows count. For
			// example, target c(1, NA, 0) in groups a, a, b sums to success 1 and trial 1 for a
			// (trial 2 with NA_AS_FALSE), and to success 0 and trial 1 for b.
			String trial = getValue(NA_AS_FALSE) ? "1" : "!is.na(" + getValue(TARGET) + ")";
			prop = "cbind(success = " + getValue(TARGET) + ", trial = " + trial + ")";
			break;
		}
		}
		
		String x = "", n = "";
		// Logical data never uses the each-row form, even if GROUP_TYPE still holds "each_row".
		boolean eachRow = getValue(GROUP_TYPE).equals(GROUP_TYPE_EACH_ROW)
				&& !getValue(TYPE).equals(TYPE_LOGICAL);
		
		if (eachRow) {
			// trials are success + failure when the type has no trial column
			String trialExp = getValue(TYPE).equals(TYPE_SUCCESS_FAILURE)
					? getValue(SUCCESS) + " + " + getValue(FAILURE) : getValue(TRIAL);
			
			// Each row is its own group, so x and n are the column expressions themselves,
			// evaluated in the data frame.
			x = with(getValue(SUCCESS));
			n = with(trialExp);
			
			// The stop fires when either expression has at most one element, since these tests
			// need at least two groups.
			String unique = with("length(" + getValue(SUCCESS) + ") <= 1 || length(" + trialExp + ") <= 1");
			sb.appendLn("if (" + unique + ") { stop(\"Group should have two or more unique values\") }");
		} else {
			// aggregate returns one row per group with the columns group, success and trial; x and
			// n then refer to agg, and agg[, 1] later supplies the group labels.
			String agg = with("aggregate(" + prop + ", by = list(group = " + getValue(GROUP) + "), sum, na.rm = TRUE)");
			sb.appendLn("agg <- " + agg);
			x = "agg$success";
			n = "agg$trial";
			
			sb.appendLn("if (nrow(agg) <= 1) { stop(\"Group should have two or more unique values\") }");
		}
		
		
		ArgsList args = new ArgsList();
		args.add("x", x);
		args.add("n", n);
		// The two-sample hypothesis selector is used here, and no p is passed, so prop.test
		// compares the groups with each other.
		args.add("alternative", getAlternative(getValue(NULL_HYPOTHESIS_2)));
		args.add("conf.level", getValue(CONF_LEVEL));
		args.add("correct", RUtility.toRBoolean(getValue(YATES_CORRECTION)));
		
		String method;
		// Without multiple comparisons, one prop.test covers all groups; with them,
		// pairwise.prop.test compares every pair of groups.
		if (!getValue(MULTIPLE_COMPARISONS)) {
			
			method = "prop.test";
			args.addAll(getArgs(ARGS_PROP));
		} else {
			
			method = "pairwise.prop.test";
			String p_adjust_method;
			// The default shares the no-correction branch, so any unrecognised MC_TYPE gives
			// 'none'; the FWER and FDR values are already quoted.
			switch (getValue(MC_TYPE)) {
			case MC_TYPE_NO_CORRECTION:
			default:
				p_adjust_method = sQuote("none");
				break;
			case MC_TYPE_FWER:
				p_adjust_method = getValue(FWER_METHOD);
				break;
			case MC_TYPE_FDR:
				p_adjust_method = getValue(FDR_METHOD);
				break;
			}
			
			args.add("p.adjust.method", p_adjust_method);
			args.addAll(getArgs(ARGS_PAIRWISE_PROP));
		}
		// The arguments are packed into an R list(...) expression and applied with do.call, and
		// res holds the test object used below.
		sb.appendLn("res <- do.call(" + method + ", " + RUtility.function("list", args) + ")");
		
		if (getValue(REPLACE_GROUP_NAMES)) {
			if (!getValue(MULTIPLE_COMPARISONS)) {
				if (eachRow) {
					// Each-row names come from GROUP_NAMES when it is set, and otherwise from the
					// data frame's row names; with neither, the estimates keep their default
					// names.
					if (getValue(GROUP_NAMES).isEmpty()) {
						if (!getValue(DATA).isEmpty()) {
							sb.appendLn("names(res$estimate) <- row.names(" + getValue(DATA) + ")");
						}
					} else {
						sb.appendLn("names(res$estimate) <- " + with(getValue(GROUP_NAMES)));
					}
				}
				else {
					sb.appendLn("names(res$estimate) <- agg[, 1]");
				}
			} else {
				String names = null;
				if (eachRow) {
					if (getValue(GROUP_NAMES).isEmpty()) {
						if (!getValue(DATA).isEmpty()) {
							names = "row.names(" + getValue(DATA) + ")";
						}
					} else {
						names = with(getValue(GROUP_NAMES));
					}
				}
				else {
					names = "agg[, 1]";
				}
				if (names != null) {
					// The p-value matrix of pairwise.prop.test has rows for groups 2..k and
					// columns for groups 1..k-1, hence names[-1] and names[-length]. For groups a,
					// b, c the rows are b, c and the columns are a, b.
					sb.appendLn("dimnames(res$p.value)[[1]] <- " + names + "[-1]");
					sb.appendLn("dimnames(res$p.value)[[2]] <- " + names + "[-length(" + names + ")]");
				}
			}
		}
		
		// res is the last value, so the local block returns it and it ends up under the OUTPUT
		// name.
		sb.appendLn("res");
		sb.unind_Ln("})");
		return RUtility.assign(getValue(OUTPUT), sb.toString());
	}
	
	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions options) {
		// The Options tab holds both the one-sample and two-sample hypothesis rows, and their
		// MULTISAMPLE links show only one set; the two label keys are placed in both sets.
		return new TabPaneWidgetNode()
				.addTabWithElements("Main",
						DATA, OUTPUT, TYPE,
						SUCCESS,
						TRIAL,
						FAILURE,
						TARGET,
						MULTISAMPLE,
						PanelWidgetNode.indent().addVisibleKeyLink(MULTISAMPLE, true)
							.addElements(GROUP_TYPE, GROUP, REPLACE_GROUP_NAMES, GROUP_NAMES, MULTIPLE_COMPARISONS)
						)
				.addTabWithElements("Options",
						CONF_LEVEL,
						NA_AS_FALSE,
						
						new SeparatorWidgetNode("1-Sample Test").addVisibleKeyLink(MULTISAMPLE, false),
						new XFlowPanelWidgetNode(true)
								.addElements(NULL_HYPOTHESIS_LABEL, NULL_HYPOTHESIS, P)
								.addVisibleKeyLink(MULTISAMPLE, false),
						new XFlowPanelWidgetNode(true)
								.addElements(ALT_HYPOTHESIS_LABEL, ALT_HYPOTHESIS, ALT_P)
								.addVisibleKeyLink(MULTISAMPLE, false),
						METHOD,
						YATES_CORRECTION,
						
						new SeparatorWidgetNode("2-Sample Test").addVisibleKeyLink(MULTISAMPLE, true),
						PanelWidgetNode.noScroll()
						.addElements(
							new XFlowPanelWidgetNode(true)
							.addElements(NULL_HYPOTHESIS_LABEL, NULL_HYPOTHESIS_2, GROUP2_LABEL)
							.addVisibleKeyLink(MULTISAMPLE, true),
							new XFlowPanelWidgetNode(true)
							.addElements(ALT_HYPOTHESIS_LABEL, ALT_HYPOTHESIS_2, GROUP2_LABEL2)
							.addVisibleKeyLink(MULTISAMPLE, true)
						),
						
						new SeparatorWidgetNode(MULTIPLE_COMPARISONS.getTitle()).addVisibleKeyLink(MULTIPLE_COMPARISONS, true),
						MC_TYPE, FWER_METHOD, FDR_METHOD
						)
				.addTabWithElements("Advanced", ARGS_SWITCH, ARGS_BINOM, ARGS_PROP, ARGS_PAIRWISE_PROP);
	}
	
	@Override
	protected int getSplitHeight() {
		return 305;
	}
	
	/**
	 * An empty value gives no description. Otherwise the value is inserted into an R sprintf call
	 * as an expression and evaluated, with %% producing a literal percent sign, so "0.95" becomes
	 * "(95%)".
	 */
	public static String getDescription(Key<?> key, Object value, ValueMap valueMap) {
		if (value.toString().isEmpty()) return null;
		return RClient.rexpToString(R.client().silentEvalGet(
				"sprintf(\"(%s%%)\", " + value + " * 100)"), null);
	}
	
	public static String getGroupNamesDescription(Key<?> key, Object value, ValueMap valueMap) {
		// "row.names" is offered only when the field is empty and a data frame is chosen, the same
		// case in which multiSample falls back to row.names(data).
		if (value.toString().isEmpty() && !valueMap.getValue(DATA).isEmpty()) {
			return "row.names";
		}
		return null;
	}
	
	/**
	 * Supplies the choices for TARGET by asking the running R session for the binary variables of
	 * the chosen data.
	 */
	private static class BinaryVariableProvider implements ChoiceProvider {
		
		@Override
		public boolean isLabel() {
			return false;
		}
		
		@Override
		public boolean isDescription() {
			return false;
		}
		
		@Override
		public boolean isExclusive() {
			return false;
		}
		
		@Override
		public List<Choice> getChoices(ValueMap valueMap) {
			String dataName = valueMap.getValue(DATA);
			// Without a chosen data frame, the R helper is given the global environment to search
			// instead.
			if (dataName.isEmpty()) dataName = "globalenv()";
			return ChoiceProvider.strArrayToChoices(RClient.rexpToStrings(R.client()
					.silentIdleEvalGet(".rflowBinaryVariables(" + dataName + ")"), null, null));
		}
	}
}

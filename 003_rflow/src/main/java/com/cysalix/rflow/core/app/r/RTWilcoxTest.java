/*
 * Builds a single R statistical test call (t.test, wilcox.test, pairwise.t.test or
 * pairwise.wilcox.test) from the values of a form and assigns its result to an R variable. The
 * static keys define the form fields, and their key links decide which fields are visible for the
 * chosen sample layout and method. initKeys registers the keys, and initValueMap seeds the derived
 * values that getAutoValue computes. getRScript reads the values, collects the arguments in an
 * ArgsList, picks the function and appends extra arguments from the Advanced tab. canImport and
 * importValues prefill the form from dropped R objects, and getContentWidgetNode lays the keys out
 * in three tabs.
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
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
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
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class RTWilcoxTest extends ROperation {

  /**
   * Values of MULTI_TYPE; getRScript treats any value other than MULTI_TYPE_TWO as the group
   * layout.
   */
  private static final String MULTI_TYPE_TWO = "two";
  private static final String MULTI_TYPE_GROUP = "group";

  private static final String METHOD_T = "t";
  private static final String METHOD_WILCOX = "wilcox";

  /**
   * Stored values of NULL_HYPOTHESIS; getAlternative maps them to R's alternative strings, so
   * "two_sided" becomes "two.sided".
   */
  private static final String ALTERNATIVE_TWO_SIDEED = "two_sided";
  private static final String ALTERNATIVE_LESS = "less";
  private static final String ALTERNATIVE_GREATER = "greater";

  /**
   * Values of EXACT, turned into the R exact argument by getExact.
   */
  private static final String EXACT_AUTO = "auto";
  private static final String EXACT_ON = "on";
  private static final String EXACT_OFF = "off";

  /**
   * Values of MC_TYPE, which getPAdjustMethod uses to choose the p.adjust.method value.
   */
  private static final String MC_TYPE_FWER = "fwer";
  private static final String MC_TYPE_FDR = "fdr";
  private static final String MC_TYPE_NO_CORRECTION = "no_correction";

  /**
   * Renders a confidence level as a percentage by having R evaluate sprintf("(%s%%)", value *
   * 100); for "0.95" the expression is sprintf("(%s%%)", 0.95 * 100), giving "(95%)". An empty
   * value gives null, so no description is shown.
   */
  public static String getDescription(Key<?> key, Object value, ValueMap values) {
    if (value.toString().isEmpty()) {
      return null;
    } else {
      StringBuilder message = new StringBuilder("sprintf(\"(%s%%)\", ");
      message.append(value).append(" * 100)");
      
      return RClient.rexpToString(R.client().silentEvalGet(message.toString()), null);
    }
  }

  /**
   * Offers the global data frames; its id is the source for the X and Y choice lists, and its
   * value decides whether getRScript wraps the call in with().
   */
  private static final RChoiceKey DATA = RChoiceKey
      .builder("data", "Data")
      .setChoiceProvider(RChoiceProvider.globalDataFrames())
      .setPreviewFunction(DATA_PREVIEW)
      .build();
  
  private static final RStrKey OUTPUT = RStrKey
      .builder("_output", "Output")
      .setOutput(true)
      .setRequired(true)
      .setDefaultValue("test.result")
      .build();
  
  /**
   * Column names of the chosen DATA, with "is.numeric" passed to the provider as the filter.
   */
  private static final RChoiceKey X = RChoiceKey
      .builder("x", "X")
      .setChoiceProvider(RChoiceProvider.names(DATA.getId(), true, "is.numeric"))
      .setRequired(true)
      .build();

  private static final BoolKey MULTI_SAMPLE = BoolKey
      .builder("multi_sample", "2-Sample Test / Multiple comparison")
      .setLabelPosition("none")
      .build();

  /**
   * Shown only while MULTI_SAMPLE is checked; chooses between a second variable (Y) and a grouping
   * column (GROUP).
   */
  private static final RadioButtonKey MULTI_TYPE = RadioButtonKey
      .builder("multi_type", "Type")
      .setLabelPosition("none")
      .setValuesAndLabels(
          MULTI_TYPE_TWO,   "Compare with another variable",
          MULTI_TYPE_GROUP, "Specify groups")
      .addVisibleKeyLink(MULTI_SAMPLE, true)
      .build();
  
  private static final RChoiceKey Y = RChoiceKey
      .builder("y", "Y")
      .setChoiceProvider(RChoiceProvider.names(DATA.getId(), true, "is.numeric"))
      .setRequired(true)
      .addVisibleKeyLink(MULTI_TYPE, MULTI_TYPE_TWO)
      .build();
  
  /**
   * Unlike X and Y, the provider gets no "is.numeric" filter, so any column of DATA can be the
   * grouping factor.
   */
  private static final RChoiceKey GROUP = RChoiceKey
      .builder("group", "Group")
      .setChoiceProvider(RChoiceProvider.columns(DATA, true))
      .setRequired(true)
      .addVisibleKeyLink(MULTI_TYPE, MULTI_TYPE_GROUP)
      .build();

  /**
   * Only visible in group mode; when checked, getRScript switches to the pairwise functions and
   * adds p.adjust.method.
   */
  private static final BoolKey MULTIPLE_COMPARISONS = BoolKey
      .builder("multiple_comparisons", "Multiple Comparisons")
      .setLabelPosition("none")
      .addVisibleKeyLink(MULTI_TYPE, MULTI_TYPE_GROUP)
      .build();

  private static final RadioButtonKey METHOD = RadioButtonKey
      .builder("method", "Method")
      .setValuesAndLabels(
          METHOD_T,     "t-Test",
          METHOD_WILCOX,    "Wilcoxon Test")
      .build();

  private static final StrKey NULL_HYPOTHESIS_LABEL =
      StrKey.builder("label_null_hyp", "Null Hypothesis")
          .label()
          .build();
  
  private static final StrKey ALT_HYPOTHESIS_LABEL =
      StrKey.builder("label_alt_hyp", "Alternative Hypothesis")
          .label()
          .build();

  /**
   * Read-only left side of both hypothesis rows; getAutoValue sets it to "mu_i" when multiple
   * comparisons are enabled and checked, otherwise to "mu".
   */
  private static final StrKey LEFT_MU_LABEL = StrKey.builder("mu_label", "mu")
      .label()
      .disabled()
      .setDefaultValue("mu")
      .setLabelPosition("none")
      .setAutoValueLink(true, MULTI_SAMPLE, MULTI_TYPE, MULTIPLE_COMPARISONS)
      .build();
  
  /**
   * The labels show the null relation while the stored value is the matching alternative, so
   * "less" is labelled ">=" because H0 mu >= mu0 is tested against mu < mu0.
   */
  private static final ChoiceKey NULL_HYPOTHESIS = ChoiceKey.builder("null_hyp", "mu")
      .setValuesAndLabels(
          ALTERNATIVE_TWO_SIDEED, "=",
          ALTERNATIVE_LESS, ">=",
          ALTERNATIVE_GREATER, "<=")
      .setMinWidth(0)
      .setLabelPosition("none")
      .build();

  /**
   * Read-only text that getAutoValue derives from NULL_HYPOTHESIS through nullToAlt.
   */
  private static final StrKey ALT_HYPOTHESIS = StrKey.builder("alt_hyp", "mu")
      .label()
      .disabled()
      .setAutoValueLink(true, NULL_HYPOTHESIS)
      .setLabelPosition("none")
      .build();

  /**
   * Hidden when the method is t with multiple comparisons, so the mu argument is left out of
   * pairwise.t.test.
   */
  private static final RStrKey MU = RStrKey.builder("mu", "Mu")
                    .setLabelPosition("none")
                    .setDefaultValue("0")
                    .addKeyLink(KeyLink.invisible(MultipleKeyTest.and(
                        StrKeyTest.create(METHOD, METHOD_T),
                        BoolKeyTest.create(MULTIPLE_COMPARISONS, true))))
                    .build();
  
  /**
   * Mirrors MU on the alternative-hypothesis row and copies MU's key links, so it hides and shows
   * together with MU.
   */
  private static final StrKey ALT_MU = StrKey.builder("alt_mu", "mu")
      .label()
      .disabled()
      .setLabelPosition("none")
      .setAutoValueLink(true, MU)
      .addKeyLinks(MU.getKeyLinks())
      .build();

  /**
   * Uses the opposite condition to MU: it appears in exactly the case where MU is hidden, so the
   * rows read mu_i against mu_j.
   */
  private static final StrKey RIGHT_MU_LABEL = StrKey.builder("alt_mu_label", "mu")
      .label()
      .disabled()
      .setDefaultValue("mu_j")
      .setLabelPosition("none")
      .addKeyLink(KeyLink.visible(MultipleKeyTest.and(
          StrKeyTest.create(METHOD, METHOD_T),
          BoolKeyTest.create(MULTIPLE_COMPARISONS, true))))
      .build();
  
  /**
   * Shown for any two-sample or multiple-comparison setup; getRScript sends it as the paired
   * argument when enabled.
   */
  private static final BoolKey PAIRED = BoolKey.builder("paired", "Paired Test")
      .setLabelPosition("none")
      .addVisibleKeyLink(MULTI_SAMPLE, true)
      .build();

  /**
   * Carries two visibility links that both require the t method; the second also requires
   * MULTIPLE_COMPARISONS to be unchecked. getDescription shows the level as a percentage.
   */
  private static final RStrKey CONF_LEVEL = RStrKey.builder("conf.level", "Confidence Level")
      .setDefaultValue("0.95")
      .setDescriptionLink(RTWilcoxTest::getDescription)
      .addVisibleKeyLink(METHOD, "t")
      .addKeyLink(KeyLink.visible(MultipleKeyTest.and(
          StrKeyTest.create(METHOD, "t"),
          BoolKeyTest.create(MULTIPLE_COMPARISONS, false))))
      .build();

  /**
   * Shown for the t method with unpaired data; getRScript sends it as pool.sd under
   * pairwise.t.test and as var.equal otherwise.
   */
  private static final BoolKey VAR_EQUAL = BoolKey.builder("var.equal", "Assumption of Equal Variance")
      .setLabelPosition("none")
      .addKeyLink(KeyLink.visible(MultipleKeyTest.and(
          StrKeyTest.create(METHOD, "t"),
          BoolKeyTest.create(PAIRED, false))))
      .build();
  
  /**
   * Shown for the Wilcoxon method without multiple comparisons; it controls whether CONF_LEVEL2 is
   * visible.
   */
  private static final BoolKey CONF_INT = BoolKey.builder("conf.int", "Compute Confidence Interaval")
      .setLabelPosition("none")
      .addKeyLink(KeyLink.visible(MultipleKeyTest.and(
          StrKeyTest.create(METHOD, "wilcox"),
          BoolKeyTest.create(MULTIPLE_COMPARISONS, false))))
      .build();

  /**
   * Has its own key id so it does not clash with CONF_LEVEL, but getRScript emits it under the R
   * name conf.level.
   */
  private static final RStrKey CONF_LEVEL2 = RStrKey.builder("conf.level2", "Confidence Level")
      .setDefaultValue("0.95")
      .setDescriptionLink(RTWilcoxTest::getDescription)
      .addVisibleKeyLink(CONF_INT, true)
      .build();
  
  /**
   * Shown only for the Wilcoxon method; getExact maps the choice to TRUE, FALSE or an empty
   * string.
   */
  private static final RadioButtonKey EXACT = RadioButtonKey.builder("exact", "p-Value")
      .setValuesAndLabels(
          EXACT_AUTO,     "Auto",
          EXACT_ON,       "Exact",
          EXACT_OFF,      "Approximation")
      .addVisibleKeyLink(METHOD, "wilcox")
      .build();
  
  /**
   * Defaults to TRUE and is shown only for the Auto and Approximation choices of EXACT.
   */
  private static final BoolKey CORRECT = BoolKey.builder("correct", "Continuity Correction")
      .setLabelPosition("none")
      .setDefaultValue(Boolean.TRUE)
      .addVisibleKeyLink(EXACT, EXACT_AUTO, EXACT_OFF)
      .build();

  private static final ChoiceKey MC_TYPE = ChoiceKey
      .builder("mc_type", "Type")
      .setValuesAndLabels(
          MC_TYPE_FWER, "Family-Wise Error Rate / FWER",
          MC_TYPE_FDR, "False Discovery Rate / FDR",
          MC_TYPE_NO_CORRECTION, "No Correction")
      .addVisibleKeyLink(MULTIPLE_COMPARISONS, true)
      .build();
      
  /**
   * The values are already wrapped with sQuote, so getPAdjustMethod can pass them to R as string
   * literals unchanged.
   */
  private static final ChoiceKey FWER_METHOD = ChoiceKey
      .builder("fwer_method", "Method")
      .setValuesAndLabels(
          sQuote("holm"),        "Holm",
          sQuote("hochberg"),    "Hochberg",
          sQuote("hommel"),      "Hommel",
          sQuote("bonferroni"),  "Bonferroni")
      .showValueAndLabel(true)
      
      .addVisibleKeyLink(MC_TYPE, MC_TYPE_FWER)
      .build();
  
  /**
   * Shown only when MC_TYPE is FDR; the values are quoted the same way as FWER_METHOD.
   */
  private static final ChoiceKey FDR_METHOD = ChoiceKey
      .builder("fdr_method", "Method")
      .setValuesAndLabels(
          sQuote("BH"),  "Benjamini & Hochberg",
          sQuote("BY"),  "Benjamini & Yekutieli")
      .showValueAndLabel(true)
      .addVisibleKeyLink(MC_TYPE, MC_TYPE_FDR)
      .build();
  
  /**
   * The value is set automatically from METHOD, MULTI_SAMPLE, MULTI_TYPE and MULTIPLE_COMPARISONS,
   * and it picks which of the four RArgsKey panels applies.
   */
  private static final ChoiceKey ARGS_SWITCH = argsSwitchKey("args_switch",
      new AutoValueLink(true, METHOD, MULTI_SAMPLE, MULTI_TYPE, MULTIPLE_COMPARISONS),
      "t.test", "wilcox.test", "pairwise.t.test", "pairwise.wilcox.test");
  
  /**
   * Each argsKey is tied to ARGS_SWITCH through its function name; getRScript appends the
   * arguments of the matching key to the call.
   */
  private static final RArgsKey ARGS_T =  argsKey("args_t_test",
      "t.test", null, ARGS_SWITCH);
  
  private static final RArgsKey ARGS_WILCOX =  argsKey("args_wilcox_test",
      "wilcox.test", null, ARGS_SWITCH);

  /**
   * The pairwise panels also name "p.adjust.method", an argument getRScript already sets from
   * MC_TYPE.
   */
  private static final RArgsKey ARGS_PAIRWISE_T =  argsKey("args_pairwise_t_test",
      "pairwise.t.test", null, ARGS_SWITCH, "p.adjust.method");

  private static final RArgsKey ARGS_PAIRWISE_WILCOX =  argsKey("args_pairwise_wilcox_test",
      "pairwise.wilcox.test",  null, ARGS_SWITCH, "p.adjust.method");

  
  @Override
  protected void initKeys() {
    // Registers every key declared above, including the label-only keys and the four argument
    // panels.
    registerKeys(
        DATA,
        OUTPUT,
        X,
        MULTI_SAMPLE,
        MULTI_TYPE,
        Y,
        GROUP,
        MULTIPLE_COMPARISONS,
        METHOD,
        NULL_HYPOTHESIS_LABEL,
        ALT_HYPOTHESIS_LABEL,
        LEFT_MU_LABEL,
        RIGHT_MU_LABEL,
        NULL_HYPOTHESIS,
        ALT_HYPOTHESIS,
        MU,
        ALT_MU,
        PAIRED,
        CONF_LEVEL,
        VAR_EQUAL,
        CONF_INT,
        CONF_LEVEL2,
        EXACT,
        CORRECT,
        MC_TYPE,
        FWER_METHOD,
        FDR_METHOD,
        ARGS_SWITCH,
        ARGS_T,
        ARGS_WILCOX,
        ARGS_PAIRWISE_T,
        ARGS_PAIRWISE_WILCOX);
  }

  @Override
  public void initValueMap() {
    // The base map is built first, then each derived key gets its computed value without firing
    // change notifications.
    super.initValueMap();
    putAutoValueQuietly(ALT_HYPOTHESIS);
    putAutoValueQuietly(ARGS_SWITCH);
    putAutoValueQuietly(ALT_MU);
    putAutoValueQuietly(LEFT_MU_LABEL);
    // getAutoValue has no branch of its own for RIGHT_MU_LABEL, so its value comes from
    // super.getAutoValue.
    putAutoValueQuietly(RIGHT_MU_LABEL);
  }
  
  @Override
  protected String getDefaultTitle() {
    return "t-Test / Wilcoxon Test";
  }

  @Override
  public String getOpClass() {
    return "summary";
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean canImport(Transferable t) {
    List<RObject> list;
    // Accepts a drop of one or two R objects, leaving the data-or-column check to isDataOrColumns
    // against DATA.
    if ((list = RObjectFlavor.get(t)) != null && !list.isEmpty() && list.size() <= 2) {
      return isDataOrColumns(t, DATA);
    } else {
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void importValues(Transferable t) {
    List<RObject> list;
    if (!CollectionUtils.isEmpty(list = RObjectFlavor.get(t))) {  
      RObject robj0 = list.get(0);
      RObject parent = robj0.getParent();
      // A first object that has a parent and is not a data.frame is taken as a column: its parent
      // fills DATA and its name fills X.
      if (parent != null && !robj0.inherits("data.frame")) {
        putValue(DATA, parent.getFullName(false));
        putValue(X, robj0.getName(true));
        // A second dropped column becomes Y and turns on MULTI_SAMPLE.
        if (list.size() > 1) {
          RObject robj1 = list.get(1);
          putValue(Y, robj1.getName(true));
          putValue(MULTI_SAMPLE, Boolean.TRUE);
        }
      } else {
        // Otherwise the first object is used as the data frame itself.
        putValue(DATA, robj0.getFullName(false));
      }
    }
  }

  
  @Override
  public Object getAutoValue(Key<?> key) {
    if (ALT_HYPOTHESIS.equals(key)) {
      return nullToAlt(getValue(NULL_HYPOTHESIS));
    } else if (ARGS_SWITCH.equals(key)) {
      // Reads MULTIPLE_COMPARISONS through isEnabled, so a box left checked while hidden does not
      // switch to a pairwise function.
      boolean isMulti = isEnabled(MULTIPLE_COMPARISONS) ? getValue(MULTIPLE_COMPARISONS) : false;
      // Returns the function name of the panel that applies; for example, the Wilcoxon method with
      // multiple comparisons enabled and checked gives "pairwise.wilcox.test".
      if (getValue(METHOD).equals(METHOD_T)) {
        return isMulti ? ARGS_PAIRWISE_T.getFunction() : ARGS_T.getFunction();
      } else {
        return isMulti ? ARGS_PAIRWISE_WILCOX.getFunction() : ARGS_WILCOX.getFunction();
      }
    } else if (ALT_MU.equals(key)) {
      return getValue(MU);
    } else if (LEFT_MU_LABEL.equals(key)) {
      boolean multi_i = isEnabled(MULTIPLE_COMPARISONS) ? getValue(MULTIPLE_COMPARISONS) : false;
      return multi_i ? "mu_i" : "mu";
    }
    return super.getAutoValue(key);
  }
  
  private String nullToAlt(String h0) {
    // "less" and "greater" give the matching strict sign; "two_sided" and any other value fall to
    // the default "!=".
    switch (h0) {
    case ALTERNATIVE_LESS:
      return " <      ";
    case ALTERNATIVE_GREATER:
      return " >      ";
    default:
      return " !=     ";
    }
  }

  private String getAlternative() {
    // Any value outside the three known choices throws a RuntimeException.
    switch (getValue(NULL_HYPOTHESIS)) {
    case ALTERNATIVE_LESS:
      return quote("less");
    case ALTERNATIVE_GREATER:
      return quote("greater");
    case ALTERNATIVE_TWO_SIDEED:
      return quote("two.sided");
    }
    throw new RuntimeException("Unknown alternative");
  }

  private String getExact() {
    // Auto, and any value that matches no case, give an empty string.
    switch (getValue(EXACT)) {
    case EXACT_ON:
      return "TRUE";
    case EXACT_OFF:
      return "FALSE";
    case EXACT_AUTO:
      return "";
    }
    return "";
  }
  
  private String getPAdjustMethod() {
    // Returns the quoted method for FWER or FDR; No Correction and any other value give the quoted
    // "none".
    switch (getValue(MC_TYPE)) {
    case MC_TYPE_FWER:
      return getValue(FWER_METHOD);
    case MC_TYPE_FDR:
      return getValue(FDR_METHOD);
    case MC_TYPE_NO_CORRECTION:
    default:
      return sQuote("none");
    }
  }
  
  @Override
  public String getRScript(boolean preview, boolean ignoreErrors, PreviewOption option) throws Exception {
    ArgsList args = new ArgsList();

    // With a data frame chosen, the call is later wrapped in with() so bare column names resolve
    // inside it.
    boolean withData = !getValue(DATA).isEmpty();
    
    // One sample: only x. For example, with DATA "df" and X "len" the script becomes t.test on len
    // inside with(df, ...), assigned to the OUTPUT name.
    if (!getValue(MULTI_SAMPLE)) {
      args.add("x", getValue(X));
    } else {
      switch (getValue(MULTI_TYPE)) {
      case MULTI_TYPE_GROUP:
      default:
        // Group layout without multiple comparisons uses the formula interface with an explicit
        // data argument, so withData is cleared to avoid also wrapping the call in with().
        if (!getValue(MULTIPLE_COMPARISONS)) {
          args.add("formula", getValue(X) + " ~ " + getValue(GROUP));
          args.add("data", getValue(DATA));
          withData = false;
        } else {
          // The pairwise functions take the response as x and the grouping as g instead of a
          // formula.
          args.add("x", getValue(X));
          args.add("g", getValue(GROUP));
        }
        break;
      case MULTI_TYPE_TWO:
        args.add("x", getValue(X));
        args.add("y", getValue(Y));
        break;
      }
    }
    // Uses the same isEnabled guard as getAutoValue, so the pairwise choice here and the
    // ARGS_SWITCH panel always agree.
    boolean multi_i = isEnabled(MULTIPLE_COMPARISONS) ? getValue(MULTIPLE_COMPARISONS) : false;
    if (multi_i) {
      args.add("p.adjust.method", getPAdjustMethod());
    }
    args.add("alternative", getAlternative());
    
    // Each optional argument is added only when its key is enabled, so the key links above decide
    // which arguments the call gets.
    if (isEnabled(MU))
      args.add("mu", getValue(MU));
    if (isEnabled(PAIRED))
      args.add("paired", RUtility.toRBoolean(getValue(PAIRED)));
    if (isEnabled(VAR_EQUAL)) {
      // pairwise.t.test names its equal-variance option pool.sd rather than var.equal.
      String var_equal_key = multi_i ? "pool.sd" : "var.equal";
      args.add(var_equal_key, RUtility.toRBoolean(getValue(VAR_EQUAL)));
    }
    if (isEnabled(CONF_LEVEL))
      args.add("conf.level", getValue(CONF_LEVEL));
    if (isEnabled(EXACT)) 
      args.add("exact", getExact());
    if (isEnabled(CORRECT)) 
      args.add("correct", RUtility.toRBoolean(getValue(CORRECT)));
    if (isEnabled(CONF_INT)) 
      args.add("conf.int", RUtility.toRBoolean(getValue(CONF_INT)));
    // Sent under the R name conf.level, the same name CONF_LEVEL uses.
    if (isEnabled(CONF_LEVEL2)) 
      args.add("conf.level", getValue(CONF_LEVEL2));
    
    String func = null;
    RArgsKey argsKey = null;
    // The function and its Advanced-tab panel are chosen together; the default case covers the
    // Wilcoxon method and any other value.
    switch (getValue(METHOD)) {
    case METHOD_T:
      func = multi_i ? "pairwise.t.test" : "t.test";
      argsKey = multi_i ? ARGS_PAIRWISE_T : ARGS_T;
      break;
    case METHOD_WILCOX:
    default:
      func = multi_i ? "pairwise.wilcox.test" : "wilcox.test";
      argsKey = multi_i ? ARGS_PAIRWISE_WILCOX : ARGS_WILCOX;
      break;
    }
    // Arguments from the Advanced panel go after the ones built above.
    args.addAll(getArgs(argsKey));
    
    String call = RUtility.function(func, args);
    if (withData) {
      call = "with(" + getValue(DATA) + ", " + call + ")";
    }
    // The result is stored in the R variable named by OUTPUT, "test.result" by default.
    return RUtility.assign(getValue(OUTPUT), call);
  }
  
  @Override
  protected WidgetNode getContentWidgetNode(ViewOptions options) {
    // The Main tab holds the data and sample setup; the indented panel copies MULTI_TYPE's key
    // links, so the whole block hides when MULTI_SAMPLE is off.
    TabPaneWidgetNode tabPane = new TabPaneWidgetNode()
        .addTabWithElements("Main",
            DATA,
            OUTPUT,
            X,
            MULTI_SAMPLE,
            PanelWidgetNode.indent().addKeyLinks(MULTI_TYPE.getKeyLinks())
                .addElements(MULTI_TYPE, Y, GROUP, MULTIPLE_COMPARISONS),
            METHOD
        )
        .addTabWithElements("Options",
            new XFlowPanelWidgetNode(true)
                  .addElements(NULL_HYPOTHESIS_LABEL,
                              LEFT_MU_LABEL,
                              NULL_HYPOTHESIS,
                              MU,
                              RIGHT_MU_LABEL),
            new XFlowPanelWidgetNode(true)
                  .addElements(ALT_HYPOTHESIS_LABEL,
                              LEFT_MU_LABEL,
                              ALT_HYPOTHESIS,
                              ALT_MU,
                              RIGHT_MU_LABEL),
            PAIRED,
            CONF_LEVEL,
            VAR_EQUAL,
            CONF_INT,
            CONF_LEVEL2,
            EXACT,
            PanelWidgetNode.indent().addKeys(CORRECT),
            new SeparatorWidgetNode(MULTIPLE_COMPARISONS.getTitle())
                    .addKeyLinks(MC_TYPE.getKeyLinks()),
            MC_TYPE,
            FWER_METHOD,
            FDR_METHOD
        )
        .addTabWithElements("Advanced",
            ARGS_SWITCH,
            ARGS_T,
            ARGS_WILCOX,
            ARGS_PAIRWISE_T,
            ARGS_PAIRWISE_WILCOX);
    // The Advanced tab lists all four argument panels; ARGS_SWITCH's value marks which one
    // applies.
    return tabPane;
  }
  
  
}

/*
 * Defines the shared keys for R model-fitting operations as static constants: the method choice,
 * options for each method, stepwise and lower-bound formula inputs, subset conditions, weights,
 * and argument tables for the R functions involved. Most keys show or hide through visibility
 * links. The chain is METHOD to STEPWISE, then to USE_LOWER, then to LOWER_FORMULA_TYPE. The
 * default methods read these keys from an ROperation. setPreviewValues limits stepwise steps,
 * excludeIntercept combines the enabled state with the value, and getModelWidgetNode arranges the
 * keys into nested panels.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RArgsKey;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.AutoValueLink;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ComponentTableKey;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKeyTest;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.UIInterfaceInitializer;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

/**
 * Class that defines a common interface that can operate models used by R.
 * Each model interface instance can be applied for specific ROperations.
 */
public interface RModelInterface {
  
  /**
   * These are the values of LOWER_FORMULA_TYPE, and each one makes exactly one of LOWER_X,
   * LOWER_FORMULA_OBJECT and LOWER_FORMULA_TEXT visible.
   */
  public static final String FORMULA_TYPE_TEXT = "Text";
  public static final String FORMULA_TYPE_UI = "UI";
  public static final String FORMULA_TYPE_OBJECT = "Object";
  
  /**
   * These strings equal METHOD's values, which METHOD and several visibility links write out
   * literally. Renaming a value means changing every literal copy as well.
   */
  public static final String METHOD_LM = "lm";
  public static final String METHOD_LOGIT = "logit";
  public static final String METHOD_MULTINOM = "multinom";
  public static final String METHOD_GLM = "glm";
  public static final String METHOD_RPART = "rpart";
  public static final String METHOD_NNET = "nnet";
  
  /**
   * These are the same strings that STEPWISE_DIRECTION uses as its values.
   */
  public static final String STEPWISE_BACKWARD_BOTH= "backward_both";
  public static final String STEPWISE_FORWARD_BOTH = "forward_both";
  public static final String STEPWISE_BACKWARD = "backward";
  public static final String STEPWISE_FORWARD = "forward";

  public static final String TYPE_INCLUDE = "include";
  public static final String TYPE_EXCLUDE = "exclude";

  public static final String LOGICAL_AND = "AND";
  public static final String LOGICAL_OR = "OR";
 
  /**
   * These are referenced only by the deprecated RPART_PRUNING key and the two obsolete cp keys
   * that depend on it.
   */
  @Deprecated
  public static final String PRUNING_AUTO = "auto";
  @Deprecated
  public static final String PRUNING_MANUAL = "manual";
  

  public static final String ENTROPY_ON = "on";
  public static final String ENTROPY_OFF = "off";
  
  public static final String DATA_ID = "data";
  
  /**
   * Visibility links throughout this interface compare against these value strings, and
   * ARGS_SWITCH is linked to this key.
   */
  public static final ChoiceKey METHOD = ChoiceKey.builder("method", "Method")
      .setValuesAndLabels(
          "lm", "Linear Regression",
          "logit", "Logistic Regression",
          "multinom", "Multinomial Logistic Regression",
          "glm", "Generalized Linear Models",
          "rpart", "Tree Models",
          "nnet", "Neural Networks")
      .build();
  
  /**
   * This key is shown only for lm, logit, multinom and glm, so it stays hidden for rpart and nnet.
   */
  public static final BoolKey EXCLUDE_INTERCEPT = BoolKey.builder("exclude_intercept", "Exclude intercept")
      .addVisibleKeyLink(METHOD, "lm", "logit", "multinom", "glm")
      .setLabelPosition("none")
      .build();
  
  public static final BoolKey STEPWISE = BoolKey.builder("stepwise", "Stepwise")
      .addVisibleKeyLink(METHOD, "lm", "logit", "multinom", "glm")
      .setLabelPosition("none")
      .build();
  
  /**
   * This key is visible only while STEPWISE is true.
   */
  public static final ChoiceKey STEPWISE_DIRECTION = ChoiceKey.builder("stepwise_direction", "Search Direction")
      .setValuesAndLabels(
          "forward", "Forward Selection",
          "backward", "Backward Elimination",
          "forward_both", "Forward Stepwise",
          "backward_both", "Backward Stepwise")
      .addVisibleKeyLink(STEPWISE, true)
      .build();
  
  public static final BoolKey USE_LOWER = BoolKey.builder("lower", "Always include:")
      .addVisibleKeyLink(STEPWISE, true)
      .setLabelPosition("none")
      .build();

  /**
   * No default value is set here, so which lower input shows depends on the stored or initial
   * value of this key.
   */
  public static final RadioButtonKey LOWER_FORMULA_TYPE = RadioButtonKey.builder("lower_formula", "Model Formula")
      .setValuesAndLabels(
          FORMULA_TYPE_UI, "GUI",
          FORMULA_TYPE_OBJECT, "Formula Object",
          FORMULA_TYPE_TEXT, "Direct Input")
      .setLabelPosition("none")
      .build();
  
  /**
   * This key offers the columns of the input identified by DATA_ID and serves as the cell key of
   * the LOWER_X table.
   */
  public static final RChoiceKey FORMULA_COLUMN = RChoiceKey.builder("formula_column", "X")
      .setCompletionSupport(RChoiceProvider.columns(DATA_ID, true))
      .build();
  
  public static final RTableKey LOWER_X = RTableKey.builder("lower_x", "Input (X)", FORMULA_COLUMN)
      .setUiControls(GeneralTableModel.UI_DEFAULT2)
      .addVisibleKeyLink(LOWER_FORMULA_TYPE, FORMULA_TYPE_UI)
      .setLabelPosition("none")
      .setDefaultRowPredicate()
      .build();
  
  public static final RChoiceKey LOWER_FORMULA_OBJECT = RChoiceKey.builder("lower_formula_object", "Object")
      .setCompletionSupport(RChoiceProvider.inherits("formula"))
      .addVisibleKeyLink(LOWER_FORMULA_TYPE, FORMULA_TYPE_OBJECT)
      .build();
  
  public static final RTextKey LOWER_FORMULA_TEXT = RTextKey.builder("lower_formula_text", "")
      .setCompletionSupport(RChoiceProvider.columns(DATA_ID, true))
      .addVisibleKeyLink(LOWER_FORMULA_TYPE, FORMULA_TYPE_TEXT)
      .build();
  
  /**
   * The values are R family names, so "Gamma" keeps R's capitalisation. The default is binomial,
   * and the key is visible only for glm.
   */
  public static final RChoiceKey FAMILY = RChoiceKey.builder("family", "Family")
      .setValuesAndLabels(
          "binomial", "Binomial",
          "gaussian", "Gaussian",
          "Gamma", "Gamma",
          "inverse.gaussian", "Inverse Gaussian",
          "poisson", "Poisson")
      .setDefaultValue("binomial")
      .addVisibleKeyLink(METHOD, METHOD_GLM)
      .build();
  
  /**
   * The Regression and Classification values carry their own double quotes so that they read as R
   * string literals.
   */
  public static final RChoiceKey RPART_METHOD = RChoiceKey.builder("rpart_method", "Type")
      .setValuesAndLabels(
          "", "Auto",
          "\"anova\"", "Regression",
          "\"class\"", "Classification")
      .addVisibleKeyLink(METHOD, METHOD_RPART)
      .build();
  
  public static final BoolKey RPART_AUTO_PRUNING = BoolKey.builder("rpart_auto_pruning", "Auto Pruning")
      .addVisibleKeyLink(METHOD, METHOD_RPART)
      .setDefaultValue(Boolean.TRUE)
      .noLabel()
      .build();
  
  /**
   * The default messages of these rpart keys match rpart.control's own defaults (cp 0.01, xval 10,
   * minsplit 20, minbucket round(minsplit/3), maxdepth 30). RPART_CP also sets 0.001 as its
   * default value.
   */
  public static final RStrKey RPART_CP = RStrKey.builder("rpart_cp", "Complexity Parameter")
      .setDefaultValue("0.001")
      .setDefaultMessage("0.01")
      .addVisibleKeyLink(METHOD, METHOD_RPART)
      .build();
  
  public static final RStrKey RPART_XVAL = RStrKey.builder("rpart_xval", "Number of Cross Validation")
      .setDefaultMessage("10")
      .addVisibleKeyLink(METHOD, METHOD_RPART)
      .build();

  public static final RStrKey RPART_MINSPLIT = RStrKey.builder("rpart_minsplit", "Minimum Sample Size Before Split")
      .setDefaultMessage("20")
      .addVisibleKeyLink(METHOD, METHOD_RPART)
      .build();
  
  public static final RStrKey RPART_MINBUCKET = RStrKey.builder("rpart_minbucket", "Minimum Sample Size After Split")
      .setDefaultMessage("round(minsplit/3)")
      .addVisibleKeyLink(METHOD, METHOD_RPART)
      .build();
  
  public static final RStrKey RPART_MAX_DEPTH = RStrKey.builder("rpart_maxdepth", "Max Depth of Tree")
      .setDefaultMessage("30")
      .addVisibleKeyLink(METHOD, METHOD_RPART)
      .build();
  
  /**
   * This key is marked obsolete. RPART_AUTO_CP and RPART_MANUAL_CP follow this key's value rather
   * than METHOD.
   */
  @Deprecated
  public static final RadioButtonKey RPART_PRUNING = RadioButtonKey.builder("rpart_pruning", "Pruning")
      .setValuesAndLabels(
          PRUNING_AUTO, "Auto",
          PRUNING_MANUAL, "Manual")
      .addVisibleKeyLink(METHOD, METHOD_RPART)
      .setObsolete(true)
      .build();

  @Deprecated
  public static final RStrKey RPART_AUTO_CP = RStrKey.builder("rpart_auto_cp", "Complexity Parameter >=")
      .setDefaultValue("0.001")
      .setRequired(true)
      .addVisibleKeyLink(RPART_PRUNING, PRUNING_AUTO)
      .setObsolete(true)
      .build();
  
  @Deprecated
  public static final RStrKey RPART_MANUAL_CP = RStrKey.builder("rpart_manual_cp", "Complexity Parameter =")
      .setDefaultMessage("0.01")
      .addVisibleKeyLink(RPART_PRUNING, PRUNING_MANUAL)
      .setObsolete(true)
      .build();
  
  /**
   * NNET_SIZE gets a real default of 3 instead of only a message, because nnet's size argument has
   * no default in R.
   */
  public static final RStrKey NNET_SIZE = RStrKey.builder("nnet_size", "Number of Hidden Units")
      .setDefaultValue("3")
      .addVisibleKeyLink(METHOD, METHOD_NNET)
      .build();
  
  public static final RStrKey NNET_DECAY = RStrKey.builder("nnet_decay", "Decay Parameter")
      .setDefaultMessage("0")
      .addVisibleKeyLink(METHOD, METHOD_NNET)
      .build();
  
  public static final RStrKey NNET_MAXIT = RStrKey.builder("nnet_maxit", "Maximum Number of Iterations")
      .setDefaultMessage("100")
      .addVisibleKeyLink(METHOD, METHOD_NNET)
      .build();
  
  
  public static final RadioButtonKey SUBSET_TYPE = RadioButtonKey.builder("subset_type", "Type")
      .setValues(TYPE_INCLUDE, TYPE_EXCLUDE)
      .setLabels("Include", "Exclude")
      .build();
  
  public static final RadioButtonKey SUBSET_LOGICAL = RadioButtonKey.builder("subset_logical", "And/Or")
      .setValues(LOGICAL_AND, LOGICAL_OR)
      .setLabels("And", "Or")
      .build(); 
  
  /**
   * Maps the type names "form" and "simple" to their row selector classes, and supplies the row
   * types for SUBSET_CONDITIONS.
   */
  public static final ValueMapKey CONDITION_TYPES = ValueMapKey.builder("types", "Types", new RFormRowSelector() )
      .addClass("form", RFormRowSelector.class)
      .addClass("simple", RSimpleRowSelector.class)
      .build();
  
  /**
   * The table is fixed at a height of 100 and does not grow vertically.
   */
  public static final ComponentTableKey SUBSET_CONDITIONS = ComponentTableKey.builder("subset_conditions", "Conditions", CONDITION_TYPES)
      .setHeight(100)
      .setGrowY(false)
      .build();

  public static final RChoiceKey WEIGHTS = RChoiceKey.builder("weights", "Fitting Weights")
      .setChoiceProvider(RChoiceProvider.columns(DATA_ID, true))
      .setEmptyMessage("(None)")
      .build();
  
  /**
   * This key is disabled while WEIGHTS is empty, that is, while no weight column is chosen and
   * "(None)" is shown.
   */
  public static final BoolKey EXCLUDE_WEIGHT = BoolKey.builder("exclude_weight", "Exclude from model input")
      .setLabelPosition("none")
      .setDefaultValue(true)
      .addKeyLink(KeyLink.disabled(StrKeyTest.create(WEIGHTS, "")))
      .build();
  
  /**
   * The function names listed here are the same strings the ARGS_* keys below pass as their
   * function. The switch's value is linked to METHOD through AutoValueLink.
   */
  static final ChoiceKey ARGS_SWITCH = ROperation.argsSwitchKey(
      "args_switch",
      new AutoValueLink(true, METHOD),
      "lm", "glm", "nnet::multinom", "rpart::rpart", "rpart::rpart.control", "nnet::nnet",
      "step"
      );
  
  static final RArgsKey ARGS_LM = ROperation.argsKey("args_lm", "lm",
      null,
      ARGS_SWITCH);
 
  static final RArgsKey ARGS_GLM = ROperation.argsKey("args_glm", "glm",
      null,
      ARGS_SWITCH);

  static final RArgsKey ARGS_MULTINOM = ROperation.argsKey("args_multinom", "nnet::multinom",
      null,
      ARGS_SWITCH);
  
  /**
   * ARGS_RPART also passes the names control, formula and subset to argsKey. ARGS_RPART_CONTROL
   * passes the five rpart.control argument names that the RPART_* keys also cover.
   */
  public static final RArgsKey ARGS_RPART = ROperation.argsKey("args_rpart", "rpart::rpart",
      null,
      ARGS_SWITCH,
      "control", "formula", "subset");
  
  public static final RArgsKey ARGS_RPART_CONTROL = ROperation.argsKey("args_rpart.control", "rpart::rpart.control", null, ARGS_SWITCH,
     "minsplit", "minbucket", "cp", "xval", "maxdepth");
  
  public static final RArgsKey ARGS_NNET = ROperation.argsKey("args_nnet", "nnet::nnet",
      null,
      ARGS_SWITCH);
  
  /**
   * setPreviewValues rewrites this table.
   */
  public static final RArgsKey ARGS_STEP = ROperation.argsKey("args_step", "step", null, ARGS_SWITCH);
	
  /**
   * Because this field is static, the initializer is built for RModelInterface.class when the
   * interface itself is initialized.
   */
  static final UIInterfaceInitializer init = new UIInterfaceInitializer(RModelInterface.class);
  
  // limits the number of stepwise steps to at most 5 for previews
  default void setPreviewValues(ROperation operation, PreviewOption option) {
	  // This searches column 0 of the step argument table for a "steps" row. If the row exists,
	  // its expression is wrapped, so "20" becomes "min(5, 20)". If it is missing, a row steps = 5
	  // is added.
	  KeysTableModel step = operation.getValue(ARGS_STEP);
	  // A negative index means that no "steps" row exists. A second call wraps the expression
	  // again, for example to "min(5, min(5, 20))", which still evaluates to 5.
	  int index = step.rowOf(0, "steps");
	  if(index>=0) 
		  step.setValueAt("min(5, "+step.getValueAt(index, 1)+")", index, 1);
	  else
		  step.addNewRow("steps", "5");	  
  }
  
  /**
   * Because && short-circuits, the Boolean value is read only when EXCLUDE_INTERCEPT is enabled. A
   * disabled key yields false whatever it holds.
   */
  default boolean excludeIntercept(ROperation operation) {
    return operation.isEnabled(EXCLUDE_INTERCEPT)
        && operation.<Boolean>getValue(EXCLUDE_INTERCEPT);
  }
  
  /**
   * This builds the model options panel. The lower-formula panel sits inside the indented stepwise
   * panel, which sits in the outer panel. Keys with their own METHOD links appear side by side,
   * and each shows only for its method.
   */
  default WidgetNode getModelWidgetNode() {
    // lower-bound formula inputs for the stepwise search
    WidgetNode lowerNode = PanelWidgetNode.noScroll()
        .addElements(LOWER_FORMULA_TYPE, LOWER_X, LOWER_FORMULA_OBJECT, LOWER_FORMULA_TEXT)
        .addVisibleKeyLink(USE_LOWER, true);
    
    // This panel's link to STEPWISE hides the direction, USE_LOWER and the lower inputs together.
    WidgetNode stepwiseNode = PanelWidgetNode.indent()
        .addElements(STEPWISE_DIRECTION, USE_LOWER, lowerNode)
        .addVisibleKeyLink(STEPWISE, true);
    
    // The rpart tuning keys are grouped under a titled panel that is visible only for rpart. The
    // nnet keys follow at the top level.
    return PanelWidgetNode.noScroll()
        .addElements(
            FAMILY,
            EXCLUDE_INTERCEPT,
            STEPWISE,
            stepwiseNode,
            RPART_METHOD,
            RPART_AUTO_PRUNING,
            new TitledPanelWidgetNode("Model Details", true)
                .addVisibleKeyLink(METHOD, METHOD_RPART)
                .addElements(
                    RPART_MINSPLIT,
                    RPART_MINBUCKET,
                    RPART_CP,
                    RPART_XVAL,
                    RPART_MAX_DEPTH
                    ),
           NNET_SIZE,
           NNET_DECAY,
           NNET_MAXIT
           );
  }
  
 }

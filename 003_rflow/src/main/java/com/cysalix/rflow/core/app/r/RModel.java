/*
 * Defines a model operation whose form shows an output name, method-specific model widgets and an
 * Advanced tab of per-function argument keys. Many of the keys it registers, such as METHOD, are
 * not declared in this class. A static block registers one instance with OpManager when the class
 * is initialized. When METHOD changes, processValueChanged sets the argument switch to the first
 * function that FunctionsProvider lists for the new method.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceProvider;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.node.ui.OpManager;

import java.util.List;

public class RModel extends ROperation implements RModelInterface {

    private static final StrKey NAME =
            StrKey.builder("name", "Output Name")
                    .build();

    /**
     * This key maps each method value to a label for getDefaultName, and it is marked not to be
     * saved.
     */
    private static final ChoiceKey DEFAULT_NAMES =
            ChoiceKey.builder("def_names", "")
                    .setValuesAndLabels(
                            "lm", "Regression",
                            "logit", "Logistic",
                            "multinom", "Multinomial",
                            "glm", "GLM",
                            "rpart", "Tree",
                            "nnet", "Neural")
                    .setNoSave(true)
                    .build();

    /**
     * The choices of this key change with METHOD through FunctionsProvider.
     */
    private static final ChoiceKey MODEL_ARGS_SWITCH =
            ChoiceKey.builder("args_switch", "")
                    .setChoiceProvider(new FunctionsProvider())
                    .build();

    static {
        // This runs once, when the class is initialized, and adds a fresh instance to the
        // OpManager singleton.
        OpManager.getInstance().add(new RModel());
    }

    public RModel() {
        addLookUpKey("data");
    }

    @Override
    protected void initKeys() {
        registerKeys(NAME, METHOD, FAMILY, STEPWISE, STEPWISE_DIRECTION, USE_LOWER,
                LOWER_FORMULA_TYPE, LOWER_X, LOWER_FORMULA_OBJECT, LOWER_FORMULA_TEXT,
                RPART_METHOD, RPART_AUTO_PRUNING, RPART_CP, RPART_PRUNING, RPART_AUTO_CP,
                RPART_MANUAL_CP, RPART_XVAL, RPART_MINSPLIT, RPART_MINBUCKET, RPART_MAX_DEPTH,
                NNET_SIZE, NNET_DECAY, NNET_MAXIT,
                SUBSET_TYPE, SUBSET_LOGICAL, SUBSET_CONDITIONS, WEIGHTS,
                MODEL_ARGS_SWITCH, ARGS_LM, ARGS_GLM, ARGS_MULTINOM, ARGS_RPART, ARGS_RPART_CONTROL,
                ARGS_NNET, ARGS_STEP,
                DEFAULT_NAMES
        );
    }

    @Override
    protected String getDefaultTitle() {
        return "Model";
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions viewOptions) {
        return getContentWidgetNode(viewOptions);
    }

    /**
     * The first tab is titled with the label of the current method, so the title changes when
     * METHOD changes.
     */
    @Override
    protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
        // Tabs
        return new TabPaneWidgetNode()
                .addTabWithElements(getMethodLabel(), NAME, getModelWidgetNode())
                .addTabWithElements("Advanced",
                        MODEL_ARGS_SWITCH,
                        ARGS_LM, ARGS_GLM, ARGS_MULTINOM, ARGS_RPART, ARGS_RPART_CONTROL, ARGS_NNET,
                        ARGS_STEP
                );
    }

    public String getName() {
        return getValue(NAME);
    }

    public void setName(String name) {
        putValue(NAME, name);
    }

    public String getDefaultName() {
        // The stored method value is looked up in DEFAULT_NAMES. For example, "rpart" gives "Tree"
        // and "nnet" gives "Neural".
        return DEFAULT_NAMES.getChoice(getValue(METHOD)).getLabel();
    }

    public String getMethodLabel() {
        return METHOD.getChoice(getValue(METHOD)).getLabel();
    }

    @Override
    public String toString() {
        return getValue(NAME);
    }

    @Override
    protected void processValueChanged(ValueChangeEvent event) {
        super.processValueChanged(event);
        // The superclass handles the event first. Only a METHOD change resets the switch, so that
        // it shows arguments that belong to the new method.
        if (METHOD.equals(event.getKey())) {
            List<Choice> choices = MODEL_ARGS_SWITCH.getChoices(this);
            // If there are no choices, the switch keeps its previous value.
            if (choices.size() > 0) {
                putValue(MODEL_ARGS_SWITCH, choices.get(0).getValue());
            }
        }
    }

    private static class FunctionsProvider implements ChoiceProvider {
        @Override
        public List<Choice> getChoices(ValueMap valueMap) {
            // Both "logit" and "glm" list glm and step, and rpart lists rpart and rpart.control.
            // Any method not listed here gets a single "" choice.
            switch (valueMap.getValue(METHOD)) {
                case "lm":
                    return toChoices("lm", "step");
                case "logit":
                    return toChoices("glm", "step");
                case "multinom":
                    return toChoices("nnet::multinom", "step");
                case "glm":
                    return toChoices("glm", "step");
                case "rpart":
                    return toChoices("rpart::rpart", "rpart::rpart.control");
                case "nnet":
                    return toChoices("nnet::nnet");
                default:
                    return toChoices("");
            }
        }
    }
}

/*
 * Generates an R script that runs a one- or two-sample t-test or Wilcoxon test from the values of
 * the registered keys. The type key controls which inputs are shown: Y and the difference in means
 * appear for two samples, and mu for one. getRScript checks that mu is filled in, maps the method
 * choice to an R function name and collects the arguments. It then hands them to
 * RUtility.assignFunction with the output key's value.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.base.ConfigException;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.resource.Messages;

import java.util.ArrayList;
import java.util.List;

public class RTest extends RUIModel {

    private static final String ONE_SAMPLE = "one";
    private static final String TWO_SAMPLE = "two";

    private static final String METHOD_T = "t";
    private static final String METHOD_WILCOX = "wilcox";

    private static final RStrKey KEY_OUTPUT = createOutputKey(false);

    private static final ChoiceKey KEY_TYPE = ChoiceKey
            .builder("type", "Type") //$NON-NLS-1$
            .setValues(ONE_SAMPLE, TWO_SAMPLE)
            .setLabels("One Sample", "Two Sample") //$NON-NLS-1$
            .build();

    private static final RChoiceKey KEY_X = RChoiceKey.builder("x", "X").build();
    /**
     * Shown only when the type is two-sample, so it is read only in that case.
     */
    private static final RChoiceKey KEY_Y = RChoiceKey
            .builder("y", "Y") //$NON-NLS-1$
            .setKeyLink(KEY_TYPE, "VISIBLE_ON", TWO_SAMPLE)
            .build();

    private static final ChoiceKey KEY_METHOD = ChoiceKey
            .builder("method", "Method") //$NON-NLS-1$
            .setValues(METHOD_T, METHOD_WILCOX)
            .setLabels("t-Test", "Wilcoxon Test") //$NON-NLS-1$
            .build();

    private static final RStrKey KEY_MU = RStrKey
            .builder("mu", "mu") //$NON-NLS-1$
            .setKeyLink(KEY_TYPE, "VISIBLE_ON", ONE_SAMPLE)
            .build();
    /**
     * Defaults to "0", so a two-sample test needs no check for an empty value, unlike mu.
     */
    private static final RStrKey KEY_DIFF_MU = RStrKey 
            .builder("diff_mu", "Difference In Means") //$NON-NLS-1$
            .setDefaultValue("0")
            .setKeyLink(KEY_TYPE, "VISIBLE_ON", TWO_SAMPLE)
            .build();

    @Override
    protected void initKeys() {
        registerKeys(KEY_OUTPUT, KEY_TYPE, KEY_X, KEY_Y, KEY_METHOD, KEY_MU, KEY_DIFF_MU);
    }

    @Override
    public String getDefaultTitle() {
        return Messages.getString("Node.R.test");
    }

    @Override
    public String getSummary() {
        return "Test";
    }

    @Override
    public String getRScript(boolean forExecution, PreviewOption option) throws Exception {
        List<String> args = new ArrayList<>();

        // Any type value other than "two" is handled as one-sample.
        boolean isTwoSample = getValue(KEY_TYPE).equals(TWO_SAMPLE);
        // The mu check runs before anything is added to args, so a one-sample test with an empty
        // mu throws a ConfigException.
        if ((!isTwoSample) && isStringEmpty(KEY_MU)) {
            throw ConfigException.empty(KEY_MU.getTitle());
        }

        String method = ""; //$NON-NLS-1$
        switch (getValue(KEY_METHOD)) {
            case METHOD_T:
                method = "t.test"; //$NON-NLS-1$
                break;
            case METHOD_WILCOX:
                method = "wilcox.test"; //$NON-NLS-1$
                break;
            default:
                break;
        }
        // args is a flat list that alternates argument names and values.
        args.add("x");
        args.add(getValue(KEY_X));

        if (isTwoSample) {
            args.add("y");
            args.add(getValue(KEY_Y));
        }
        args.add("mu");
        // For example, a two-sample test with the default difference gives x, <x>, y, <y>, mu, 0.
        args.add(isTwoSample ? getValue(KEY_DIFF_MU) : getValue(KEY_MU));

        return RUtility.assignFunction(getValue(KEY_OUTPUT), method, args);
    }
}

/*
 * Generates an R data() call that loads a named sample dataset, optionally from a given package,
 * and reports the dataset name as the object it creates. Dataset completion reads the package key
 * through its name "package", so choosing a package narrows the data choices. As a Supplier it
 * returns the dataset reference, qualified with the package when one is set.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RHelpButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.function.Supplier;

public class RSampleData extends ROperation implements Supplier<String> {

    private static final RChoiceKey PACKAGE = RChoiceKey.builder("package", "Package")
            .setCompletionSupport(RChoiceProvider.datasetPackages()).build();
    private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data").setRequired(true)
            .setCompletionSupport(RChoiceProvider.datasets("package")).build();

    public RSampleData() {
    }

    @Override
    protected void initKeys() {
        registerKeys(new Key<?>[] { DATA, PACKAGE });
    }

    @Override
    public String getDefaultTitle() {
        return "Load Sample Data";
    }

    @Override
    public String getOpClass() {
        return "io";
    }

    @Override
    protected String[] getNewRObjects() {
        return new String[] { getValue(DATA) };
    }
    
    @Override
    protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
        return new PanelWidgetNode().addElements(
                new XFlowPanelWidgetNode(true).addElements(DATA, new RHelpButtonWidgetNode(this)),
                PACKAGE);
    }
    
    @Override
    public String getRScript(boolean parameterized, boolean inline, PreviewOption option)
            throws Exception {
        
        String data = getValue(DATA);
        // No chosen dataset means no script at all.
        if(data.isEmpty())
            return "";
        
        String pkg = getValue(PACKAGE);
        // The package name is quoted for the package argument only when one is given; an empty
        // package is passed on unchanged.
        if(!pkg.isEmpty()) {
            pkg = quote(pkg);
        }
        
        String e = null;
        // The environment is read from the preview option only while preview is enabled, so envir
        // is null in every other case.
        if(option.isEnabled()) {
            e = (String) option.getProperty("PREVIEW_PROPERTY_ENV");
        }
        return RUtility.function("data", "", data, "package", pkg, "envir", e);
    }

    @Override
    public String get() {
        String data = getValue(DATA);
        String pkg = getValue(PACKAGE);
        // Unlike the script, the package stays unquoted here and is joined with ::, e.g. package
        // datasets and data iris give datasets::iris.
        if(!pkg.isEmpty()) {
            data = pkg + "::" + data;
        }
        return data;
    }

}

/*
 * A coding text field that draws the Substance text border on itself rather than through a
 * wrapping pane. The border insets are computed once in the constructor from the font size set by
 * the superclass, which is 12, and are not recomputed if the font changes later. The field
 * registers itself under the Substance client property and wraps explicit colours as UI resources
 * so the look and feel can restyle them.
 */
package com.cysalix.rflow.ui.app.r.script;

import java.awt.Insets;

import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.text.JTextComponent;

import org.pushingpixels.substance.internal.utils.SubstanceCoreUtilities;
import org.pushingpixels.substance.internal.utils.SubstanceSizeUtils;
import org.pushingpixels.substance.internal.utils.border.SubstanceTextComponentBorder;

public class RflowCodingTextFieldWithBorder extends RflowCodingTextField implements SubstanceCoreUtilities.TextComponentAware {

    public RflowCodingTextFieldWithBorder() {
        this("");
    }

    public RflowCodingTextFieldWithBorder(String text) {
        super(text);
        Insets textInsets = SubstanceSizeUtils.getTextBorderInsets(getFont().getSize());
        setBorder(new BorderUIResource.CompoundBorderUIResource(new SubstanceTextComponentBorder(textInsets), new BasicBorders.MarginBorder()));
        // Substance uses this property to find the text component, which here is the field itself.
        putClientProperty("substancelaf.internal.textComponentAware", this);

        // wrap explicit colors as UI resources
        if (getForeground() != null && !(getForeground() instanceof UIResource)) {
            setForeground(new ColorUIResource(getForeground()));
        }
        if (getBackground() != null && !(getBackground() instanceof UIResource)) {
            setBackground(new ColorUIResource(getBackground()));
        }
    }

    @Override
    public JTextComponent getTextComponent(Object descendant) {
        return this;
    }

}

/*
 * Wraps a coding text field in a container that draws the Substance text border and rounded
 * background around it. All Substance setup happens only if Substance is the current look and feel
 * at construction time: the pane registers itself so Substance can find the text component, builds
 * a border sized from the field's font, and rebuilds it whenever the field's font changes. The
 * field's own border is removed and its explicit colours are wrapped as UI resources so only the
 * pane draws the frame.
 */
package com.cysalix.rflow.ui.app.r.script;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.text.JTextComponent;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.internal.utils.SubstanceCoreUtilities;
import org.pushingpixels.substance.internal.utils.SubstanceOutlineUtilities;
import org.pushingpixels.substance.internal.utils.SubstanceSizeUtils;
import org.pushingpixels.substance.internal.utils.SubstanceTextUtilities;
import org.pushingpixels.substance.internal.utils.border.SubstanceTextComponentBorder;

/**
 * Container that gives a coding text field the Substance text border and background.
 */
@Deprecated
public class RflowCodingTextFieldPane extends RflowCodingTextFieldContainer implements SubstanceCoreUtilities.TextComponentAware, PropertyChangeListener {

    public RflowCodingTextFieldPane(RflowCodingTextField field) {
        super(field);

        setFocusable(false);

        // With any other look and feel the pane adds no border and leaves the field unchanged.
        if (SubstanceLookAndFeel.isCurrentLookAndFeel()) {
            putClientProperty("substancelaf.internal.textComponentAware", this);
            updateBorder();

            // the border depends on the field's font size
            field.addPropertyChangeListener("font", this);

            // wrap explicit colors as UI resources
            if (field.getForeground() != null && !(field.getForeground() instanceof UIResource)) {
                // Swing treats UIResource values as look-and-feel defaults, so wrapping lets the
                // look and feel restyle these colours on a UI update.
                field.setForeground(new ColorUIResource(field.getForeground()));
            }
            if (field.getBackground() != null && !(field.getBackground() instanceof UIResource)) {
                field.setBackground(new ColorUIResource(field.getBackground()));
            }

            // the pane draws the border instead of the field
            field.setBorder(null);
        }
    }

    private void updateBorder() {
        // Insets come from the field's font size, not the pane's, so the border matches the text
        // inside it.
        Insets textInsets = SubstanceSizeUtils.getTextBorderInsets(SubstanceSizeUtils.getComponentFontSize(getField()));
        setBorder(new BorderUIResource.CompoundBorderUIResource(new SubstanceTextComponentBorder(textInsets), new BasicBorders.MarginBorder()));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // fill the rounded text background before painting the children
        Graphics2D graphics = (Graphics2D) g.create();
        int fontSize = SubstanceSizeUtils.getComponentFontSize(getField());
        int strokeWidth = (int) Math.floor(SubstanceSizeUtils.getBorderStrokeWidth(fontSize));
        float radius = SubstanceSizeUtils.getClassicButtonCornerRadius(fontSize);
        // The corner radius is doubled and reduced by the stroke width, floored at zero, so the
        // fill sits inside the border line.
        GeneralPath outline = SubstanceOutlineUtilities.getBaseOutline(getWidth(), getHeight(), Math.max(0.0F, 2.0F * radius - strokeWidth), null, strokeWidth);
        graphics.setColor(SubstanceTextUtilities.getTextBackgroundFillColor(getField()));
        graphics.fill(outline);
        graphics.dispose();

        super.paintComponent(g);
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension size = super.getMinimumSize();
        // The minimum height is pinned to the preferred height so layouts cannot squeeze the field
        // below one full line.
        return new Dimension(size.width, getPreferredSize().height);
    }

    @Override
    public JTextComponent getTextComponent(Object descendant) {
        return getField();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only font changes matter, since the border insets depend on font size alone.
        if ("font".equals(evt.getPropertyName())) {
            updateBorder();
        }
    }

}

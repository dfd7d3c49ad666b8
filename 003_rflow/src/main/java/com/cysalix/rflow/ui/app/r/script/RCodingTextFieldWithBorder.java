/*
 * An RCodingTextField with a Substance text border sized from its font, plus an inner margin
 * border. It registers itself with Substance as the text component to style. It also wraps
 * non-UIResource foreground and background colors so a look-and-feel change can replace them.
 */
package com.cysalix.rflow.ui.app.r.script;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.text.JTextComponent;

import org.pushingpixels.substance.internal.utils.SubstanceCoreUtilities;
import org.pushingpixels.substance.internal.utils.SubstanceSizeUtils;
import org.pushingpixels.substance.internal.utils.border.SubstanceTextComponentBorder;

public class RCodingTextFieldWithBorder extends RCodingTextField
		implements SubstanceCoreUtilities.TextComponentAware<Component> {

	public RCodingTextFieldWithBorder() {
		this("");
	}

	public RCodingTextFieldWithBorder(String text) {
		super(text);

		Font font = getFont();
		int size = font.getSize();
		// The insets come from the font set by the superclass constructor, so the border matches
		// that font size.
		Insets insets = SubstanceSizeUtils.getTextBorderInsets(size);

		// In the compound border, the Substance border is the outer part and the margin border is
		// the inner part.
		this.setBorder(new BorderUIResource.CompoundBorderUIResource(new SubstanceTextComponentBorder(insets),
				new BasicBorders.MarginBorder()));

		// Substance finds the styled text component through this client property. getTextComponent
		// then answers with this field.
		this.putClientProperty("substancelaf.internal.textComponentAware", this);

		// make sure that the foreground and background colors are
		// UIResources so they'll be updated on LAF change
		if ((this.getForeground() != null) && !(this.getForeground() instanceof UIResource))
		{
			this.setForeground(new ColorUIResource(this.getForeground()));
		}
		if ((this.getBackground() != null) && !(this.getBackground() instanceof UIResource))
		{
			this.setBackground(new ColorUIResource(this.getBackground()));
		}
	}

	@Override
	public JTextComponent getTextComponent(Component comp) {
		return this;
	}
}

/*
 * Installs the Substance look and feel and applies skin options while the application runs. A
 * single instance owns a SkinOptions map and listens to it: a new font size replaces the font
 * policy with one fixed font at that size, and a new skin is set by class name. init sets the skin
 * and pushes the first font size through that same listener. showSkinOptionsDialog opens a
 * non-modal editor on the same map.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

import org.pushingpixels.lafwidget.animation.AnimationConfigurationManager;
import org.pushingpixels.lafwidget.animation.AnimationFacet;
import org.pushingpixels.substance.api.SubstanceConstants;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.fonts.FontSet;
import org.pushingpixels.substance.internal.fonts.FontPolicies;

public class SubstanceUI implements ValueChangeEventHandler {

	public static final Color COLOR_TOOLTIP = new Color(0xffffe6);
	public static final Color COLOR_BORDER =	new Color(210, 214, 218);

	/**
	 * Eager singleton; its constructor registers it with the options, so every value change
	 * reaches valueChanged.
	 */
	private static final SubstanceUI instance = new SubstanceUI();

	private SkinOptions skinOptions;

	private SubstanceUI() {
		skinOptions = new SkinOptions();
		skinOptions.addEventHandler(this);
	}

	public static SubstanceUI getInstance() { return instance; }

	public void init() throws UnsupportedLookAndFeelException {
		UIManager.put("Tree.leafIcon", Icons.getIcon("16/bullet_black.png"));
		UIManager.put("Tree.openIcon", Icons.getIcon("16/folder.png"));
		UIManager.put("Tree.closedIcon", Icons.getIcon("16/folder.png"));

		SubstanceLookAndFeel.setSkin(new Skin());
		UIManager.put("substancelaf.tabbedPaneContentBorderKind", SubstanceConstants.TabContentPaneBorderKind.SINGLE_FULL);

		// Goes through valueChanged, so the fixed font policy is installed here, after the skin.
		skinOptions.putValue(SkinOptions.FONT_SIZE, 12);	// Apply skin options

		// No rollover or selection animations for tables.
		AnimationConfigurationManager.getInstance().disallowAnimations(AnimationFacet.ROLLOVER, JTable.class);
		AnimationConfigurationManager.getInstance().disallowAnimations(AnimationFacet.SELECTION, JTable.class);
	}

	public void showSkinOptionsDialog() {
		Component comp = WidgetFactory.getInstance().create(skinOptions);
		JDialog dialog = new JOptionPane(comp, JOptionPane.PLAIN_MESSAGE)
				.createDialog(Rflow.getInstance().getMainFrame(), "Skin");
		// Non-modal and resizable, so the main frame stays usable while the editor is open.
		dialog.setModal(false);
		dialog.setResizable(true);
		dialog.setVisible(true);
	}

	@Override
	public void valueChanged(ValueChangeEvent event) {
		if (event.getKey() == SkinOptions.FONT_SIZE) {
			Integer size = (Integer) event.getValue();
			// The base font is the current policy's control font, so a size change keeps its
			// family and style; size 12 derives that font at 12.0 points.
			FontUIResource font = SubstanceLookAndFeel.getFontPolicy().getFontSet("", null).getControlFont();
			SubstanceLookAndFeel.setFontPolicy(FontPolicies.createFixedPolicy(new FixedFontSet(new FontUIResource(font.deriveFont(size.floatValue())))));
		}
		else if (event.getKey() == SkinOptions.SKIN) {
			// The value is a skin class name taken from SkinOptions.SKIN.
			SubstanceLookAndFeel.setSkin((String) event.getValue());
		}
	}

	/**
	 * Returns one font for every role, so menus, titles and messages share a single size.
	 */
	private static class FixedFontSet implements FontSet {
		private FontUIResource font;

		public FixedFontSet(FontUIResource font) {
			this.font = font;
		}
		@Override public FontUIResource getControlFont() { return font; }
		@Override public FontUIResource getMenuFont() { return font; }
		@Override public FontUIResource getTitleFont() { return font; }
		@Override public FontUIResource getWindowTitleFont() { return font; }
		@Override public FontUIResource getSmallFont() { return font; }
		@Override public FontUIResource getMessageFont() { return font; }
	}

}

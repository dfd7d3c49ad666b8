/*
 * Defines a Substance skin: steel-blue and metallic schemes for plain controls, ebony schemes for
 * title panes and headers, and desaturated steel blue for footer and general areas, painted with
 * classic painters and a faint brushed-metal decoration. All three bundles share the light-gray
 * disabled scheme. The two base schemes swap in a resolver that fixes derived colors such as
 * selection, lines and text background for a light theme.
 */
package com.cysalix.rflow.ui.base;

import java.awt.Color;

import org.pushingpixels.substance.api.ColorSchemeAssociationKind;
import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SchemeDerivedColorsResolver;
import org.pushingpixels.substance.api.SubstanceColorScheme;
import org.pushingpixels.substance.api.SubstanceColorSchemeBundle;
import org.pushingpixels.substance.api.SubstanceSkin;
import org.pushingpixels.substance.api.colorscheme.EbonyColorScheme;
import org.pushingpixels.substance.api.colorscheme.LightGrayColorScheme;
import org.pushingpixels.substance.api.colorscheme.MetallicColorScheme;
import org.pushingpixels.substance.api.colorscheme.SteelBlueColorScheme;
import org.pushingpixels.substance.api.painter.border.ClassicBorderPainter;
import org.pushingpixels.substance.api.painter.decoration.ArcDecorationPainter;
import org.pushingpixels.substance.api.painter.decoration.BrushedMetalDecorationPainter;
import org.pushingpixels.substance.api.painter.fill.ClassicFillPainter;
import org.pushingpixels.substance.api.painter.highlight.ClassicHighlightPainter;
import org.pushingpixels.substance.api.shaper.ClassicButtonShaper;
import org.pushingpixels.substance.internal.utils.SubstanceColorUtilities;

public class Skin extends SubstanceSkin {

	public Skin() {
		// Steel blue tinted 15% is the active scheme and also the highlight scheme in the default
		// and header bundles.
		SubstanceColorScheme active = new ActiveColorScheme().tint(0.15).named("Business Black Steel Active");
		SubstanceColorScheme enabled = new EnabledColorScheme().tint(0.05).named("Business Black Steel Enabled");
		SubstanceColorScheme disabled = new LightGrayColorScheme().tint(0.05).named("Business Black Steel Disabled");

		SubstanceColorSchemeBundle defaultSchemeBundle = new SubstanceColorSchemeBundle(active, enabled, disabled);
		// Highlight alpha rises with state: 0.6 on rollover, 0.8 when selected or armed, 0.95 on
		// rollover while selected.
		defaultSchemeBundle.registerHighlightColorScheme(active, 0.6f, ComponentState.ROLLOVER_UNSELECTED);
		defaultSchemeBundle.registerHighlightColorScheme(active, 0.8f, ComponentState.SELECTED);
		defaultSchemeBundle.registerHighlightColorScheme(active, 0.95f, ComponentState.ROLLOVER_SELECTED);
		defaultSchemeBundle.registerHighlightColorScheme(active, 0.8f, ComponentState.ARMED, ComponentState.ROLLOVER_ARMED);
		// NONE covers components outside any decoration area.
		registerDecorationAreaSchemeBundle(defaultSchemeBundle, DecorationAreaType.NONE);

		// The ebony background is shifted 30% toward black, so active title panes and headers are
		// darker than enabled ones.
		SubstanceColorScheme headerActive = new EbonyColorScheme().shiftBackground(Color.black, 0.3).tint(0.05).named("Business Black Steel Active Header");
		SubstanceColorScheme headerEnabled = new EbonyColorScheme().tint(0.05).named("Business Black Steel Enabled Header");

		SubstanceColorSchemeBundle activeHeaderSchemeBundle = new SubstanceColorSchemeBundle(headerActive, headerEnabled, disabled);
		// Disabled controls in headers use the enabled ebony scheme at half alpha rather than
		// light gray, keeping them dark on the dark header.
		activeHeaderSchemeBundle.registerColorScheme(headerEnabled, 0.5f, ComponentState.DISABLED_UNSELECTED, ComponentState.DISABLED_SELECTED);
		activeHeaderSchemeBundle.registerHighlightColorScheme(active, 0.6f, ComponentState.ROLLOVER_UNSELECTED);
		activeHeaderSchemeBundle.registerHighlightColorScheme(active, 0.8f, ComponentState.SELECTED);
		activeHeaderSchemeBundle.registerHighlightColorScheme(active, 0.95f, ComponentState.ROLLOVER_SELECTED);
		activeHeaderSchemeBundle.registerHighlightColorScheme(active, 0.8f, ComponentState.ARMED, ComponentState.ROLLOVER_ARMED);
		// headerActive is also passed as the background scheme for these three areas.
		registerDecorationAreaSchemeBundle(activeHeaderSchemeBundle, headerActive,
				DecorationAreaType.PRIMARY_TITLE_PANE,
				DecorationAreaType.SECONDARY_TITLE_PANE,
				DecorationAreaType.HEADER);

		// Both general schemes derive from active: shaded 10% and half desaturated for active,
		// tinted 30% and 70% desaturated for enabled.
		SubstanceColorScheme activeSC = active.shade(0.1).saturate(-0.5).named("Business Black Steel Active General");
		SubstanceColorScheme enabledSC = active.tint(0.3).saturate(-0.7).named("Business Black Steel Enabled General");

		SubstanceColorSchemeBundle activeSchemeBundle = new SubstanceColorSchemeBundle(activeSC, enabledSC, disabled);
		// Only disabled-unselected is registered here, at half alpha.
		activeSchemeBundle.registerColorScheme(disabled, 0.5f, ComponentState.DISABLED_UNSELECTED);
		registerDecorationAreaSchemeBundle(activeSchemeBundle, DecorationAreaType.FOOTER, DecorationAreaType.GENERAL);

		buttonShaper = new ClassicButtonShaper();
		fillPainter = new ClassicFillPainter();
		borderPainter = new ClassicBorderPainter();

		BrushedMetalDecorationPainter metalPainter = new BrushedMetalDecorationPainter();
		metalPainter.setBaseDecorationPainter(new ArcDecorationPainter());
		// Alpha 0.02 leaves the brushed-metal grain barely visible over the arc decoration.
		metalPainter.setTextureAlpha(0.02f);
		decorationPainter = metalPainter;
		highlightPainter = new ClassicHighlightPainter();

		// The NONE bundle exists because it was registered above; enabled borders there are drawn
		// from plain light gray instead of steel blue.
		SubstanceColorSchemeBundle noneBundle = colorSchemeBundleMap.get(DecorationAreaType.NONE);
		noneBundle.registerColorScheme(new LightGrayColorScheme(), ColorSchemeAssociationKind.BORDER, ComponentState.ENABLED);
	}

	@Override
	public String getDisplayName() {
		return "Rflow Skin";
	}

	/**
	 * Keeps the steel-blue colors and swaps in the shared resolver.
	 */
	private static class ActiveColorScheme extends SteelBlueColorScheme {
		public ActiveColorScheme() {
			this.derivedColorsResolver = DerivedColorResolverEx.INSTANCE;
		}
	}

	private static class EnabledColorScheme extends MetallicColorScheme {
		public EnabledColorScheme() {
			this.derivedColorsResolver = DerivedColorResolverEx.INSTANCE;
		}
	}

	private static class DerivedColorResolverEx implements SchemeDerivedColorsResolver {

		/**
		 * Stateless, so one shared instance serves both scheme subclasses.
		 */
		static final DerivedColorResolverEx INSTANCE = new DerivedColorResolverEx();

		@Override
		public boolean isDark() {
			// Always reports a light scheme.
			return false;
		}

		@Override
		public SchemeDerivedColorsResolver invert() {
			// Inverting returns the same resolver, so an inverted scheme keeps these rules.
			return this;
		}

		@Override
		public Color getWatermarkStampColor(SubstanceColorScheme colorScheme) {
			// The mid color at alpha 50 out of 255.
			return SubstanceColorUtilities.getAlphaColor(colorScheme.getMidColor(), 50);
		}

		@Override
		public Color getWatermarkLightColor(SubstanceColorScheme colorScheme) {
			return colorScheme.getLightColor();
		}

		@Override
		public Color getWatermarkDarkColor(SubstanceColorScheme colorScheme) {
			// The dark color at alpha 15 out of 255, fainter than the stamp color.
			return SubstanceColorUtilities.getAlphaColor(colorScheme.getDarkColor(), 15);
		}

		@Override
		public Color getLineColor(SubstanceColorScheme colorScheme) {
			// The line color is a 0.7 blend of the scheme's mid and dark colors.
			return SubstanceColorUtilities.getInterpolatedColor(colorScheme.getMidColor(), colorScheme.getDarkColor(), 0.7);
		}

		@Override
		public Color getSelectionForegroundColor(SubstanceColorScheme colorScheme) {
			// The ultra-dark color darkened twice gives near-black text on the extra-light
			// selection background.
			return colorScheme.getUltraDarkColor().darker().darker();
		}

		@Override
		public Color getSelectionBackgroundColor(SubstanceColorScheme colorScheme) {
			return colorScheme.getExtraLightColor();
		}

		@Override
		public Color getBackgroundFillColor(SubstanceColorScheme colorScheme) {
			return colorScheme.getExtraLightColor();
		}

		@Override
		public Color getFocusRingColor(SubstanceColorScheme colorScheme) {
			return colorScheme.getDarkColor();
		}

		@Override
		public Color getTextBackgroundFillColor(SubstanceColorScheme colorScheme) {
			// Text areas fill white whatever the scheme.
			return Color.WHITE;
		}
	}

}

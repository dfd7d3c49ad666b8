/*
 * Holds two user-adjustable UI options: font size and skin class name. The skin choice lists this
 * application's Skin first as "Default", then each skin Substance reports, with every label paired
 * to the class name stored as its value.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.IntKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.skin.SkinInfo;

public class SkinOptions extends ValueMap {

	/**
	 * Default 14; SubstanceUI.init puts 12, which fires the font update.
	 */
	public static final IntKey FONT_SIZE = new IntKey("font_size", 14);
	public static final ChoiceKey SKIN;

	static {
		Map<String, SkinInfo> skins = SubstanceLookAndFeel.getAllSkins();

		List<String> values = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		// Values and labels are filled in lockstep, so index i of each belongs to the same skin.
		values.add(Skin.class.getName());
		labels.add("Default");
		for (SkinInfo info : skins.values()) {
			labels.add(info.getDisplayName());
			values.add(info.getClassName());
		}
		SKIN = ChoiceKey.builder("skin", "Skin")
				.setValues(values.toArray(new String[0]))
				.setLabels(labels.toArray(new String[0]))
				.setDefaultValue(values.get(0))
				.build();
	}

	public SkinOptions() {
		registerKeys(new Key[]{FONT_SIZE, SKIN});
	}

}

/*
 * Stores the user's interface language under one LANGUAGE key whose default is "system".
 * initLocale loads it, makes it the JVM default Locale, and only then prepares the message bundle,
 * so messages use the chosen language. load reads the user YAML settings, and otherwise falls back
 * to the old properties file only when the default user folder is in use.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.PropertiesUtility;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocaleSettings extends ValueMap {

	private static final Logger LOGGER = Logger.getLogger(LocaleSettings.class
			.getName());

	public static final String LANG_SYSTEM = "system";

	public static final StrKey LANGUAGE = StrKey.builder("LANGUAGE", "")
			.setDefaultValue(LANG_SYSTEM).build();

	public LocaleSettings() {
		super();
		registerKeys(new Key[]{LANGUAGE});
	}

	/**
	 * If loading fails, the default Locale is left unchanged, but the message bundle is still
	 * prepared.
	 */
	public static void initLocale() {
		LocaleSettings localeSettings = new LocaleSettings();
		try {
			localeSettings.load();
			Locale.setDefault(localeSettings.getLocale());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to read locale from settings file.",
					e);
		}

		Messages.prepareResourceBundle();
	}

	/**
	 * Gives only a language, with no country; for example "ja" becomes new Locale("ja").
	 */
	public Locale getLocale() {
		String lang = getValue(LANGUAGE);
		if (lang.equals(LANG_SYSTEM)) {
			return Locale.getDefault();
		}
		return new Locale(lang);
	}

	/**
	 * When neither file applies, such as with a custom user folder that has no settings file,
	 * LANGUAGE keeps its default of "system".
	 */
	public void load() throws IOException {
		File userSettings = UserFolder.getUserSettings();
		if (userSettings.exists()) {
			// User settings file exists.
			loadFromYaml(userSettings);
		} else if (userSettings.equals(UserFolder.getDefaultUserSettings())) {
			// When the default user folder is used, load the language
			// from the old settings file.

			File oldUserSettings = UserFolder.getOldUserSettings();
			if (oldUserSettings.exists()) {
				OldSettings oldSettings = OldSettings.defaultSetting();
				PropertiesUtility.load(oldSettings, oldUserSettings);

				this.putValue(LANGUAGE,
						(String) oldSettings.getProperty(OldSettings.Key.LANGUAGE));
			}
		}
	}

}

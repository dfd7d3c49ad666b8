/*
 * Looks up UI strings by key in one resource bundle that is loaded when the class is first used. A
 * missing key comes back as the key between exclamation marks, for example !Action.remove!,
 * instead of throwing. format fills MessageFormat placeholders in the found text.
 */
package com.cysalix.rflow.resource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.cysalix.rflow.resource.messages"; //$NON-NLS-1$

	/** The languages that have a bundle; the base bundle is English. */
	private static final Locale[] LOCALES = { Locale.ENGLISH };

	private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static final String DOT = "...";

	private Messages() {
	}

	public static void prepareResourceBundle() {
		// Reloads only when the loaded bundle's locale differs from the current default, so a
		// changed default locale is picked up on the next call.
		if (!RESOURCE_BUNDLE.getLocale().equals(Locale.getDefault())) {
			RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
		}
	}

	public static Locale[] getLocales() {
		return LOCALES;
	}

	public static boolean containsKey(String key) {
		return RESOURCE_BUNDLE.containsKey(key);
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getStringWithDots(String key) {
		return getString(key) + DOT;
	}

	public static String format(String key, Object... arguments) {
		return MessageFormat.format(getString(key), arguments);
	}

}

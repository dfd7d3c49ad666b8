/*
 * Looks up user-facing strings in a static resource bundle. prepareResourceBundle reloads it for
 * the default locale when the two locales differ, and getString never throws for a missing key.
 */
package com.cysalix.rcommons.resource;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.cysalix.rcommons.resource.messages"; //$NON-NLS-1$

	private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static final String DOT = "...";
	
	private Messages() {
	}
	
	public static void prepareResourceBundle() {
		if( !RESOURCE_BUNDLE.getLocale().equals(Locale.getDefault())) {
			RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
		}
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back visibly wrapped, so "foo" yields "!foo!" instead of an
			// exception.
			return '!' + key + '!';
		}
	}

}

// Stand-in for the maker's localisation library.
package com.velrevia.lib.java.locale.resourcebundles;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractLocalisedMessageProvider {
	private final String bundleName;

	protected AbstractLocalisedMessageProvider(String bundleName) {
		this.bundleName = bundleName;
	}

	protected String getString_(String key) {
		return getString_(key, Locale.getDefault());
	}

	protected String getString_(String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(bundleName, locale, getClass().getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}

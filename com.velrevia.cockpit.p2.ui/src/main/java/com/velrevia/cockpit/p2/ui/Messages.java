/*
 * Gives static access to localised strings from the com.velrevia.cockpit.p2.ui.messages bundle
 * through one eagerly created private instance; the Locale overload passes the locale through to
 * the provider.
 */
package com.velrevia.cockpit.p2.ui;

import com.velrevia.lib.java.locale.resourcebundles.AbstractLocalisedMessageProvider;

import java.util.Locale;

public class Messages extends AbstractLocalisedMessageProvider {
	private static final String BUNDLE_NAME = "com.velrevia.cockpit.p2.ui.messages";

	private static final Messages singleton = new Messages();

	private Messages() {
		super(BUNDLE_NAME);
	}

	public static String getString(final String key) {
		return singleton.getString_(key);
	}

	public static String getString(final String key, final Locale locale) {
		return singleton.getString_(key, locale);
	}

}

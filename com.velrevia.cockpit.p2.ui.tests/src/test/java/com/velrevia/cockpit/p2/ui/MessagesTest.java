/*
 * Checks that Messages reads the plugin's own texts; even with Locale.ENGLISH the expected title
 * is German.
 */
package com.velrevia.cockpit.p2.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class MessagesTest {
	@Test
	void textsComeFromThePluginsOwnMessages() {
		assertEquals("Updates nicht möglich", Messages.getString("UnrestrictedUpdatesImpossibleDialog_title"));
		assertEquals("Eigene Kopie der Installation anlegen", Messages.getString("CreateInstallationForkDialog_title", Locale.ENGLISH));
	}
}

/*
 * Tests that the provider serves the GCM cipher under its own name, finds its crypto library and
 * switches FIPS mode. The provider is installed once before all tests.
 */
package com.welrevik.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WelrevikProviderTest {

	@BeforeAll
	static void register() {
		Security.addProvider(new WelrevikProvider());
	}

	@Test
	void registersTheGcmCipherFromTheMappings() throws Exception {
		assertEquals("Welrevik", Cipher.getInstance("AES/GCM/NoPadding", "Welrevik").getProvider().getName());
	}

	@Test
	void findsTheCryptoLibrary() {
		assertTrue(WelrevikProvider.hasCryptoLib());
	}

	@Test
	void setsFipsModeOffAndRefusesItWithoutAFipsModule() {
		// Switching FIPS mode off must succeed. Switching it on is expected to throw
		// SecurityException when no FIPS module is present.
		WelrevikProvider.setFipsMode(false);
		assertThrows(SecurityException.class, () -> WelrevikProvider.setFipsMode(true));
	}
}

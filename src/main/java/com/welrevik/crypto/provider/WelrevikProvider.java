/*
 * Registers a JCA provider whose service entries are loaded from a properties resource when it is
 * built. It also has static helpers that report whether the native crypto library loaded and that
 * switch the library's FIPS mode.
 */
package com.welrevik.crypto.provider;

import com.welrevik.commons.utility.ResourceUtil;
import com.welrevik.jna.crypto.WelrevikCryptoLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.ProviderException;
import java.util.Properties;

/**
 * This class is the service provider class for this provider.
 *
 */
public final class WelrevikProvider extends Provider {

	private static final long serialVersionUID = -6626064091281624942L;
	private static final int OPEN_SSL_FIPS_MODE_ENABLE = 1;
	private static final int OPEN_SSL_FIPS_MODE_DISABLE = 0;
	private static final int OPEN_SSL_FIPS_MODE_SET_FAILED = 0;

	public WelrevikProvider() {

		super("Welrevik", 1.0, WelrevikProviderConstants.PROVIDER_INFO);

		// Reads the resource with privileges and copies each key and value pair into this provider
		// as a service entry. A read failure becomes a ProviderException, so construction fails.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            try (InputStream cipherEngineMappingsStream = ResourceUtil
                         .getResourceAsStream(getClass(), WelrevikProviderConstants.CIPHER_ENGINE_MAPPINGS_FILE)){

                Properties cipherEngineMappings = new Properties();
                cipherEngineMappings.load(cipherEngineMappingsStream);
                cipherEngineMappings.forEach((Object typeNameMapping,
                                              Object engineNameMapping) -> WelrevikProvider.this.put(typeNameMapping, engineNameMapping));
            } catch (IOException e) {
                throw new ProviderException(e);
            }
            return null;
                });
	}
	
	public final static boolean hasCryptoLib() {
		boolean hasCryptoLib= false;
		// Any Throwable, including linkage errors from loading the native library, gives false.
		try {
			hasCryptoLib= WelrevikCryptoLibrary.JNA_NATIVE_LIB != null;
		} catch (Throwable e) {}
		return hasCryptoLib;
	}

	public final static void setFipsMode(boolean fipsMode) {
		// Maps true to 1 and false to 0 for the native call. A native result of 0 means failure
		// and is raised as a SecurityException.
		int fipsModeCode = fipsMode ? OPEN_SSL_FIPS_MODE_ENABLE : OPEN_SSL_FIPS_MODE_DISABLE;
		int fipsResult= WelrevikCryptoLibrary.FIPS_mode_set(fipsModeCode);
		if (fipsResult == OPEN_SSL_FIPS_MODE_SET_FAILED) {
			throw new SecurityException("setting the FIPS mode of operation failed");
		}
	}

}

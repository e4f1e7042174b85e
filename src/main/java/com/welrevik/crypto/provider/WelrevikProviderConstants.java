/*
 * Constants shared by the provider: its description, the mapping resource name, the only accepted
 * padding name, and the AES key lengths in bytes.
 */
package com.welrevik.crypto.provider;

import com.welrevik.commons.FundamentalConstants;

import java.util.Arrays;
import java.util.List;

interface WelrevikProviderConstants extends FundamentalConstants {
	String PROVIDER_INFO = "Acme Provider (implements AES/GCM)";
	String CIPHER_ENGINE_MAPPINGS_FILE= "cipher-engine-mappings.properties";
	String PADDING= "NOPADDING";
	List<Integer> AES_KEYSIZES= Arrays.asList(16,24,32);
}

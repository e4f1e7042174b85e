/*
 * Stand-in for the native library welrevik-crypto, which can't be had. It is linked against
 * OpenSSL 3's libcrypto, which supplies every EVP_* function that WelrevikCryptoLibrary binds.
 * OpenSSL 3 has no FIPS_mode_set, so this file writes that one function on OpenSSL 3's own API.
 */
#include <openssl/evp.h>
#include <openssl/provider.h>

int FIPS_mode_set(int onoff)
{
	if (onoff) {
		/* keeps the default provider as fallback, so a failed load leaves the library usable */
		if (OSSL_PROVIDER_try_load(NULL, "fips", 1) == NULL)
			return 0;
		return EVP_default_properties_enable_fips(NULL, 1);
	}
	return EVP_default_properties_enable_fips(NULL, 0);
}

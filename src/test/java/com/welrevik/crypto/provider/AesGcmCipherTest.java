/*
 * Checks the Welrevik AES/GCM/NoPadding cipher against the JDK's SunJCE provider. The cipher
 * helpers take a provider name, so both providers get the same key, IV and AAD, and their outputs
 * are compared byte for byte. The provider is registered once before all tests, because lookup by
 * provider name needs it installed. The tests also cover offsets, a 96-bit tag, tampering,
 * rejected setups and reported sizes.
 */
package com.welrevik.crypto.provider;

import static java.nio.charset.StandardCharsets.UTF_8;
import static javax.crypto.Cipher.DECRYPT_MODE;
import static javax.crypto.Cipher.ENCRYPT_MODE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AesGcmCipherTest {

	private static final byte[] AAD= "header".getBytes(UTF_8);
	private static final byte[] TEXT= "attack at dawn".getBytes(UTF_8);

	@BeforeAll
	static void register() {
		Security.addProvider(new WelrevikProvider());
	}

	/**
	 * Builds a repeatable array in which byte i is i*7 plus the length, truncated to a byte. For
	 * length 12, bytes start 12, 19, 26, so different lengths give different keys and IVs.
	 */
	private static byte[] bytes(int length) {
		byte[] bytes= new byte[length];
		for (int i= 0; i < length; i++) {
			bytes[i]= (byte) (i * 7 + length);
		}
		return bytes;
	}

	/**
	 * Shifts a copy right by three zero bytes, so calls at offset 3 show whether the cipher
	 * honours offsets; a 14-byte text becomes 17 bytes.
	 */
	private static byte[] afterThreeBytes(byte[] bytes) {
		byte[] padded= new byte[bytes.length + 3];
		System.arraycopy(bytes, 0, padded, 3, bytes.length);
		return padded;
	}

	private static Cipher cipher(String provider, int mode, byte[] key, GCMParameterSpec spec) throws GeneralSecurityException {
		Cipher cipher= Cipher.getInstance("AES/GCM/NoPadding", provider);
		cipher.init(mode, new SecretKeySpec(key, "AES"), spec);
		return cipher;
	}

	/**
	 * The AAD goes in straight after init, because GCM needs all AAD before any text.
	 */
	private static Cipher cipher(String provider, int mode, byte[] key, byte[] iv, byte[] aad) throws GeneralSecurityException {
		Cipher cipher= cipher(provider, mode, key, new GCMParameterSpec(128, iv));
		cipher.updateAAD(aad);
		return cipher;
	}

	@Test
	void encryptsAsSunJceForEachKeySizeAndIvLength() throws Exception {
		// The pairs cover 16-, 24- and 32-byte keys with 12-, 16- and 7-byte IVs. IVs other than
		// 12 bytes take GCM's hashed path to the initial counter.
		int[][] keyAndIvLengths= {{16, 12}, {24, 16}, {32, 7}};
		for (int[] lengths : keyAndIvLengths) {
			byte[] key= bytes(lengths[0]);
			byte[] iv= bytes(lengths[1]);
			byte[] expected= cipher("SunJCE", ENCRYPT_MODE, key, iv, AAD).doFinal(TEXT);
			assertArrayEquals(expected, cipher("Welrevik", ENCRYPT_MODE, key, iv, AAD).doFinal(TEXT));
		}
	}

	@Test
	void decryptsSunJceCiphertextInOneOrTwoSteps() throws Exception {
		byte[] key= bytes(32);
		byte[] iv= bytes(12);
		byte[] ciphertext= cipher("SunJCE", ENCRYPT_MODE, key, iv, AAD).doFinal(TEXT);
		assertArrayEquals(TEXT, cipher("Welrevik", DECRYPT_MODE, key, iv, AAD).doFinal(ciphertext));
		Cipher twoSteps= cipher("Welrevik", DECRYPT_MODE, key, iv, AAD);
		// Here update returns the whole plaintext and the final call returns nothing. Passing the
		// same ciphertext again after that is expected to throw IllegalArgumentException.
		assertArrayEquals(TEXT, twoSteps.update(ciphertext));
		assertArrayEquals(new byte[0], twoSteps.doFinal());
		assertThrows(IllegalArgumentException.class, () -> twoSteps.doFinal(ciphertext));
	}

	@Test
	void worksAtOffsetsAndWithA96BitTag() throws Exception {
		byte[] key= bytes(16);
		GCMParameterSpec spec= new GCMParameterSpec(128, bytes(12));
		byte[] ciphertext= cipher("SunJCE", ENCRYPT_MODE, key, spec.getIV(), AAD).doFinal(TEXT);
		Cipher encrypt= cipher("Welrevik", ENCRYPT_MODE, key, spec);
		encrypt.updateAAD(afterThreeBytes(AAD), 3, AAD.length);
		byte[] output= new byte[ciphertext.length + 3];
		// Input and output both start at offset 3. The count must be 14 text bytes plus 16 tag
		// bytes, 30, and the three leading output bytes stay zero.
		assertEquals(ciphertext.length, encrypt.doFinal(afterThreeBytes(TEXT), 3, TEXT.length, output, 3));
		assertArrayEquals(afterThreeBytes(ciphertext), output);
		Cipher decrypt= cipher("Welrevik", DECRYPT_MODE, key, spec);
		decrypt.updateAAD(afterThreeBytes(AAD), 3, AAD.length);
		assertArrayEquals(TEXT, decrypt.doFinal(output, 3, ciphertext.length));
		// A 96-bit tag appends 12 bytes instead of 16, so the 14-byte text becomes 26 bytes.
		GCMParameterSpec shortTag= new GCMParameterSpec(96, spec.getIV());
		byte[] shortTagCiphertext= cipher("SunJCE", ENCRYPT_MODE, key, shortTag).doFinal(TEXT);
		assertArrayEquals(shortTagCiphertext, cipher("Welrevik", ENCRYPT_MODE, key, shortTag).doFinal(TEXT));
		assertArrayEquals(TEXT, cipher("Welrevik", DECRYPT_MODE, key, shortTag).doFinal(shortTagCiphertext));
	}

	@Test
	void rejectsTamperedCiphertextTagAadAndShortInput() throws Exception {
		byte[] key= bytes(16);
		byte[] iv= bytes(12);
		byte[] ciphertext= cipher("SunJCE", ENCRYPT_MODE, key, iv, AAD).doFinal(TEXT);
		byte[] badCiphertext= ciphertext.clone();
		badCiphertext[0]^= 1;
		byte[] badTag= ciphertext.clone();
		badTag[badTag.length - 1]^= 1;
		// The five-byte input is shorter than the tag, yet it must fail as a bad tag like the
		// flipped ciphertext and tag bytes.
		for (byte[] input : new byte[][] {badCiphertext, badTag, new byte[5]}) {
			Cipher decrypt= cipher("Welrevik", DECRYPT_MODE, key, iv, AAD);
			assertThrows(AEADBadTagException.class, () -> decrypt.doFinal(input));
		}
		// Unchanged ciphertext with other AAD must fail, because the tag also covers the AAD.
		Cipher wrongAad= cipher("Welrevik", DECRYPT_MODE, key, iv, "other".getBytes(UTF_8));
		assertThrows(AEADBadTagException.class, () -> wrongAad.doFinal(ciphertext));
	}

	@Test
	void rejectsBadKeyPaddingModeAndParameters() throws Exception {
		Cipher cipher= Cipher.getInstance("AES/GCM/NoPadding", "Welrevik");
		GCMParameterSpec spec= new GCMParameterSpec(128, bytes(12));
		// Ten bytes is not an AES key length of 16, 24 or 32.
		assertThrows(InvalidKeyException.class, () -> cipher.init(ENCRYPT_MODE, new SecretKeySpec(bytes(10), "AES"), spec));
		assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("AES/GCM/PKCS5Padding", "Welrevik"));
		assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("AES/CBC/NoPadding", "Welrevik"));
		assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("AES/GCMX/NoPadding", "Welrevik"));
		SecretKeySpec key= new SecretKeySpec(bytes(16), "AES");
		// Init without parameters must throw UnsupportedOperationException, and an IvParameterSpec
		// is refused as the wrong parameter type.
		assertThrows(UnsupportedOperationException.class, () -> cipher.init(ENCRYPT_MODE, key));
		assertThrows(InvalidAlgorithmParameterException.class, () -> cipher.init(ENCRYPT_MODE, key, new IvParameterSpec(bytes(16))));
		Cipher encrypt= cipher("Welrevik", ENCRYPT_MODE, bytes(16), bytes(12), AAD);
		// Encrypting 14 bytes, update needs 14 bytes of room and doFinal needs 30, so an output of
		// the text length lacks room for the tag.
		assertThrows(ShortBufferException.class, () -> encrypt.update(TEXT, 0, TEXT.length, new byte[TEXT.length - 1], 0));
		assertThrows(ShortBufferException.class, () -> encrypt.doFinal(TEXT, 0, TEXT.length, new byte[TEXT.length], 0));
	}

	@Test
	void reportsSizesIvBlockSizeAndParametersOnceInitialised() throws Exception {
		byte[] key= bytes(16);
		byte[] iv= bytes(12);
		Cipher encrypt= cipher("Welrevik", ENCRYPT_MODE, key, iv, AAD);
		// For 100 input bytes, encryption reports 100 + 16 = 116 and decryption 100 - 16 = 84.
		assertEquals(116, encrypt.getOutputSize(100));
		assertEquals(84, cipher("Welrevik", DECRYPT_MODE, key, iv, AAD).getOutputSize(100));
		assertArrayEquals(iv, encrypt.getIV());
		assertEquals(16, encrypt.getBlockSize());
		GCMParameterSpec parameters= encrypt.getParameters().getParameterSpec(GCMParameterSpec.class);
		assertArrayEquals(iv, parameters.getIV());
		assertEquals(128, parameters.getTLen());
	}
}

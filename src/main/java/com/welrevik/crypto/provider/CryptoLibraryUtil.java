/*
 * Static helpers that each call the native EVP functions for AES-GCM. Each one first checks its
 * references and throws IllegalArgumentException wrapping a NullPointerException if any is null.
 * The helpers that depend on the mode switch between encrypt and decrypt calls, and throw the same
 * exception type for any other mode. initContext makes a context that the other helpers then use,
 * and cleanupContext frees it. The native int results are returned unchecked to the caller.
 */
package com.welrevik.crypto.provider;

import com.welrevik.commons.FundamentalConstants;
import com.welrevik.jna.crypto.WelrevikCryptoLibrary;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;

interface CryptoLibraryUtil extends FundamentalConstants {
	
	String INVALID_CIPHER_MODE_MESSAGE= "Invalid cipher mode: ";

	/**
	 * Chooses the GCM cipher by key length in bytes: 16, 24 and 32 give 128-, 192- and 256-bit
	 * AES. Any other length fails with its bit count, so 20 bytes reports 160.
	 */
	static PointerByReference cipherForKeyLength(int keyLength) throws InvalidKeyException{
		PointerByReference cipher;
		switch(keyLength){
			case 16:
                cipher= WelrevikCryptoLibrary.EVP_aes_128_gcm();
                break;
            case 24:
                cipher= WelrevikCryptoLibrary.EVP_aes_192_gcm();
                break;
            case 32:
                cipher= WelrevikCryptoLibrary.EVP_aes_256_gcm();
                break;
            default:
                throw new InvalidKeyException("Invalid key size: "+keyLength*8);
			
		}
		return cipher;
	}
    
    static WelrevikCryptoLibrary.EVP_CIPHER_CTX initContext(int opMode, byte[] key, byte[] iv) throws InvalidKeyException{
		if(key != null && iv != null){
			// The cipher is chosen before the context is created, so a bad key length throws
			// before anything native is allocated.
			PointerByReference cipher= cipherForKeyLength(key.length);
			WelrevikCryptoLibrary.EVP_CIPHER_CTX ctx= WelrevikCryptoLibrary.EVP_CIPHER_CTX_new();
			
			switch (opMode) {
			case Cipher.ENCRYPT_MODE:
				// The first init sets only the cipher, so the IV length can be set before the key
				// and IV are given.
				WelrevikCryptoLibrary.EVP_EncryptInit_ex(ctx, cipher, null, null, null);
				// GCM needs the IV length set before the IV is supplied, so IVs of non-default
				// length are used in full.
				WelrevikCryptoLibrary.EVP_CIPHER_CTX_ctrl(ctx, WelrevikCryptoLibrary.EVP_CTRL_GCM_SET_IVLEN, iv.length, null);
				// The second init, with no cipher, keeps the one already set and supplies the key
				// and IV.
				WelrevikCryptoLibrary.EVP_EncryptInit_ex(ctx, null, null, key, iv);
				break;
			case Cipher.DECRYPT_MODE:
				WelrevikCryptoLibrary.EVP_DecryptInit_ex(ctx, cipher, null, null, null);
				WelrevikCryptoLibrary.EVP_CIPHER_CTX_ctrl(ctx, WelrevikCryptoLibrary.EVP_CTRL_GCM_SET_IVLEN, iv.length, null);
				WelrevikCryptoLibrary.EVP_DecryptInit_ex(ctx, null, null, key, iv);
				break;
			default:
				throw new IllegalArgumentException(INVALID_CIPHER_MODE_MESSAGE + opMode);
			}
			return ctx;
		}else{
			throw new IllegalArgumentException(new NullPointerException());
		}
	}
	
    static int updateAad(int opMode, WelrevikCryptoLibrary.EVP_CIPHER_CTX context, byte[] aad, int aadLength){
    	if(context != null && aad != null){
			// Receives the count of AAD bytes taken; it is not returned.
			IntBuffer aadOutLength= IntBuffer.allocate(1);
			int result;
			switch (opMode) {
			case Cipher.ENCRYPT_MODE:
				// A null output pointer makes the native update treat the input as AAD, not
				// plaintext.
				result= WelrevikCryptoLibrary.EVP_EncryptUpdate(context, null, aadOutLength, aad, aadLength);
				break;
			case Cipher.DECRYPT_MODE:
				result= WelrevikCryptoLibrary.EVP_DecryptUpdate(context, null, aadOutLength, aad, aadLength);
				break;
			default:
				throw new IllegalArgumentException(INVALID_CIPHER_MODE_MESSAGE + opMode);
			}
			return result;
    	}else{
			throw new IllegalArgumentException(new NullPointerException());
		}
    }
    
    static int update(int opMode, WelrevikCryptoLibrary.EVP_CIPHER_CTX context, ByteBuffer out, IntBuffer outLength, byte[] in, int inLength){
    	if(context != null && out != null && outLength != null && in != null){
			int result;
			switch (opMode) {
			case Cipher.ENCRYPT_MODE:
				result= WelrevikCryptoLibrary.EVP_EncryptUpdate(context, out, outLength, in, inLength);
				break;
			case Cipher.DECRYPT_MODE:
				result= WelrevikCryptoLibrary.EVP_DecryptUpdate(context, out, outLength, in, inLength);
				break;
			default:
				throw new IllegalArgumentException(INVALID_CIPHER_MODE_MESSAGE + opMode);
			}
			return result;
    	}else{
			throw new IllegalArgumentException(new NullPointerException());
		}
    }
    
    static int doFinal(int opMode, WelrevikCryptoLibrary.EVP_CIPHER_CTX context, ByteBuffer out, IntBuffer outLength){
    	if(context != null && out != null && outLength != null){
			int result;
			switch (opMode) {
			case Cipher.ENCRYPT_MODE:
				result= WelrevikCryptoLibrary.EVP_EncryptFinal_ex(context, out, outLength);
				break;
			case Cipher.DECRYPT_MODE:
				result= WelrevikCryptoLibrary.EVP_DecryptFinal_ex(context, out, outLength);
				break;
			default:
				throw new IllegalArgumentException(INVALID_CIPHER_MODE_MESSAGE + opMode);
			}
			return result;
    	}else{
			throw new IllegalArgumentException(new NullPointerException());
		}
    }
    
    static byte[] getTag(WelrevikCryptoLibrary.EVP_CIPHER_CTX context){
    	if(context != null){
			// Native scratch memory sized to the library's fixed tag length. The control call
			// fills it with the context's current tag.
			Pointer tagPointer= new Memory(WelrevikCryptoLibrary.EVP_GCM_TLS_TAG_LEN);
			WelrevikCryptoLibrary.EVP_CIPHER_CTX_ctrl(context, WelrevikCryptoLibrary.EVP_CTRL_GCM_GET_TAG, WelrevikCryptoLibrary.EVP_GCM_TLS_TAG_LEN, tagPointer);
			return tagPointer.getByteArray(0L, WelrevikCryptoLibrary.EVP_GCM_TLS_TAG_LEN);
    	}else{
			throw new IllegalArgumentException(new NullPointerException());
		}
    }
    
    static int setTag(WelrevikCryptoLibrary.EVP_CIPHER_CTX context, byte[] tag){
    	if(context != null){
			Pointer tagPointer= new Memory(WelrevikCryptoLibrary.EVP_GCM_TLS_TAG_LEN);
			// Copies the whole tag, at most 16 bytes, into native memory.
			tagPointer.write(0L, tag, 0, tag.length);
			// The length passed is the tag's own length, so a tag shorter than the buffer is set
			// at that length.
			return WelrevikCryptoLibrary.EVP_CIPHER_CTX_ctrl(context, WelrevikCryptoLibrary.EVP_CTRL_GCM_SET_TAG, tag.length, tagPointer);
    	}else{
			throw new IllegalArgumentException(new NullPointerException());
		}
    }
    
    static void cleanupContext(WelrevikCryptoLibrary.EVP_CIPHER_CTX context){
    	if(context != null){
			// The context pointer is invalid after this; CryptoLibraryContext clears its reference
			// so it is not freed twice.
			WelrevikCryptoLibrary.EVP_CIPHER_CTX_free(context);
    	}else{
			throw new IllegalArgumentException(new NullPointerException());
		}
    }
}

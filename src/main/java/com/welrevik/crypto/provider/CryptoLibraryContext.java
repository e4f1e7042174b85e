/*
 * Wraps one native EVP cipher context together with the Cipher mode it was opened for. Each
 * operation passes that mode to CryptoLibraryUtil, which picks the encrypt or decrypt native call.
 */
package com.welrevik.crypto.provider;

import com.welrevik.jna.crypto.WelrevikCryptoLibrary;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;

/**
 * Owns one native EVP cipher context and the mode it was made for. close frees it, and a second
 * close does nothing; a use after close fails with IllegalArgumentException.
 */
final class CryptoLibraryContext {
	
	/**
	 * Native decrypt final returns 1 when the tag matched.
	 */
	private final static int OPEN_SSL_DECRYPT_SUCCESS_RETURN = 1;
	/**
	 * Fixed at construction; it decides which native functions every later call uses.
	 */
	private final int opMode;
    private WelrevikCryptoLibrary.EVP_CIPHER_CTX context;
    
	CryptoLibraryContext(int opMode, byte[] key, byte[] iv) throws InvalidKeyException{
		this.opMode= opMode;
		this.context= CryptoLibraryUtil.initContext(opMode, key, iv);
	}
	
	boolean isForEncryption() {
		return opMode == Cipher.ENCRYPT_MODE;
	}
	
	boolean isForDecryption() {
		return opMode == Cipher.DECRYPT_MODE;
	}

	int updateAad(byte[] aad, int aadLength){
		return CryptoLibraryUtil.updateAad(opMode, context, aad, aadLength);
	}
	
	int update(ByteBuffer out, IntBuffer outLength, byte[] in, int inLength){
		return CryptoLibraryUtil.update(opMode, context, out, outLength, in, inLength);
	}

	int doFinal(ByteBuffer out, IntBuffer outLength){
		return CryptoLibraryUtil.doFinal(opMode, context, out, outLength);
	}
	
	byte[] getTag(){
		return CryptoLibraryUtil.getTag(context);
	}
	
	/**
	 * The expected tag has to be set before decrypt final, which then checks it. GCM final returns
	 * no plaintext, so an empty buffer is enough.
	 */
	boolean verifyTag(byte[] tag){
		ByteBuffer ptBuffer= ByteBuffer.allocate(0);
		IntBuffer ptLen= IntBuffer.allocate(1);
		CryptoLibraryUtil.setTag(context, tag);
		int decryptResult= WelrevikCryptoLibrary.EVP_DecryptFinal_ex(context, ptBuffer, ptLen);
		return decryptResult == OPEN_SSL_DECRYPT_SUCCESS_RETURN;
	}
	
	void close(){
		if(context != null){
			CryptoLibraryUtil.cleanupContext(context);
			context= null;
		}
	}
    
}

/*
 * Implements AES-GCM for the JCE by passing each Cipher call to a CryptoLibraryContext, which
 * calls the native EVP helpers in CryptoLibraryUtil. An init reads the IV and tag length from a
 * GCMParameterSpec and opens a context. After that, AAD is fed first, then any number of updates,
 * then one doFinal. When decrypting, the last tagLength bytes of an update input of at least that
 * length are kept in savedTag rather than decrypted, and doFinal hands them to the context to
 * check. The context, tag length and IV are state shared across these calls, so update, doFinal
 * and the output-size query all need a prior init.
 */
package com.welrevik.crypto.provider;

import com.welrevik.commons.crypto.CryptoConstants;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCE cipher SPI for AES-GCM that runs on a native OpenSSL EVP context. Each init frees the one
 * before and creates a fresh context, and engineDoFinal frees it, so the cipher must be initialised
 * again before it is reused.
 */
abstract class AesGcmCipher extends CipherSpi implements CryptoConstants {

	private static final Logger LOG= LoggerFactory.getLogger(AesGcmCipher.class);		

	/**
	 * Required key length in bytes, or -1 to skip the length check, as General does.
	 */
	private final int fixedKeySize;
	/**
	 * GCM tag length in bytes, taken from the spec's bit length divided by 8, so 128 bits gives
	 * 16.
	 */
	private int tagLength;
	private CryptoLibraryContext cryptoContext;
	/**
	 * Copy of the IV from the last init, used for getIV and getParameters.
	 */
	private byte[] savedIv;
	/**
	 * Tag bytes cut from decryption input. Every init and every doFinal clears it, so a tag from
	 * one message never reaches the next.
	 */
	private byte[] savedTag;

	protected AesGcmCipher(int keySize){
		this.fixedKeySize= keySize;
	}

	public final static class General extends AesGcmCipher {
		public General() {
			super(-1);
		}
	}

	protected void checkKeySize(Key key) throws InvalidKeyException {
		// The length is compared in bytes and reported in bits, so a fixedKeySize of 16 gives "The
		// key must be 128 bits".
		if (fixedKeySize != -1) {
			if (key == null) {
				throw new InvalidKeyException("The key must not be null");
			}

			byte[] value = key.getEncoded();

			if (value == null) {
				throw new InvalidKeyException("Key encoding must not be null");
			} else if (value.length != fixedKeySize) {
				throw new InvalidKeyException("The key must be " + fixedKeySize
						* 8 + " bits");
			}
		}
	}

	/**
	 * Accepts a length only if it equals an entry of AES_KEYSIZES: 16, 24 or 32 bytes.
	 */
	static final boolean isKeySizeValid(int len) {
		for (int element : WelrevikProviderConstants.AES_KEYSIZES) {
			if (len == element) {
				return true;
			}
		}
		return false;
	}

	// currently only supports GCM
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode == null)
			throw new NoSuchAlgorithmException("null mode");
		// Locale.ENGLISH keeps the upper-casing the same under any default locale, so "gcm" always
		// becomes "GCM".
		String modeUpperCase = mode.toUpperCase(Locale.ENGLISH);
		if (!(modeUpperCase.equals("GCM")))
			throw new NoSuchAlgorithmException("Cipher mode: " + mode
					+ " not implemented");
	}

	@Override
	protected void engineSetPadding(String paddingScheme)
			throws NoSuchPaddingException {
		if (paddingScheme == null)
			throw new NoSuchPaddingException("null padding");
		// Only the single padding name in the constants is accepted, in any letter case.
		if (!(WelrevikProviderConstants.PADDING.equalsIgnoreCase(paddingScheme)))
			throw new NoSuchPaddingException("Padding: " + paddingScheme
					+ " not implemented");
	}

	@Override
	protected int engineGetBlockSize() {
		// AES works on 16-byte blocks whatever the key length.
		return 16;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// GCM output matches input length except for the tag. With a 16-byte tag, encrypting 100
		// bytes gives 116, and decrypting 116 gives 100.
		int outputSize = inputLen;
		if (cryptoContext.isForEncryption()) {
			outputSize += tagLength;
		} else {
			outputSize -= tagLength;
		}
		return outputSize;
	}

	@Override
	protected byte[] engineGetIV() {
		return this.savedIv;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		try {
			AlgorithmParameters parameters= AlgorithmParameters.getInstance("GCM");
			// tagLength is stored in bytes, so it is multiplied back to bits for the spec.
			parameters.init(new GCMParameterSpec(tagLength * 8, savedIv));
			return parameters;
		} catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
			throw new ProviderException(e);
	    }
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		LOG.trace("opmode: {} key: {} random: {}", opmode, key, random);
        throw new UnsupportedOperationException("Please report this use-case to Acme. Please contact support@acme.example");
	}

	private void doInit(int opMode, Key key, GCMParameterSpec spec) throws InvalidKeyException {
		checkKeySize(key);
		byte[] keyBytes = key.getEncoded();
		byte[] ivBytes= spec.getIV();
		// The IV is cloned, so later changes to the caller's spec don't alter what getIV reports.
		savedIv= ivBytes.clone();
		savedTag= null;
		tagLength= spec.getTLen() / 8;
		LOG.trace("opMode: {} ivBytes: {} tagLength: {}", 
				opMode, ivBytes, tagLength);
		
		// Frees the previous native context before replacing it, so a reinit doesn't leave it
		// allocated.
		if(cryptoContext != null){
			cryptoContext.close();
		}
		cryptoContext = new CryptoLibraryContext(opMode, keyBytes, ivBytes);
	}

	@Override
	protected void  engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		LOG.trace("opmode: {} key: {} params: {} random: {}", opmode, key, params, random);
		checkKeySize(key);
		// Only a GCMParameterSpec is accepted; any other spec, or null, ends in
		// InvalidAlgorithmParameterException.
		if(params instanceof GCMParameterSpec paramSpec) {
				doInit(opmode, key, paramSpec);
				return;
		}
		throw new InvalidAlgorithmParameterException("bad algorithm params");
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
	InvalidAlgorithmParameterException {
		LOG.trace("opmode: {} key: {} params: {} random: {}", opmode, key, params, random);
		try {
			// Extracts the GCM spec and sends it down the same path as a direct spec. A failed
			// extraction becomes InvalidAlgorithmParameterException with the cause kept.
			GCMParameterSpec paramSpec = params.getParameterSpec(GCMParameterSpec.class);
			doInit(opmode, key, paramSpec);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException("bad algorithm params", e);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		LOG.trace("input: {} inputOffset: {} inputLen: {}", input, inputOffset, inputLen);
		byte[] output= new byte[0];
		if (input != null) {
			if (inputLen > 0) {
				ByteBuffer outputBuffer= ByteBuffer.allocate(inputLen);
				IntBuffer outLengthBuffer= IntBuffer.allocate(1);
				// When decrypting, input at least tagLength long is taken to end with the tag.
				// With 116 bytes and a 16-byte tag, 100 bytes are decrypted and 16 are kept.
				boolean saveTag= cryptoContext.isForDecryption() && inputLen >= tagLength;
				int updateLength= saveTag ? inputLen - tagLength : inputLen;
				// Only the bytes before the tag are copied out and passed on, so the native call
				// sees a zero-based array.
				cryptoContext.update(outputBuffer, outLengthBuffer, Arrays.copyOfRange(input, inputOffset, inputOffset + updateLength), updateLength);
				int outputLength= outLengthBuffer.get();
				output= new byte[outputLength];
				outputBuffer.get(output);
				if(saveTag){
					// The tag starts where the decrypted bytes end, because GCM output length
					// equals input length.
					savedTag= Arrays.copyOfRange(input, inputOffset + outputLength, inputOffset + outputLength + tagLength);
				}
			}
		} 
		return output;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		LOG.trace("input: {} inputOffset: {} inputLen: {} output: {} outputOffset: {}", 
				input, inputOffset, inputLen, output, outputOffset);
		// Works out the same length as engineUpdate so the size check happens before any native
		// call changes state.
		int updateLength= cryptoContext.isForDecryption() && inputLen >= tagLength ? inputLen - tagLength : inputLen;
		if(output.length - outputOffset < updateLength){
			throw new ShortBufferException("Output buffer too short, " + updateLength + " bytes needed");
		}
		byte[] updateResult= engineUpdate(input, inputOffset, inputLen);
		System.arraycopy(updateResult, 0, output, outputOffset, updateResult.length);
		return updateResult.length;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		LOG.trace("input: {} inputOffset: {} inputLen: {}", input, inputOffset, inputLen);
		// Room for the data plus, when encrypting, the tag appended after the final step.
		int outputBufferLength=	inputLen;
		if(cryptoContext.isForEncryption()){
			outputBufferLength+= tagLength;
		}
		ByteBuffer outputBuffer= ByteBuffer.allocate(outputBufferLength);
		IntBuffer outLength= IntBuffer.allocate(1);
		if (input != null) {
			if (inputLen > 0) {
				byte[] updateBytes= engineUpdate(input, inputOffset, inputLen);
				outputBuffer.put(updateBytes);
			}
		} 
		boolean tagMismatch= false;
		if(cryptoContext.isForEncryption()){
			// GCM final yields no further data; it completes the tag, which the context then
			// reads.
			cryptoContext.doFinal(outputBuffer, outLength);
			byte[] tagToOutput= cryptoContext.getTag();
			// Only the first tagLength bytes of the fixed-length tag read from the context are
			// written, so a shorter tag from the spec is honoured.
			outputBuffer.put(tagToOutput, 0, tagLength);
		}else{
			// the tag is set before the final decryption step, which verifies it
			if(savedTag == null || !cryptoContext.verifyTag(savedTag)){
				// A missing tag counts as a mismatch, as when the decryption input was shorter
				// than the tag.
				tagMismatch= true;
			}
		}
		savedTag= null;
		// The context is freed before any mismatch is thrown, so it is released on both outcomes
		// and a new init is needed.
		cryptoContext.close();
		if(tagMismatch){
			throw new AEADBadTagException("Tag mismatch!");
		}
		// Returns only the bytes written. For 100 bytes encrypted with a 16-byte tag this is 116
		// bytes.
		return Arrays.copyOf(outputBuffer.array(), outputBuffer.position());
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws IllegalBlockSizeException,
	ShortBufferException, BadPaddingException {
		LOG.trace("input: {} inputOffset: {} inputLen: {} output: {} outputOffset: {}", 
				input, inputOffset, inputLen, output, outputOffset);
		// Checks room with engineGetOutputSize before doFinal, which would otherwise close the
		// context before the copy could fail.
		if(output.length - outputOffset < engineGetOutputSize(inputLen)){
			throw new ShortBufferException("Output buffer too short, " + engineGetOutputSize(inputLen) + " bytes needed");
		}
		byte[] doFinalResult= engineDoFinal(input, inputOffset, inputLen);
		System.arraycopy(doFinalResult, 0, output, outputOffset, doFinalResult.length);
		return doFinalResult.length;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		byte[] encoded= key.getEncoded();
		if (!isKeySizeValid(encoded.length)) {
            throw new InvalidKeyException("Invalid AES key length: " + encoded.length + " bytes");
        }
		// Reports bits, so a 24-byte key gives 192.
		return encoded.length * 8;
	}

	@Override
	protected void engineUpdateAAD(byte[] src, int offset, int len) {
		LOG.trace("src: {} offset: {} len: {}", src, offset, len);
		// Goes to the native update with no output buffer, which GCM treats as AAD. It has to be
		// supplied before any data update.
		cryptoContext.updateAad(Arrays.copyOfRange(src, offset, offset + len), len);
	}

	@Override
	protected void engineUpdateAAD(ByteBuffer src) {
		LOG.trace("src: {} ", src);
		// Drains the buffer, so its position ends at its limit.
		byte[] aad= new byte[src.remaining()];
		src.get(aad);
		engineUpdateAAD(aad, 0, aad.length);
	}
}

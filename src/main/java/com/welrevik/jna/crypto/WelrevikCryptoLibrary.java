/*
 * Java bindings to a native crypto library's EVP-style cipher API for AES-GCM, using JNA direct
 * mapping. A caller creates a context, initialises it with one of the AES-GCM cipher descriptors
 * plus key and IV, feeds data through the update calls, finishes with the final call, and frees
 * the context. The ctrl call with the GCM constants reads or sets the authentication tag and IV
 * length.
 */
package com.welrevik.jna.crypto;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class WelrevikCryptoLibrary implements Library {

    public static final String JNA_LIBRARY_NAME = "welrevik-crypto";
    /**
     * Loaded once during class initialisation; if the library cannot be found, the class fails to
     * initialise.
     */
    public static final NativeLibrary JNA_NATIVE_LIB
                                    = NativeLibrary.getInstance(JNA_LIBRARY_NAME);

    public static final int EVP_CTRL_GCM_SET_IVLEN = 0x9;
    public static final int EVP_CTRL_GCM_GET_TAG = 0x10;
    public static final int EVP_CTRL_GCM_SET_TAG = 0x11;

    /**
     * GCM tag size in bytes, so a buffer passed with GET_TAG or SET_TAG needs 16 bytes.
     */
    public static final int EVP_GCM_TLS_TAG_LEN = 16;

    /**
     * A typed opaque pointer keeps a context from being passed where another handle is expected;
     * JNA uses the no-argument constructor to build returned values.
     */
    public static class EVP_CIPHER_CTX extends PointerType {

        public EVP_CIPHER_CTX(Pointer address) {
            super(address);
        }

        public EVP_CIPHER_CTX() {
            super();
        }
    }

    public static class ENGINE extends PointerType {

        public ENGINE(Pointer address) {
            super(address);
        }

        public ENGINE() {
            super();
        }
    }

    static {
        // Binds each static native method below to the library symbol with the same name; this
        // runs before any of them can be called.
        Native.register(WelrevikCryptoLibrary.class, JNA_NATIVE_LIB);
    }


    public static native int FIPS_mode_set(int onoff);

    /**
     * The returned descriptor is passed unchanged as cipherType to the init calls.
     */
    public static native PointerByReference EVP_aes_128_gcm();
    public static native PointerByReference EVP_aes_192_gcm();
    public static native PointerByReference EVP_aes_256_gcm();

    public static native EVP_CIPHER_CTX EVP_CIPHER_CTX_new();
    public static native int EVP_EncryptInit_ex(EVP_CIPHER_CTX ctx, PointerByReference cipherType, ENGINE impl, byte key[], byte iv[]);
    /**
     * outl receives the number of bytes written into out, which needs room for at least inl bytes.
     */
    public static native int EVP_EncryptUpdate(EVP_CIPHER_CTX ctx, ByteBuffer out, IntBuffer outl, byte in[], int inl);
    public static native int EVP_CIPHER_CTX_ctrl(EVP_CIPHER_CTX ctx, int type, int arg, Pointer ptr);
    public static native int EVP_EncryptFinal_ex(EVP_CIPHER_CTX ctx, ByteBuffer outm, IntBuffer outl);
    /**
     * Call once for each context from EVP_CIPHER_CTX_new.
     */
    public static native void EVP_CIPHER_CTX_free(EVP_CIPHER_CTX ctx);

    public static native int EVP_DecryptInit_ex(EVP_CIPHER_CTX ctx, PointerByReference cipherType, ENGINE impl, byte key[], byte iv[]);
    public static native int EVP_DecryptUpdate(EVP_CIPHER_CTX ctx, ByteBuffer out, IntBuffer outl, byte[] in, int inl);
    public static native int EVP_DecryptFinal_ex(EVP_CIPHER_CTX ctx, ByteBuffer outm, IntBuffer outl);


}

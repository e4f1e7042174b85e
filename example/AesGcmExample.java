import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.welrevik.crypto.provider.WelrevikProvider;

/**
 * Encrypts a text with AES/GCM/NoPadding through the Welrevik provider, prints the ciphertext with
 * its tag in hex, then decrypts it back. Arguments: key (hex, 16, 24 or 32 bytes), IV (hex), text.
 */
public class AesGcmExample {

	public static void main(String[] args) throws Exception {
		if(args.length != 3){
			System.err.println("usage: AesGcmExample <key hex> <iv hex> <text>");
			System.exit(2);
		}
		Security.addProvider(new WelrevikProvider());
		HexFormat hex= HexFormat.of();
		SecretKeySpec key= new SecretKeySpec(hex.parseHex(args[0]), "AES");
		GCMParameterSpec spec= new GCMParameterSpec(128, hex.parseHex(args[1]));

		Cipher cipher= Cipher.getInstance("AES/GCM/NoPadding", "Welrevik");
		cipher.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[] ciphertext= cipher.doFinal(args[2].getBytes(StandardCharsets.UTF_8));
		System.out.println("ciphertext+tag: " + hex.formatHex(ciphertext));

		cipher.init(Cipher.DECRYPT_MODE, key, spec);
		System.out.println("decrypted: " + new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8));
	}
}

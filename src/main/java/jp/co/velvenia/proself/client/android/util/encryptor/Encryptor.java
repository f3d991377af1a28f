/*
 * Encrypts and decrypts strings with AES, taking a key string and producing or accepting Base64
 * text. The String methods remove the key string's first and last characters, Base64-encode the
 * rest, and pass the result through generateKey(String) and getKey to get a 16-byte AES key. The
 * byte methods then run a Cipher built from the bare "AES" transformation, so both directions must
 * keep that same transformation for text to round-trip.
 */
package jp.co.velvenia.proself.client.android.util.encryptor;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
	
	/**
	 * The AES key size in bits; KEY_LENGTH_BYTES turns it into 16 bytes, the fixed length that
	 * getKey always produces.
	 */
	private static final int KEY_LENGTH_BITS = 128;
	private static final int KEY_LENGTH_BYTES = KEY_LENGTH_BITS / Byte.SIZE;
	
	/**
	 * 暗号化鍵生成
	 * @return 暗号化鍵
	 */
	public static Key generateKey() {
		try {
			KeyGenerator gen;
			gen = KeyGenerator.getInstance("AES");
			gen.init(KEY_LENGTH_BITS, SecureRandom.getInstance("SHA1PRNG"));
			return gen.generateKey();
		} catch (Exception e) {
			// A failed lookup of AES or SHA1PRNG reaches the caller as an unchecked
			// RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Always builds a 16-byte key: longer input is cut off and shorter input is padded with zero
	 * bytes, e.g. a 5-byte array gives those 5 bytes followed by 11 zeros. A null array throws
	 * NullPointerException in the loop.
	 */
	public static Key getKey(byte[] rawKey) {
		// Use only first 128 bit
		byte[] rawKey128bit = new byte[KEY_LENGTH_BYTES];
		for (int idx = 0; idx < KEY_LENGTH_BYTES; ++idx) {
			rawKey128bit[idx] = (idx < rawKey.length) ? rawKey[idx] : (byte) 0;
		}
		SecretKeySpec keySpec = new SecretKeySpec(rawKey128bit, "AES");
		return keySpec;
	}

	protected static byte[] encrypt(byte[] input, byte[] key)
			throws GeneralSecurityException {
		return encrypt(input, getKey(key));
	}

	protected static byte[] decrypt(byte[] input, byte[] key)
			throws GeneralSecurityException {
		return decrypt(input, getKey(key));
	}

	protected static byte[] encrypt(byte[] input, Key key)
			throws GeneralSecurityException {
		Cipher cipher;
		cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(input);
	}

	protected static byte[] decrypt(byte[] input, Key key)
			throws GeneralSecurityException {
		Cipher cipher;
		cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(input);
	}

	protected static Key generateKey(String password)
			throws UnsupportedEncodingException {
		return getKey(password.getBytes("UTF-8")); 
	}

    /**
     * 暗号化メソッド
     * 
     * @param plaintext 平文
     * @param keyString 暗号化鍵
     * @return 暗号化テキスト
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public static String encrypt(String plaintext, String keyString)
            throws UnsupportedEncodingException, GeneralSecurityException {
        // Null plaintext returns null before the key string is read, so a null key is not rejected
        // in that case.
        if (plaintext == null) { return null; }

        // the key material is the key string without its first and last characters
        keyString = keyString.substring(1, keyString.length() - 1);
        // The AES key is the UTF-8 bytes of this Base64 text, so only its first 16 characters
        // count. A key string shorter than two characters throws in the substring call before
        // this.
        Key key = generateKey(Base64.encodeToString(keyString.getBytes("UTF-8"), Base64.DEFAULT));

        byte[] origin = plaintext.getBytes("UTF-8");
        byte[] encrypted = encrypt(origin, key);

        String ciphertext = Base64.encodeToString(encrypted, Base64.DEFAULT);

        return ciphertext;
    }

    /**
     * 復号化メソッド
     * 
     * @param ciphertext 暗号化テキスト
     * @param keyString 暗号化鍵
     * @return 平文
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public static String decrypt(String ciphertext, String keyString)
            throws UnsupportedEncodingException, GeneralSecurityException {
        if (ciphertext == null) { return null; }

        keyString = keyString.substring(1, keyString.length() - 1);
        Key key = generateKey(Base64.encodeToString(keyString.getBytes("UTF-8"), Base64.DEFAULT));

        // Reverses encrypt: Base64-decode, decrypt with the key derived in the same way, then read
        // the bytes as UTF-8.
        byte[] decoded = Base64.decode(ciphertext, Base64.DEFAULT);
        byte[] decrypted = decrypt(decoded, key);

        return new String(decrypted, "UTF-8");
    }
}

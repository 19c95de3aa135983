/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, carrying the ciphertext
 * as Base64 text. init2 turns a passphrase into a key and sets up one encrypting and one
 * decrypting Cipher, which are kept and reused by every later call. encrypt and decrypt lock on
 * those ciphers, so init2 has to run before either of them. createCipher chooses the provider and
 * prefers the one registered as BC.
 */
package app.core;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides AES encryption and decryption of strings
 */
public class Cryptor {
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Null and empty input pass straight through; if the cipher rejects the data over block size
     * or padding, the empty string is returned instead of an error.
     */
    public String decrypt(String str) {
        if (str == null) return null;
        if (str.equals("")) return "";

        String data = "";


        try {
            synchronized (decryptCipher) {
                // Base64 flag 0 is DEFAULT. doFinal returns the cipher to its initialized state,
                // so the shared instance is ready for the next string, and the lock keeps two
                // threads from using it at once.
                data = new String(decryptCipher.doFinal(Base64.decode(str.getBytes(), 0)));
            }
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return data;

    }

    /**
     * Mirrors decrypt, except that a cipher failure yields null instead of an empty string.
     */
    public String encrypt(String str) {
        String ecryptedString = null;

        if (str == null) return null;
        if (str.equals("")) return "";

        try {
            synchronized (encryptCipher) {
                ecryptedString = Base64.encodeToString(encryptCipher.doFinal(str.getBytes()), 0);
            }

        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return ecryptedString;
    }

    /**
     * Each of the three lookup failures for BC falls back to the default provider; if that lookup
     * fails as well, null is returned.
     */
    public Cipher createCipher() {
        Cipher c = null;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        } catch (NoSuchAlgorithmException e) {
            try {
                c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (NoSuchPaddingException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            try {
                c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (NoSuchPaddingException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            try {
                c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (NoSuchPaddingException e1) {
                e1.printStackTrace();
            }

            e.printStackTrace();
        }
        return c;

    }

    private static final byte[] iv = "0000000000000000".getBytes();

    public void init2(String padded) {
        try {
            byte[] bytes = padded.getBytes();
            // AES takes 16, 24 or 32 key bytes: pad with '0' up to the next of them, cut at 32
            int size = bytes.length <= 16 ? 16 : bytes.length <= 24 ? 24 : 32;
            byte[] encryptionKey = Arrays.copyOf(bytes, size);
            Arrays.fill(encryptionKey, Math.min(bytes.length, size), size, (byte) '0');

            SecretKeySpec encryptKey = new SecretKeySpec(encryptionKey, "AES");

            encryptCipher = createCipher();
            encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey, new IvParameterSpec(iv));

            decryptCipher = createCipher();
            decryptCipher.init(Cipher.DECRYPT_MODE, encryptKey, new IvParameterSpec(iv));

            // Records which provider createCipher ended up with.
            Log.d("DBManager", "Cryptor Provider " + decryptCipher.getProvider().getName());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }
}

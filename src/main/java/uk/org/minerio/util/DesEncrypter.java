/*
 * Encrypts short strings with a password and decrypts them again. The constructor derives a
 * PBEWithMD5AndDES key from the passphrase, using a fixed salt and iteration count, and sets up
 * one cipher for encrypting and one for decrypting. encrypt turns the string into UTF-8 bytes,
 * encrypts them and returns the result as Base64 ASCII text; decrypt does the same steps in
 * reverse. Both methods log any failure and return null.
 */
package uk.org.minerio.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.log4j.Logger;

/**
 * Password-based DES encryption of short strings; the cipher text is Base64 text.
 */
public class DesEncrypter {

    private static final Logger LOGGER = Logger.getLogger(DesEncrypter.class);

    /**
     * Every instance uses this salt, so the same passphrase always gives the same key and
     * therefore the same cipher text for the same input.
     */
    private static final byte[] SALT = {
        (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32,
        (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03
    };

    /**
     * Used both to derive the key and in the cipher parameters; decrypting needs the same value
     * that was used to encrypt.
     */
    private static final int ITERATION_COUNT = 19;

    private Cipher ecipher;
    private Cipher dcipher;

    public DesEncrypter(String passPhrase) {
        try {
            KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), SALT, ITERATION_COUNT);
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT, ITERATION_COUNT);
            // Takes the cipher algorithm from the key, so it matches the algorithm the factory
            // used.
            ecipher = Cipher.getInstance(key.getAlgorithm());
            dcipher = Cipher.getInstance(key.getAlgorithm());
            ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        } catch (GeneralSecurityException e) {
            // The failure is only logged; the constructor returns with the ciphers unset.
            LOGGER.error("Cannot set up the cipher", e);
        }
    }

    /**
     * Returns the Base64 cipher text of str, or null if it cannot be encrypted.
     */
    public String encrypt(String str) {
        try {
            // doFinal leaves the cipher ready for its next use, so each call reuses the same
            // Cipher object.
            byte[] enc = ecipher.doFinal(str.getBytes("UTF8"));
            return new String(MineRioBase64.encodeBase64(enc), "US-ASCII");
        } catch (GeneralSecurityException e) {
            LOGGER.error("Cannot encrypt", e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Cannot encrypt", e);
        }
        return null;
    }

    /**
     * Returns the plain text of the Base64 cipher text str, or null if it cannot be decrypted.
     */
    public String decrypt(String str) {
        try {
            byte[] dec = MineRioBase64.decodeBase64(str.getBytes("US-ASCII"));
            // Cipher text that was altered or made with another passphrase usually fails padding
            // checks here; the error is logged and null is returned.
            return new String(dcipher.doFinal(dec), "UTF8");
        } catch (GeneralSecurityException e) {
            LOGGER.error("Cannot decrypt", e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Cannot decrypt", e);
        }
        return null;
    }
}

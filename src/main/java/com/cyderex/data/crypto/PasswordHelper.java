package com.cyderex.data.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * PBKDF2 password hashes, written as <code>iterations:salt:hash</code> (salt and hash in hexadecimal).
 */
public final class PasswordHelper {

    static final String DEFAULT_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * The count is written into each hash. Changing it affects only new hashes; old ones still
     * verify with their own count.
     */
    private static final int ITERATIONS = 10000;
    /**
     * One shared generator for all threads; SecureRandom is thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHelper() {
    }

    /**
     * Creates the hash of a password with a new random salt.
     * @param password the password
     * @param algorithm the secret-key algorithm, e.g. PBKDF2WithHmacSHA1
     * @return the hash
     */
    static String createPbkdf2Hash(String password, String algorithm) {
        // 16 salt bytes and a 32-byte hash give "10000:" followed by 32 hex characters, a colon
        // and 64 hex characters.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        try {
            return ITERATIONS + ":" + Hex.encodeHexString(salt) + ":"
                    + Hex.encodeHexString(hash(password, salt, ITERATIONS, 32, algorithm));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to hash the password", e);
        }
    }

    /**
     * Tells whether a password matches a PBKDF2 hash.
     * @param password the password
     * @param hash the hash, <code>iterations:salt:hash</code>
     * @param algorithm the secret-key algorithm, e.g. PBKDF2WithHmacSHA1
     * @return true if it matches
     * @throws Exception if the hash is malformed or the algorithm unknown
     */
    public static boolean verifyPbkdf2Hash(String password, String hash, String algorithm) throws Exception {
        // split drops trailing empty strings, so "10000:ab:" yields two parts and is rejected.
        String[] parts = hash.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid PBKDF2 hash");
        }
        // A salt or hash of odd length or with non-hex characters throws DecoderException.
        byte[] salt = Hex.decodeHex(parts[1].toCharArray());
        byte[] expected = Hex.decodeHex(parts[2].toCharArray());
        // The iterations and key length come from the stored text, so hashes made with other
        // counts or lengths still verify. A non-numeric count throws NumberFormatException.
        byte[] actual = hash(password, salt, Integer.parseInt(parts[0]), expected.length, algorithm);
        // Constant-time comparison: the time taken does not depend on how many leading bytes
        // match.
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] hash(String password, byte[] salt, int iterations, int bytes, String algorithm)
            throws Exception {
        // The key length is in bits: 32 bytes gives 256.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bytes * 8);
        return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
    }
}

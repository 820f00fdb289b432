package com.cyderex.data.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

/**
 * A one-way encryption of attribute values (passwords). The same value always encrypts to the
 * same text, so encrypted values can be compared; see {@link CryptAlgorithm2} for salted ones.
 */
public abstract class CryptAlgorithm {

    /**
     * Encrypts a value.
     * @param value the clear value
     * @return the encrypted text
     */
    public abstract String encrypt(String value);

    /**
     * Returns the algorithm of a name: PBKDF2 (salted, a {@link CryptAlgorithm2}) or a message
     * digest (MD5, SHA-1, SHA-256, SHA-512) in hexadecimal.
     * @param name the name
     * @return the algorithm, or null for a blank name
     * @throws IllegalArgumentException if the name is unknown
     */
    public static CryptAlgorithm forName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        // Matched after trimming and in any case.
        if ("PBKDF2".equalsIgnoreCase(name.trim())) {
            return CryptAlgorithm2.pbkdf2();
        }
        // Trimmed and upper-cased so that "sha-256 " is stored as "SHA-256".
        final String digest = name.trim().toUpperCase();
        try {
            // Probed once so an unknown name fails here rather than on the first encrypt.
            MessageDigest.getInstance(digest);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unknown crypt algorithm '" + name + "'", e);
        }
        return new CryptAlgorithm() {
            @Override
            public String encrypt(String value) {
                try {
                    // A new MessageDigest on each call, since instances are not thread-safe. UTF-8
                    // makes the same text hash the same on every platform. Output is lower-case
                    // hex: 64 characters for SHA-256, 32 for MD5.
                    return Hex.encodeHexString(MessageDigest.getInstance(digest)
                            .digest(value.getBytes(StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}

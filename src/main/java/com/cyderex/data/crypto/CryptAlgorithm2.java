package com.cyderex.data.crypto;

/**
 * A salted one-way encryption: a value encrypts to a different text each time, and is checked
 * against an encrypted text with {@link #verify}.
 */
public abstract class CryptAlgorithm2 extends CryptAlgorithm {

    /**
     * Tells whether a clear value matches an encrypted text.
     * @param value the clear value
     * @param encrypted the encrypted text
     * @return true if it matches
     */
    public abstract boolean verify(String value, String encrypted);

    /**
     * Reached through CryptAlgorithm.forName("PBKDF2").
     */
    static CryptAlgorithm2 pbkdf2() {
        return new CryptAlgorithm2() {
            @Override
            public String encrypt(String value) {
                // A new random salt each time, so two encryptions of one value differ. Compare
                // them with verify, not equals.
                return PasswordHelper.createPbkdf2Hash(value, PasswordHelper.DEFAULT_ALGORITHM);
            }

            @Override
            public boolean verify(String value, String encrypted) {
                try {
                    return PasswordHelper.verifyPbkdf2Hash(value, encrypted, PasswordHelper.DEFAULT_ALGORITHM);
                } catch (Exception e) {
                    // Malformed stored text, such as a plain hex digest, gives false instead of an
                    // exception.
                    return false;
                }
            }
        };
    }
}

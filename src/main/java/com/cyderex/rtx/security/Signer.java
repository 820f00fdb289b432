package com.cyderex.rtx.security;

/**
 * Signs and checks the parameters that links carry.
 */
public interface Signer {

    /**
     * Computes the signature of a text.
     * @param plainText the text
     * @param seed the secret seed
     * @return the signature bytes
     */
    byte[] computeSignature(String plainText, String seed);

    /**
     * Returns the secret seed of the signer.
     * @return the seed
     */
    String getSeed();
}

package com.cyderex.rtx.security;

/**
 * A signer of URIs: it may sign the path too, and may carry the signature as a path segment.
 */
public interface UriSigner extends Signer {

    /**
     * Tells whether the path is signed.
     * @return true when signed
     */
    boolean signWithPath();

    /**
     * Returns the index of the path segment holding the signature.
     * @return the index, negative when the signature is a parameter
     */
    int getSignaturePathPosition();
}

package com.cyderex.rtx.security;

/**
 * A URI signer over a signer.
 */
public class DefaultUriSigner implements UriSigner {

    private final Signer signer;
    private final boolean signWithPath;
    /**
     * Negative means the signature travels as a parameter; the two-argument constructor passes -1.
     */
    private final int signaturePathPosition;

    /**
     * Creates a signer that puts the signature in a parameter.
     * @param signer the signer
     * @param signWithPath whether the path is signed
     */
    public DefaultUriSigner(Signer signer, boolean signWithPath) {
        this(signer, signWithPath, -1);
    }

    /**
     * Constructor.
     * @param signer the signer
     * @param signWithPath whether the path is signed
     * @param signaturePathPosition the index of the path segment holding the signature, negative for a parameter
     */
    public DefaultUriSigner(Signer signer, boolean signWithPath, int signaturePathPosition) {
        this.signer = signer;
        this.signWithPath = signWithPath;
        this.signaturePathPosition = signaturePathPosition;
    }

    /**
     * Signing and the seed are delegated unchanged; this class adds only where the signature goes
     * and whether the path is signed.
     */
    public byte[] computeSignature(String plainText, String seed) {
        return signer.computeSignature(plainText, seed);
    }

    public String getSeed() {
        return signer.getSeed();
    }

    public boolean signWithPath() {
        return signWithPath;
    }

    public int getSignaturePathPosition() {
        return signaturePathPosition;
    }
}

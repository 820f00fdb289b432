package com.cyderex.rtx.security;

/**
 * A signer with another seed, such as the seed bound to a user session.
 */
public class SeedSignerDecorator implements Signer {

    private final String seed;
    private final Signer signer;

    /**
     * Constructor.
     * @param seed the seed
     * @param signer the signer
     */
    public SeedSignerDecorator(String seed, Signer signer) {
        this.seed = seed;
        this.signer = signer;
    }

    /**
     * The seed argument goes through unchanged; only getSeed is replaced, so callers that pass
     * getSeed() sign with this seed.
     */
    public byte[] computeSignature(String plainText, String seed) {
        return signer.computeSignature(plainText, seed);
    }

    public String getSeed() {
        return seed;
    }
}

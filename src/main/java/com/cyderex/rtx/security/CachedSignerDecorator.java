package com.cyderex.rtx.security;

import java.util.Map;

/**
 * A signer that keeps the signatures it computed, for the links of one page.
 */
public class CachedSignerDecorator implements Signer {

    private final Map<Object, Object> cache;
    private final Signer signer;

    /**
     * Constructor.
     * @param cache the cache of signatures
     * @param signer the signer
     */
    public CachedSignerDecorator(Map<Object, Object> cache, Signer signer) {
        this.cache = cache;
        this.signer = signer;
    }

    public byte[] computeSignature(String plainText, String seed) {
        String key = seed + '\u0000' + plainText;
        byte[] signature = (byte[]) cache.get(key);
        if (signature == null) {
            signature = signer.computeSignature(plainText, seed);
            cache.put(key, signature);
        }
        return signature;
    }

    public String getSeed() {
        return signer.getSeed();
    }
}

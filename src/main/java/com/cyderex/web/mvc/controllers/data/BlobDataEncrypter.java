package com.cyderex.web.mvc.controllers.data;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;

/**
 * Both methods are reversible encodings that use no key: Base64, then URL encoding, with UTF-8
 * throughout. decrypt(encrypt(s, c), c) returns s.
 */
final public class BlobDataEncrypter {
    private static final String CHAR_SET = "UTF-8";
    
    /**
     * Encodes a BLOB reference with base64, then URL-encodes the result.
     */
    public static String encrypt(String blobReference, URLCodec codec) throws Exception {
        return codec.encode(new String(Base64.encodeBase64(blobReference.getBytes(CHAR_SET)), CHAR_SET));
    }
    
    /**
     * Decrypts some BLOB data (a String with a particular formatting), by
     * applying a base64 decoder over it.
     */
    public static String decrypt(String blobId, URLCodec codec) throws Exception {
        return new String(Base64.decodeBase64(codec.decode(blobId).getBytes(CHAR_SET)), CHAR_SET);
    }
}

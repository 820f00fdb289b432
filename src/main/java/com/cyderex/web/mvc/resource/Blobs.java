/*
 * Converts BLOB paths to and from URL-encoded form one segment at a time, so the path structure is
 * kept: each run of characters between '/' separators, or before the first '?', goes through a
 * URLCodec, and the separators themselves are copied as they are. The two methods mirror each
 * other, so decoding an encoded path gives back the original for every segment the codec accepted.
 */
package com.cyderex.web.mvc.resource;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;

/**
 * Utility class for managing BLOBs.
 */
public final class Blobs {

    
    private Blobs() {
    }
    
    
    /**
     * Encodes a BLOB path segment by segment, leaving the '/' separators and the first '?' unencoded
     * 
     * @param path the BLOB path
     * @param urlCodec the encoder 
     * @return the encoded string
     */
    public static String encodeBLOBPath (String path, URLCodec urlCodec) {
        // A null or empty path, or a null codec, is returned unchanged without any encoding.
        if (!StringUtils.isEmpty(path) && urlCodec != null) {
            StringBuffer newPath = new StringBuffer();
            StringBuffer tmp = new StringBuffer();
            int count = path.length();
            // Only the first '?' acts as a separator, and later ones fall inside a segment and get
            // encoded. A '/' splits segments both before and after it, so "a b/c?d?e" becomes
            // "a%20b/c?d%3Fe".
            boolean firstQuestionMark = true;
            for (int i = 0; i < count; i++) {
                char c = path.charAt(i);
                if (c == '/' || (c == '?' && firstQuestionMark)) {
                    if(c == '?') {
                        firstQuestionMark = false;
                    }
                    // Empty segments, such as the one between two adjacent slashes, are skipped,
                    // so "a//b" keeps both slashes.
                    if(tmp.length() > 0) {
                        try {
                            // URLCodec turns spaces into '+', which is swapped for %20 to suit a
                            // path. A literal '+' has already become %2B at this point, so it is
                            // not affected.
                            newPath.append(
                                    StringUtils.replace(urlCodec.encode(tmp.toString()), "+", "%20"));
                        } catch (EncoderException e) {
                            // If the codec fails, the segment is copied unencoded and processing
                            // goes on.
                            newPath.append(tmp);
                        }
                        tmp.setLength(0);
                    }
                    
                    newPath.append(c);
                } else {
                    tmp.append(c);
                }
            }
            // Flushes the segment after the last separator, or the whole path if it has no
            // separator.
            if(tmp.length() > 0) {
                try {
                    newPath.append(
                            StringUtils.replace(urlCodec.encode(tmp.toString()), "+", "%20"));
                } catch (EncoderException e) {
                    newPath.append(tmp);
                }
            }
            return newPath.toString();
        }
        return path;
    }

    
    /**
     * Decodes a BLOB path segment by segment, leaving the '/' separators and the first '?' as they are
     * 
     * @param path the BLOB path
     * @param urlCodec the decoder 
     * @return the decoded string
     */
    public static String decodeBLOBPath (String path, URLCodec urlCodec) {
        if (!StringUtils.isEmpty(path) && urlCodec != null) {
            StringBuffer newPath = new StringBuffer();
            StringBuffer tmp = new StringBuffer();
            int count = path.length();
            boolean firstQuestionMark = true;
            for (int i = 0; i < count; i++) {
                char c = path.charAt(i);
                // Uses the same splitting as encoding, so "a%20b/c?d%3Fe" decodes back to "a
                // b/c?d?e". A '+' inside a segment decodes to a space.
                if (c == '/' || (c == '?' && firstQuestionMark)) {
                    if(c == '?') {
                        firstQuestionMark = false;
                    }
                    if(tmp.length() > 0) {
                        try {
                            newPath.append(
                                    urlCodec.decode(tmp.toString()));
                        } catch (DecoderException e) {
                            // A segment the codec cannot decode, such as one with a malformed
                            // escape, is kept as it is.
                            newPath.append(tmp);
                        }
                        tmp.setLength(0);
                    }
                    
                    newPath.append(c);
                } else {
                    tmp.append(c);
                }
            }
            if(tmp.length() > 0) {
                try {
                    newPath.append(
                            urlCodec.decode(tmp.toString()));
                } catch (DecoderException e) {
                    newPath.append(tmp);
                }
            }
            return newPath.toString();
        }
        return path;
    }
}

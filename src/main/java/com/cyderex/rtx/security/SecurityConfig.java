package com.cyderex.rtx.security;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.dom4j.Element;

/**
 * The protection of the URLs of a kind of element (navigation, BLOBs): whether they carry a
 * signature, signed with the model's secret and, when digestWithSession is set, the session id.
 * Read from an element of the model's Security element, such as
 * <code>&lt;Navigation enabled="true" digestWithSession="true"/&gt;</code>.
 */
public class SecurityConfig {

    private final boolean enabled;
    private final boolean digestWithSession;
    private final Signer digestSigner;

    /**
     * Constructor.
     * @param element the configuration element, or null for no protection
     * @param secret the secret of the model, or null for a secret drawn at start
     */
    public SecurityConfig(Element element, String secret) {
        // Enabled unless the element says enabled="false": an element without the attribute is
        // enabled, a null element is not.
        this.enabled = element != null && !"false".equals(element.attributeValue("enabled"));
        // Session digests need an explicit "true"; they are off by default.
        this.digestWithSession = element != null && "true".equals(element.attributeValue("digestWithSession"));
        // Without a model secret each instance draws its own, so signatures made before a restart
        // do not verify after it.
        if (secret == null) {
            // 16 random bytes, hex encoded into a 32-character secret.
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            secret = new String(Hex.encodeHex(random));
        }
        this.digestSigner = new HmacSigner(secret);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDigestWithSession() {
        return digestWithSession;
    }

    /**
     * Returns the signer of the URL digests.
     * @return the signer
     */
    public Signer getDigestSigner() {
        return digestSigner;
    }

    /** Signs with HMAC-SHA256 keyed by the seed, cut to 16 bytes. */
    private static final class HmacSigner implements Signer {
        private static final Charset UTF8 = Charset.forName("UTF-8");
        private final String seed;

        HmacSigner(String seed) {
            this.seed = seed;
        }

        /**
         * The seed argument, not the field, keys the HMAC, so a decorator can sign with another
         * seed.
         */
        public byte[] computeSignature(String plainText, String seed) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(seed.getBytes(UTF8), "HmacSHA256"));
                // The 32-byte HMAC-SHA256 output is cut to its first 16 bytes.
                return Arrays.copyOf(mac.doFinal(plainText.getBytes(UTF8)), 16);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to sign", e);
            }
        }

        public String getSeed() {
            return seed;
        }
    }
}

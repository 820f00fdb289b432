/*
 * Converts signature byte arrays to and from hex strings and combines them with XOR. The neutral
 * value is a single zero byte, encoded as "00", and XOR with it returns an unchanged copy of the
 * other signature. Null is handled at every entry point: it decodes to null, and it acts as an
 * empty array in xor.
 */
package com.cyderex.web.mvc.security;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;

public final class Signatures
{
  private static final byte[] NEUTRAL_BYTES = new byte[1];
  private static final String NEUTRAL_STRING = toString(NEUTRAL_BYTES);

  private Signatures()
  {
    // no op
  }

  public static byte[] neutralBytes()
  {
    // Return a copy so callers cannot alter the shared array
    return NEUTRAL_BYTES.clone();
  }

  public static String neutralString()
  {
    // No need of cloning strings
    return NEUTRAL_STRING;
  }

  public static byte[] toBytes(final String signatureString)
    throws DecoderException
  {
    if (signatureString == null)
    {
      return null;
    }
    // Hex.decodeHex throws DecoderException on an odd-length string or a non-hex character.
    return Hex.decodeHex(signatureString.toCharArray());
  }

  public static String toString(final byte[] signatureBytes)
  {
    // Both null and empty arrays map to null, not "".
    if (signatureBytes == null || signatureBytes.length == 0)
    {
      return null;
    }
    return new String(Hex.encodeHex(signatureBytes));
  }

  /**
   * Aligns the shorter array to the end of the longer one and copies the longer one's leading
   * bytes. Example: {01,02,03} xor {FF} gives {01,02,FC}. The result is always a new array, and
   * two nulls give an empty array.
   */
  public static byte[] xor(byte[] sign1, byte[] sign2)
  {
    sign1 = sign1 != null ? sign1 : ArrayUtils.EMPTY_BYTE_ARRAY;
    sign2 = sign2 != null ? sign2 : ArrayUtils.EMPTY_BYTE_ARRAY;

    final byte[] shortest;
    final byte[] longest;
    if (sign1.length > sign2.length)
    {
      shortest = sign2;
      longest = sign1;
    }
    else
    {
      shortest = sign1;
      longest = sign2;
    }

    final byte[] xored = new byte[longest.length];
    for (int i = xored.length - 1, j = shortest.length - 1; i >= 0; --i, --j)
    {
      if (j >= 0)
      {
        xored[i] = (byte) (longest[i] ^ shortest[j]);
      }
      else
      {
        xored[i] = longest[i];
      }
    }

    return xored;
  }
}

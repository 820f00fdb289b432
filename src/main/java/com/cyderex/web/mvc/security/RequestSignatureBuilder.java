/*
 * Builds one signature for a request by signing each "name=value" token separately with a Signer
 * and XOR-folding the partial signatures into a running array. Because XOR is order-independent,
 * the order of addToken calls does not change the result. Adding the same token twice cancels it
 * out. Per-token and final signatures are logged at trace level as hex.
 */
package com.cyderex.web.mvc.security;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.log.LogUtils;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.resource.Requests;

import org.apache.commons.lang.StringUtils;

public class  RequestSignatureBuilder
{
  private static final Log LOG =
    LogFactory.getLog("requestSignatureBuilder");

  private final Signer signer;

  /**
   * Stays null until the first addToken, so getSignature returns null if no token was added.
   */
  private byte[] signature;

  public RequestSignatureBuilder(final Signer signer)
  {
    if (signer == null)
    {
      throw new NullPointerException("signer"); //$NON-NLS-1$
    }

    this.signer = signer;
  }

  public void addToken(final String normalizedName)
  {
    addToken(normalizedName, null);
  }

  public void addToken(final String normalizedName, final Object value)
  {
    final byte[] partialSignature = getTokenSignature(normalizedName, value);

    if (isDebugEnabled())
    {
      debug(
        "   Signed Parameter: " +
        normalizedName + "=" + LogUtils.toLoggableMessage(value, Integer.MAX_VALUE) +
        " (signature: " + Signatures.toString(partialSignature) + ")");
    }

    // xor treats a null running value as empty, so the first token's bytes become the running
    // signature.
    signature = Signatures.xor(signature, partialSignature);
  }

  public byte[] getTokenSignature(final String normalizedName)
  {
    return getTokenSignature(normalizedName, null);
  }

  public byte[] getTokenSignature(final String normalizedName, final Object value)
  {
    final String nameString =
      StringUtils.defaultString(normalizedName);

    // A null serialization becomes "", so the plain text is "name=".
    final String valueString = StringUtils.defaultString(
      Requests.serializeValue(value), "");

    final String plainText = nameString + "=" + valueString;
    // Each token is signed with the signer's own seed.
    return signer.computeSignature(plainText, signer.getSeed());
  }

  public byte[] getSignature()
  {
    if (isDebugEnabled())
    {
      debug("   Computed full signature: " + Signatures.toString(signature));
    }

    return signature;
  }

  public static boolean isDebugEnabled()
  {
    return LOG.isTraceEnabled();
  }

  public static void debug(final String message)
  {
    LOG.trace(message);
  }
}

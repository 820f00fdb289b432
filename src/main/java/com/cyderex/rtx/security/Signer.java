package com.cyderex.rtx.security;

/**
 * Signs and checks the parameters that links carry.
 */
public interface Signer {
}

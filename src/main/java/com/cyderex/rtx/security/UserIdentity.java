package com.cyderex.rtx.security;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The identity of the user a call is made for, as a JSON object of the user's data.
 */
public class UserIdentity extends ObjectNode {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public UserIdentity() {
        // Built on the shared node factory; an identity is an empty JSON object until fields are
        // put.
        super(JsonNodeFactory.instance);
    }
}

package com.cyderex.web.mvc.tags;

import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;

/**
 * Escapes the characters that would end a script or an attribute, so that JSON can be written in HTML.
 */
public class HtmlCharacterEscapes extends CharacterEscapes {
    private static final long serialVersionUID = 1L;

    private final int[] escapes;

    /** Constructor. */
    public HtmlCharacterEscapes() {
        // Starts from the JSON escapes (control characters, quote, backslash).
        escapes = CharacterEscapes.standardAsciiEscapesForJSON();
        escapes['<'] = CharacterEscapes.ESCAPE_STANDARD;
        escapes['>'] = CharacterEscapes.ESCAPE_STANDARD;
        escapes['&'] = CharacterEscapes.ESCAPE_STANDARD;
        escapes['\''] = CharacterEscapes.ESCAPE_STANDARD;
    }

    @Override
    public int[] getEscapeCodesForAscii() {
        return escapes;
    }

    @Override
    public SerializableString getEscapeSequence(int ch) {
        // Only standard escapes are marked, so no character takes a custom sequence.
        return null;
    }
}

package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.RTXManager;

import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;

/**
 * The messages of validation errors: the module's bundle message of the error's key, where each
 * <code>{name}</code> takes the error's argument of that name.
 */
public final class ValidationErrors {

    /** Constructor. */
    private ValidationErrors() {
    }

    /**
     * Computes the message of an error.
     * @param error the error
     * @param locale the locale
     * @param rtx the runtime manager
     * @return the message, the key itself when the bundle has no message for it
     */
    public static String computeMessage(ValidationError error, Locale locale, RTXManager rtx) {
        Object bundle = rtx.getApplicationContext().get("com.cyderex.rtx.localization.BUNDLE");
        String key = error.getBundleKey();
        // Without a MessageSource under the bundle key, or without a message for the error key,
        // the key itself is the text.
        String message = bundle instanceof MessageSource
                ? ((MessageSource) bundle).getMessage(key, null, key, locale) : key;
        // Placeholders are replaced literally: with args {n=3}, "{n} items" becomes "3 items". A
        // null value becomes "null".
        for (Map.Entry<String, Object> arg : error.getArgs().entrySet()) {
            message = message.replace("{" + arg.getKey() + "}", String.valueOf(arg.getValue()));
        }
        return message;
    }
}

/*
 * Static helpers for query strings and multi-value strings. The first parses a query string into a
 * map of names to values. The other two escape and unescape a form in which an unescaped '_'
 * separates values and '*' escapes the next character. Values escaped one by one and joined with
 * '_' therefore split back apart in unescapeValue.
 */
package com.cyderex.web.mvc.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class QueryStrings {

    /**
     * Constructor
     */
    private QueryStrings() {
        
    }
    
    /**
     * 
     * @param queryString
     * @param urlCodec
     * @return a map of query parameter names to values. Single values are stored as they are;
     *         multiple values are represented using an Object[] holding all the values in order.
     *         
     * @throws DecoderException
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> extractQueryParameters(String queryString, URLCodec urlCodec) throws DecoderException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        if (StringUtils.isBlank(queryString)) {
            return queryParams;
        }
        // Everything up to the first '?' is dropped, so a full URL works; with no '?', indexOf
        // gives -1 and the whole string is kept.
        queryString = queryString.substring(queryString.indexOf('?') + 1);
        // StringUtils.split skips empty pieces, so "a=1&&b=2" yields two pairs.
        String[] params = StringUtils.split(queryString, '&');
        for (int i = 0; i < params.length; i++) {
            String[] tokens = StringUtils.split(params[i], '=');
            String name = tokens[0];
            // Only a pair that splits into exactly two tokens is decoded and deserialized, so "a",
            // "a=" and "a=b=c" all get "". The name itself is never URL-decoded.
            Object value = tokens.length == 2? Requests.deserializeValue(urlCodec.decode(tokens[1])): "";

            // accumulate values in a list
            List listValues = (List) queryParams.get(name);
            if(listValues==null) {
                queryParams.put(name, listValues = new ArrayList());    
            }
            // An array returned by deserializeValue is flattened, so its elements count as
            // separate values for this name.
            if(value instanceof Object[]) {
                listValues.addAll(Arrays.asList((Object[])value));
            } else {
                listValues.add(value);
            }
        }
        // transform values lists
        for (Iterator i = queryParams.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            List values = (List) entry.getValue();
            // Example: "?x=1&x=2&y=" maps y to "" and x to an Object[] holding both deserialized
            // values.
            if(values.size()==1) {
                entry.setValue(values.get(0));
            } else {
                entry.setValue(values.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY));
            }
        }
        
        return queryParams;
    }

    public static String escapeValue(String value) {
        if (value == null) {
            return null;
        }
        String s = value.toString();
        int length = s.length();
        StringBuffer buffer = new StringBuffer();
        // In the worst case every character is '*' or '_' and gains a '*' prefix, doubling the
        // length; for example "a_b" becomes "a*_b".
        buffer.ensureCapacity(length * 2);
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c == '*' || c == '_') {
                buffer.append('*');
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    public static String[] unescapeValue(String value) {
        if (value == null) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        boolean escaping = false;
        int length = value.length();
        StringBuffer buffer = new StringBuffer();
        List<String> values = new ArrayList<String>();
        for (int j = 0; j < length; j++) {
            char c = value.charAt(j);
            if (escaping) {
                escaping = false;
                buffer.append(c);
            } else if (c == '*') {
                // The '*' itself is dropped and the next character is kept as a literal; a '*' at
                // the very end is simply lost.
                escaping = true;
            } else if (c == '_') {
                values.add(buffer.toString());
                buffer.setLength(0);
                // manage case of empty string
                if (j == length - 1) {
                    values.add("");
                }
            } else {
                buffer.append(c);
            }
        }
        // The last value is added only if it is non-empty, so "" gives an empty array and "a*_b_c"
        // gives ["a_b", "c"].
        if (length > 0 && buffer.length() > 0) {
            values.add(buffer.toString());
            buffer.setLength(0);
        }
        return values.toArray(new String[values.size()]);
    }
}

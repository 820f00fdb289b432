package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * The built-in service (<code>_layout</code>) that expands the layout resources of pages: each
 * <code>${name}</code> of a resource's content takes the value of the variable, or of the
 * navigation context entry, of that name.
 */
public class LayoutService extends AbstractService {
    /**
     * Captures the text up to the first closing brace, so nesting is not supported. For example,
     * "${ user }" yields "user" once trimmed.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr null for the built-in service
     */
    public LayoutService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Expands the content of a layout resource.
     * @param resourceName the resource name
     * @param initialContent the content
     * @param vars the variables
     * @param context the navigation context
     * @return the expanded content
     */
    public String evaluateResourceContent(String resourceName, String initialContent, Map<String, Object> vars,
            NavigationContext context) {
        // Null content stays null. Otherwise vars and context must be non-null whenever a
        // placeholder is present.
        if (initialContent == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(initialContent);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1).trim();
            // A variable present with a null value wins over the context and renders empty. Only
            // absent keys fall back to the context.
            Object value = vars.containsKey(name) ? vars.get(name) : context.get(name);
            // The value is quoted so that any $ or \ in it is copied literally instead of being
            // read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}

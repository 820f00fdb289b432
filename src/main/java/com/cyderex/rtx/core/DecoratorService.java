package com.cyderex.rtx.core;

import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The decorator of a page or operation: the parameters it accepts from requests
 * (<code>&lt;Parameter&gt;name&lt;/Parameter&gt;</code> in its descriptor) and the URL fragments of
 * its pretty URL (<code>&lt;URLFragment&gt;</code>).
 */
public class DecoratorService implements Service {

    private final Service service;
    /** The descriptor of the service. */
    protected final Element descr;
    /**
     * Insertion-ordered set: duplicate parameter names collapse and descriptor order is kept.
     */
    private final Set<String> parameterNames = new LinkedHashSet<String>();
    private final List<String> urlFragments = new ArrayList<String>();

    /**
     * Constructor.
     * @param service the decorated service
     * @param descr its descriptor
     */
    public DecoratorService(Service service, Element descr) {
        this.service = service;
        this.descr = descr;
        // descr must not be null. Both lists are read once here, so later changes to the
        // descriptor are not reflected in them.
        for (Object parameter : descr.elements("Parameter")) {
            parameterNames.add(((Element) parameter).getTextTrim());
        }
        for (Object fragment : descr.elements("URLFragment")) {
            urlFragments.add(((Element) fragment).getTextTrim());
        }
    }

    public String getId() {
        return service.getId();
    }

    public String getName() {
        return service.getName();
    }

    public <T> T getAdapter(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : service.getAdapter(type);
    }

    /**
     * Returns the decorated service.
     * @return the service
     */
    public Service getService() {
        return service;
    }

    /**
     * Returns the names of the parameters the service accepts.
     * @return the parameter names
     */
    public Set<String> getContainerParameterNames() {
        // A read-only view, so callers cannot add accepted parameters.
        return Collections.unmodifiableSet(parameterNames);
    }

    /**
     * Returns the names of the parameters the service accepts in a navigation.
     * @param context the navigation context
     * @return the parameter names
     */
    public Set<String> getContainerParameterNames(NavigationContext context) {
        // Overridable per navigation; here the context is ignored.
        return getContainerParameterNames();
    }

    /**
     * Returns the parameters of a component of the service (<code>&lt;Parameter component&gt;</code>).
     * @param componentId the component id
     * @return the parameter names
     */
    public Set<String> getContainerParameterNames(String componentId) {
        Set<String> names = new LinkedHashSet<String>();
        // Read from the descriptor on every call and filtered by the component attribute;
        // componentId must not be null.
        for (Object parameter : descr.elements("Parameter")) {
            if (componentId.equals(((Element) parameter).attributeValue("component"))) {
                names.add(((Element) parameter).getTextTrim());
            }
        }
        return names;
    }

    /**
     * Returns the groups of parameters that the service's forms keep across a refresh
     * (<code>&lt;PreservedByForms&gt;a,b&lt;/PreservedByForms&gt;</code>).
     * @return the groups
     */
    public List<Set<String>> getPreservedByFormsParameterGroups() {
        List<Set<String>> groups = new ArrayList<Set<String>>();
        for (Object group : descr.elements("PreservedByForms")) {
            // Each element gives one group: "a,b" gives {a, b}. Empty tokens are dropped, so
            // "a,,b" gives {a, b} as well.
            groups.add(new LinkedHashSet<String>(Arrays.asList(StringUtils.split(((Element) group).getTextTrim(), ","))));
        }
        return groups;
    }

    /**
     * Tells whether the service's URLs carry the followed link.
     * @return the linkIdRequired flag
     */
    public boolean isLinkIdRequired() {
        // Only the exact value "true" sets the flag; "TRUE" or a missing attribute mean false.
        return "true".equals(descr.attributeValue("linkIdRequired"));
    }

    /**
     * Returns the module the service belongs to.
     * @return the module id, or null at the top level
     */
    public String getParentModuleId() {
        // A blank module attribute counts as the top level.
        return StringUtils.trimToNull(descr.attributeValue("module"));
    }

    /**
     * Returns the URL fragments of the service's pretty URL.
     * @return the fragments, empty when it has none
     */
    public String[] getURLFragments() {
        // A fresh array on each call, so callers may change it freely.
        return urlFragments.toArray(new String[urlFragments.size()]);
    }
}

package com.cyderex.web.mvc.resource;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.SessionParameter;
import com.cyderex.rtx.page.PageService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utility class for actions.
 */
public final class Actions {

    private Actions() {
    }

    /**
     * Returns the names of all the parameters that can be part of a targeted action.
     *
     * @param targetId the ID of the targeted action
     * @param mc the module context that generates the URL to be signed or verified
     * @param rtx the RTX current manager
     * @return a non null set containing the names of the parameters
     * @throws RTXException in case of errors in retrieving data from the model
     * @throws NullPointerException if targetId or rtx is null
     */
    public static Set<String> getParameterNames(final String targetId, final ModuleContext mc, RTXManager rtx)
            throws RTXException {
        // Both public lookups end the same way. They add the URL session parameter ids,
        // "msessionId" and the link-preserved parameters, then strip the unsignable names, so the
        // result only holds names that may be signed.
        if (targetId == null) {
            throw new NullPointerException("targetId");
        }

        if (rtx == null) {
            throw new NullPointerException("rtx");
        }

        DecoratorService decoratorService = rtx.getService(targetId).getAdapter(DecoratorService.class);
        ModelService ms = rtx.getModelService();
        // The capacity is twice the container parameter count so the first batch fits without
        // rehashing, e.g. 10 names give an initial capacity of 20.
        Set<String> names = new HashSet<String>(decoratorService.getContainerParameterNames().size() * 2);
        names.addAll(decoratorService.getContainerParameterNames());

        // For page aspect we have to check the parameters for the master as well
        Service targetService = rtx.getService(targetId);
        // A page also takes the parameters its master page declares; a null master adds nothing.
        if (targetService instanceof PageService) {
            PageService mps = ((PageService) targetService).getMasterPageService(mc);
            if (mps != null) {
                // decoratorService is reused for the master, so from here on it no longer refers
                // to the target.
                decoratorService = mps.getAdapter(DecoratorService.class);
                names.addAll(decoratorService.getContainerParameterNames());
            }
        }

        Set<?> urlSessionParameters = ms.getURLSessionParameters();
        if (urlSessionParameters != null) {
            for (Object urlSessionParameter : urlSessionParameters) {
                // Elements are cast unchecked; anything other than a SessionParameter throws
                // ClassCastException here.
                SessionParameter param = (SessionParameter) urlSessionParameter;
                names.add(param.id);
            }
        }

        // Add multi session id
        names.add("msessionId");

        names.addAll(ms.getLinkPreservedParameters());
        // Stripping runs last so that no source above can bring back a name that must stay
        // unsigned.
        removeUnsignableParameters(names, rtx);
        return names;

    }

    /**
     * Returns the names of all parameters that can be bound to an action.
     *
     * @param linkInfo the information about the link for which the bindings are
     *            computed
     * @param includePreserved a boolean flag indicating whether the "preserved" parameters are to
     *            returned as well.
     * @param selectiveRefresh a boolean flag if selective refresh is enabled
     * @param rtx the RTX current manager
     * @return a non null set containing the names of the parameters
     * @throws RTXException in case of errors in retrieving data from the model
     * @throws NullPointerException if linkInfo or rtx is null
     */
    public static Set<String> getParameterBindingNames(final LinkInfo linkInfo, final boolean includePreserved, final boolean selectiveRefresh, RTXManager rtx)
            throws RTXException {
        if (linkInfo == null) {
            throw new NullPointerException("linkInfo");
        }

        if (rtx == null) {
            throw new NullPointerException("rtx");
        }

        ModelService ms = rtx.getModelService();
        Set<String> names = new HashSet<String>(linkInfo.getPreservedTargetParameterNames(selectiveRefresh).size() * 2);
        // Preserved target parameters are optional; propagated ones are always included.
        if (includePreserved) {
            names.addAll(linkInfo.getPreservedTargetParameterNames(selectiveRefresh));
        }

        names.addAll(linkInfo.getPropagatedTargetParameterNames());

        Set<?> urlSessionParameters = ms.getURLSessionParameters();
        if (urlSessionParameters != null) {
            for (Object urlSessionParameter : urlSessionParameters) {
                SessionParameter param = (SessionParameter) urlSessionParameter;
                names.add(param.id);
            }
        }

        // Add multi session id
        names.add("msessionId");

        names.addAll(ms.getLinkPreservedParameters());
        removeUnsignableParameters(names, rtx);
        return names;

    }
    
    /**
     * Removes the names of parameters that can generally not be passed as signed parameters.
     * @param names the set of parameters
     * @param rtx the RTX current manager
     */
    public static void removeUnsignableParameters(final Set<String> names, RTXManager rtx) {
    	// The caller's set is changed in place. The fixed names go first, then every "*.prev"
    	// name, then the configured list.
    	names.remove("link");
    	names.remove("sp");
    	names.remove("mc");
    	names.remove("smc");
    	names.remove("so");
    	names.remove("cmplink");
    	names.remove("ajax");
    	names.remove("async");
    	names.remove("nav");
    	names.remove("conditions");
    	names.remove("msessionId");
    	names.remove("boxed");
    	names.remove("hold");
    	names.remove("orig");
    	
    	// Removal goes through the iterator; calling names.remove inside this loop would throw
    	// ConcurrentModificationException.
    	for(Iterator<String> iterator = names.iterator(); iterator.hasNext();) {
    	    String name = iterator.next();
    	    if(name.endsWith(".prev")) {
    	        iterator.remove();
    	    }
    	}
    	
    	// StringUtils.split returns null for a missing property and drops empty tokens, e.g.
    	// "a,,b" gives [a, b]. Tokens are not trimmed, so "a, b" removes "a" and " b".
    	String[] unsignableParameters = StringUtils.split(rtx.getConfiguration().getStringProperty("unsignableParameters"), ",");
    	if(!ArrayUtils.isEmpty(unsignableParameters)) {
    		names.removeAll(Arrays.asList(unsignableParameters));
    	}
    	// "cbck" is removed whatever the configuration says.
    	names.remove("cbck");
    }
    

}

package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

/**
 * The logout operation: the session is invalidated once the request ends.
 */
public class LogoutService extends AbstractService implements OperationService {

    /**
     * Constructor.
     * @param id the operation id
     * @param rtx the runtime manager
     * @param descr the operation descriptor
     */
    public LogoutService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    public Object execute(NavigationContext context) {
        // Only a request flag is set here; the session is invalidated once the request ends, so
        // the rest of this request still sees it.
        context.set("INVALIDATE_SESSION", Boolean.TRUE, Scope.REQUEST);
        DefaultOperationBean bean = new DefaultOperationBean();
        bean.setResultCode("success");
        return bean;
    }
}

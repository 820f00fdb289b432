/*
 * Keeps, per session, a stack of forward jumps so that a backward jump or a landing can restore
 * the state at the jump start. Each jump pushes three parallel entries: the origin service id, a
 * working copy of the request context and a working copy of the navigation status.
 * backwardJumpDone pops all three together, which keeps the stacks the same length. The instance
 * is found through a session key carried in the request parameter "jh".
 */
package com.cyderex.web.mvc.events;

import com.cyderex.rtx.ServiceId;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.RequestContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.io.Serializable;
import java.util.Stack;

final class JumpHistory implements Serializable {

    public static final String HISTORY_ID_PARAMETER = "jh";

    private static final long serialVersionUID = 1L;

    /**
     * Returns null when create is false and either the request has no history id or the session
     * holds nothing under it. Otherwise it picks the first unused session key "h1", "h2", and so
     * on. For example, with h1 and h2 already in the session it stores "h3" in the request.
     */
    public static JumpHistory getInstance(NavigationContext context,
            boolean create) {
        Object historyId = context.get(HISTORY_ID_PARAMETER, Scope.REQUEST);
        if (BeanHelper.isNullOrEmptyString(historyId)) {
            if (!create) {
                return null;
            }
            // Counting starts at 2 because "h1" is tried first.
            int pos = 2;
            historyId = "h1";
            while (context.getSessionContext().containsKey(historyId)) {
                historyId = new StringBuilder("h").append(pos++).toString();
            }
            context.set(HISTORY_ID_PARAMETER, historyId, Scope.REQUEST);
        }
        JumpHistory history = (JumpHistory) context.get(historyId,
                Scope.SESSION);
        if (create && history == null) {
            history = new JumpHistory();
            context.set(historyId, history, Scope.SESSION);
        }
        return history;
    }

    private Stack<ServiceId> jumpStack = new Stack<ServiceId>();
    private Stack<RequestContext> contextStack = new Stack<RequestContext>();
    private Stack<NavigationStatus> statusStack = new Stack<NavigationStatus>();

    void jumpForward(ServiceId serviceId, NavigationContext context) {
        jumpStack.push(serviceId);
        RequestContext requestContext = context.getRequestContext()
                .createWorkingCopy();
        // The stored copy leaves out the history id and the servlet request and response objects
        // of the current request.
        requestContext.remove(HISTORY_ID_PARAMETER);
        requestContext.remove("HTTP_SERVLET_REQUEST");
        requestContext.remove("HTTP_SERVLET_RESPONSE");
        contextStack.push(requestContext);
        statusStack.push(context.getStatus().createWorkingCopy());
    }

    /**
     * Each of these getters looks at the top entry without popping it, and returns null when the
     * stack is empty.
     */
    public ServiceId getLastJumpStart() {
        if (jumpStack.isEmpty()) {
            return null;
        }
        return jumpStack.lastElement();
    }

    public NavigationStatus getLastNavigationStatus() {
        if (statusStack.isEmpty()) {
            return null;
        }
        return statusStack.lastElement();
    }

    public ScopedContext getLastContext() {
        if (contextStack.isEmpty()) {
            return null;
        }
        return contextStack.lastElement();
    }

    /**
     * Calling this on an empty history does nothing.
     */
    public void backwardJumpDone() {
        if (!jumpStack.isEmpty()) {
            jumpStack.pop();
            contextStack.pop();
            statusStack.pop();
        }
    }

    boolean isEmpty() {
        return jumpStack.isEmpty();
    }

}

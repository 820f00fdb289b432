/*
 * Catches an event at the landing point of a jump. It first clears the module context. If a jump
 * history exists, it closes sub contexts the jump opened, restores the request values and
 * navigation status saved at the jump start, and pops that entry. It then returns a "success"
 * event carrying those incoming parameters that match parameters declared in the descriptor's
 * EventParameter elements.
 */
package com.cyderex.web.mvc.events;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.events.CatchingEventHandler;
import com.cyderex.rtx.events.Event;
import com.cyderex.rtx.events.EventParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class LandingEventService extends AbstractService implements
		CatchingEventHandler {

	protected final List<EventParameter> eventParameters;
	/**
	 * Each parameter is stored under both its id and its name. If one parameter's id equals
	 * another's name, the later put wins.
	 */
	protected final Map<String, EventParameter> eventParameterMap;

	public LandingEventService(String id, RTXManager rtx, Element descr) {
		super(id, rtx, descr);
		List<EventParameter> temp = new ArrayList<EventParameter>();
		Map<String, EventParameter> tempMap = new HashMap<String, EventParameter>();
		Iterator<?> iterator = descr.elementIterator("EventParameter");
		while (iterator.hasNext()) {
			Element element = (Element) iterator.next();
			EventParameter ep = new EventParameter(element.valueOf("@id"), element
					.valueOf("@name"));
			temp.add(ep);
			tempMap.put(ep.id, ep);
			tempMap.put(ep.name, ep);
		}
		this.eventParameters = Collections.unmodifiableList(temp);
		this.eventParameterMap = Collections.unmodifiableMap(tempMap);
	}

	public Event catchEvent(Event event, NavigationContext context)
			throws RTXException {
		((ModifiableNavigationStatus) context.getStatus())
				.setModuleContext(null);
		JumpHistory history = JumpHistory.getInstance(context, false);
        if (history != null) {
            NavigationStatus lastStatus = history.getLastNavigationStatus();
            ModuleContext lastModuleContext = lastStatus != null ? lastStatus
                    .getModuleContext() : null;
            // This runs before the saved request values are copied back, so the "smc" value it
            // reads is the current request's.
            closeSubContexts(lastModuleContext, context);
            // The ajax flag is captured before the status is replaced, so the current request
            // keeps its own ajax setting.
            boolean ajax = context.getStatus().isAjax();
            ScopedContext lastContext = history.getLastContext();
            if (lastContext != null) {
                context.getRequestContext().setAll(lastContext);
            }
            ((ModifiableNavigationStatus) context.getStatus()).set(lastStatus);
            ((ModifiableNavigationStatus) context.getStatus()).setAjax(ajax);
            history.backwardJumpDone();
        }
        // The history id and session entry are removed once no jumps remain, as in
        // JumpEventService.jumpBackward.
        if (history == null || history.isEmpty()) {
    		context.remove(context.getRequestContext().remove(
    				JumpHistory.HISTORY_ID_PARAMETER));
    	}
		Event resultEvent = new Event("success");
		Map<EventParameter, Object> eventParameterValues = event.getParameters();
		for (Iterator<Map.Entry<EventParameter, Object>> i = eventParameterValues
				.entrySet().iterator(); i.hasNext();) {
			Map.Entry<EventParameter, Object> entry = i.next();
			// Lookup is by the incoming parameter's name, which can also match a local id.
			// Parameters not declared here are dropped.
			EventParameter ep = eventParameterMap
					.get(entry.getKey().name);
			if (ep != null) {
				resultEvent.setParameter(ep, entry.getValue());
			}
		}
		return resultEvent;
	}

	/**
	 * Closes the source modules listed in the request's "smc" value that are not shared with the
	 * leading modules of the target. For example, source [a,b,c] and target [a,x] remove the
	 * common "a", then close "c" and then "b". A null target closes every source module. A blank
	 * "smc" returns at once, without clearing rollbacks.
	 */
	private void closeSubContexts(ModuleContext targetModuleContext,
			NavigationContext context) throws RTXException {
		String smc = context.getString("smc",
				Scope.REQUEST);
		if (StringUtils.isBlank(smc)) {
			return;
		}
		ModuleContext sourceModuleContext = ModuleContext
				.provideNew(smc, getManager());
		SubContextManagerService subContextManager = SubContextManagerService
				.get(getManager());
		List<String> contextToClose = new ArrayList<String>(Arrays
				.asList(sourceModuleContext.getModuleIds()));
		String[] targetMiuIds = targetModuleContext != null ? targetModuleContext
				.getModuleIds()
				: null;
        if (targetMiuIds != null && !contextToClose.isEmpty()) {
            for (int i = 0; i < targetMiuIds.length; i++) {
                if (contextToClose.isEmpty()) {
                    break;
                }
                if (targetMiuIds[i].equals(contextToClose.get(0))) {
                    contextToClose.remove(0);
                } else {
                    break;
                }
            }
        }
		if (!contextToClose.isEmpty()) {
			// Iterating from the end closes the innermost module first.
			for (int i = contextToClose.size(); i > 0; i--) {
				String contextId = contextToClose.get(i - 1);
				subContextManager.closeSubContext(ScopedId.of(contextId),
						context);
			}
		}
		// Rollbacks are cleared whenever "smc" is present, even when no sub context was closed.
		subContextManager.clearRollbacks(context);
	}

}

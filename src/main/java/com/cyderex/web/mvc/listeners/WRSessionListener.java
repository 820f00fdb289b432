/*
 * Connects servlet session lifecycle events to the runtime. On creation it binds the runtime
 * manager to the thread, reads the current request's cookies and lets the job manager start
 * session-scoped jobs. On destruction it notifies the job manager, unbinds the linked application
 * session, deletes volatile resources and disposes, or schedules disposal of, every session
 * context entry. Both handlers ignore the event when the thread-local RENEW_SESSION value is true,
 * and both log failures instead of throwing them to the container.
 */
package com.cyderex.web.mvc.listeners;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.data.DisposerProvider;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.Disposable;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.ApplicationSession;
import com.cyderex.rtx.application.DisposerOperation;
import com.cyderex.rtx.application.SessionManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.jobs.JobManagerService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.SessionContextProvider;
import com.cyderex.web.mvc.session.CookiesHelper;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang.StringUtils;

/**
 * Listener to manage session creation/destroy events to CyderexRuntime system.
 */
public class WRSessionListener implements HttpSessionListener {
  private static final Log LOG = LogFactory.getLog(WRSessionListener.class);

  /**
   * Handler invoked when a new session is created. Schedule every jobs that
   * should be confined to a user session (the jobs with the session scope).
   *
   * This method logs every error that occurs but doesn't trigger any exception
   * so that it doesn't block the container.
   */
  @Override
  public void sessionCreated(HttpSessionEvent event) {
    // Only exactly Boolean.TRUE skips the event; null or any other value lets processing continue.
    if (Boolean.TRUE.equals(ThreadLocalContext.getValue("RENEW_SESSION"))) {
      return;
    }
    HttpSession session = event.getSession();
    if (session == null) {
      return;
    }

    try {
      RTXManager rtx = WebConstants.RTX_KEY.get(session.getServletContext());

      if (rtx != null) {
        ThreadLocalContext.setRTXManager(rtx);
        SessionContext sessionContext = SessionContextProvider.locateSessionContext(session);
        if (sessionContext != null) {
          // Read the cookies of the current request
          try {
            // HttpSessionEvent carries no request, so it is read from the thread-local context; if
            // it is absent, cookie reading is skipped.
            HttpServletRequest request = (HttpServletRequest) ThreadLocalContext.getValue("HTTP_SERVLET_REQUEST");
            if (request != null) {
              CookiesHelper.readCookies(request, rtx);
            }
          } catch (Exception e) {
            // A cookie failure is logged and swallowed so the jobs are still started.
            LOG.error("An error occurred reading request cookies", e);
          }
          JobManagerService jobManager = (JobManagerService) rtx.getService("_job.manager");
          jobManager.sessionCreate(sessionContext);
        }

        // The message looks like "[id][ModelName] HTTP session created"; a blank model id is
        // appended as is, without brackets.
        if (LOG.isDebugEnabled()) {
          String model = rtx.getModelService().getModelId();
          if (!StringUtils.isBlank(model)) {
            model = new StringBuilder("[").append(rtx.getApplication().getModelName(model)).append("]").toString();
          }
          LOG.debug(new StringBuilder("[").append(session.getId()).append("]").append(model).append(" HTTP session created").toString());
        }
      }
    } catch (Exception e) {
      // Nothing is rethrown, so a failure here never stops the container from creating the
      // session.
      LOG.error("Unable to schedule the jobs triggered on session creation", e);
    }
  }

  /**
   * Handler invoked when a session is invalidated. Execute the disposing
   * operations of any attributes implementing the
   * {@link com.cyderex.rtx.Disposable} interface.
   */
  @Override
  public void sessionDestroyed(HttpSessionEvent event) {
    if (Boolean.TRUE.equals(ThreadLocalContext.getValue("RENEW_SESSION"))) {
      return;
    }
    HttpSession session = event.getSession();
    if (session == null) {
      return;
    }
    try {
      // This handler has no null checks; a missing manager or session context throws, and the
      // outer catch logs it and skips the rest of the cleanup.
      RTXManager rtx = WebConstants.RTX_KEY.get(session.getServletContext());
      ThreadLocalContext.setRTXManager(rtx);
      SessionContext sessionContext = WebConstants.SESSION_CONTEXT_KEY.get(session);

      if (LOG.isDebugEnabled()) {
        String model = rtx.getModelService().getModelId();
        if (!StringUtils.isBlank(model)) {
          model = new StringBuilder("[").append(rtx.getApplication().getModelName(model)).append("]").toString();
        }
        LOG.debug(new StringBuilder("[").append(session.getId()).append("]").append(model).append(" HTTP session destroyed").toString());
      }

      JobManagerService jobManager = (JobManagerService) rtx.getService("_job.manager");
      // The job manager is told before unbinding and disposal, so the session context still holds
      // all its entries at that point.
      jobManager.sessionAboutToDestroy(sessionContext);

      SessionManager sessionManager = rtx.getApplication().getSessionManager();
      if (sessionManager != null) {
        // The stored application session id ties this HTTP session to an application session; only
        // a session that is found has its model listener removed and the context unbound.
        String wrSessionId = BeanHelper.asString(sessionContext.get("com.cyderex.rtx.session.APP_SESSION_ID"));
        ApplicationSession rtxSession = sessionManager.lookupSession(wrSessionId);

        if (rtxSession != null) {
          LOG.debug(new StringBuilder("[").append(session.getId()).append("] Unbinding enterprise session ").append(wrSessionId).toString());
          rtxSession.removeModelListener(rtx.getModelService().getModelId());
          rtxSession.unbind(sessionContext);
        }
      }

      VolatileResources.deleteVolatileResources(sessionContext,LOG);

      Iterator<ImmutablePair<Object, Object>> iterator = sessionContext.iterator();
      while(iterator.hasNext()) {
        ImmutablePair<Object, Object> pair = iterator.next();
        // The DisposerProvider check comes first, so an object that is both kinds is scheduled as
        // an application operation, not disposed inline.
        if (pair.second instanceof DisposerProvider) {
          rtx.getApplication().scheduleOperation(new DisposerOperation((DisposerProvider) pair.second));
        } else if (pair.second instanceof Disposable) {
          // Each dispose failure is logged on its own, so the remaining entries are still
          // processed.
          try {
            LOG.debug(new StringBuilder("[").append(session.getId()).append("] Disposing session object ").append(pair.first).toString());
            ((Disposable) pair.second).dispose();
          } catch (Exception e) {
            LOG.error(new StringBuilder("Unable to dispose object : ").append(pair).toString(), e);
          }
        }
        // Every entry is removed, disposable or not, which leaves the context empty after the
        // loop.
        iterator.remove();
      }
    } catch (Exception e) {
      LOG.error("Unable to schedule the jobs triggered on session destruction", e);
    } finally {
      // Runs even after a failure and clears thread-local state, including the manager set above.
      SafeThreadLocal.cleanupCurrentThread();
    }
  }
}

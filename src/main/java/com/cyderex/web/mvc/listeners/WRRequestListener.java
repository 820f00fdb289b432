package com.cyderex.web.mvc.listeners;

import com.cyderex.commons.base.SafeThreadLocal;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * Listener that clean up the ThreadLocal collected during the request
 */
public class WRRequestListener implements ServletRequestListener {

  @Override
  public void requestInitialized(ServletRequestEvent sre) {
  }

  @Override
  public void requestDestroyed(ServletRequestEvent sre) {
    // Containers reuse threads, so values left in thread locals would otherwise be seen by the
    // next request on this thread.
    SafeThreadLocal.cleanupCurrentThread();
  }
}

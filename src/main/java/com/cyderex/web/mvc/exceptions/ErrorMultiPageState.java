/*
 * Fixed multi-page state for showing the error page. It opens the "_error" page in a modal,
 * resizable, draggable and closable 400 by 400 window, and closes no pages. The state has no
 * fields beyond constants, so the single INSTANCE is shared.
 */
package com.cyderex.web.mvc.exceptions;

import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.page.MultiPageManagerService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ErrorMultiPageState implements MultiPageManagerService.MultiPageState {

    private static final long serialVersionUID = 1L;

    public static final ErrorMultiPageState INSTANCE = new ErrorMultiPageState();

    private static final ScopedId ERROR_PAGE_ID = ScopedId.of("_error");

    private static final Map<String, String> ERROR_WINDOW_PARAMS;
    static {
        Map<String, String> m = new HashMap<String, String>();
        m.put("width", Integer.toString(400));
        m.put("height", Integer.toString(400));
        m.put("resizable", Boolean.TRUE.toString());
        m.put("closable", Boolean.TRUE.toString());
        m.put("draggable", Boolean.TRUE.toString());
        m.put("modal", Boolean.TRUE.toString());
        // Both effects are left empty.
        m.put("showEffect", "");
        m.put("hideEffect", "");
        ERROR_WINDOW_PARAMS = Collections.unmodifiableMap(m);
    }

    public List getClosedPages() {
        return Collections.EMPTY_LIST;
    }

    public ScopedId getOpenedPage() {
        return ERROR_PAGE_ID;
    }

    public Map getOpenedWindowParams() {
        return ERROR_WINDOW_PARAMS;
    }

    public ScopedId getReachedPage() {
        return ERROR_PAGE_ID;
    }

    /**
     * Both depths report Integer.MAX_VALUE instead of a computed position.
     */
    public int getReachedPageDepth() {
        return Integer.MAX_VALUE;
    }

    public int getReachedPageLocalDepth() {
        return Integer.MAX_VALUE;
    }

}

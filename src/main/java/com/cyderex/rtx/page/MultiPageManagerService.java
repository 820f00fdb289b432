package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * The built-in service (<code>_multiPageManager</code>) that follows the pages opened in windows
 * over the main page: the session keeps the stack of open windows, the links' page actions open
 * and close them, and each navigation step ends in a state telling the pages closed, the page
 * opened and the page reached.
 */
public class MultiPageManagerService extends AbstractService {
    /**
     * The window and shell stacks live in the session. The pending step state lives only in the
     * request.
     */
    private static final String WINDOWS_KEY = "com.cyderex.rtx.WINDOWS";
    private static final String SHELLS_KEY = "com.cyderex.rtx.SHELLS";
    private static final String PENDING_KEY = "com.cyderex.rtx.PAGE_CHANGES";

    /**
     * The pages opened and closed by a navigation step.
     */
    public interface MultiPageState extends Serializable {

        List getClosedPages();

        ScopedId getOpenedPage();

        Map getOpenedWindowParams();

        ScopedId getReachedPage();

        int getReachedPageDepth();

        int getReachedPageLocalDepth();
    }

    /** The state of a navigation step. */
    private static final class State implements MultiPageState {
        private static final long serialVersionUID = 1L;
        private final List<ScopedId> closedPages = new ArrayList<ScopedId>();
        private ScopedId openedPage;
        private Map<?, ?> openedWindowParams;
        private ScopedId reachedPage;
        private int reachedPageDepth;
        private int reachedPageLocalDepth;

        public List getClosedPages() {
            return Collections.unmodifiableList(closedPages);
        }

        public ScopedId getOpenedPage() {
            return openedPage;
        }

        public Map getOpenedWindowParams() {
            return openedWindowParams;
        }

        public ScopedId getReachedPage() {
            return reachedPage;
        }

        public int getReachedPageDepth() {
            return reachedPageDepth;
        }

        public int getReachedPageLocalDepth() {
            return reachedPageLocalDepth;
        }
    }

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr null for the built-in service
     */
    public MultiPageManagerService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    @SuppressWarnings("unchecked")
    private List<ScopedId> getList(NavigationContext context, String key) {
        ScopedContext session = context.getScopedContext(Scope.SESSION);
        synchronized (session) {
            List<ScopedId> list = (List<ScopedId>) session.get(key);
            if (list == null) {
                list = Collections.synchronizedList(new ArrayList<ScopedId>());
                session.set(key, list);
            }
            return list;
        }
    }

    /**
     * There is one State per request. executeActions and popShell add to it until
     * completeNavigation takes it.
     */
    private State getPending(NavigationContext context) {
        State state = (State) context.get(PENDING_KEY, Scope.REQUEST);
        if (state == null) {
            state = new State();
            context.set(PENDING_KEY, state, Scope.REQUEST);
        }
        return state;
    }

    /**
     * Runs the page actions of a link: closes the windows of the first closed-pages list and opens
     * the window of the opened page.
     * @param actions the page actions
     * @param moduleContext the module context of the navigation
     * @param context the navigation context
     */
    public void executeActions(PageActions actions, ModuleContext moduleContext, NavigationContext context) {
        List<ScopedId> windows = getList(context, WINDOWS_KEY);
        State state = getPending(context);
        List<?> closedLists = actions.getClosedPagesLists();
        if (closedLists != null && !closedLists.isEmpty()) {
            // Only the first closed-pages list is applied. Pages that are not open are skipped and
            // not reported as closed.
            for (Object pageId : (List<?>) closedLists.get(0)) {
                ScopedId ref = ScopedId.of(String.valueOf(pageId), moduleContext);
                if (windows.remove(ref)) {
                    state.closedPages.add(ref);
                }
            }
        }
        if (actions.getOpenedPage() != null) {
            ScopedId ref = ScopedId.of(actions.getOpenedPage(), moduleContext);
            // The check and the add share one lock, so a page never appears twice in the stack.
            synchronized (windows) {
                if (!windows.contains(ref)) {
                    windows.add(ref);
                }
            }
            state.openedPage = ref;
            // Window parameters are recorded only when a page opens.
            state.openedWindowParams = actions.getWindowParams();
        }
    }

    /**
     * Closes every shell window.
     * @param context the navigation context
     */
    public void roolbackAllShells(NavigationContext context) {
        // Clears only the shells; open windows are left as they are.
        getList(context, SHELLS_KEY).clear();
    }

    /**
     * Opens the shell window of a module entered.
     * @param shell the shell id
     * @param context the navigation context
     */
    public void pushShell(ScopedId shell, NavigationContext context) {
        getList(context, SHELLS_KEY).add(shell);
    }

    /**
     * Closes the shell window of a module left, with the windows opened inside it.
     * @param shell the shell id
     * @param module the module left
     * @param moduleContext the module context inside the module
     * @param context the navigation context
     */
    public void popShell(ScopedId shell, ScopedId module, ModuleContext moduleContext, NavigationContext context) {
        getList(context, SHELLS_KEY).remove(shell);
        List<ScopedId> windows = getList(context, WINDOWS_KEY);
        synchronized (windows) {
            // Iterates over a copy because removing from the list while iterating it would throw.
            // A null moduleContext closes nothing.
            for (ScopedId window : new ArrayList<ScopedId>(windows)) {
                if (moduleContext != null && moduleContext.equals(window.getModuleContext())) {
                    windows.remove(window);
                    getPending(context).closedPages.add(window);
                }
            }
        }
    }

    /**
     * Ends a navigation step on a page.
     * @param pageRef the page reached
     * @param context the navigation context
     * @return the state of the step
     */
    public MultiPageState completeNavigation(ScopedId pageRef, NavigationContext context) {
        State state = getPending(context);
        // Removed so that a later step in the same request starts from a fresh state.
        context.getScopedContext(Scope.REQUEST).remove(PENDING_KEY);
        List<ScopedId> windows = getList(context, WINDOWS_KEY);
        state.reachedPage = pageRef;
        // The depth is the 1-based position in the window stack, and 0 means the page is not in a
        // window. For example, with windows [A, B], reaching B gives 2.
        state.reachedPageDepth = windows.indexOf(pageRef) + 1;
        // The local depth starts equal to the depth. Only wrapMultiPage raises the depth
        // afterwards.
        state.reachedPageLocalDepth = state.reachedPageDepth;
        return state;
    }

    /**
     * Places the state of a step inside a wrapping window.
     * @param state the state
     * @param wrapper the wrapping window
     * @return the wrapped state
     */
    public MultiPageState wrapMultiPage(MultiPageState state, ScopedId wrapper) {
        State wrapped = new State();
        for (Object closed : state.getClosedPages()) {
            wrapped.closedPages.add((ScopedId) closed);
        }
        wrapped.openedPage = state.getOpenedPage();
        wrapped.openedWindowParams = state.getOpenedWindowParams();
        // A depth of 0 means the inner step reached no window, so the wrapper itself is reported
        // as reached. Each wrap adds 1, so a depth of 2 becomes 3, while the local depth stays the
        // same.
        wrapped.reachedPage = state.getReachedPageDepth() == 0 ? wrapper : state.getReachedPage();
        wrapped.reachedPageDepth = state.getReachedPageDepth() + 1;
        wrapped.reachedPageLocalDepth = state.getReachedPageLocalDepth();
        return wrapped;
    }
}

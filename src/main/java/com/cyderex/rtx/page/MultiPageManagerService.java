package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.core.AbstractService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * The built-in service (<code>_multiPageManager</code>) that follows the pages opened in windows
 * over the main page.
 */
public class MultiPageManagerService extends AbstractService {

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

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr null for the built-in service
     */
    public MultiPageManagerService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }
}

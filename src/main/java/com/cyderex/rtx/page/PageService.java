package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The service of a page: its components, its master page.
 */
public class PageService extends AbstractService {

    private final RTXManager rtx;
    private final Element descr;
    private final List<String> componentIds = new ArrayList<String>();

    /**
     * Constructor.
     * @param id the page id
     * @param rtx the runtime manager
     * @param descr the page descriptor
     */
    public PageService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
        this.rtx = rtx;
        this.descr = descr;
        for (Object component : descr.elements("Component")) {
            componentIds.add(((Element) component).getTextTrim());
        }
    }

    /**
     * Returns the master page of this page.
     * @param moduleContext the module context of the navigation
     * @return the master page service, or null
     * @throws RTXException if the master page cannot be created
     */
    public PageService getMasterPageService(ModuleContext moduleContext) throws RTXException {
        String masterPage = descr.elementTextTrim("MasterPage");
        return StringUtils.isBlank(masterPage) ? null : rtx.getPageService(masterPage);
    }

    /**
     * Returns the components of the page that hold form fields, in page order.
     * @return the form components
     * @throws RTXException if a component cannot be created
     */
    public List<FormAwareService> getFormBasedViewComponents() throws RTXException {
        List<FormAwareService> result = new ArrayList<FormAwareService>();
        for (String componentId : componentIds) {
            Service service = rtx.getService(componentId);
            if (service instanceof FormAwareService) {
                result.add((FormAwareService) service);
            }
        }
        return result;
    }
}

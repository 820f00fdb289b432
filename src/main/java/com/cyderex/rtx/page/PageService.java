package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.CachedViewComponentService;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.links.LinkInfoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The service of a page. Its descriptor lists the page's components in order
 * (<code>&lt;Component&gt;</code>), its master page (<code>&lt;MasterPage&gt;</code>), the
 * parameters it accepts (<code>&lt;Parameter&gt;</code>), its links (<code>&lt;Link&gt;</code>), its
 * alternatives (<code>&lt;Alternative&gt;</code>), its conditions (<code>&lt;Condition id
 * parameter value/&gt;</code>) and its layouts (<code>&lt;Layout id/&gt;</code>), and flags it
 * (<code>secure</code>, <code>protected</code>, <code>master</code>, <code>parentContainer</code>,
 * <code>clientPropagation</code>, <code>serverPropagation</code>).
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
        // Ids are read once here, in descriptor order; computeComponents and
        // getFormBasedViewComponents both follow this order.
        for (Object component : descr.elements("Component")) {
            componentIds.add(((Element) component).getTextTrim());
        }
    }

    private List<String> texts(String elementName) {
        List<String> texts = new ArrayList<String>();
        for (Object element : descr.elements(elementName)) {
            texts.add(((Element) element).getTextTrim());
        }
        return texts;
    }

    private boolean flag(String name) {
        // Only the exact lower-case "true" sets a flag, so a missing attribute, "TRUE" or "yes"
        // all read as false.
        return "true".equals(descr.attributeValue(name));
    }

    /**
     * Returns the master page of this page.
     * @param moduleContext the module context of the navigation
     * @return the master page service, or null
     * @throws RTXException if the master page cannot be created
     */
    public PageService getMasterPageService(ModuleContext moduleContext) throws RTXException {
        String masterPage = descr.elementTextTrim("MasterPage");
        // A missing or blank MasterPage element means the page has no master.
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

    /**
     * Computes the page: checks its protection, then computes its master page's components and its
     * own, in order, each result bean going to the request context under the component's id.
     * @param context the navigation context
     * @throws RTXException if the user may not see the page or a component fails
     */
    public void computePage(NavigationContext context) throws RTXException {
        // Protection is checked before any component runs, so a denied user causes no component to
        // be computed.
        if (isProtected()) {
            rtx.getAccessService().checkAccess(getProtectedModuleId(), getId(), context);
        }
        PageService master = getMasterPageService(context.getStatus().getModuleContext());
        // The master's beans are set first, so a page component with the same id sets its bean
        // after the master's under that key.
        if (master != null) {
            master.computeComponents(context);
        }
        computeComponents(context);
        Map<Object, Object> conditions = new HashMap<Object, Object>();
        // Conditions are evaluated with no row indexes, so an array parameter is tested as a
        // whole, not row by row.
        for (Object condition : descr.elements("Condition")) {
            String conditionId = ((Element) condition).attributeValue("id");
            conditions.put(conditionId, Boolean.valueOf(evaluateCondition(conditionId, null, context)));
        }
        context.set("com.cyderex.rtx.CONDITIONS", conditions, Scope.REQUEST);
    }

    private void computeComponents(NavigationContext context) throws RTXException {
        for (String componentId : componentIds) {
            Service service = rtx.getService(componentId);
            // Only cached view components put a result bean in the request; other listed services
            // are skipped.
            if (service instanceof CachedViewComponentService) {
                context.set(componentId, ((CachedViewComponentService) service).createResultBean(context), Scope.REQUEST);
            }
        }
    }

    public boolean isSecure() {
        return flag("secure");
    }

    public boolean isProtected() {
        return flag("protected");
    }

    /**
     * Returns the protected module the page belongs to.
     * @return the module id, or null
     */
    public String getProtectedModuleId() {
        return descr.attributeValue("protectedModule");
    }

    public boolean isMasterPageService() {
        return flag("master");
    }

    public boolean usesClientPropagation() {
        return flag("clientPropagation");
    }

    public boolean usesServerPropagation() {
        // Unlike the other flags this one defaults to on: only an explicit "false" turns it off.
        return !"false".equals(descr.attributeValue("serverPropagation"));
    }

    /**
     * Returns the site view or area holding the page.
     * @return the container id, or null
     */
    public String getParentContainerId() {
        return descr.attributeValue("parentContainer");
    }

    public List<String> getComponentIds() {
        return Collections.unmodifiableList(componentIds);
    }

    public List<String> getManualLinkIds() {
        return texts("Link");
    }

    public Set<String> getAlternativeIds() {
        // The set drops duplicate ids but keeps the descriptor order of their first occurrence.
        return new LinkedHashSet<String>(texts("Alternative"));
    }

    /**
     * Returns the information of a link of the page.
     * @param linkId the link id
     * @param context the navigation context
     * @return the link information, or null when the link is unknown
     * @throws RTXException if it cannot be computed
     */
    public LinkInfo computeLinkInfo(String linkId, NavigationContext context) throws RTXException {
        // An unknown id gives null instead of asking the manager for a service that does not
        // exist.
        if (!rtx.serviceExists(linkId)) {
            return null;
        }
        Service service = rtx.getService(linkId);
        return service instanceof LinkInfoProvider ? ((LinkInfoProvider) service).getLinkInfo(context) : null;
    }

    /**
     * Evaluates a condition of the page: the context value of its parameter is set, and equals its
     * value when it has one; with indexes, the row of a multi-valued parameter is checked.
     * @param conditionId the condition id
     * @param indexes the row indexes, or null
     * @param context the navigation context
     * @return the result
     */
    public boolean evaluateCondition(String conditionId, String[] indexes, NavigationContext context) {
        for (Object child : descr.elements("Condition")) {
            Element condition = (Element) child;
            // The first condition with this id wins; later ones with the same id are never read.
            if (conditionId.equals(condition.attributeValue("id"))) {
                Object value = context.get(condition.attributeValue("parameter"));
                // Only the first index is used, e.g. indexes {"2", "0"} checks row 2; a
                // non-numeric index throws NumberFormatException.
                if (value instanceof Object[] && indexes != null && indexes.length > 0) {
                    int index = Integer.parseInt(indexes[0]);
                    // An index past the end of the array reads as unset, so the condition is
                    // false.
                    value = index < ((Object[]) value).length ? ((Object[]) value)[index] : null;
                }
                String expected = condition.attributeValue("value");
                // With no value attribute any non-null value passes; otherwise the string forms
                // must match exactly, e.g. Integer 5 matches value="5".
                return value != null && (expected == null || ObjectUtils.toString(value).equals(expected));
            }
        }
        // An unknown condition id is false.
        return false;
    }

    /**
     * Tells whether a layout of the page is refreshed by the navigation: all are, but on a
     * selective refresh, where only the layouts named by the request's refreshed list are.
     * @param layoutId the layout id
     * @param context the navigation context
     * @return the flag, or null when the page has no such layout
     * @throws RTXException if the request context cannot be read
     */
    public Boolean isLayoutRefreshed(String layoutId, NavigationContext context) throws RTXException {
        for (Object child : descr.elements("Layout")) {
            if (layoutId.equals(((Element) child).attributeValue("id"))) {
                String refreshed = context.getString("refreshedLayouts", Scope.REQUEST);
                // Wrapping both sides in commas matches whole ids only: for "a,bc", layout "b" is
                // not refreshed. Spaces are not trimmed, so with "a, b" it is not refreshed
                // either.
                return Boolean.valueOf(refreshed == null || ("," + refreshed + ",").contains("," + layoutId + ","));
            }
        }
        // Null, not false, tells the caller that the page has no layout with this id.
        return null;
    }
}

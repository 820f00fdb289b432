package com.cyderex.rtx.model;

import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.security.SecurityConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The model-wide settings of a module, read from WEB-INF/descr/_model.descr: the server, the
 * session parameters, the site views (<code>&lt;SiteView id home&gt;&lt;Area id default/&gt;</code>), the
 * pages (<code>&lt;Pages home errorPage expirePage defaultErrorPage/&gt;</code>), the URL names
 * (<code>&lt;URLName id name/&gt;</code>), the preserved link parameters, the service data providers,
 * the security, the admin area and the project properties (<code>&lt;ProjectProperty name value/&gt;</code>).
 */
public class ModelService extends AbstractService {

    /**
     * The lookups below walk this element on every call, so they see the tree exactly as it
     * stands.
     */
    private final Element descr;
    private final ApplicationServerModel applicationServerModel;
    private final DomainModel domainModel;
    private final List<SessionParameter> sessionParameters = new ArrayList<SessionParameter>();
    /**
     * Adds may come from several threads. Iterating a synchronized set still needs its lock, which
     * getLinkPreservedParameters takes. The linked set keeps declaration order and drops
     * duplicates.
     */
    private final Set<String> linkPreservedParameters = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * This is a shared configuration with no element and no secret. It is handed out for paths
     * that are not services of the model.
     */
    private static final SecurityConfig NO_SECURITY = new SecurityConfig(null, null);
    private final SecurityConfig navigationSecurityConfig;
    private final SecurityConfig blobSecurityConfig;

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr the model element
     */
    public ModelService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
        this.descr = descr;
        this.applicationServerModel = new ApplicationServerModel(descr.element("ApplicationServer"));
        this.domainModel = new DomainModel(descr.element("DomainModel"));
        // SessionParameters is optional. When it is present, the parameters are kept in
        // declaration order.
        Element params = descr.element("SessionParameters");
        if (params != null) {
            for (Object element : params.elements("SessionParameter")) {
                sessionParameters.add(new SessionParameter((Element) element));
            }
        }
        for (Object element : descr.elements("LinkPreservedParameter")) {
            linkPreservedParameters.add(((Element) element).getTextTrim());
        }
        // Navigation and BLOB share the one secret. Without a Security element, both
        // configurations get a null element and a null secret.
        Element security = descr.element("Security");
        String secret = security == null ? null : security.attributeValue("secret");
        navigationSecurityConfig = new SecurityConfig(security == null ? null : security.element("Navigation"), secret);
        blobSecurityConfig = new SecurityConfig(security == null ? null : security.element("BLOB"), secret);
    }

    /**
     * Returns the first direct child with this id. An element without an id never matches a
     * non-empty id, and a null elementId never matches anything.
     */
    private Element find(String elementName, String elementId) {
        for (Object child : descr.elements(elementName)) {
            if (((Element) child).attributeValue("id", "").equals(elementId)) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Areas are searched across every site view. If two site views reuse an area id, the area in
     * the earlier site view wins.
     */
    private Element findArea(String areaId) {
        for (Object siteView : descr.elements("SiteView")) {
            for (Object area : ((Element) siteView).elements("Area")) {
                if (((Element) area).attributeValue("id", "").equals(areaId)) {
                    return (Element) area;
                }
            }
        }
        return null;
    }

    private String getPagesProperty(String name) {
        Element pages = descr.element("Pages");
        return pages == null ? null : StringUtils.trimToNull(pages.attributeValue(name));
    }

    /**
     * Tells whether the model is a module of another model.
     * @return the subModel flag
     */
    public boolean isSubModel() {
        return "true".equals(descr.attributeValue("subModel"));
    }

    /**
     * Tells whether pages have pretty URLs made of fragments.
     * @return the urlFragments flag
     */
    public boolean useURLFragments() {
        return "true".equals(descr.attributeValue("urlFragments"));
    }

    /**
     * Returns the URL fragments that start every pretty URL of the application.
     * @return the fragments, empty when none
     */
    public String[] getApplicationURLFragments() {
        List<String> fragments = new ArrayList<String>();
        for (Object element : descr.elements("ApplicationURLFragment")) {
            fragments.add(((Element) element).getTextTrim());
        }
        return fragments.toArray(new String[fragments.size()]);
    }

    /**
     * Returns the id of the element with a URL name.
     * @param urlName the URL name
     * @return the element id, or null
     */
    public String getServiceId(String urlName) {
        // urlName must not be null. The first URLName with that name wins.
        for (Object element : descr.elements("URLName")) {
            if (urlName.equals(((Element) element).attributeValue("name"))) {
                return ((Element) element).attributeValue("id");
            }
        }
        return null;
    }

    /**
     * Returns the URL name of an element.
     * @param serviceId the element id
     * @return the URL name, or null
     */
    public String getURLName(String serviceId) {
        Element element = find("URLName", serviceId);
        return element == null ? null : element.attributeValue("name");
    }

    /**
     * Only top-level SiteView elements count; areas do not.
     */
    public boolean isSiteView(String id) {
        return find("SiteView", id) != null;
    }

    public boolean isArea(String id) {
        return findArea(id) != null;
    }

    /**
     * Returns the home page of a site view.
     * @param siteViewId the site view id
     * @return the page id, or null
     */
    public String getHomePageBySiteView(String siteViewId) {
        Element siteView = find("SiteView", siteViewId);
        return siteView == null ? null : StringUtils.trimToNull(siteView.attributeValue("home"));
    }

    /**
     * Returns the default page of an area.
     * @param areaId the area id
     * @return the page id, or null
     */
    public String getDefaultPageByArea(String areaId) {
        Element area = findArea(areaId);
        return area == null ? null : StringUtils.trimToNull(area.attributeValue("default"));
    }

    /**
     * Returns the site view holding a container: the site view itself, or the site view of an area.
     * @param containerId the site view or area id
     * @return the site view id, or null
     */
    public String getAncestorSiteView(String containerId) {
        // The site view is checked first, so an id shared by a site view and an area resolves to
        // the site view.
        if (isSiteView(containerId)) {
            return containerId;
        }
        Element area = findArea(containerId);
        // findArea only looks among SiteView children, so the parent is always a site view.
        return area == null ? null : area.getParent().attributeValue("id");
    }

    /**
     * The raw attribute is returned untrimmed, unlike getHomePageBySiteView.
     */
    public String getSiteViewProperty(String siteViewId, String name) {
        Element siteView = find("SiteView", siteViewId);
        return siteView == null ? null : siteView.attributeValue(name);
    }

    public String getAreaProperty(String areaId, String name) {
        Element area = findArea(areaId);
        return area == null ? null : area.attributeValue(name);
    }

    /**
     * Returns the home page of the model.
     * @return the page id
     */
    public String getHomePage() {
        return getPagesProperty("home");
    }

    /**
     * Returns the login page of an element.
     * @param logicPath the element id
     * @param moduleContext the module context
     * @return the page path, without its leading slash and .jsp extension
     */
    public String getLoginPage(String logicPath, ModuleContext moduleContext) {
        // Every element gets the same page: the Pages loginPage, or else "login".
        return StringUtils.defaultString(getPagesProperty("loginPage"), "login");
    }

    /**
     * Returns the protected modules of the model: the site views and areas with protected="true".
     * @return the module names by id
     */
    public Map<String, String> getProtectedModules() {
        Map<String, String> modules = new LinkedHashMap<String, String>();
        for (Object siteView : descr.elements("SiteView")) {
            // Each site view is listed before its own areas. When an id repeats, the later name
            // replaces the earlier one, but the first position is kept.
            List<Element> containers = new ArrayList<Element>();
            containers.add((Element) siteView);
            for (Object area : ((Element) siteView).elements("Area")) {
                containers.add((Element) area);
            }
            for (Element container : containers) {
                if ("true".equals(container.attributeValue("protected"))) {
                    // The name falls back to the id.
                    modules.put(container.attributeValue("id"), container.attributeValue("name", container.attributeValue("id")));
                }
            }
        }
        return modules;
    }

    /**
     * Returns the roles that reach a protected module: the roles attribute of its site view or area.
     * @param moduleId the module id
     * @return the role names, or null when any logged user reaches it
     */
    public String getProtectedModuleRoles(String moduleId) {
        // A site view takes precedence over an area with the same id. A null result also covers a
        // module that exists but has no roles attribute.
        Element module = find("SiteView", moduleId);
        if (module == null) {
            module = findArea(moduleId);
        }
        return module == null ? null : module.attributeValue("roles");
    }

    /**
     * Returns the error page view of an element.
     * @param logicPath the element id
     * @param moduleContext the module context
     * @return the view path
     */
    public String getErrorPage(String logicPath, ModuleContext moduleContext) {
        // Fallback chain: errorPage, then defaultErrorPage, then /WEB-INF/jsp/error.jsp.
        return StringUtils.defaultString(getPagesProperty("errorPage"), getDefaultErrorPage());
    }

    /**
     * Returns the expire page view of an element.
     * @param logicPath the element id
     * @param moduleContext the module context
     * @return the view path
     */
    public String getExpirePage(String logicPath, ModuleContext moduleContext) {
        return StringUtils.defaultString(getPagesProperty("expirePage"), getDefaultErrorPage());
    }

    /**
     * Returns the error page view of the model.
     * @return the view path
     */
    public String getDefaultErrorPage() {
        return StringUtils.defaultString(getPagesProperty("defaultErrorPage"), "/WEB-INF/jsp/error.jsp");
    }

    /**
     * Returns the parameters that every link keeps from the current request.
     * @return the parameter names
     */
    public Set<String> getLinkPreservedParameters() {
        // The copy is made under the set's lock, so it never sees an add halfway through. Callers
        // get a snapshot that later adds do not change.
        synchronized (linkPreservedParameters) {
            return new LinkedHashSet<String>(linkPreservedParameters);
        }
    }

    /**
     * Adds a parameter that every link keeps.
     * @param name the parameter name
     * @param signed whether the parameter is signed with the link
     */
    public void addLinkPreservedParameter(String name, boolean signed) {
        linkPreservedParameters.add(name);
    }

    /**
     * Returns a role of the model (<code>&lt;Roles&gt;&lt;Role name/&gt;&lt;/Roles&gt;</code>).
     * @param name the role name
     * @return the role, or null
     */
    public RoleModel getRoleModelByName(String name) {
        Element roles = descr.element("Roles");
        // A null name returns null instead of throwing. Each call builds a new RoleModel, and
        // equality by name makes the copies interchangeable.
        if (roles != null && name != null) {
            for (Object role : roles.elements("Role")) {
                if (name.equals(((Element) role).attributeValue("name"))) {
                    return new RoleModel(name);
                }
            }
        }
        return null;
    }

    /**
     * Returns a session parameter.
     * @param id the parameter id
     * @return the parameter, or null
     */
    public SessionParameter getSessionParameter(String id) {
        for (SessionParameter parameter : sessionParameters) {
            if (parameter.id.equals(id)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Returns the session parameters that URLs carry.
     * @return the parameters
     */
    public Set<SessionParameter> getURLSessionParameters() {
        Set<SessionParameter> result = new LinkedHashSet<SessionParameter>();
        for (SessionParameter parameter : sessionParameters) {
            // Declaration order is kept.
            if (parameter.url) {
                result.add(parameter);
            }
        }
        return result;
    }

    /**
     * Returns the settings of a service data provider (<code>&lt;ServiceDataProvider id type .../&gt;</code>).
     * @param id the provider id
     * @return the settings by name, or null
     */
    public Map<String, String> getServiceDataProviderInfo(String id) {
        Element element = find("ServiceDataProvider", id);
        return element == null ? null : toMap(element);
    }

    /**
     * Returns the settings of the service data providers of a type.
     * @param type the provider type
     * @return the settings of each provider
     */
    public List<Map<String, String>> getServiceDataProviderInfosByType(String type) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Object element : descr.elements("ServiceDataProvider")) {
            // type must not be null.
            if (type.equals(((Element) element).attributeValue("type"))) {
                result.add(toMap((Element) element));
            }
        }
        return result;
    }

    /**
     * Copies every attribute, id and type included, in document order, with values untrimmed.
     */
    private static Map<String, String> toMap(Element element) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Object attribute : element.attributes()) {
            map.put(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
        }
        return map;
    }

    /**
     * Returns the protection of navigation URLs.
     * @return the security configuration
     */
    public SecurityConfig getNavigationSecurityConfig() {
        return navigationSecurityConfig;
    }

    /**
     * Returns the protection of the URLs of an element: the navigation's for the model's elements,
     * none for other paths (such as the data services).
     * @param logicPath the element id
     * @param moduleContext the module context
     * @return the security configuration
     */
    public SecurityConfig getNavigationSecurityConfig(String logicPath, ModuleContext moduleContext) {
        // Data services and other paths that are not registered services, as well as a null
        // logicPath, get no protection.
        return logicPath != null && getManager().serviceExists(logicPath) ? navigationSecurityConfig : NO_SECURITY;
    }

    /**
     * Returns the protection of BLOB URLs.
     * @return the security configuration
     */
    public SecurityConfig getBLOBSecurityConfig() {
        return blobSecurityConfig;
    }

    /**
     * Returns a property of the admin area (<code>&lt;AdminArea path username password/&gt;</code>).
     * @param name the property name
     * @return the value, or null
     */
    public String getAdminAreaProperty(String name) {
        Element adminArea = descr.element("AdminArea");
        return adminArea == null ? null : adminArea.attributeValue(name);
    }

    /**
     * Returns a project property.
     * @param name the property name
     * @return the value, or null
     */
    public String getProjectProperty(String name) {
        for (Object element : descr.elements("ProjectProperty")) {
            if (name.equals(((Element) element).attributeValue("name"))) {
                return ((Element) element).attributeValue("value");
            }
        }
        return null;
    }

    /**
     * Returns the model id.
     * @return the id of the model element
     */
    public String getModelId() {
        // A model without an id gives an empty string, never null.
        return descr.attributeValue("id", "");
    }

    /**
     * Returns the name of the project the model belongs to.
     * @return the model's name, else its id
     */
    public String getCydeRexProjectName() {
        // Uses the name, or else the model id.
        return descr.attributeValue("name", getModelId());
    }

    /**
     * Returns the activation text of the model as written, or an empty string.
     * @return the crc text
     */
    public String getCRC() {
        // A missing CRC element gives an empty string instead of null.
        return StringUtils.defaultString(descr.elementText("CRC"));
    }

    /**
     * Tells whether the model is based on processes.
     * @return the bpmBased flag of the model
     */
    public boolean isBPMBased() {
        return "true".equals(descr.attributeValue("bpmBased"));
    }

    /**
     * Returns the statistics of the model (components, pages, ...), as written in its Statistics element.
     * @return the statistics by name
     */
    public Map<String, String> getStatistics() {
        Map<String, String> stats = new LinkedHashMap<String, String>();
        Element element = descr.element("Statistics");
        if (element != null) {
            for (Object attribute : element.attributes()) {
                stats.put(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
            }
        }
        return stats;
    }

    /**
     * Returns the number of users of the application.
     * @return the user count, 0 when the model has no user class
     */
    public int getUserCount() {
        return domainModel.getUserCount(this);
    }

    /**
     * Returns the session parameters of the model.
     * @return the session parameters
     */
    public List<SessionParameter> getSessionParameters() {
        // The list is filled only by the constructor, and this read-only view keeps it that way.
        return Collections.unmodifiableList(sessionParameters);
    }

    /**
     * Returns the settings of the application server.
     * @return the application server model
     */
    public ApplicationServerModel getApplicationServerModel() {
        return applicationServerModel;
    }

    /**
     * Returns the domain model.
     * @return the domain model
     */
    public DomainModel getDomainModel() {
        return domainModel;
    }
}

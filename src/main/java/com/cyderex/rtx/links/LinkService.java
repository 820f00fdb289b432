package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.PageActions;
import com.cyderex.rtx.page.PageService;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.springframework.web.multipart.MultipartFile;

/**
 * The service of a link of the model, and its link information. Its descriptor names the link's
 * source and target (attributes <code>source</code>, <code>sourcePage</code>, <code>target</code>),
 * its flags (<code>landmark</code>, <code>companion</code>, <code>secure</code>,
 * <code>linkIdRequired</code>, <code>startPageIdRequired</code>, <code>newMultiSession</code>)
 * and holds its parameter bindings (<code>&lt;Binding target source|value|formField/&gt;</code>:
 * the target parameter takes a constant, a context value or a form bean property, or with
 * <code>formField="rows.field"</code> the list of a field's values in the rows of a form), the target
 * parameters it preserves from the current request (<code>&lt;Preserved&gt;</code>), the link
 * followed after it in an operation chain (<code>&lt;FollowingLink&gt;</code>) and its window
 * actions (<code>&lt;OpenPage&gt;</code>, <code>&lt;ClosePage&gt;</code>).
 */
public class LinkService extends AbstractService implements LinkInfo, LinkInfoProvider {

    /**
     * Bindings keep descriptor order. Since parameters go into an ordered map, a later binding
     * with the same target replaces an earlier one.
     */
    private final List<Element> bindings = new ArrayList<Element>();
    private final Set<String> preserved = new LinkedHashSet<String>();
    /**
     * Holds the target of every binding, form-field bindings included. A target named twice is
     * kept once.
     */
    private final Set<String> propagated = new LinkedHashSet<String>();
    private final PageActions pageActions;

    /**
     * Constructor.
     * @param id the link id
     * @param rtx the runtime manager
     * @param descr the link descriptor
     */
    public LinkService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
        for (Object binding : descr.elements("Binding")) {
            bindings.add((Element) binding);
            propagated.add(((Element) binding).attributeValue("target"));
        }
        for (Object name : descr.elements("Preserved")) {
            preserved.add(((Element) name).getTextTrim());
        }
        final String openedPage = StringUtils.trimToNull(descr.elementText("OpenPage"));
        final List<String> closedPages = new ArrayList<String>();
        for (Object page : descr.elements("ClosePage")) {
            closedPages.add(((Element) page).getTextTrim());
        }
        // Stays null unless the descriptor has an OpenPage or a ClosePage, so callers must check
        // for null. When set, the closed pages come back as a single list, which may be empty.
        pageActions = openedPage == null && closedPages.isEmpty() ? null : new PageActions() {
            public List getClosedPagesLists() {
                return Collections.singletonList(closedPages);
            }

            public String getOpenedPage() {
                return openedPage;
            }

            public Map getWindowParams() {
                return null;
            }

            public boolean isClosedPagePrepare() {
                return false;
            }
        };
    }

    /**
     * Only the exact text "true" sets a flag. "TRUE", "yes" or a missing attribute all read as
     * false.
     */
    private boolean flag(String name) {
        return "true".equals(getDescriptor().attributeValue(name));
    }

    /**
     * Returns the link followed right after this one in an operation chain.
     * @return the link id, or null
     */
    public String getFollowingLink() {
        return StringUtils.trimToNull(getDescriptor().elementText("FollowingLink"));
    }

    /**
     * Returns the window actions of the link.
     * @return the page actions, or null when the link has none
     */
    public PageActions getPageActions() {
        return pageActions;
    }

    /**
     * The link information does not depend on the navigation, page or module, so all three
     * overloads return the service itself.
     */
    public LinkInfo getLinkInfo() {
        return this;
    }

    public LinkInfo getLinkInfo(NavigationContext context) {
        return this;
    }

    public LinkInfo getLinkInfo(PageService pageService, ModuleContext moduleContext) {
        return this;
    }

    public String getTargetId() {
        return getDescriptor().attributeValue("target");
    }

    public String getSourceId() {
        return getDescriptor().attributeValue("source");
    }

    public String getSourcePage() {
        // Falls back to the source attribute when sourcePage is absent.
        return getDescriptor().attributeValue("sourcePage", getSourceId());
    }

    public boolean isLandmarkLink() {
        return flag("landmark");
    }

    public boolean isCompanion() {
        return flag("companion");
    }

    public boolean isSecure() {
        return flag("secure");
    }

    public boolean isLinkIdRequiredByTarget() {
        return flag("linkIdRequired");
    }

    public boolean isStartPageIdRequiredByTarget() {
        return flag("startPageIdRequired");
    }

    public boolean createNewMultiSession() {
        return flag("newMultiSession");
    }

    /**
     * Tells whether the session's user may reach the target: a protected target needs a logged user.
     * @return true when reachable
     */
    public boolean isTargetAccessible() {
        try {
            RTXManager rtx = getManager();
            // An unknown target, or a failure resolving it, reads as unreachable instead of
            // raising an error.
            if (!rtx.serviceExists(getTargetId())) {
                return false;
            }
            Element target = ((AbstractService) rtx.getService(getTargetId())).getDescriptor();
            // && binds tighter than ||. The target is reachable when it is not protected, or when
            // a session context exists and holds UserCtxParam.
            return !"true".equals(target.attributeValue("protected"))
                    || ThreadLocalContext.getSessionContext() != null
                    && ThreadLocalContext.getSessionContext().get("UserCtxParam") != null;
        } catch (RTXException e) {
            return false;
        }
    }

    /**
     * The same names come back whether or not the refresh is selective.
     */
    public Set<String> getPreservedTargetParameterNames(boolean selectiveRefresh) {
        return Collections.unmodifiableSet(preserved);
    }

    public Set<String> getPropagatedTargetParameterNames() {
        return Collections.unmodifiableSet(propagated);
    }

    /**
     * Computes the target parameters of the link: its bindings and the preserved parameters.
     * @param positions the row indexes of the sources that hold rows
     * @param selectiveRefresh whether the link refreshes part of the page
     * @param context the navigation context
     * @return the parameter values by target name
     */
    public Map<String, Object> computeParameterBindings(String[] positions, boolean selectiveRefresh,
            NavigationContext context) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (Element binding : bindings) {
            Object value = binding.attributeValue("value");
            String source = binding.attributeValue("source");
            // A value attribute wins over a source attribute. A binding with neither, such as a
            // form-field binding, yields nothing here.
            if (value == null && source != null) {
                value = context.get(source);
                // Only the first position is used. With positions {"2"}, an array or list source
                // gives its element 2. A non-numeric or out-of-range position gives null, which
                // drops the parameter. Without positions, the whole array or list is passed on.
                if (value != null && value.getClass().isArray() && positions != null && positions.length > 0) {
                    int index = NumberUtils.toInt(positions[0], -1);
                    value = index >= 0 && index < Array.getLength(value) ? Array.get(value, index) : null;
                } else if (value instanceof List && positions != null && positions.length > 0) {
                    int index = NumberUtils.toInt(positions[0], -1);
                    value = index >= 0 && index < ((List<?>) value).size() ? ((List<?>) value).get(index) : null;
                }
            }
            // Null values are skipped, so the target parameter is absent rather than mapped to
            // null.
            if (value != null) {
                params.put(binding.attributeValue("target"), value);
            }
        }
        // Preserved parameters come after the bindings and replace a bound value of the same name.
        // They are read from request scope only.
        for (String name : getPreservedTargetParameterNames(selectiveRefresh)) {
            Object value = context.get(name, Scope.REQUEST);
            if (value != null) {
                params.put(name, value);
            }
        }
        return params;
    }

    /**
     * Computes the target parameters that the link takes from a submitted form: an uploaded file
     * is stored, and the target gets its path, as it gets the path of a kept file.
     * @param formBean the form bean
     * @param context the navigation context
     * @return the parameter values by target name
     */
    public Map<String, Object> computeFormParameters(FormBean formBean, NavigationContext context) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (Element binding : bindings) {
            String formField = binding.attributeValue("formField");
            Object value = formField == null ? null : formValue(formBean, formField);
            try {
                // A value with a readable file property is a file field. A newly uploaded
                // MultipartFile is stored and replaced by its path. Otherwise the file kept in
                // preload is turned into a path.
                if (value != null && PropertyUtils.isReadable(value, "file")) {
                    Object file = PropertyUtils.getProperty(value, "file");
                    value = file instanceof MultipartFile ? Blobs.store((MultipartFile) file, getManager())
                            : Blobs.path(PropertyUtils.getProperty(value, "preload"), getManager());
                }
            } catch (Exception e) {
                // Any failure reading the properties or storing the file becomes an unchecked
                // exception that names the field.
                throw new IllegalStateException("Unable to read the file of field '" + formField + "'", e);
            }
            if (value != null) {
                params.put(binding.attributeValue("target"), value);
            }
        }
        return params;
    }

    /**
     * For "rows.field", when the part before the first dot names a List in the bean, returns one
     * value per row, nulls included; each row must be a FormBean. Otherwise the whole name is
     * passed to formBean.get unchanged.
     */
    private static Object formValue(FormBean formBean, String formField) {
        int dot = formField.indexOf('.');
        Object rows = dot < 0 ? null : formBean.get(formField.substring(0, dot));
        if (!(rows instanceof List)) {
            return formBean.get(formField);
        }
        List<Object> values = new ArrayList<Object>();
        for (Object row : (List<?>) rows) {
            values.add(((FormBean) row).get(formField.substring(dot + 1)));
        }
        return values;
    }
}

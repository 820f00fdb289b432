package com.cyderex.rtx.form;

import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ModuleContext;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * Identifies a generated form bean class: a page in a module context of a model, or a row of it.
 */
public final class FormBeanKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String moduleContext;
    private final String modelId;

    private FormBeanKey(String name, String moduleContext, String modelId) {
        this.name = name;
        this.moduleContext = moduleContext;
        this.modelId = modelId;
    }

    /**
     * Returns the key of a page's form bean.
     * @param pageId the page id
     * @param moduleContext the module context
     * @param modelId the model id
     * @return the key
     */
    public static FormBeanKey of(String pageId, ModuleContext moduleContext, String modelId) {
        // A null module context becomes "", so getName adds no suffix.
        return new FormBeanKey(pageId, moduleContext == null ? "" : moduleContext.getContextValue("_"), modelId);
    }

    /**
     * Returns the key of the row bean of an indexed property.
     * @param parent the key of the form bean holding the property
     * @param propertyName the indexed property
     * @return the key
     */
    public static FormBeanKey of(FormBeanKey parent, String propertyName) {
        // The row bean shares the parent's context and model. For example, "p1" with "items" gives
        // "p1_items".
        return new FormBeanKey(parent.name + "_" + propertyName, parent.moduleContext, parent.modelId);
    }

    /**
     * Returns the name the generated class is named after.
     * @return the name
     */
    public String getName() {
        // For example, "p1" in context "ctx" gives "p1_ctx".
        return moduleContext.length() == 0 ? name : name + "_" + moduleContext;
    }

    /**
     * Returns the form bean kept under this key.
     * @param sessionContext the session context
     * @return the form bean, or null
     */
    public FormBean get(SessionContext sessionContext) {
        // The key itself is the session entry's key, so equals and hashCode decide which bean is
        // found.
        return (FormBean) sessionContext.get(this);
    }

    /**
     * Keeps a form bean under this key.
     * @param sessionContext the session context
     * @param formBean the form bean
     */
    public void set(SessionContext sessionContext, FormBean formBean) {
        sessionContext.set(this, formBean);
    }

    public String getModelId() {
        return modelId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FormBeanKey)) {
            return false;
        }
        FormBeanKey other = (FormBeanKey) obj;
        // All three fields must match. Keys that differ only in model are different session
        // entries.
        return ObjectUtils.equals(name, other.name) && ObjectUtils.equals(moduleContext, other.moduleContext)
                && ObjectUtils.equals(modelId, other.modelId);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return ObjectUtils.hashCode(name) * 31 + ObjectUtils.hashCode(moduleContext) * 7 + ObjectUtils.hashCode(modelId);
    }

    @Override
    public String toString() {
        return getName() + "@" + modelId;
    }
}

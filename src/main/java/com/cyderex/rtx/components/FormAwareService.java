package com.cyderex.rtx.components;

import com.cyderex.rtx.Service;

import java.util.List;

/**
 * A view component that holds form fields.
 */
public interface FormAwareService extends Service {

    /**
     * Returns an adapter of the component (FormBeanSupport, FormValidationSupport, ...).
     * @param type the adapter type
     * @return the adapter, or null when the component has none of that type
     */
    <T> T getAdapter(Class<T> type);

    /**
     * Returns the fields of the component.
     * @return the fields
     */
    List<FormField> getFields();
}

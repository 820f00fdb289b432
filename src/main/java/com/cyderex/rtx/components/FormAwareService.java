package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;
import java.util.Locale;

/**
 * A view component that holds form fields.
 */
public interface FormAwareService extends Service {

    /**
     * Returns the fields of the component.
     * @return the fields
     */
    List<FormField> getFields();

    /**
     * Shows the typed values of the fields in a locale, in the form bean.
     * @param formBean the form bean
     * @param locale the locale
     * @param context the navigation context
     * @throws RTXException if a value cannot be localized
     */
    void localizeFields(FormBean formBean, Locale locale, NavigationContext context) throws RTXException;
}

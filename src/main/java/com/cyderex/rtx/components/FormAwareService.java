package com.cyderex.rtx.components;

import com.cyderex.rtx.Service;

import java.util.List;

/**
 * A view component that holds form fields.
 */
public interface FormAwareService extends Service {

    /**
     * Returns the fields of the component.
     * @return the fields
     */
    List<FormField> getFields();
}

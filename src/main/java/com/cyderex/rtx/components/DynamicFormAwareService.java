package com.cyderex.rtx.components;

/**
 * A component that holds form fields only in some configurations.
 */
public interface DynamicFormAwareService extends FormAwareService {

    /**
     * Tells whether the component holds form fields.
     * @return true when it does
     */
    boolean isFormBased();
}

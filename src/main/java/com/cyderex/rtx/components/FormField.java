package com.cyderex.rtx.components;

/**
 * A field of a form component.
 */
public class FormField {

    /**
     * The owning component, kept as given; no field changes after construction, so a field never
     * moves to another component.
     */
    private final FormAwareService formAwareService;
    private final String id;
    private final String name;
    private final String type;
    private final boolean localized;
    /**
     * Null when the field sits outside indexed rows; callers must check it before building an
     * indexed property path.
     */
    private final String indexedListProperty;

    /**
     * Constructor.
     * @param formAwareService the component holding the field
     * @param id the field id, also its form bean property
     * @param name the field name
     * @param type the field type (string, integer, date, blob, ...)
     * @param localized whether the value is entered in the user's locale
     * @param indexedListProperty the indexed property of the rows holding the field, or null
     */
    public FormField(FormAwareService formAwareService, String id, String name, String type, boolean localized,
            String indexedListProperty) {
        this.formAwareService = formAwareService;
        this.id = id;
        this.name = name;
        this.type = type;
        this.localized = localized;
        this.indexedListProperty = indexedListProperty;
    }

    public FormAwareService getFormAwareService() {
        return formAwareService;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isLocalized() {
        return localized;
    }

    public String getIndexedListProperty() {
        return indexedListProperty;
    }
}

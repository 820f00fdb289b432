package com.cyderex.rtx.ws;

/**
 * A part of the multipart/form-data body of a REST operation: a text field or a file.
 */
public class FormDataParameter {

    /**
     * The kinds of form-data parts.
     */
    public enum FormDataParameterType {
        /** A text field. */
        STRING,
        /** A file. */
        FILE
    }

    private final String name;
    private final FormDataParameterType type;

    /**
     * Constructor.
     * @param name the part name
     * @param type the kind of part
     */
    public FormDataParameter(String name, FormDataParameterType type) {
        // Immutable once built. The constructor checks neither name nor type for null.
        this.name = name;
        this.type = type;
    }

    /**
     * Returns the part name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the kind of part.
     * @return the type
     */
    public FormDataParameterType getType() {
        return type;
    }
}

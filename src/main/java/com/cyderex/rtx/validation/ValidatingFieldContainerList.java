package com.cyderex.rtx.validation;

/**
 * The rows of an indexed form property.
 */
public interface ValidatingFieldContainerList extends ValidatingFormElement {

    /**
     * Returns the number of rows.
     * @return the size
     */
    int getSize();

    /**
     * Returns a row.
     * @param index the row index
     * @return the row
     */
    ValidatingFieldContainer getFieldContainerAt(int index);

    /**
     * Returns the index of a row.
     * @param fieldContainer the row
     * @return the index, or -1
     */
    int indexOf(ValidatingFieldContainer fieldContainer);
}

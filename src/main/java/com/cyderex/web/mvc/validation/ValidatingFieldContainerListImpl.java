/*
 * Represents a list of row beans as an ordered list of row containers, each created once in the
 * constructor with this list as its parent. Rows can be reached by position, by container instance
 * or by their bean.
 */
package com.cyderex.web.mvc.validation;

import com.cyderex.rtx.validation.ValidatingFieldContainer;
import com.cyderex.rtx.validation.ValidatingFieldContainerList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ValidatingFieldContainerListImpl extends ValidatingFormElementImpl implements ValidatingFieldContainerList {
    
	private List<ValidatingFieldContainer> fieldContainers = new ArrayList<ValidatingFieldContainer>();
	private Map<Object, ValidatingFieldContainer> fieldContainerMap = new HashMap<Object, ValidatingFieldContainer>();

	/**
	 * Creates a new ValidatingFieldContainerListImpl instance
	 * @param beanList 
	 * @param id 
	 * @param validationCtx 
	 */
	ValidatingFieldContainerListImpl(List<Object> beanList, String id, ValidationContext validationCtx) {
		super(id, beanList, validationCtx);
		int pos = 0;
		for (Object rowBean: beanList) {
			// Row ids append the zero-based position to the list id, e.g. list id items gives
			// items[0], items[1].
			String rowId = id + "[" + pos + "]";
			ValidatingFieldContainerImpl fieldContainer = new ValidatingFieldContainerImpl(rowId, rowBean, validationCtx);
			fieldContainers.add(fieldContainer);
			fieldContainer.setParent(this);
			// Keyed by the bean's equals and hashCode: when two rows hold equal beans, the later
			// row replaces the earlier one in this map, while both stay in the positional list.
			fieldContainerMap.put(rowBean, fieldContainer);
			pos++;
		}
	}

	public int getSize() {
		return fieldContainers.size();
	}
	
	public ValidatingFieldContainer getFieldContainerAt(int index) {
		return fieldContainers.get(index);
	}


	public int indexOf(ValidatingFieldContainer fieldContainer) {
		return fieldContainers.indexOf(fieldContainer);
	}

	ValidatingFieldContainer getFieldContainerForBean(Object rowBean) {
	    return fieldContainerMap.get(rowBean);
	}
}

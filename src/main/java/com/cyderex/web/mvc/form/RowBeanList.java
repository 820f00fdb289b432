/*
 * Holds a rowset's rows as FormBean instances created on demand. It builds on GrowthList, which
 * pads with nulls when an index past the end is set or inserted. get fills such null slots, and
 * positions past the end, with new beans of rowBeanClass linked to the parent bean.
 * removeNullRowBeans drops the gaps that remain.
 */
package com.cyderex.web.mvc.form;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.beans.FormBean;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.collections.list.GrowthList;

/**
 * A special collection class supporting concurrent {@link FormBean} rows and
 * gaps. Holder of nested form-groups, the collection solves the dynamic
 * auto-grow issue. Moreover it supports concurrent gaps removing them from the
 * rowset when the form is unmarshalled.
 * @see AbstractFormBean
 */
public final class RowBeanList extends GrowthList implements Serializable {

  private static final long serialVersionUID = 1L;

  private final FormBean parentFormBean;
  
  private final Class<? extends FormBean> rowBeanClass;

  protected RowBeanList(FormBean parentFormBean, Class<? extends FormBean> rowBeanClass) {
    this.parentFormBean = parentFormBean;
    this.rowBeanClass = rowBeanClass;
  }

  /**
   * Example: on a list of size 2, get(4) pads indexes 2 and 3 with nulls and inserts a new row at
   * 4, giving size 5. A later get(3) replaces that null with a new row.
   */
  @Override
  public Object get(int index) {
    try {
      if(index >= size()) {
        addRow(index);
      } else {
        // concurrent gap and auto-fill
        if(super.get(index) == null) {
          remove(index);
          addRow(index);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to get row bean at index "+index, e);
    }
    
    return super.get(index);
  }
  
  @Override
  public Iterator<FormBean> iterator() {
    return (Iterator<FormBean>) super.iterator();
  }

  public FormBean getRowAt(int index) {
    return (FormBean) get(index);
  }

  public void addRow() throws RTXException {
    add(createRowBean());
  }

  public void addRow(int index) throws RTXException {
    add(index, createRowBean());
  }
  
  /**
   * Keeps rows 0 to lastIndex-1. truncate(2) on five rows removes indexes 4, 3 and 2. Nothing
   * happens when lastIndex is at least the size.
   */
  public void truncate(int lastIndex) {
    for(int i = size(); i > lastIndex; i--) {
      remove(i-1);
    }
  }
  
  /**
   * Reads the raw slot without auto-filling. An index out of range counts as not null.
   */
  public boolean isRowNull(int index){
    if(size() > index){
      if(super.get(index)==null){
        return true;
      }
      else {
        return false;
      }
    }
    return false;
  }
  
  public void removeNullRowBeans() {
    for(Iterator<?> iterator = iterator(); iterator.hasNext();) {
      if(iterator.next() == null) {
        iterator.remove();
      }
    }
  }
  
  /**
   * rowBeanClass needs an accessible no-argument constructor. Any failure becomes an RTXException.
   */
  protected FormBean createRowBean() throws RTXException {
    try {
      FormBean rowBean = rowBeanClass.newInstance();
      if(rowBean instanceof AbstractFormBean) {
        ((AbstractFormBean)rowBean).setParentFormBean(parentFormBean);
      }
      return rowBean;
    } catch(Exception e) {
      throw new RTXException("Unable to create a new row bean", e);
    }
  }
}

/*
 * Rewrites the submitted request values of a page form around binding to a PageFormBean.
 * beforeApply and afterApply both walk the form-aware components of the current page and its
 * master page, then each component's FormBeanProperty tree, extending a name prefix such as
 * "items[1]." as they go down. beforeApply drops the values of hidden components and fields,
 * renumbers submitted rowset rows into a gap-free order and rewrites file upload entries.
 * afterApply removes null rows from each RowBeanList rowset of the bean and resets its DataSize
 * counts.
 */
package com.cyderex.web.mvc.form;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.blob.FormBlob;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.form.FormBeanProperty;
import com.cyderex.rtx.form.FormBeanSupport;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.validation.FormValidationSupport;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.exceptions.WebException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.web.multipart.MultipartFile;

public class FormBeanHandler {

  /**
   * A file property arrives as up to three values named by suffix: .file holds the upload, .clear
   * a flag asking to drop the file, and .preload a blob reference resolved through Blobs.of.
   */
  private static final String FILE_PROP_SUFFIX = ".file";

  private static final String CLEAR_PROP_SUFFIX = ".clear";

  private static final String PRELOAD_PROP_SUFFIX = ".preload";

  /**
   * Appended to a rowset's name to form the value holding its row count, e.g. itemsDataSize.
   */
  private static final String DATASIZE_SUFFIX = "DataSize";

  private final PageFormBean formBean;

  private final FormContext formContext;

  private final WebNavigationContext context;

  private final RTXManager rtx;

  public FormBeanHandler(PageFormBean formBean, WebNavigationContext context, ServletContext servletContext) {
    this.formBean = formBean;
    this.formContext = formBean.getFormContext();
    this.context = context;
    this.rtx = WebConstants.RTX_KEY.get(servletContext);
  }

  /**
   * Components come from a HashSet, so the order in which they are processed is not fixed.
   */
  public void beforeApply(MutablePropertyValues mpvs) throws WebException, RTXException {
    for(FormAwareService service : collectsFormBasedServices()) {
      processComponentBeforeApply(service, mpvs);
    }
  }

  public void afterApply(MutablePropertyValues mpvs) throws WebException, RTXException {
    for(FormAwareService component : collectsFormBasedServices()) {
      FormBeanSupport formBeanSupport = component.getAdapter(FormBeanSupport.class);
      for(FormBeanProperty property : formBeanSupport.getProperties()) {
        processPropertyAfterApply(StringUtils.EMPTY, formBean, component, property, mpvs);
      }
    }
  }

  /**
   * A component without FormValidationSupport counts as visible. For an invisible component, the
   * values of all its properties are removed, so none of them are bound.
   */
  private void processComponentBeforeApply(FormAwareService component, MutablePropertyValues mpvs)
      throws WebException, RTXException {
    FormValidationSupport validationSupport = component.getAdapter(FormValidationSupport.class);
    FormBeanSupport formBeanSupport = component.getAdapter(FormBeanSupport.class);
    if(validationSupport == null || validationSupport.isFormAwareComponentVisible(component.getId(), formContext)) {
      for(FormBeanProperty property : formBeanSupport.getProperties()) {
        processPropertyBeforeApply(StringUtils.EMPTY, formBean, component, property, validationSupport, mpvs);
      }
    } else {
      // let's remove all invisible properties
      for(FormBeanProperty property : formBeanSupport.getProperties()) {
        removeHiddenPropertyValues(StringUtils.EMPTY, property, mpvs);
      }
    }
  }

  /**
   * Recursive walk. qualifier is the prefix built so far: empty at the top and "items[0]." inside
   * a row. bean is the FormBean holding this level's properties. A leaf is checked for visibility
   * by name. A nested property is either an indexed rowset or a plain group.
   */
  private void processPropertyBeforeApply(String qualifier, FormBean bean,
      FormAwareService service, FormBeanProperty property,
      FormValidationSupport validationSupport, MutablePropertyValues mpvs)
      throws WebException, RTXException {
    if(property.getProperties().isEmpty()) {
      if(validationSupport == null || validationSupport.isFieldVisible(property.getName(), formContext)) {
        updatePropertyValues(qualifier, bean, property, mpvs);
      } else {
        removeHiddenPropertyValues(qualifier, property, mpvs);
      }
    } else {
      // rowset
      if(property.isIndexed()) {
        // first of all let's compute the rows of the rowset submitted
        qualifier += property.getName();
        List<Integer> indexes = new ArrayList<Integer>(computeIndexes(qualifier, mpvs));
        Collections.sort(indexes);

        // gaps are collapsed: submitted rows are renumbered in order
        RowBeanList data = (RowBeanList) bean.get(property.getName());
        // Example: submitted indexes {0, 3, 7} with 5 existing rows give rows [row 0, row 3, new
        // row] and positions {0→0, 3→1, 7→2}. Negative indexes are dropped. Rows are collected
        // before the list is cleared, so existing beans keep their state at their new positions.
        List<FormBean> rows = new ArrayList<FormBean>(indexes.size());
        Map<Integer, Integer> positions = new HashMap<Integer, Integer>();
        for(Integer index : indexes) {
          int i = index.intValue();
          if(i >= 0) {
            positions.put(index, Integer.valueOf(rows.size()));
            rows.add(i < data.size() ? data.getRowAt(i) : data.createRowBean());
          }
        }
        data.clear();
        data.addAll(rows);
        // Renaming must happen before the per-row recursion below, which looks values up by the
        // new names such as items[1].photo.
        renumberIndexes(qualifier, positions, mpvs);

        // getRowAt creates a row bean for an empty slot. Each row's sub-properties are processed
        // against that row bean.
        for(int i = 0; i < rows.size(); i++) {
          String indexedQualifier = new StringBuilder(qualifier).append('[').append(i).append("].").toString();
          FormBean rowBean = data.getRowAt(i);
          for(FormBeanProperty subProperty : property.getProperties()) {
            processPropertyBeforeApply(indexedQualifier, rowBean, service, subProperty, validationSupport, mpvs);
          }
        }

        // updates size property
        PropertyValue propValue = mpvs.getPropertyValue(new StringBuilder(qualifier)
            .append(DATASIZE_SUFFIX).toString());
        // The submitted count is replaced with the collapsed size, 3 in the example above. Nothing
        // is added when no count was submitted.
        if(propValue != null) {
          mpvs.removePropertyValue(propValue);
          mpvs.addPropertyValue(new PropertyValue(new StringBuilder(qualifier)
              .append(DATASIZE_SUFFIX).toString(), data.size()));
        }
      } else {
        // A plain group changes only the prefix. Its sub-properties still use the same bean.
        qualifier = new StringBuilder(qualifier).append(property.getName()).append('.').toString();
        for(FormBeanProperty subProperty : property.getProperties()) {
          processPropertyBeforeApply(qualifier, bean, service, subProperty, validationSupport, mpvs);
        }
      }
    }
  }

  /**
   * Children are visited first, with the prefix extended by the name and a dot. Only after that is
   * an indexed property's list compacted.
   */
  private void processPropertyAfterApply(String qualifier, FormBean bean,
      FormAwareService service, FormBeanProperty property,
      MutablePropertyValues mpvs) throws WebException {
    qualifier = new StringBuilder(qualifier).append(property.getName()).toString();
    if(!property.getProperties().isEmpty()) {
      for(FormBeanProperty subProperty : property.getProperties()) {
        processPropertyAfterApply(new StringBuilder(qualifier).append('.').toString(), bean, service, subProperty, mpvs);
      }
    }

    if(property.isIndexed()) {
      // let's handle the removal of null entries from gaps
      RowBeanList data = (RowBeanList) bean.get(property.getName());
      data.removeNullRowBeans();
      // updated the transient size property value
      bean.set(new StringBuilder(property.getName()).append(DATASIZE_SUFFIX).toString(), data.size());
      // and the incoming property-values
      PropertyValue propValue = mpvs.getPropertyValue(new StringBuilder(qualifier)
          .append(DATASIZE_SUFFIX).toString());
      // The incoming count is keyed by the full qualified name, while the bean property set just
      // above uses the bare name.
      if(propValue != null) {
        mpvs.removePropertyValue(propValue);
        mpvs.addPropertyValue(new PropertyValue(new StringBuilder(qualifier)
            .append(DATASIZE_SUFFIX).toString(), data.size()));
      }
    }
  }

  /**
   * Only file properties are rewritten. Other visible leaves are bound exactly as submitted.
   */
  private void updatePropertyValues(String qualifier, FormBean bean, FormBeanProperty property,
      MutablePropertyValues mpvs) throws WebException, RTXException {
    if(FileProperty.class.getName().equals(property.getType())) {
      updateFilePropertyValues(qualifier, bean, property, mpvs);
    }
  }

  private void removeHiddenPropertyValues(String qualifier, FormBeanProperty property, MutablePropertyValues mpvs) {
    String baseName = new StringBuilder(qualifier).append(property.getName()).toString();
    if(FileProperty.class.getName().equals(property.getType())) {
      mpvs.removePropertyValue(new StringBuilder(baseName).append(FILE_PROP_SUFFIX).toString());
      mpvs.removePropertyValue(new StringBuilder(baseName).append(CLEAR_PROP_SUFFIX).toString());
      mpvs.removePropertyValue(new StringBuilder(baseName).append(PRELOAD_PROP_SUFFIX).toString());
    } else {
      mpvs.removePropertyValue(baseName);
    }
  }

  /**
   * There are three cases. If .clear is true (as "true", "on" or "yes" are), both .file and
   * .preload are nulled. If there is no usable upload, the earlier file is kept. A fresh upload
   * becomes the new preload. In the last two cases .clear is reset to false. addPropertyValue
   * replaces any submitted entry of the same name.
   */
  private void updateFilePropertyValues(String qualifier, FormBean bean, FormBeanProperty property,
      MutablePropertyValues mpvs) throws WebException, RTXException {
    String baseName = new StringBuilder(qualifier).append(property.getName()).toString();
    boolean clear = BooleanUtils.toBoolean(BeanHelper.asString(mpvs.get(new StringBuilder(baseName).append(CLEAR_PROP_SUFFIX).toString())));
    if(clear) {
      mpvs.addPropertyValue(new PropertyValue(new StringBuilder(baseName).append(FILE_PROP_SUFFIX).toString(), null));
      mpvs.addPropertyValue(new PropertyValue(new StringBuilder(baseName).append(PRELOAD_PROP_SUFFIX).toString(), null));
    } else {
      MultipartFile upload = (MultipartFile) mpvs.get(new StringBuilder(baseName).append(FILE_PROP_SUFFIX).toString());
      // An upload counts as missing when it is null, has size 0 or less, or has a blank form field
      // name.
      if(upload == null || upload.getSize() <= 0 || StringUtils.isBlank(upload.getName())) {
        // the fresh file is missing, let's check for a valid preload
        Blob preload = Blobs.of(mpvs.get(new StringBuilder(baseName).append(PRELOAD_PROP_SUFFIX).toString()), rtx);
        // Only a FormBlob preload puts the bean's current file back under .file, instead of the
        // missing upload. Any other result, null included, is still stored as .preload.
        if(preload instanceof FormBlob) {
          FileProperty fileProp = (FileProperty) bean.get(property.getName());
          MultipartFile file = fileProp.getFile();
          mpvs.addPropertyValue(new PropertyValue(new StringBuilder(baseName).append(FILE_PROP_SUFFIX).toString(), file));
        }
        mpvs.addPropertyValue(new PropertyValue(new StringBuilder(baseName).append(PRELOAD_PROP_SUFFIX).toString(), preload));
        mpvs.addPropertyValue(new PropertyValue(new StringBuilder(baseName).append(CLEAR_PROP_SUFFIX).toString(), Boolean.FALSE));
      } else {
        // a fresh file has been uploaded, it becomes the preload kept when the validation fails
        mpvs.addPropertyValue(new PropertyValue(new StringBuilder(baseName).append(PRELOAD_PROP_SUFFIX).toString(),
            new UploadedBlob(upload, baseName, context.getStatus().getModuleContext(), rtx)));
        // The upload itself stays under .file. Its UploadedBlob preload uses the qualified name,
        // e.g. items[1].photo, as its field path.
        mpvs.addPropertyValue(new PropertyValue(new StringBuilder(baseName).append(CLEAR_PROP_SUFFIX).toString(), Boolean.FALSE));
      }
    }
  }

  /**
   * The set removes components shared by the page and its master page. Any failure is wrapped in a
   * WebException naming the page's logic path.
   */
  private Set<FormAwareService> collectsFormBasedServices() throws WebException {
    try {
      Set<FormAwareService> services = new HashSet<FormAwareService>();
      PageService pageService = rtx.getPageService(context.getStatus().getLogicPath());
      services.addAll(pageService.getFormBasedViewComponents());
      // processes also master page components
      PageService mpageService = pageService.getMasterPageService(context.getStatus().getModuleContext());
      if(mpageService != null) {
        services.addAll(mpageService.getFormBasedViewComponents());
      }
      return services;
    } catch (Exception e) {
      throw new WebException("Unable to collect form-aware services for page "+context.getStatus().getLogicPath(), e);
    }
  }
  
  /**
   * Example: with prefix "items[" and positions mapping 7 to 2, items[7].file becomes
   * items[2].file. Names are left alone when their index is not all digits, has no closing
   * bracket, or has no mapping. Each entry is replaced at its own position in the snapshot array,
   * and the list size never changes, so array and list stay aligned.
   */
  private static void renumberIndexes(String qualifier, Map<Integer, Integer> positions, MutablePropertyValues mpvs) {
    String prefix = new StringBuilder(qualifier).append('[').toString();
    PropertyValue[] propertyValues = mpvs.getPropertyValues();
    for(int i = 0; i < propertyValues.length; i++) {
      String name = propertyValues[i].getName();
      if(name.startsWith(prefix)) {
        String rest = name.substring(prefix.length());
        String indexText = StringUtils.substringBefore(rest, "]");
        if(rest.indexOf(']') >= 0 && NumberUtils.isDigits(indexText)) {
          Integer position = positions.get(Integer.valueOf(NumberUtils.toInt(indexText, -1)));
          if(position != null) {
            String newName = new StringBuilder(prefix).append(position.intValue())
                .append(rest.substring(indexText.length())).toString();
            mpvs.setPropertyValueAt(new PropertyValue(newName, propertyValues[i].getValue()), i);
          }
        }
      }
    }
  }
  
  /**
   * Collects the distinct indexes found after "qualifier[" up to the first "]". Text that does not
   * parse counts as 0, so items[].x yields 0, while items[-1].x yields -1.
   */
  private static Set<Integer> computeIndexes(String qualifier, MutablePropertyValues mpvs) {
    qualifier = new StringBuilder(qualifier).append('[').toString();
    Set<Integer> indexes = new HashSet<Integer>();
    for(PropertyValue propertyValue : mpvs.getPropertyValues()) {
      if(propertyValue.getName().startsWith(qualifier)) {
        String index = propertyValue.getName().substring(qualifier.length());
        indexes.add(NumberUtils.toInt(StringUtils.substringBefore(index, "]"), 0));
      }
    }
    return indexes;
  }
}

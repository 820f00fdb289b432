package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.form.FormBeanProperty;
import com.cyderex.rtx.form.FormBeanSupport;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.validation.FormValidationSupport;
import com.cyderex.rtx.validation.ValidatingField;
import com.cyderex.rtx.validation.ValidatingForm;
import com.cyderex.rtx.validation.ValidationRuleService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A form component of a page. Its descriptor lists its fields
 * (<code>&lt;Field id name type localized&gt;&lt;Rule&gt;ruleId&lt;/Rule&gt;&lt;/Field&gt;</code>), the
 * links that submit it (<code>&lt;OutgoingLink&gt;</code>, kept in the form bean with the URL of
 * their target), its own rules (<code>&lt;ComponentRule&gt;</code>) and the request parameters its
 * validation reads (<code>&lt;InputParameter&gt;</code>). A localized field is entered in the form
 * bean property <code>&lt;id&gt;_locale</code> and kept in canonical form in <code>&lt;id&gt;</code>;
 * a blob field is a FileProperty. A form with <code>rows="true"</code> holds rows of its fields: the
 * indexed form bean property named after the component, each row a bean of the fields' properties.
 */
public class FormComponentService extends AbstractService
        implements DynamicFormAwareService, FormBeanSupport, FormValidationSupport {
    private static final String FILE_PROPERTY_CLASS = "com.cyderex.web.mvc.form.FileProperty";

    private final List<FormField> fields = new ArrayList<FormField>();
    private final List<FormBeanProperty> properties = new ArrayList<FormBeanProperty>();

    /**
     * Constructor.
     * @param id the component id
     * @param rtx the runtime manager
     * @param descr the component descriptor
     */
    public FormComponentService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
        // Only the exact value "true" turns rows on.
        boolean rows = "true".equals(descr.attributeValue("rows"));
        // With rows, the field properties are nested under one indexed property named after the
        // component. Otherwise they sit at the top of the form bean.
        List<FormBeanProperty> fieldProperties = rows ? new ArrayList<FormBeanProperty>() : properties;
        for (Object child : descr.elements("Field")) {
            Element field = (Element) child;
            String fieldId = field.attributeValue("id");
            String type = field.attributeValue("type", "string");
            boolean localized = "true".equals(field.attributeValue("localized"));
            // The name defaults to the id. The last argument is the indexed list property: the
            // component id with rows, null without.
            fields.add(new FormField(this, fieldId, field.attributeValue("name", fieldId), type, localized,
                    rows ? id : null));
            boolean blob = "blob".equals(type);
            // A blob field is typed as FileProperty and flagged as a file property.
            fieldProperties.add(new FormBeanProperty(fieldId, blob ? FILE_PROPERTY_CLASS : null, blob, null));
            if (localized) {
                // Example: field "amount" adds "amount_locale", where the user's localized text is
                // entered.
                fieldProperties.add(new FormBeanProperty(fieldId + "_locale", null, false, null));
            }
        }
        if (rows) {
            properties.add(new FormBeanProperty(id, null, false, fieldProperties));
        }
        // Link properties stay at the top level even in a form with rows.
        for (String linkId : texts("OutgoingLink")) {
            properties.add(new FormBeanProperty(linkId, null, false, null));
        }
    }

    private List<String> texts(String elementName) {
        List<String> texts = new ArrayList<String>();
        for (Object element : getDescriptor().elements(elementName)) {
            texts.add(((Element) element).getTextTrim());
        }
        return texts;
    }

    /**
     * Returns the first Field element with that id, or null when there is none. fieldId must not
     * be null.
     */
    private Element findField(String fieldId) {
        for (Object child : getDescriptor().elements("Field")) {
            if (fieldId.equals(((Element) child).attributeValue("id"))) {
                return (Element) child;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> List<ValidationRuleService<T>> rules(List<String> ruleIds) {
        List<ValidationRuleService<T>> rules = new ArrayList<ValidationRuleService<T>>();
        for (String ruleId : ruleIds) {
            try {
                // The cast is unchecked, so a service of another kind fails only where the rule is
                // used. An unknown id becomes unchecked because the callers declare no
                // RTXException.
                rules.add((ValidationRuleService<T>) getManager().getService(ruleId));
            } catch (RTXException e) {
                throw new IllegalStateException("Unknown validation rule '" + ruleId + "' of " + getId(), e);
            }
        }
        return rules;
    }

    public boolean isFormBased() {
        return true;
    }

    public List<FormField> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public List<FormBeanProperty> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    /**
     * Shows the canonical value of each localized field in the locale, in its <code>_locale</code> property
     * (of each row, for a form with rows).
     * @param formBean the form bean
     * @param locale the locale
     * @param context the navigation context
     * @throws RTXException if a value cannot be localized
     */
    public void localizeFields(FormBean formBean, Locale locale, NavigationContext context) throws RTXException {
        LocalizationService i18n = getManager().getLocalizationService();
        for (FormField field : fields) {
            // Without rows, the form bean itself is the only row.
            List<?> rows = field.getIndexedListProperty() == null ? Collections.singletonList(formBean)
                    : (List<?>) formBean.get(field.getIndexedListProperty());
            for (Object row : rows) {
                FormBean bean = (FormBean) row;
                String value = bean == null ? null : BeanHelper.asString(bean.get(field.getId()));
                // Null rows, fields that are not localized and blank values are left as they are.
                if (!field.isLocalized() || StringUtils.isBlank(value)) {
                    continue;
                }
                String genericType = i18n.getGenericType(field.getType());
                String pattern = i18n.getPattern(field.getType(), locale);
                try {
                    Object typed = LocalizationHelper.getTypedValue(genericType, value);
                    // Example: 1234.5 with pattern "#,##0.00" in a German locale gives "1.234,50".
                    // A Date with no pattern throws and is reported below.
                    String localized = typed instanceof Date ? new SimpleDateFormat(pattern, locale).format(typed)
                            : typed instanceof Number && pattern != null
                            ? new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(typed)
                            : String.valueOf(typed);
                    bean.set(field.getId() + "_locale", localized);
                } catch (Exception e) {
                    throw new RTXException("Unable to localize field '" + field.getId() + "' of " + getId(), e);
                }
            }
        }
    }

    /**
     * This form shows and validates every field, rule and link. The visibility and enablement
     * checks here always answer true.
     */
    public boolean isFieldVisible(String fieldId, FormContext formContext) {
        return true;
    }

    public boolean isFieldValidationEnabled(String fieldId, String linkId) {
        return true;
    }

    public List<ValidationRuleService<ValidatingField>> getFieldValidationRules(String fieldId) {
        Element field = findField(fieldId);
        List<String> ruleIds = new ArrayList<String>();
        if (field != null) {
            for (Object rule : field.elements("Rule")) {
                ruleIds.add(((Element) rule).getTextTrim());
            }
        }
        // An unknown field id gives an empty list of rules.
        return rules(ruleIds);
    }

    public boolean isValidationRuleEnabled(String ruleId, String linkId) {
        return true;
    }

    public boolean isFormAwareComponentVisible(String componentId, FormContext formContext) {
        return true;
    }

    public boolean isValidationEnabled(String linkId) {
        return true;
    }

    public List<ValidationRuleService<ValidatingForm>> getComponentValidationRules() {
        return rules(texts("ComponentRule"));
    }

    public Set<String> getInputParameterNames() {
        // Keeps descriptor order and drops duplicate names.
        return new LinkedHashSet<String>(texts("InputParameter"));
    }
}

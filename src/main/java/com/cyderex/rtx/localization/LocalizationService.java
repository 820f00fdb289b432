package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The localization settings of a module: the generic types of field types and their patterns
 * in each locale. The model's Localization element may give patterns:
 * <code>&lt;Pattern type="date" locale="en"&gt;MM/dd/yyyy&lt;/Pattern&gt;</code>.
 */
public class LocalizationService extends AbstractService {

    private final Element localization;

    /**
     * Constructor of the built-in service.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr the descriptor, null for the built-in service
     * @throws RTXException if the model is not available
     */
    public LocalizationService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        // Without a descriptor, the model's Localization element is used. It may be absent too,
        // and then every getter falls back to its default.
        this.localization = descr != null ? descr : rtx.getModelService().getDescriptor().element("Localization");
    }

    /**
     * Returns where the messages are kept: "database" for the database bundle, "properties" otherwise
     * (the Localization element's bundleStorage).
     * @return the storage type
     */
    public String getBundleStorageType() {
        return localization == null ? "properties" : localization.attributeValue("bundleStorage", "properties");
    }

    /**
     * Returns the time after which the database bundle is read again (refreshTimeout).
     * @return the timeout in milliseconds
     */
    public long getDatabaseRefreshTimeout() {
        // A missing or non-numeric refreshTimeout gives 60000 ms.
        return localization == null ? 60000L : NumberUtils.toLong(localization.attributeValue("refreshTimeout"), 60000L);
    }

    /**
     * Returns the table of the database bundle (bundleTable).
     * @return the table name
     */
    public String getBundleTable() {
        return localization == null ? "WR_BUNDLE" : localization.attributeValue("bundleTable", "WR_BUNDLE");
    }

    /**
     * Returns the locales of the module: the Locale children of the model's Localization element.
     * @return the locales, empty when the module is not localized
     */
    public List<Locale> getLocales() {
        List<Locale> locales = new ArrayList<Locale>();
        if (localization != null) {
            for (Object child : localization.elements("Locale")) {
                // The text must read as a locale such as "en" or "en_GB"; LocaleUtils.toLocale
                // throws IllegalArgumentException otherwise.
                locales.add(LocaleUtils.toLocale(((Element) child).getTextTrim()));
            }
        }
        return locales;
    }

    /**
     * Returns the default locale: the Localization element's default attribute, or its first locale.
     * @return the locale
     */
    public Locale getDefaultLocale() {
        String defaultLocale = localization == null ? null : localization.attributeValue("default");
        if (!StringUtils.isBlank(defaultLocale)) {
            return LocaleUtils.toLocale(defaultLocale);
        }
        List<Locale> locales = getLocales();
        // With no default attribute and no locales, the JVM default locale is used.
        return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
    }

    /**
     * Returns the locale of a navigation: the session's language and country (the session parameters
     * LanguageISOCtxParam and CountryISOCtxParam) when set, else the module locale that best matches
     * the user's preferred locales.
     * @param preferredLocales the user's locales, in order of preference
     * @param context the navigation context
     * @return the locale, the default one when none matches
     */
    public Locale getLocale(List<Locale> preferredLocales, NavigationContext context) {
        // The session language wins over the preferences and is not checked against the module
        // locales. A missing country becomes "".
        String language = BeanHelper.asString(context.get("LanguageISOCtxParam", Scope.SESSION));
        if (!StringUtils.isBlank(language)) {
            String country = BeanHelper.asString(context.get("CountryISOCtxParam", Scope.SESSION));
            return new Locale(language, StringUtils.defaultString(country));
        }
        List<Locale> locales = getLocales();
        if (preferredLocales != null) {
            for (Locale preferred : preferredLocales) {
                // Preferences are tried in order. Each tries an exact match first, then the first
                // module locale with the same language. Preferred fr_CA with module locales
                // [fr_FR, en] gives fr_FR before later preferences are tried.
                if (locales.contains(preferred)) {
                    return preferred;
                }
                for (Locale locale : locales) {
                    if (locale.getLanguage().equals(preferred.getLanguage())) {
                        return locale;
                    }
                }
            }
        }
        return getDefaultLocale();
    }

    private Element findType(String typeId) {
        if (localization != null) {
            for (Object child : localization.elements("Type")) {
                // A Type without id matches only an empty typeId.
                if (((Element) child).attributeValue("id", "").equals(typeId)) {
                    return (Element) child;
                }
            }
        }
        return null;
    }

    /**
     * Returns the ids of the model's own field types (<code>&lt;Type id name base/&gt;</code> in Localization).
     * @return the type ids
     */
    public Set<String> getSubTypeIds() {
        Set<String> ids = new LinkedHashSet<String>();
        if (localization != null) {
            for (Object child : localization.elements("Type")) {
                ids.add(((Element) child).attributeValue("id"));
            }
        }
        return ids;
    }

    /**
     * Returns the patterns of the types in a locale.
     * @param locale the locale
     * @return the pattern of each type that has one, by type id
     */
    public Map<String, String> getLocalePatterns(Locale locale) {
        Map<String, String> patterns = new LinkedHashMap<String, String>();
        // Built-in types come first in a fixed order, then the model's own types. Types without a
        // pattern, such as boolean, are left out.
        List<String> types = new ArrayList<String>(Arrays.asList("integer", "float", "decimal", "date", "time", "timestamp"));
        types.addAll(getSubTypeIds());
        for (String type : types) {
            String pattern = getPattern(type, locale);
            if (pattern != null) {
                patterns.put(type, pattern);
            }
        }
        return patterns;
    }

    /**
     * Returns the generic type of a field type.
     * @param type the field type
     * @return integer, float, decimal, date, time, timestamp, boolean, blob or string
     */
    public String getGenericType(String type) {
        if (StringUtils.isBlank(type)) {
            return "string";
        }
        Element subType = findType(type);
        // A type resolves through its base recursively, so bases must not form a cycle. A Type
        // without base resolves to string.
        if (subType != null) {
            return getGenericType(subType.attributeValue("base"));
        }
        if ("integer".equals(type) || "float".equals(type) || "decimal".equals(type) || "date".equals(type)
                || "time".equals(type) || "timestamp".equals(type) || "boolean".equals(type) || "blob".equals(type)) {
            return type;
        }
        return "string";
    }

    /**
     * Returns the name of a type in messages (IntegerValidation, DateValidation, ...).
     * @param type the field type
     * @return the type name
     */
    public String getTypeName(String type) {
        Element subType = findType(type);
        // The name of a model type defaults to its id.
        return subType != null ? subType.attributeValue("name", type) : getGenericType(type);
    }

    /**
     * Returns the pattern a type is entered with in a locale.
     * @param type the field type
     * @param locale the locale
     * @return the pattern, or null for a type without one
     */
    public String getPattern(String type, Locale locale) {
        String genericType = getGenericType(type);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (localization != null) {
            String best = null;
            // Patterns are matched on the generic type, so a model type shares the patterns of its
            // base. The first pattern whose locale equals the full locale or its language wins:
            // for en_US, "en" listed before "en_US" is taken. A pattern without locale is the
            // fallback, and the last such one counts.
            for (Object child : localization.elements("Pattern")) {
                Element pattern = (Element) child;
                String patternLocale = pattern.attributeValue("locale");
                if (genericType.equals(pattern.attributeValue("type"))) {
                    if (locale.toString().equals(patternLocale) || locale.getLanguage().equals(patternLocale)) {
                        return pattern.getTextTrim();
                    } else if (StringUtils.isBlank(patternLocale)) {
                        best = pattern.getTextTrim();
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        if ("integer".equals(genericType)) {
            // The integer pattern is the same in every locale. Its separators come from the
            // locale's symbols when the value is parsed.
            return "#,##0";
        } else if ("float".equals(genericType) || "decimal".equals(genericType)) {
            return ((DecimalFormat) NumberFormat.getNumberInstance(locale)).toPattern();
        } else if ("date".equals(genericType)) {
            return ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
        } else if ("time".equals(genericType)) {
            return ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, locale)).toPattern();
        } else if ("timestamp".equals(genericType)) {
            return ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale))
                    .toPattern();
        }
        return null;
    }
}

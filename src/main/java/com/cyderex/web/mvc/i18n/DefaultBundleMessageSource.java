package com.cyderex.web.mvc.i18n;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.rtx.localization.LocalizationService;

import java.util.Locale;

import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * This class extends functionalities of {@link ResourceBundleMessageSource}
 * bound to default I18N bundle.
 */
public class DefaultBundleMessageSource extends ResourceBundleMessageSource implements I18NBundle {

  private LocalizationService i18nService;
  private Locale defaultLocale;

  public DefaultBundleMessageSource(){
    // Resolved through ResourceBundle as ApplicationResources.properties plus its locale variants,
    // e.g. ApplicationResources_fr.properties.
    setBasename("ApplicationResources");
  }

  @Override
  public void setRuntimeManager(RTXManager rtx) throws RTXException {
    i18nService = rtx.getLocalizationService();
    defaultLocale = i18nService.getDefaultLocale();
  }
  
  @Override
  /**
   * Fast return if key is null. A null locale is replaced by this source default
   * locale (the application default i18n bundle locale); if no message is found
   * for the argument locale, falls back to the default locale
   */
  protected String getMessageInternal(String code, Object[] args, Locale locale) {
    if (code == null) {
      return null;
    }
    if (locale == null) {
      locale = defaultLocale;
    }
    String message = super.getMessageInternal(code, args, locale);
    if(message==null) {
      if(defaultLocale != null && !defaultLocale.equals(locale)) {
        // Second lookup only when the requested locale differs from the default, so a miss in the
        // default locale is not repeated.
        message = super.getMessageInternal(code, args, defaultLocale);
      }
    }
    return message;
  }
  
  /**
   * Spring uses this when no message is found, so an unknown code is returned as the text itself
   * instead of raising NoSuchMessageException.
   */
  protected String getDefaultMessage(String code) {
    return code;
  }
  
  /**
   * Refresh this message source
   */
  public void refreshBundle() throws RTXException {}
}

package com.cyderex.web.mvc.i18n;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.localization.BundleHelper;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.rtx.localization.LocalizationService;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.support.AbstractMessageSource;

/**
 * This class extends functionalities of {@link AbstractMessageSource}
 * performing messages lookup into a database bundle, loaded through
 * {@link BundleHelper#loadDatabaseBundleData(RTXManager)}.
 */
public class DatabaseBundleMessageSource extends AbstractMessageSource implements I18NBundle{

  private static final Log LOG = LogFactory.getLog(DatabaseBundleMessageSource.class);
  private RTXManager rtx;
  private LocalizationService i18nService;
  private Locale defaultLocale;
  /**
   * Replaced as a whole map by refreshBundle and never changed in place, so readers see either the
   * old bundle or the new one.
   */
  private volatile Map<String, String> messages;

  private long bundleRefreshDelta;
  private volatile long refreshTimestamp;

  public DatabaseBundleMessageSource(){
    // A refreshTimestamp of 0 makes the first lookup load the bundle, because the elapsed time
    // then exceeds any realistic refresh timeout.
    messages = new HashMap<String, String>(1000);
    refreshTimestamp = 0;
  }

  @Override
  public void setRuntimeManager(RTXManager rtx) throws RTXException {
    this.rtx = rtx;
    i18nService = rtx.getLocalizationService();
    defaultLocale = i18nService.getDefaultLocale();
    bundleRefreshDelta = i18nService.getDatabaseRefreshTimeout();
  }

  /**
   * Resolves a given key and locale into a message format instance.
   */
  @Override
  protected MessageFormat resolveCode(String key, Locale locale) {
    String msg = resolveCodeWithoutArguments(key, locale);
    return msg != null ? createMessageFormat(msg, locale) : null;
  }

  /**
   * Resolves a given key and locale into the message as written.
   */
  @Override
  protected String resolveCodeWithoutArguments(String key, Locale locale) {
    if (key == null) {
      return null;
    }
    if (locale == null) {
      locale = defaultLocale;
    }
    ensureBundleFreshness();
    // Keys are "<locale>.<key>". For fr_CA and "title" the lookups are "fr_CA.title", then
    // "fr.title", then the same key in the default locale.
    String msg = messages.get(new StringBuilder(locale.toString()).append('.').append(key).toString());
    if(msg == null) {
      if(locale.getCountry() != null) {
        msg = messages.get(new StringBuilder(locale.getLanguage()).append('.').append(key).toString());
        if(msg == null && defaultLocale != null && !defaultLocale.equals(locale)) {
          // The recursion stops after one level because the call with defaultLocale fails the
          // equals check.
          return resolveCodeWithoutArguments(key, defaultLocale);
        }
      }
    }
    return msg;
  }

  /**
   * Reload bundle messages database
   * @throws RTXException if bundle messages cannot be reloaded
   */
  public synchronized void refreshBundle() throws RTXException {
    messages = BundleHelper.loadDatabaseBundleData(rtx);
    refreshTimestamp = System.currentTimeMillis();
  }

  /**
   * Reloads the bundle messages when more than the refresh timeout has
   * elapsed since the last refresh
   */
  private void ensureBundleFreshness() {
    if (System.currentTimeMillis() - refreshTimestamp > bundleRefreshDelta) {
      synchronized (this) {
        // Checked again under the lock so that threads queued behind a reload do not reload a
        // second time.
        if (System.currentTimeMillis() - refreshTimestamp > bundleRefreshDelta) {
          try {
            // On failure the old map and timestamp are kept, so every later lookup retries the
            // reload until one succeeds.
            refreshBundle();
          } catch (Exception e) {
            LOG.error("An error occurred refreshing database bundle", e);
          }
        }
      }
    }
  }
}

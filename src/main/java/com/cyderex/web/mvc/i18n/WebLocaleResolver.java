package com.cyderex.web.mvc.i18n;

import com.cyderex.web.mvc.resource.Requests;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.LocaleResolver;

/**
 * This class extends {@link LocaleResolver} to provide locale information
 * to navigation controller
 */
public class WebLocaleResolver implements LocaleResolver{

  @Override
  public Locale resolveLocale(HttpServletRequest request) {
    // The locale is always derived from the request itself.
    return Requests.getLocale(request);
  }

  /**
   * Does nothing, so a locale change requested through Spring has no effect; the request alone
   * decides.
   */
  @Override
  public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {}
}

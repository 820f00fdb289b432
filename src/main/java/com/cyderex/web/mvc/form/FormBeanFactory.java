package com.cyderex.web.mvc.form;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Resettable;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.form.FormBeanKey;
import com.cyderex.web.mvc.context.WebNavigationContext;

/**
 * Keys, creation and instance checks are all resolved per navigation context. The instance check
 * must also accept a decorated wrapper around a compatible form-bean, not only exact instances.
 */
public abstract interface FormBeanFactory extends Resettable
{
  /**
   * Return the specialized {@link FormBeanKey}.
   *
   * @param context the navigation context.
   * @return a form-bean key.
   */
  public abstract FormBeanKey getFormBeanKey(WebNavigationContext context);

  /**
   * Create a new {@link FormBean} instance.
   * @param context the navigation context
   * @param rtx the rtx.
   * @return a new {@link FormBean} instance.
   * @throws Exception surfaced exception.
   */
  public abstract FormBean createFormBean(WebNavigationContext context, RTXManager rtx) throws Exception;

  /**
   * Checks if the provided form-bean instance is compatible with the factory
   * or a decorated instance of a compatible form-bean was provided.
   * @param formBean a form-bean instance.
   * @return true if form-bean instance is compatible.
   */
  public abstract boolean isValidFormBeanInstance(Object formBean);
}

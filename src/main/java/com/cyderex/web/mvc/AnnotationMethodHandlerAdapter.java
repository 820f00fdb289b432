package com.cyderex.web.mvc;

import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.form.FormBeanHandler;
import com.cyderex.web.mvc.form.PageFormBean;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.web.bind.ServletRequestDataBinder;

/**
 * An extension of the SpringMVC class with the same name that lets a page form bean handle its properties before and
 * after they are applied.
 */
public class AnnotationMethodHandlerAdapter extends org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter {

    /**
     * Creates a ServletRequestDataBinder that delegates to a FormBeanHandler around the property binding of page form beans.
     */
    @Override
    protected ServletRequestDataBinder createBinder(final HttpServletRequest request, Object target, String objectName) throws Exception {
        return new ServletRequestDataBinder(target, objectName) {
            @Override
            protected void applyPropertyValues(MutablePropertyValues propertyValues) {
                if (getTarget() instanceof PageFormBean) {
                    PageFormBean formBean = (PageFormBean) getTarget();
                    try {
                        WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
                        FormBeanHandler handler = new FormBeanHandler(formBean, context,
                                AnnotationMethodHandlerAdapter.this.getServletContext());
                        // The handler is called once before the bean is populated and once after,
                        // with the same property values both times.
                        handler.beforeApply(propertyValues);
                        super.applyPropertyValues(propertyValues);
                        handler.afterApply(propertyValues);
                    } catch (Throwable e) {
                        // Every failure, including Errors, is rethrown unchecked with the form
                        // bean's name.
                        throw new RuntimeException("Unable to apply form-bean properties to " + formBean.getName(), e);
                    }
                } else {
                    // Targets that are not page form beans bind exactly as in the base class, with
                    // no handler.
                    super.applyPropertyValues(propertyValues);
                }
            }
        };
    }
}

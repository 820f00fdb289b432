/*
 * Generates FormBean classes at run time with Javassist, one per key made of logic path, module
 * context and model id. It collects the properties declared by the form-based view components of
 * the page and of its master page. Each generated class extends PageFormBean and has typed getters
 * and setters that delegate to the generic converting get and set, plus an init that pre-creates
 * auto-init and indexed properties. Indexed properties also get their own row-bean classes, which
 * extend AbstractFormBean. Classes are cached per key; reset bumps a static version that is
 * appended to new class names, and isValidFormBeanInstance detects instances built before the
 * bump.
 */
package com.cyderex.web.mvc.form;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.form.FormBeanKey;
import com.cyderex.rtx.form.FormBeanProperty;
import com.cyderex.rtx.form.FormBeanSupport;
import com.cyderex.rtx.page.PageService;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * DefaultFormBeanFactory class. The FormBean class is generated from the
 * properties in the current page and from the properties in the master page (if
 * it exists).
 */
public final class DefaultFormBeanFactory implements FormBeanFactory {

	/**
	 * Generated classes are named into this package.
	 */
	private static final String PACKAGE_PREFIX = "com.cyderex.web.mvc.form."; //$NON-NLS-1$
	/**
	 * Javassist's default shared pool, into which every generated class is made.
	 */
	private final ClassPool classPoll;
	private final Map<FormBeanKey, Class<?>> formBeanClassCache;
	/**
	 * Static, so all factory instances share it. It starts at 0, and while it is 0 class names
	 * carry no version suffix.
	 */
	private static MutableInt poolVersion = new MutableInt();

	/**
	 * Default constructor
	 */
	public DefaultFormBeanFactory() {
		this.classPoll = ClassPool.getDefault();
		// Lets the pool find PageFormBean and related classes through that class's loader.
		classPoll.appendClassPath(new ClassClassPath(PageFormBean.class));
		formBeanClassCache = new ConcurrentHashMap<FormBeanKey, Class<?>>();
	}

	/**
	 * The version bump and the clearing happen under the same lock that creation uses. A class
	 * generated later therefore gets a name that differs from earlier ones, and old instances fail
	 * isValidFormBeanInstance.
	 */
	public void reset() {
		synchronized (formBeanClassCache) {
			poolVersion.increment();
			formBeanClassCache.clear();
		}
	}
	
	public FormBeanKey getFormBeanKey(WebNavigationContext context) {
		WebNavigationStatus status = context.getStatus();
		return FormBeanKey.of(
				status.getLogicPath(), 
				status.getModuleContext(),
				status.getModelId());
	}

	public FormBean createFormBean(WebNavigationContext context, RTXManager rtx) throws Exception {
		FormBeanKey formBeankey = getFormBeanKey(context);
		Class<?> clazz = formBeanClassCache.get(formBeankey);
		// A lock-free lookup first, then a second lookup under the lock, so only one thread
		// generates the class for a key. Every call still returns a fresh instance.
		if (clazz == null) {
			synchronized (formBeanClassCache) {
				clazz = formBeanClassCache.get(formBeankey);
				if (clazz == null) {
					clazz = doCreateFormBean(formBeankey, context, rtx);
					formBeanClassCache.put(formBeankey, clazz);
				}
			}
		}
		// Uses the no-argument constructor, which runs the generated init.
		return (FormBean) clazz.newInstance();
	}
	
	public boolean isValidFormBeanInstance(Object formBean) {
		if (formBean == null) {
			return false;
		}
		// Before the first reset, every non-null instance is accepted.
		if (poolVersion.intValue() <= 0) {
			return true;
		}
		if (formBean instanceof PageFormBean) {
			// The class name ends with the pool version it was generated with
			int classVersion = NumberUtils.toInt(StringUtils.substringAfterLast(formBean.getClass().getSimpleName(), "_"), 0);
			if (poolVersion.intValue() == classVersion) {
				return true;
			}
			return false;
		}
		// Any FormBean that is not a PageFormBean is accepted whatever the version.
		return true;
	}

	private Class<? extends AbstractFormBean> doCreateFormBean(FormBeanKey formBeanKey, WebNavigationContext context, RTXManager rtx) throws Exception {
		WebNavigationStatus status = context.getStatus();
		try {
			List<FormBeanProperty> properties = new ArrayList<FormBeanProperty>();
			// Page properties come first and master-page properties after them, in component
			// order.
			PageService pageService = rtx.getPageService(status.getLogicPath());
			PageService mpService = pageService.getMasterPageService(status.getModuleContext());
			collectProperties(pageService, properties);
			if (mpService != null) {
				collectProperties(mpService, properties);
			}
			return generateClass(formBeanKey, PageFormBean.class.getName(), properties);
		} catch (Exception e) {
			// Every failure is reported as a WebException that names the page and the module
			// context.
			throw new WebException("Unable to compute formbean class for page "
					+ status.getLogicPath() + " and module context "
					+ status.getModuleContext(), e);
		}
	}

	private void collectProperties(PageService pageService, List<FormBeanProperty> properties) throws Exception {
		for (FormAwareService componentService : pageService
				.getFormBasedViewComponents()) {
			FormBeanSupport formBeanSupport = componentService
					.getAdapter(FormBeanSupport.class);
			// Components with no FormBeanSupport adapter add no properties.
			if (formBeanSupport != null) {
				properties.addAll(formBeanSupport.getProperties());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends AbstractFormBean> generateClass(
			FormBeanKey formBeanKey, String superClass, List<FormBeanProperty> properties)
			throws NotFoundException, CannotCompileException {
		CtClass cc = classPoll.makeClass(getFormBeanClassName(formBeanKey));
		cc.setSuperclass(classPoll.get(superClass));
		// Gives each generated class a serialVersionUID constant of 1L.
		CtField serialVersion = new CtField(CtClass.longType,
				"serialVersionUID", cc);
		serialVersion.setModifiers(Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL);
		cc.addField(serialVersion, CtField.Initializer.constant(1L));
		for (FormBeanProperty formBeanProperty : properties) {
			String type = getType(formBeanProperty);
			// The row class is generated before the accessors, so the init code built below can
			// name it.
			if (formBeanProperty.isIndexed()) {
				createRowBeanClass(cc, formBeanProperty, formBeanKey);
			}
			cc.addMethod(generateGetter(cc, formBeanProperty.getName(), type));
			cc.addMethod(generateSetter(cc, formBeanProperty.getName(), type));
		}
		cc.addMethod(generateInitMethod(cc, properties, formBeanKey));
		// Defines the class alongside PageFormBean.
		return (Class<AbstractFormBean>) cc.toClass(PageFormBean.class);
	}

	private void createRowBeanClass(CtClass declaringClass, FormBeanProperty property, FormBeanKey formBeanKey)
			throws NotFoundException, CannotCompileException {
		// The row key is derived from the parent key and the property name, exactly as
		// generateInitMethod does, so the init code refers to this generated class. The
		// synchronized lock is reentrant, so this works while createFormBean already holds it, and
		// nested indexed properties recurse through generateClass.
		formBeanKey = FormBeanKey.of(formBeanKey, property.getName());
		if (formBeanClassCache.get(formBeanKey) == null) {
			synchronized (formBeanClassCache) {
				if (formBeanClassCache.get(formBeanKey) == null) {
					// Row classes extend AbstractFormBean directly and are built from the indexed
					// property's own nested properties.
					formBeanClassCache.put(formBeanKey, generateClass(
							formBeanKey,
							AbstractFormBean.class.getName(), 
							property.getProperties()));
				}
			}
		}
	}

	private CtMethod generateGetter(CtClass declaringClass, String name,
			String type) throws CannotCompileException {
		// For example, name "amount" and type "java.math.BigDecimal" give "public
		// java.math.BigDecimal getAmount(){return (java.math.BigDecimal)
		// super.get("amount",java.math.BigDecimal.class);}".
		String getterName = "get" + name.substring(0, 1).toUpperCase()
				+ name.substring(1);
		StringBuilder sb = new StringBuilder();
		sb.append("public ").append(type).append(' ').append(getterName) //$NON-NLS-1$
				.append("()").append('{') //$NON-NLS-1$
				.append("return (").append(type).append(") super.get(\"") //$NON-NLS-1$
				.append(name).append("\",").append(type).append(".class);") //$NON-NLS-1$
				.append('}');
		return CtMethod.make(sb.toString(), declaringClass);
	}

	private CtMethod generateSetter(CtClass declaringClass, String name,
			String type) throws CannotCompileException {
		String setterName = "set" + name.substring(0, 1).toUpperCase()
				+ name.substring(1);
		StringBuilder sb = new StringBuilder();
		// The same example gives "public void setAmount(java.math.BigDecimal
		// amount){super.set("amount",amount,java.math.BigDecimal.class);}", so every value passes
		// through the converting set.
		sb.append("public void ").append(setterName).append('(').append(type) //$NON-NLS-1$
				.append(' ').append(name).append(')').append('{') //$NON-NLS-1$
				.append("super.set(\"").append(name).append("\",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(name).append(',').append(type).append(".class);") //$NON-NLS-1$
				.append('}');
		return CtMethod.make(sb.toString(), declaringClass);
	}

	private CtMethod generateInitMethod(CtClass declaringClass,
			List<FormBeanProperty> properties, FormBeanKey formBeanKey) throws CannotCompileException {
		// Overrides the no-op init that AbstractFormBean's constructor calls, so properties exist
		// as soon as the bean is built.
		StringBuilder sb = new StringBuilder(
				"protected void init() {"); //$NON-NLS-1$
		for (FormBeanProperty property : properties) {
			boolean indexed = property.isIndexed();
			boolean autoInit = property.isAutoInit();
			// Properties that are neither auto-init nor indexed start out unset and read as null.
			if (!autoInit && !indexed) {
				continue;
			}
			String name = property.getName();
			String type = getType(property);
			String setterName = "set" + name.substring(0, 1).toUpperCase()
					+ name.substring(1);
			sb.append(' ').append(setterName).append("(new ").append(type); //$NON-NLS-1$
			if (indexed) {
				FormBeanKey rowBeanKey = FormBeanKey.of(formBeanKey, name);
				// An indexed list is built with the bean itself and the row class. Auto-init
				// values use the type's no-argument constructor.
				sb.append("(this, ").append(getFormBeanClassName(rowBeanKey)).append(".class));"); //$NON-NLS-1$
			} else {
				sb.append("());"); //$NON-NLS-1$
			}
		}
		sb.append('}');
		return CtMethod.make(sb.toString(), declaringClass);
	}

	/**
	 * A blank type defaults to RowBeanList for indexed properties and to String for all others.
	 */
	private static String getType(FormBeanProperty property) {
		if (StringUtils.isBlank(property.getType())) {
			if (property.isIndexed()) {
				return RowBeanList.class.getName();
			} else {
				return String.class.getName();
			}
		} else {
			return property.getType(); 
		}
	}

	/**
	 * For example, key name "Home", model id "m1" and version 2 give
	 * "com.cyderex.web.mvc.form.HomeFormBean_m1_2".
	 */
	private String getFormBeanClassName(FormBeanKey key) {
		StringBuilder sb = new StringBuilder(PACKAGE_PREFIX);
		sb.append(key.getName()).append("FormBean");
		if (!StringUtils.isBlank(key.getModelId())) {
			sb.append('_').append(key.getModelId());
		}
		// At version 0 no suffix is added, which matches the early return in
		// isValidFormBeanInstance.
		if (poolVersion.intValue() > 0) {
			sb.append('_').append(poolVersion);
		}
		return sb.toString();
	}
}

/*
 * Provides static functions for JSP expression language, most of which reach the request's
 * navigation context and the page service stored as a page attribute through the given
 * PageContext. They encode the last segment of a URL path, abbreviate text and read the start
 * operation. They also ask the page service about link accessibility, conditions, layout resource
 * content, layout refresh and window depth. Link info and condition results are cached in
 * page-scope attributes, so repeated calls within one page skip the service.
 */
package com.cyderex.web.mvc.el;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.page.LayoutService;
import com.cyderex.rtx.page.MultiPageManagerService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.uri.FastURLEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class ELFunctions {
	/**
	 * Page attributes copied by name into the variable map passed to layout resource evaluation.
	 */
	private static final List<String> PAGE_CONTEXT_COPIED_ATTRIBUTES;
	static {
		List<String> l = new ArrayList<String>();
		l.add("wrBaseURI");
		l.add("wrAjax");
		l.add("wrBoxed");
		PAGE_CONTEXT_COPIED_ATTRIBUTES = Collections.unmodifiableList(l);
	}

	private ELFunctions() {
		super();
	}

	/**
	 * A null object or a missing encoder yields ObjectUtils.toString, which is "" for null. Only
	 * the text after the last '/' is encoded and any '+' in the encoder output becomes "%20"; for
	 * "a/b c" the "a/" prefix is kept as is. If the encoder fails, the path comes back unchanged.
	 */
	public static String encodeURL(Object obj, PageContext pageContext) {
		FastURLEncoder urlEncoder = WebConstants.FAST_URL_ENCODER_KEY
				.get(pageContext);
		if (urlEncoder == null || obj == null) {
			return ObjectUtils.toString(obj);
		} else {
			String path = obj.toString();
			try {
				int sepIndex = path.lastIndexOf('/');
				if (sepIndex == -1) {
					return StringUtils.replace(urlEncoder.encode(path), "+",
							"%20");
				}
				// only the last path segment is encoded
				return new StringBuilder(path.substring(0, sepIndex))
						.append('/')
						.append(StringUtils.replace(
								urlEncoder.encode(path.substring(sepIndex + 1)),
								"+", "%20")).toString();
			} catch (EncoderException e) {
				return path;
			}
		}
	}

	/**
	 * Null gives null rather than "null"; longer text is cut to maxWidth including the "..." that
	 * commons-lang StringUtils.abbreviate appends.
	 */
	public static String abbreviate(Object obj, int maxWidth) {
		if (obj == null) {
			return null;
		}
		return StringUtils.abbreviate(obj.toString(), maxWidth);
	}

	public static String getStartOperation(PageContext pageContext) {
		NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
				.get(pageContext.getRequest());
		return context.getString("so", Scope.REQUEST);
	}

	/**
	 * The link name also serves as the page attribute key caching its LinkInfo. A null LinkInfo or
	 * an RTXException yields false and leaves nothing cached.
	 */
	public static boolean isTargetAccessible(String link, PageContext pageContext) {
		Object linkInfoObj = pageContext.getAttribute(link);
		if (linkInfoObj instanceof LinkInfo) {
			return ((LinkInfo)linkInfoObj).isTargetAccessible();
		} else {
			try {
				NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
						.get(pageContext.getRequest());
				PageService pageService = (PageService) pageContext
						.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
				LinkInfo linkInfo = pageService.computeLinkInfo(link, context);
				if (linkInfo == null) {
					return false;
				}
				pageContext.setAttribute(link, linkInfo);
				return linkInfo.isTargetAccessible();
			} catch (RTXException e) {
				return false;
			}
		}
	}

	/**
	 * Each comma-separated index name is replaced in place by the string value of the page
	 * attribute with that name. The cache key joins the condition id with those values, so "c1"
	 * with indexes "row,col" resolving to 3 and 5 is cached apart from 3 and 6. Any exception
	 * yields false and is not cached.
	 */
	@SuppressWarnings("unchecked")
	public static boolean evaluateCondition(String conditionId, Object indexes,
			PageContext pageContext) {
		Map<String, Boolean> conditions = (Map<String, Boolean>) pageContext
				.getAttribute("__conditions");
		if (conditions == null) {
			conditions = new HashMap<String, Boolean>();
			pageContext.setAttribute("__conditions", conditions);
		}
		String temp = indexes != null ? indexes.toString() : null;
		String[] _indexes = StringUtils.isBlank(temp) ? null : StringUtils.split(temp, ",");
		try {
			if (_indexes != null) {
				for (int i = 0; i < _indexes.length; i++) {
					_indexes[i] = BeanHelper.asString(pageContext
							.getAttribute(_indexes[i]));
				}
			}
			String key = conditionId + "_" + ArrayUtils.toString(_indexes);
			if (conditions.containsKey(key)) {
				return Boolean.TRUE.equals(conditions.get(key));
			}
			NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
					.get(pageContext.getRequest());
			PageService pageService = (PageService) pageContext
					.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
			boolean eval = pageService.evaluateCondition(conditionId, _indexes,
					context);
			conditions.put(key, eval);
			return eval;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The copied page attributes, the pageContext and the request locale are made available to the
	 * "_layout" service; any failure there is rethrown as a RuntimeException.
	 */
	public static String expandLayoutResourceContent(String resourceName,
			String initialContent, PageContext pageContext) {
		if (resourceName == null) {
			throw new NullPointerException();
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		for (String name: PAGE_CONTEXT_COPIED_ATTRIBUTES) {
			vars.put(name, pageContext.getAttribute(name));
		}
		vars.put("pageContext", pageContext);
		vars.put("locale", Requests.getLocale((HttpServletRequest) pageContext
				.getRequest()));
		try {
			NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
					.get(pageContext.getRequest());
			PageService pageService = (PageService) pageContext
					.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
			LayoutService resourcesService = (LayoutService) pageService
					.getManager().getService("_layout");
			return resourcesService.evaluateResourceContent(resourceName,
					initialContent, vars, context);
		} catch (Exception e) {
			throw new RuntimeException("Error expanding layout resource content", e);
		}
	}

	/**
	 * The layout ids are tried in order and the first one the page service answers for decides;
	 * with "a,b", where "a" is unknown and "b" is refreshed, the result is true. An empty list or
	 * no known id throws IllegalArgumentException.
	 */
	public static boolean isLayoutRefreshed(String layoutIds,
			PageContext pageContext) {
		String[] _layoutIds = StringUtils.split(layoutIds, ",");
		if (_layoutIds == null || _layoutIds.length <= 0) {
			throw new IllegalArgumentException("No layout identifiers provided");
		}
		NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
				.get(pageContext.getRequest());
		PageService pageService = (PageService) pageContext
				.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
		for (int i = 0; i < _layoutIds.length; i++) {
			try {
				Boolean refreshed = pageService.isLayoutRefreshed(_layoutIds[i], context);
				if (refreshed != null) {
					return refreshed.booleanValue();
				}
			} catch (RTXException e) {
				throw new RuntimeException("Error evaluating layout", e);
			}
		}
		throw new IllegalArgumentException("None among layouts '" + layoutIds
				+ "' is known to the page logic");
	}
	
	/**
	 * True only when a multi-page state exists and its reached local depth is above zero.
	 */
	public static boolean isWindow(PageContext pageContext) {
		ServletRequest request = pageContext.getRequest();
		MultiPageManagerService.MultiPageState multiPageState = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus()
				.getMultiPageState();
		if (multiPageState != null) {
			if (multiPageState.getReachedPageLocalDepth() > 0) {
				return true;
			} else {
				return false;
			}
		}
		else
			return false;
	}
}

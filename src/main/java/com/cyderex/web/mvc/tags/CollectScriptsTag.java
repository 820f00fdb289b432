package com.cyderex.web.mvc.tags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Tag handler for extracting inline javascript (script elements and event
 * handler attributes) and putting it into a page scope attribute
 */
public class CollectScriptsTag extends BodyTagSupport {
	private static final long serialVersionUID = -1759524897585415009L;

	/**
	 * Pattern of html attributes, i.e. quoted or unquoted attribute name-value
	 * pairs, used for html element parsing
	 */
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([^\\s/<>\"'=]+)"
			+ "(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s<\"'=]*)))?", Pattern.DOTALL
			| Pattern.CASE_INSENSITIVE);

	/**
	 * Pattern of html elements, i.e. either script or other (opening-tag or
	 * self-closing) elements
	 */
	private static final Pattern ELEMENT_PATTERN = Pattern.compile("<(script)((?:\\s+"
			+ toSubPattern(ATTRIBUTE_PATTERN) + ")*)?\\s*>(.*?)</script\\s*>"
			+ "|<([^\\s>]+)((?:\\s+" + toSubPattern(ATTRIBUTE_PATTERN) + ")+)?\\s*/?>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Pattern to recognize event handler attributes, i.e. onXxxx
	 */
	private static final Pattern EVENT_ATTRIBUTE_NAME_PATTERN = Pattern.compile(
			"on([a-z]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Pattern of event handler attributes, used for html element parsing
	 */
	private static final Pattern EVENT_ATTRIBUTES_PATTERN = Pattern.compile("\\b"
			+ toSubPattern(EVENT_ATTRIBUTE_NAME_PATTERN) + "\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * Set of valid javascript type attribute values
	 */
	private static final Set<String> JAVASCRIPT_TYPES;
	static {
		// Only these exact, case-sensitive type values count as JavaScript.
		Set<String> s = new HashSet<String>();
		s.add("text/javascript");
		s.add("application/javascript");
		JAVASCRIPT_TYPES = Collections.unmodifiableSet(s);
	}

	/**
	 * Base for computing WR ids
	 */
	private static final String BASE_ID;
	static {
		// Keeps the last six digits of the load time in milliseconds, e.g. 1700000123456 gives
		// "wrid123456_". Left-padding keeps the substring at six characters.
		String timestamp = StringUtils.leftPad(Long.toString(System.currentTimeMillis()),
				6, '0');
		BASE_ID = "wrid" + timestamp.substring(timestamp.length() - 6, timestamp.length())
				+ "_";
	}

	/**
	 * An internal counter to disambiguate sibling body tags
	 */
	private static int START_COUNTER = 0;

	/**
	 * The attribute name for storing results
	 */
	private String var;

	/**
	 * Tells whether or not scripts must be collected
	 */
	private boolean enabled = true;

	/**
	 * Name of a wrapping JS function for event handlers, null if none
	 */
	private String eventHandlerWrapper = null;

	/**
	 * The current base ID for generating WR ids
	 */
	private String localBaseId;

	/**
	 * Id counter used to generate ids
	 */
	private int idCounter;

	/**
	 * Flag to check if events were already found once
	 */
	private boolean eventsStrippedOnce;

	/**
	 * Sets the attribute name to which the collected scripts will be assigned.
	 * 
	 * @param var the attribute name
	 */
	public void setVar(String var) {
		this.var = var;
	}

	/**
	 * Tells whether or not scripts must be collected
	 * 
	 * @param enabled true if scripts must be collected
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sets the name of a wrapping JS function for event handlers, null if none
	 * 
	 * @param eventHandlerWrapper the name of a wrapping JS function for event
	 * handlers, null if none
	 */
	public void setEventHandlerWrapper(String eventHandlerWrapper) {
		this.eventHandlerWrapper = StringUtils.defaultIfEmpty(eventHandlerWrapper, null);
	}

	/**
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		// The shared counter is read and advanced under a lock on the tag class. It wraps after
		// 99999 back to 0.
		synchronized (getClass()) {
			localBaseId = BASE_ID + Integer.toString(START_COUNTER) + "_";
			START_COUNTER = (START_COUNTER + 1)%100000;
		}
		// The per-body id counter and the flag start fresh for each tag body.
		idCounter = 0;
		eventsStrippedOnce = false;
		// When collection is disabled, the body is written straight through and doEndTag does
		// nothing more.
		return enabled ? EVAL_BODY_BUFFERED : EVAL_BODY_INCLUDE;
	}

	/**
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {
		if (!enabled) {
			return EVAL_PAGE;
		}
		BodyContent bodyContent = this.getBodyContent();
		String body = bodyContent.getString();
		StringBuffer sb = new StringBuffer();
		List<String> laterScripts = new ArrayList<String>();

		Matcher m = ELEMENT_PATTERN.matcher(body);
		while (m.find()) {
			String replacement;
			// Group 1 is "script", group 2 holds its attributes and group 3 its content. Groups 4
			// and 5 hold the name and attributes of any other tag.
			if (m.group(1) != null) {
				// Matched a <script> element
				Map<String, String> attributes = parseAttributes(m.group(2));
				String type = StringUtils.defaultIfEmpty(attributes.get("type"),
						"text/javascript");
				// Only inline scripts of a JavaScript type are moved, and a missing type counts as
				// text/javascript. Scripts with src or another type stay in place.
				if (JAVASCRIPT_TYPES.contains(type) && attributes.get("src") == null) {
					stripScriptElement(m.group(3), laterScripts);
					replacement = "";
				} else {
					replacement = m.group();
				}
			} else if (m.group(5) != null
					&& EVENT_ATTRIBUTES_PATTERN.matcher(m.group(5)).find()) {
				// Matched de-facto tag with event handler attributes
				Map<String, String> attributes = parseAttributes(m.group(5));
				// Other tags are rewritten only when their attribute text contains an onXxx word.
				stripEventAttributes(attributes, laterScripts);
				// Keeps the tag head and tail and splices in the re-serialized attributes. Offsets
				// are taken relative to the match start, because m.group() begins there.
				replacement = m.group().substring(0, m.start(5) - m.start())
						+ serializeAttributes(attributes)
						+ m.group().substring(m.end(5) - m.start(), m.end() - m.start());
			} else {
				replacement = m.group();
			}
			// quoteReplacement makes '$' and '\' in the HTML copy literally instead of acting as
			// group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		// Store the accumulated scripts and, most important, flush the external
		// buffer with the updated HTML body
		pageContext.setAttribute(var, StringUtils.join(laterScripts, SystemUtils.LINE_SEPARATOR + ";" + SystemUtils.LINE_SEPARATOR));
		try {
			// Only the rewritten body reaches the output; the collected scripts are available
			// through the var attribute.
			pageContext.getOut().write(sb.toString());
		} catch (IOException e) {
			throw new JspException(e);
		}
		return EVAL_PAGE;
	}

	/**
	 * Helper method to parse attribute structure
	 * 
	 * @param attributes encoded attribute string
	 * @return a map of parsed attributes
	 */
	private Map<String, String> parseAttributes(String attributes) {
		if (StringUtils.isBlank(attributes)) {
			return Collections.emptyMap();
		}
		Map<String, String> result = new HashMap<String, String>();
		Matcher m = ATTRIBUTE_PATTERN.matcher(attributes);
		while (m.find()) {
			// Groups 2, 3 and 4 hold a double-quoted, single-quoted or unquoted value. If none is
			// set, the attribute has no value and maps to null. A repeated name keeps its last
			// value.
			String name = m.group(1);
			String escapedValue;
			if (m.group(2) != null) {
				escapedValue = m.group(2); // Double quote
			} else if (m.group(3) != null) {
				escapedValue = m.group(3); // Single quote
			} else if (m.group(4) != null) {
				escapedValue = m.group(4); // Quote-less attr.
			} else {
				escapedValue = null; // Empty attr
			}
			result.put(name, StringEscapeUtils.unescapeHtml(escapedValue));
		}
		return result;
	}

	/**
	 * Helper method to serialize attribute structure
	 * 
	 * @param attributes attributes to serialize
	 * @return the serialized attributes
	 */
	private String serializeAttributes(Map<String, String> attributes) {
		// Attributes come out in HashMap order, each as name="value" with HTML escaping, each
		// preceded by a space.
		if (attributes.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			String name = attribute.getKey();
			String value = attribute.getValue();
			sb.append(" ");
			sb.append(name);
			sb.append("=\"");
			sb.append(StringEscapeUtils.escapeHtml(value));
			sb.append("\"");
		}
		return sb.toString();
	}

	/**
	 * Helper method to strip a script element, which simply moves its content
	 * to a multiple-consumer stack for later processing once the original HTML
	 * body is rendered and replaced in page context
	 * 
	 * @param scriptText the script text stripped from a script element
	 * @param laterScripts a multiple-consumer stack for later processing
	 */
	private void stripScriptElement(String scriptText, List<String> laterScripts) {
		laterScripts.add(scriptText);
	}

	/**
	 * Helper method to strip event handler attributes, which moves their
	 * handler code to a multiple-consumer stack for later processing once the
	 * original HTML body is rendered and replaced in page context
	 * 
	 * @param attributes attribute collection for a given HTML element
	 * @param laterScripts a multiple-consumer stack for later processing
	 */
	private void stripEventAttributes(Map<String, String> attributes,
			List<String> laterScripts) {
		// Ensure that the element has an ID
		String id = attributes.get("id");
		String idClass = null;
		// An element without an id gets a generated one, and the bind code looks it up by id.
		if (StringUtils.isEmpty(id)) {
			id = generateId();
			attributes.put("id", id);
		} else {
			// Do not trust the user-provided ID: use a class selector instead
			idClass = "wr-" + generateId();
			// For example, class "btn" becomes "btn wr-wrid123456_0_1".
			String className = attributes.get("class");
			if (StringUtils.isEmpty(className)) {
				className = idClass;
			} else {
				className += " " + idClass;
			}
			attributes.put("class", className);
		}

		// Scan event handler attributes
		Iterator<Map.Entry<String, String>> iter = attributes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> attribute = iter.next();
			String name = attribute.getKey();
			String value = attribute.getValue();
			Matcher m = EVENT_ATTRIBUTE_NAME_PATTERN.matcher(name);
			// The whole name must be "on" followed by letters, e.g. "onClick" gives event type
			// "click".
			if (m.matches()) {
				// Extract event type
				String eventType = m.group(1).toLowerCase(Locale.ENGLISH);
				// If this is the first event handler under scrutiny
				if (!eventsStrippedOnce) {
					// Add element lookup functions as first script
					laterScripts.add(0, buildElementLookupFunctions());
					// The flag is reset in doStartTag, so the lookup functions are added once per
					// tag body, ahead of every other collected script.
					eventsStrippedOnce = true;
				}
				// Store the event handler in the multiple-consumer stack
				laterScripts.add(buildEventBindCode(id, idClass, eventType, value));
				// Strip the attribute from element
				iter.remove();
			}
		}
	}

	/**
	 * Helper method to generate a local ID
	 * 
	 * @return the generated ID
	 */
	private String generateId() {
		// Produces ids like "wrid123456_7_0", "wrid123456_7_1" within one tag body.
		return localBaseId + Integer.toString(idCounter++);
	}

	/**
	 * Helper method to compose a JavaScript piece which binds the given handler
	 * code to an event for a given element ID
	 * 
	 * @param elementId element id
	 * @param elementIdClass class selector encoding the element id, if created
	 * artificially
	 * @param eventType event type
	 * @param handlerCode JavaScript code to be bound
	 */
	private String buildEventBindCode(String elementId, String elementIdClass,
			String eventType, String handlerCode) {
		StringBuilder sb = new StringBuilder();
		// Build the dispatcher snippet, including safe element lookup and
		// optionally wrapped handler function
		if (elementIdClass != null) {
			// For example, `_byId("x").onclick = w(function(event) { f()});` when the wrapper is
			// "w", and the same without "w(" and ")" when no wrapper is set.
			sb.append("_byCls(\"");
			sb.append(StringEscapeUtils.escapeJavaScript(elementIdClass));
		} else {
			sb.append("_byId(\"");
			sb.append(StringEscapeUtils.escapeJavaScript(elementId));
		}
		sb.append("\").on");
		sb.append(eventType);
		sb.append(" = ");
		if (this.eventHandlerWrapper != null) {
			sb.append(eventHandlerWrapper);
			sb.append("(");
		}
		sb.append("function(event) { ");
		sb.append(handlerCode);
		sb.append("}");
		if (eventHandlerWrapper != null) {
			sb.append(")");
		}
		sb.append(";");

		return sb.toString();
	}

	/**
	 * Helper method to compose JavaScript element lookup functions, which
	 * allow safe lookup of a target element by its HTML id attribute or by
	 * its class
	 */
	private String buildElementLookupFunctions() {
		StringBuilder sb = new StringBuilder();
		// Both lookups return {} when no element is found, so assigning a handler does not throw.
		// _byCls uses querySelectorAll where getElementsByClassName is missing.
		sb.append("function _byId(id) { return document.getElementById(id) || {}; }"
				+ SystemUtils.LINE_SEPARATOR);
		sb
				.append("function _byCls(c) { return ((typeof document.getElementsByClassName === "
						+ "\"function\" ? document.getElementsByClassName(c) : document.querySelectorAll(\".\" + c))[0]) || {}; }");
		return sb.toString();
	}

	/**
	 * Helper method to convert a {@link Pattern complex pattern} into a
	 * non-capturing group.
	 * 
	 * @param pattern the pattern to be converted into non-capturing group.
	 * @return the non-capturing sub pattern.
	 */
	private static String toSubPattern(Pattern pattern) {
		// Turns each unescaped '(' not already followed by "?:" into "(?:". Embedded patterns then
		// add no capturing groups, and ELEMENT_PATTERN keeps its groups 1 to 5.
		return pattern.pattern().replaceAll("(?<!\\\\)\\((?!\\?:)", "(?:");
	}
}

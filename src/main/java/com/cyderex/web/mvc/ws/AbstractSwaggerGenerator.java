/*
 * Base for generators of Swagger 2.0 documents for the current request. The constructor works out
 * host, base path and scheme once from the absolute URI built for the request. Helpers map XSD
 * base types to JSON type names and format server timestamps. configureSwagger fills in the fixed
 * top-level fields, and subclasses produce the whole document in computeData.
 */
package com.cyderex.web.mvc.ws;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;
import com.cyderex.xsd.DateTime;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

abstract class AbstractSwaggerGenerator {

	/**
	 * HTTP status codes held as strings, the form Swagger 2.0 uses for response keys.
	 */
	protected static final String SC_OK = "200";

	protected static final String SC_BAD_REQUEST = "400";

	protected static final String SC_INTERNAL_SERVER_ERROR = "500";

	protected static final String SC_FORBIDDEN = "403";

	protected static final String SC_NOT_FOUND = "404";

	protected static final String SM_BAD_REQUEST = "Bad Request";

	protected static final String SM_INTERNAL_SERVER_ERROR = "Internal Server Error";

	protected static final String SM_FORBIDDEN = "Invalid authorization token submitted";

	protected static final String SM_NOT_FOUND = "not found";

	/**
	 * Orders maps by "serviceViewName/name". String concatenation turns a missing entry into
	 * "null", so a map holding only name "get" gives the key "null/get".
	 */
	protected static final Comparator<Map<String, Object>> NAME_COMPARATOR = new Comparator<Map<String, Object>>() {
		@Override
		public int compare(Map<String, Object> o1, Map<String, Object> o2) {
			String n1 = StringUtils.defaultIfEmpty(BeanHelper
					.asString(o1.get("serviceViewName") + "/" + o1.get("name")),
					"");
			String n2 = StringUtils.defaultIfEmpty(BeanHelper
					.asString(o2.get("serviceViewName") + "/" + o2.get("name")),
					"");
			return n1.compareTo(n2);
		};
	};

	protected final RandomValuesGenerator valueGenerator;
	protected final HttpServletRequest request;
	protected final RTXManager rtx;
	protected final long timestamp;
	protected final String host;
	protected final String basePath;
	protected final String schemes;

	AbstractSwaggerGenerator(RandomValuesGenerator valueGenerator,
			HttpServletRequest request, RTXManager rtx)
					throws WebException, RTXException {
		this.valueGenerator = valueGenerator;
		this.request = request;
		this.rtx = rtx;
		// Captured once, so all output from one generator shares the same timestamp.
		timestamp = System.currentTimeMillis();
		boolean secureRequest = Requests.isSecure(request);
		UriBuilder uriBuilder = UriBuilderFactory.newUriBuilder(request,
				secureRequest, rtx);
		uriBuilder.setAbsolute(true);
		// Everything after the scheme is split at its last slash. For example, "h:8080/ctx/rest"
		// gives host "h:8080/ctx" and basePath "/rest". With no slash, the host is the whole
		// string and basePath is "/".
		String uri = StringUtils.substringAfter(uriBuilder.build(), "://");
		host = StringUtils.substringBeforeLast(uri, "/");
		basePath = new StringBuilder("/")
				.append(StringUtils.substringAfterLast(uri, "/")).toString();
		// The scheme comes from the request's security flag, the same flag used to build the URI.
		schemes = secureRequest ? "https" : "http";

	}

	protected String getServerTimestampStr(long value) throws Exception {
		// The time zone is included unless the project property is exactly "false"; a missing
		// property counts as true.
		return DateTime.formatDatetime(new Date(value), !"false".equals(rtx
				.getModelService().getProjectProperty("xsd.dateTime.formatWithTimeZone")));
	}

	protected String getJsonType(XsdBaseType baseType, Object value)
			throws Exception {
		// ANYTYPE maps straight to "string" without converting the value.
		if (baseType == XsdBaseType.ANYTYPE)
			return "string";
		// The type follows from the Java class of the converted value. For example, Long gives
		// "integer" and Double gives "number"; any other class, such as a date, gives "string". A
		// null value is converted from "".
		Object typedObject = XsdBaseTypeConverters.toJavaValue(baseType,
				ObjectUtils.toString(value));
		if (typedObject instanceof Boolean) {
			return "boolean";
		} else if (typedObject instanceof BigDecimal
				|| typedObject instanceof Double
				|| typedObject instanceof Float) {
			return "number";
		} else if (typedObject instanceof Long || typedObject instanceof Integer
				|| typedObject instanceof Short) {
			return "integer";
		}
		return "string";
	}

	protected String getJsonType(AttributeModel attributeModel)
			throws Exception {
		XsdBaseType baseType = XsdBaseType
				.getByWebMlType(attributeModel.getType().typeName);
		// The type is found by converting a random sample value that the generator produces for
		// the attribute's base type.
		return getJsonType(baseType, valueGenerator.generate(baseType));
	}

	public abstract Object computeData() throws WebException;

	protected void configureSwagger(ObjectNode swagger) {

		// Only the version, host, base path, info version and one scheme are written here; paths
		// and definitions are left to subclasses.
		swagger.put("swagger", "2.0");

		ObjectNode infoNode = JsonNodeFactory.instance.objectNode();
		infoNode.put("version", "1.0.0");

		swagger.put("host", host);
		swagger.put("basePath", basePath);

		swagger.set("info", infoNode);

		ArrayNode schemesNode = JsonNodeFactory.instance.arrayNode();
		schemesNode.add(schemes);

		swagger.set("schemes", schemesNode);

	}

}

package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.actions.ActionResultBean;
import com.cyderex.rtx.actions.ActionService;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.xsd.XsdService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A web-service operation, or a response of a REST operation, of the model
 * (WEB-INF/descr/&lt;id&gt;.descr): the parameters of its messages and, for an operation, the
 * operation chain it runs.
 *
 * <pre>
 * &lt;WebServiceOperation class="com.cyderex.rtx.ws.WSOperationService" protected="true"&gt;
 *     &lt;Action port="in"&gt;squareAction&lt;/Action&gt;
 *     &lt;BodyParameter name="number" schema="calc.xsd" xsdMapping="number" maxCard="1" namespace=""/&gt;
 *     &lt;OutputParameter name="square" schema="calc.xsd" xsdMapping="square"/&gt;
 *     &lt;QueryStringParameter id="scale" name="scale" description="..."/&gt;
 *     &lt;Header name="X-Trace" description="..."/&gt;
 *     &lt;FormDataParameter name="file" type="file"/&gt;
 * &lt;/WebServiceOperation&gt;
 * </pre>
 *
 * <code>Action</code> names the action whose chain the operation runs, from its input port
 * <code>port</code> (default: the first one); <code>BodyParameter</code>s describe the request body
 * (the body of a response), <code>OutputParameter</code>s the body of a SOAP reply, by an element
 * or type <code>xsdMapping</code> of the schema <code>schema</code> (a path under WEB-INF/schemas);
 * <code>maxCard</code> is 1 (default) or -1 for many. <code>protected="true"</code> asks for an
 * Authorization token.
 */
public class WSOperationService extends AbstractService implements WebServiceParameterProvider {

    /**
     * Built once in the constructor and unmodifiable, so the getters return them directly.
     */
    private final List<BodyParameter> bodyParameters;
    private final List<BodyParameter> outputParameters;
    private final List<QueryStringParameter> queryStringParameters = new ArrayList<QueryStringParameter>();
    private final List<Header> headers = new ArrayList<Header>();
    private final List<FormDataParameter> formDataParameters = new ArrayList<FormDataParameter>();

    /**
     * Constructor.
     * @param id the operation (or response) id
     * @param rtx the runtime manager
     * @param descr the descriptor
     * @throws RTXException if the XSD service cannot be created
     */
    public WSOperationService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        XsdService xsdService = XsdService.get(rtx);
        // Request (or response) body parameters and SOAP reply parameters share one format and
        // differ only by element name.
        bodyParameters = bodyParameters(descr, "BodyParameter", xsdService);
        outputParameters = bodyParameters(descr, "OutputParameter", xsdService);
        for (Object child : descr.elements("QueryStringParameter")) {
            Element element = (Element) child;
            // The name defaults to the id when absent.
            queryStringParameters.add(new QueryStringParameter(element.attributeValue("id"),
                    element.attributeValue("name", element.attributeValue("id")), element.attributeValue("description")));
        }
        for (Object child : descr.elements("Header")) {
            Element element = (Element) child;
            headers.add(new Header(element.attributeValue("name"), element.attributeValue("description")));
        }
        for (Object child : descr.elements("FormDataParameter")) {
            Element element = (Element) child;
            // Only type="file" gives FILE. A missing or other type gives STRING.
            formDataParameters.add(new FormDataParameter(element.attributeValue("name"),
                    "file".equals(element.attributeValue("type")) ? FormDataParameter.FormDataParameterType.FILE
                            : FormDataParameter.FormDataParameterType.STRING));
        }
    }

    private static List<BodyParameter> bodyParameters(Element descr, String name, XsdService xsdService) {
        List<BodyParameter> parameters = new ArrayList<BodyParameter>();
        for (Object child : descr.elements(name)) {
            Element element = (Element) child;
            // maxCard defaults to "1" and is trimmed, and a non-integer value makes construction
            // fail. The namespace defaults to "". A blank schema or xsdMapping becomes null, which
            // the generators treat as no schema mapping.
            parameters.add(new BodyParameter(element.attributeValue("name"), element.attributeValue("namespace", ""),
                    Integer.parseInt(element.attributeValue("maxCard", "1").trim()),
                    StringUtils.trimToNull(element.attributeValue("schema")),
                    StringUtils.trimToNull(element.attributeValue("xsdMapping")), xsdService));
        }
        return Collections.unmodifiableList(parameters);
    }

    /**
     * Gives the operation the decorator of operations, which tells whether it is protected.
     * @return the decorator
     */
    @Override
    protected DecoratorService createDecorator() {
        return new OperationDecoratorService(this, getDescriptor());
    }

    /**
     * Read-only views: callers cannot change the parsed parameters.
     */
    public List<QueryStringParameter> getQueryStringParameter() {
        return Collections.unmodifiableList(queryStringParameters);
    }

    public List<BodyParameter> getBodyParameters() {
        return bodyParameters;
    }

    /**
     * Returns the parameters of the body of a SOAP reply.
     * @return the parameters, never null
     */
    public List<BodyParameter> getOutputParameters() {
        return outputParameters;
    }

    public List<Header> getHeaders() {
        return Collections.unmodifiableList(headers);
    }

    public List<FormDataParameter> getFormDataParameters() {
        return Collections.unmodifiableList(formDataParameters);
    }

    /**
     * Runs the operation chain on the values of the request context.
     * @param context the navigation context, holding the input parameters in the request scope
     * @return the result of the chain: its result code and outputs
     * @throws RTXException if the operation has no chain or its action cannot be run
     */
    public ActionResultBean execute(NavigationContext context) throws RTXException {
        // The Action element is read on each call, so an operation without one loads but fails
        // only when run.
        Element action = getDescriptor().element("Action");
        if (action == null) {
            throw new RTXException("The web-service operation " + getId() + " has no action");
        }
        ActionService actionService = (ActionService) getManager().getService(action.getTextTrim());
        String port = action.attributeValue("port");
        // Without a port attribute the chain starts at the action's default input port.
        return actionService.execute(port != null ? port : actionService.getDefaultInputPort(), context);
    }
}

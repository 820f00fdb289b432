package com.cyderex.rtx.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * An action of the model: the operation chain of an operation module. Its descriptor has input
 * ports with their parameters (<code>&lt;InputPort id&gt;&lt;Parameter&gt;</code>), then the steps of
 * the chain, each computing an output value with a Spring expression over the parameters and the
 * outputs before it (<code>&lt;Step output expression/&gt;</code>, variables written #name), and the
 * expression of the result code (<code>&lt;ResultCode expression/&gt;</code>, "success" without one).
 * Numeric parameters are numbers in the expressions.
 */
public class ActionService extends AbstractService {
    /**
     * The parser is shared; each expression is parsed again on every run.
     */
    private static final ExpressionParser PARSER = new SpelExpressionParser();

    /**
     * Constructor.
     * @param id the action id
     * @param rtx the runtime manager
     * @param descr the action descriptor
     */
    public ActionService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Returns the first input port.
     * @return the port id
     */
    public String getDefaultInputPort() {
        Element port = getDescriptor().element("InputPort");
        return port == null ? null : port.attributeValue("id");
    }

    /**
     * Tells whether the action needs a user who may reach its protected module.
     * @return true when protected
     */
    public boolean isProtected() {
        return "true".equals(getDescriptor().attributeValue("protected"));
    }

    /**
     * Returns the protected module the action belongs to.
     * @return the module id, or null
     */
    public String getProtectedModuleId() {
        return StringUtils.trimToNull(getDescriptor().attributeValue("protectedModule"));
    }

    /**
     * Runs the chain from an input port.
     * @param inputPort the port id
     * @param context the navigation context, holding the port's parameters in the request scope
     * @return the result bean: the result code and the outputs; "error" with the exception when a step fails
     * @throws RTXException if the port does not exist
     */
    public ActionResultBean execute(String inputPort, NavigationContext context) throws RTXException {
        Element port = null;
        // There is no break, so with duplicate port ids the last one wins. A port without id
        // compares as "", and a null inputPort matches no port.
        for (Object child : getDescriptor().elements("InputPort")) {
            if (((Element) child).attributeValue("id", "").equals(inputPort)) {
                port = (Element) child;
            }
        }
        if (port == null) {
            throw new RTXException("Unknown input port '" + inputPort + "' of action " + getId());
        }
        StandardEvaluationContext variables = new StandardEvaluationContext();
        for (Object child : port.elements("Parameter")) {
            String name = ((Element) child).getTextTrim();
            // A parameter whose text is a number is bound as a BigDecimal. For example, "12.50"
            // becomes 12.50, so #a + #b adds instead of concatenating. Other values keep their
            // type.
            Object value = context.get(name);
            String text = BeanHelper.asString(value);
            variables.setVariable(name, NumberUtils.isNumber(text) ? new BigDecimal(text) : value);
        }
        try {
            // It starts as "success" with the output port reached; only the catch below yields
            // false.
            ActionResultBean result = new ActionResultBean("success", null, true);
            for (Object child : getDescriptor().elements("Step")) {
                Element step = (Element) child;
                Object value = PARSER.parseExpression(step.attributeValue("expression")).getValue(variables);
                // Each output is visible to later steps as #output. A later step with the same
                // output name overwrites both the variable and the result entry.
                variables.setVariable(step.attributeValue("output"), value);
                result.put(step.attributeValue("output"), value);
            }
            Element resultCode = getDescriptor().element("ResultCode");
            if (resultCode != null) {
                // A null expression value gives the result code "null".
                result.setResultCode(String.valueOf(
                        PARSER.parseExpression(resultCode.attributeValue("expression")).getValue(variables)));
            }
            return result;
        } catch (RuntimeException e) {
            logError("Action failed", e);
            return new ActionResultBean("error", e, false);
        }
    }
}

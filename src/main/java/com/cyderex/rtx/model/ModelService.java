package com.cyderex.rtx.model;

import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The model-wide settings of a module, read from WEB-INF/descr/_model.descr.
 */
public class ModelService implements Service {

    private final String id;
    private final RTXManager rtx;
    private final Element descr;
    private final ApplicationServerModel applicationServerModel;
    private final DomainModel domainModel;
    private final List<SessionParameter> sessionParameters = new ArrayList<SessionParameter>();

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr the model element
     */
    public ModelService(String id, RTXManager rtx, Element descr) {
        this.id = id;
        this.rtx = rtx;
        this.descr = descr;
        this.applicationServerModel = new ApplicationServerModel(descr.element("ApplicationServer"));
        this.domainModel = new DomainModel(descr.element("DomainModel"));
        Element params = descr.element("SessionParameters");
        if (params != null) {
            for (Object element : params.elements("SessionParameter")) {
                sessionParameters.add(new SessionParameter((Element) element));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return StringUtils.defaultString(descr.attributeValue("name"), getModelId());
    }

    /**
     * Returns the runtime manager of the model.
     * @return the runtime manager
     */
    public RTXManager getManager() {
        return rtx;
    }

    /**
     * Returns the model id.
     * @return the id of the model element
     */
    public String getModelId() {
        return descr.attributeValue("id", "");
    }

    /**
     * Returns the activation text of the model as written, or an empty string.
     * @return the crc text
     */
    public String getCRC() {
        return StringUtils.defaultString(descr.elementText("CRC"));
    }

    /**
     * Tells whether the model is based on processes.
     * @return the bpmBased flag of the model
     */
    public boolean isBPMBased() {
        return "true".equals(descr.attributeValue("bpmBased"));
    }

    /**
     * Returns the statistics of the model (components, pages, ...), as written in its Statistics element.
     * @return the statistics by name
     */
    public Map<String, String> getStatistics() {
        Map<String, String> stats = new LinkedHashMap<String, String>();
        Element element = descr.element("Statistics");
        if (element != null) {
            for (Object attribute : element.attributes()) {
                stats.put(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
            }
        }
        return stats;
    }

    /**
     * Returns the number of users of the application.
     * @return the user count, 0 when the model has no user class
     */
    public int getUserCount() {
        return domainModel.getUserCount(this);
    }

    /**
     * Returns the session parameters of the model.
     * @return the session parameters
     */
    public List<SessionParameter> getSessionParameters() {
        return Collections.unmodifiableList(sessionParameters);
    }

    /**
     * Returns the settings of the application server.
     * @return the application server model
     */
    public ApplicationServerModel getApplicationServerModel() {
        return applicationServerModel;
    }

    /**
     * Returns the domain model.
     * @return the domain model
     */
    public DomainModel getDomainModel() {
        return domainModel;
    }

    /**
     * Returns the model element.
     * @return the element of _model.descr
     */
    public Element getDescriptor() {
        return descr;
    }
}

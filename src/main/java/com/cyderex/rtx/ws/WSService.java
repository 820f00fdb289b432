package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

/**
 * The built-in web-services service (id "_ws"): the web services, data services and user services
 * of the model, read once from the model descriptor.
 */
public class WSService extends AbstractService {

    /**
     * Service id passed to the runtime manager by get, so every caller shares the one instance the
     * manager holds under this id.
     */
    private static final String ID = "_ws";

    private final WebServicesModel webServicesModel;
    private final DataServicesModel dataServicesModel;
    private final UserServicesModel userServicesModel;

    /**
     * Constructor of the built-in service.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr the descriptor, null for the built-in service
     * @throws RTXException if the model's services cannot be read
     */
    public WSService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        // The model descriptor may have no WebServices element; the model then reads null and has
        // no ports, so this field is never null.
        this.webServicesModel = new WebServicesModel(rtx.getModelService().getDescriptor().element("WebServices"));
        this.dataServicesModel = DataServicesModel.read(rtx);
        this.userServicesModel = UserServicesModel.read(rtx);
    }

    /**
     * Returns the web-services service of a module.
     * @param rtx the runtime manager
     * @return the service
     * @throws RTXException if it cannot be created
     */
    public static WSService get(RTXManager rtx) throws RTXException {
        // The cast holds only while nothing else is registered under the same id.
        return (WSService) rtx.getService(ID, WSService.class);
    }

    /**
     * Returns the web services (SOAP and REST ports) of the model.
     * @return the web services model, never null
     */
    public WebServicesModel getWebServicesModel() {
        return webServicesModel;
    }

    /**
     * Returns the data services of the model.
     * @return the data services model, or null when the model has none
     */
    public DataServicesModel getDataServicesModel() {
        return dataServicesModel;
    }

    /**
     * Returns the user services of the model.
     * @return the user services model, or null when the model has none
     */
    public UserServicesModel getUserServicesModel() {
        return userServicesModel;
    }
}

package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The service of a link of the model.
 */
public class LinkService extends AbstractService {

    /**
     * Constructor.
     * @param id the link id
     * @param rtx the runtime manager
     * @param descr the link descriptor
     */
    public LinkService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Returns the link followed right after this one in an operation chain.
     * @return the link id, or null
     */
    public String getFollowingLink() {
        return StringUtils.trimToNull(getDescriptor().elementText("FollowingLink"));
    }
}

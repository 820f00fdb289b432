package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;

import java.io.Serializable;

/**
 * The default, modifiable navigation status.
 */
public class DefaultNavigationStatus implements NavigationStatus, Serializable {
    private static final long serialVersionUID = 1L;

    private String logicPath;
    private ModuleContext moduleContext;
    private String linkId;

    public String getLogicPath() {
        return logicPath;
    }

    /**
     * Sets the id of the element the request navigates to.
     * @param logicPath the logic path
     */
    public void setLogicPath(String logicPath) {
        this.logicPath = logicPath;
    }

    public ModuleContext getModuleContext() {
        return moduleContext;
    }

    /**
     * Sets the module context.
     * @param moduleContext the module context
     */
    public void setModuleContext(ModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }

    public String getLinkId() {
        return linkId;
    }

    /**
     * Sets the id of the link followed.
     * @param linkId the link id
     */
    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    /**
     * Fills the given target status with the state of this status.
     * @param target the status to fill
     */
    protected void fillStatus(DefaultNavigationStatus target) {
        target.logicPath = logicPath;
        target.moduleContext = moduleContext;
        target.linkId = linkId;
    }

    /**
     * Sets this status from another one.
     * @param source the source status
     */
    public void set(NavigationStatus source) {
        logicPath = source.getLogicPath();
        moduleContext = source.getModuleContext();
        linkId = source.getLinkId();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[logicPath:" + logicPath + "][link:" + linkId + "][moduleContext:"
                + moduleContext + "]";
    }
}

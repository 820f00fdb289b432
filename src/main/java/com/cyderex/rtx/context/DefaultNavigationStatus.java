package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.MultiPageManagerService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The default, modifiable navigation status.
 */
public class DefaultNavigationStatus implements ModifiableNavigationStatus, Serializable {
    private static final long serialVersionUID = 1L;

    private String logicPath;
    private ModuleContext moduleContext;
    private String linkId;
    private boolean ajax;
    private boolean ajaxRefresh;
    private boolean brokenChain;
    private String startPageId;
    private ModuleContext startModuleContext;
    private ScopedId actualPageTargetRef;
    private MultiPageManagerService.MultiPageState multiPageState;
    /**
     * Never null: the field starts as a list and fillStatus always assigns a new one.
     */
    private List<String> operationChainLinks = new ArrayList<String>();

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

    public boolean isAjax() {
        return ajax;
    }

    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }

    public boolean isAjaxRefresh() {
        return ajaxRefresh;
    }

    public void setAjaxRefresh(boolean ajaxRefresh) {
        this.ajaxRefresh = ajaxRefresh;
    }

    public String getStartPageId() {
        return startPageId;
    }

    public void setStartPageId(String startPageId) {
        this.startPageId = startPageId;
    }

    public ModuleContext getStartModuleContext() {
        return startModuleContext;
    }

    public void setStartModuleContext(ModuleContext startModuleContext) {
        this.startModuleContext = startModuleContext;
    }

    public ScopedId getActualPageTargetRef() {
        return actualPageTargetRef;
    }

    public void setActualPageTargetRef(ScopedId actualPageTargetRef) {
        this.actualPageTargetRef = actualPageTargetRef;
    }

    public MultiPageManagerService.MultiPageState getMultiPageState() {
        return multiPageState;
    }

    public void setMultiPageState(MultiPageManagerService.MultiPageState multiPageState) {
        this.multiPageState = multiPageState;
    }

    /**
     * Tells whether the operation chain of the request stopped before reaching its page.
     * @return the broken-chain flag
     */
    public boolean isBrokenChain() {
        return brokenChain;
    }

    public void setBrokenChain(boolean brokenChain) {
        this.brokenChain = brokenChain;
    }

    /**
     * Registers a link followed in the operation chain of the request.
     * @param linkId the link id
     */
    public void registerOperationChainLink(String linkId) {
        if (linkId != null) {
            // Null link ids are ignored; duplicates are kept in order.
            operationChainLinks.add(linkId);
        }
    }

    /**
     * Returns the links followed in the operation chain of the request.
     * @return the link ids
     */
    public List<String> getOperationChainLinks() {
        // The live list is returned, so callers adding to it change this status.
        return operationChainLinks;
    }

    /**
     * The copy gets its own chain list, while module contexts, page reference and multi-page state
     * stay shared with this status.
     */
    public DefaultNavigationStatus createWorkingCopy() {
        DefaultNavigationStatus copy = new DefaultNavigationStatus();
        fillStatus(copy);
        return copy;
    }

    /**
     * Fills the given target status with the state of this status.
     * @param target the status to fill
     */
    protected void fillStatus(DefaultNavigationStatus target) {
        // Every field must be listed here; a field left out is lost by both createWorkingCopy and
        // set.
        target.logicPath = logicPath;
        target.moduleContext = moduleContext;
        target.linkId = linkId;
        target.ajax = ajax;
        target.ajaxRefresh = ajaxRefresh;
        target.brokenChain = brokenChain;
        target.startPageId = startPageId;
        target.startModuleContext = startModuleContext;
        target.actualPageTargetRef = actualPageTargetRef;
        target.multiPageState = multiPageState;
        // A new list, so the target and source never share chain links.
        target.operationChainLinks = new ArrayList<String>(operationChainLinks);
    }

    /**
     * Sets this status from another one.
     * @param source the source status
     */
    public void set(NavigationStatus source) {
        // Taken from any NavigationStatus; for another implementation the remaining fields keep
        // their current values.
        logicPath = source.getLogicPath();
        moduleContext = source.getModuleContext();
        linkId = source.getLinkId();
        // For a DefaultNavigationStatus every field, chain links included, is overwritten by
        // fillStatus.
        if (source instanceof DefaultNavigationStatus) {
            ((DefaultNavigationStatus) source).fillStatus(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[logicPath:" + logicPath + "][link:" + linkId + "][moduleContext:"
                + moduleContext + "]";
    }
}

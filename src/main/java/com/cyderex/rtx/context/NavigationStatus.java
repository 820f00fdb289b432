package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.MultiPageManagerService;

/**
 * The status of the current navigation: where it goes and how it got there.
 */
public interface NavigationStatus {

    /**
     * Returns the id of the element the request navigates to.
     * @return the logic path
     */
    String getLogicPath();

    /**
     * Returns the module context of the navigation.
     * @return the module context
     */
    ModuleContext getModuleContext();

    /**
     * Returns the id of the link followed.
     * @return the link id, or null
     */
    String getLinkId();

    /**
     * Returns the page the navigation actually targets, when a master page stands for it.
     * @return the page reference, or null
     */
    ScopedId getActualPageTargetRef();

    /**
     * Read-only here; the setters are on ModifiableNavigationStatus, which DefaultNavigationStatus
     * implements.
     */
    boolean isAjax();

    /**
     * Returns a copy of this status.
     * @return the copy
     */
    NavigationStatus createWorkingCopy();

    /**
     * Null on a new DefaultNavigationStatus until a setter gives it a value.
     */
    MultiPageManagerService.MultiPageState getMultiPageState();
}

package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.MultiPageManagerService;

/**
 * A navigation status that operations may change.
 */
public interface ModifiableNavigationStatus extends NavigationStatus {

    /**
     * Holders of this interface can change only these three fields, or every field through set.
     */
    void setModuleContext(ModuleContext moduleContext);

    void setAjax(boolean ajax);

    void setMultiPageState(MultiPageManagerService.MultiPageState multiPageState);

    /**
     * Sets this status from another one.
     * @param source the source status
     */
    void set(NavigationStatus source);
}

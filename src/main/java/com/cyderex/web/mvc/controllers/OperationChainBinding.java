package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.exceptions.WebException;

/**
 * Used to perform implementation-specific actions during operation chain processing
 *
 */
public interface OperationChainBinding {
    /**
     * Invoked at the entry point of the chain
     * 
     * @param navigationContext
     * @throws WebException
     * @throws RTXException
     */
    void prepareChainContext(WebNavigationContext navigationContext) throws WebException, RTXException;

    /**
     * Invoked before the execution of the operation 
     * @param operationService
     * @param navigationContext
     * @throws WebException
     * @throws RTXException
     */
    void preExecuteOperation(OperationService operationService, WebNavigationContext navigationContext)
            throws WebException, RTXException;

    /**
     * Invoked after the execution of the operation 
     * @param operationService
     * @param resultCode 
     * @param navigationContext
     * @return resultCode 
     * @throws WebException
     * @throws RTXException
     */
    String postExecuteOperation(OperationService operationService, String resultCode, WebNavigationContext navigationContext)
            throws WebException, RTXException;

    /**
     * Invoked after the last execution and just before the result route is determined 
     *
     * @param navigationContext
     * @throws WebException
     * @throws RTXException
     */
    void onChainCompleted(WebNavigationContext navigationContext) throws WebException, RTXException;
    
    /**
     * Invoked when an error occurs
     * @param error the exception
     * @param navigationContext
     * @throws WebException
     * @throws RTXException
     */
    void onChainError(Throwable error, WebNavigationContext navigationContext) throws WebException, RTXException;
}

package com.zaldetra.ctmem.callbackservice;

import org.apache.thrift.TException;

/**
 * Told when a callback cannot be delivered.
 */
public interface IErrorHandler {

    /**
     * @param sid the callback's sid, null when not known
     * @param connectionLost true when the callbacks could not be fetched from the EM at all
     * @param e what went wrong
     */
    void handleError(String sid, boolean connectionLost, TException e);
}

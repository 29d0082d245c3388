package com.zaldetra.ctmem.callbackservice;

import org.apache.thrift.TProcessor;

/**
 * What registers with the ClientCallbackService for the callbacks of a sid: the processor of the
 * callback service it implements, and optionally its own error handler (null: the client's).
 */
public interface IClientCallbackServiceRegister {

    TProcessor getProcessor();

    IErrorHandler getErrorHandler();
}

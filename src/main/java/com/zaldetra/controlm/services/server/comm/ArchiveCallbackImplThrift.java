package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.ctmem.callbackservice.IClientCallbackServiceRegister;
import com.zaldetra.ctmem.callbackservice.IErrorHandler;
import com.zaldetra.ctmem.thrift.ArchiveCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for the ArchiveCallback carrying the XML answer of an archive request.
 */
public class ArchiveCallbackImplThrift implements ArchiveCallback.Iface, IClientCallbackServiceRegister {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveCallbackImplThrift.class);

    private final CountDownLatch done = new CountDownLatch(1);
    private final TProcessor processor = new ArchiveCallback.Processor<>(this);
    private volatile String xmlResponse;

    @Override
    public void IDL_ArchiveCallback(String sid, String xmlResponse) {
        this.xmlResponse = xmlResponse;
        done.countDown();
    }

    /**
     * @return true when the answer came within timeoutMs
     */
    public boolean waitForCallback(int timeoutMs) {
        try {
            return done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * @return the archive server's XML answer, null when none came
     */
    public String getXmlResponse() {
        return xmlResponse;
    }

    @Override
    public TProcessor getProcessor() {
        return processor;
    }

    /**
     * An answer that could not be delivered ends the wait without a response.
     */
    @Override
    public IErrorHandler getErrorHandler() {
        return (sid, connectionLost, e) -> {
            logger.warn("archive callback {} failed: {}", sid, e.getMessage());
            done.countDown();
        };
    }
}

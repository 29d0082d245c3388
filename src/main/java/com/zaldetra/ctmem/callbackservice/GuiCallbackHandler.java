package com.zaldetra.ctmem.callbackservice;

import com.zaldetra.ctmem.thrift.GuiCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TProcessor;

/**
 * Waits for the one GuiCallback answering a request: its status (1 is success), message and big
 * message (the answer's data).
 */
public class GuiCallbackHandler implements GuiCallback.Iface, IClientCallbackServiceRegister {

    private static final int NO_ANSWER = -1;

    private final CountDownLatch done = new CountDownLatch(1);
    private final TProcessor processor = new GuiCallback.Processor<>(this);
    private volatile int _status = NO_ANSWER;
    private volatile String _msg = "";
    private volatile String _bigMsg = "";

    @Override
    public void IDL_GuiCallback(String sid, int status, String msg, String bigMsg, boolean lastChunk) {
        setResult(status, msg, bigMsg);
    }

    /**
     * Keeps the answer and releases the waiter.
     */
    protected void setResult(int status, String msg, String bigMsg) {
        _status = status;
        _msg = msg == null ? "" : msg;
        _bigMsg = bigMsg == null ? "" : bigMsg;
        done.countDown();
    }

    /**
     * @return true when the answer came within timeoutMs
     */
    public boolean waitForDone(long timeoutMs) {
        try {
            if (done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (_status == NO_ANSWER) {
            _msg = "no answer from the EM server within " + timeoutMs + " ms";
        }
        return false;
    }

    public int get_status() {
        return _status;
    }

    public String get_msg() {
        return _msg;
    }

    public String get_bigMsg() {
        return _bigMsg;
    }

    @Override
    public TProcessor getProcessor() {
        return processor;
    }

    /**
     * A callback that could not be delivered ends the wait with its error.
     */
    @Override
    public IErrorHandler getErrorHandler() {
        return (sid, connectionLost, e) -> setResult(NO_ANSWER, e.getMessage(), "");
    }
}

package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.ctmem.callbackservice.GuiCallbackHandler;

/**
 * Waits for the end of an asynchronous EM action whose answer may come in several GuiCallbacks:
 * their big messages are joined until the last chunk, or until one reports a failure.
 */
public class GuiCallbackHandlerChunkAware extends GuiCallbackHandler {

    static final long ASYNC_ACTION_TIMEOUT_MS = 300000;

    private final StringBuilder chunks = new StringBuilder();

    @Override
    public void IDL_GuiCallback(String sid, int status, String msg, String bigMsg, boolean lastChunk) {
        if (bigMsg != null) {
            chunks.append(bigMsg);
        }
        if (lastChunk || status != 1) {
            setResult(status, msg, chunks.toString());
        }
    }

    /**
     * @return true when the action ended within the timeout
     */
    public boolean waitForAsyncActionToFinish() {
        return waitForDone(ASYNC_ACTION_TIMEOUT_MS);
    }

    public boolean isOk() {
        return get_status() == 1;
    }

    /**
     * @return 0 when the action succeeded, else its (non-zero) error status
     */
    public int getError() {
        if (isOk()) {
            return 0;
        }
        return get_status() == 0 ? -1 : get_status();
    }

    /**
     * @return the action's output, or its message when there is none
     */
    public String getData() {
        String data = get_bigMsg();
        return data.isEmpty() ? get_msg() : data;
    }
}

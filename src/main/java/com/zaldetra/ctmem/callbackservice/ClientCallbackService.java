package com.zaldetra.ctmem.callbackservice;

import com.zaldetra.ctmem.thrift.CallbackMessage;
import com.zaldetra.ctmem.thrift.UserSession;
import com.zaldetra.ctmem.thriftclient.EMThriftSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the callbacks of a session from the EM and hands each to the handler registered for its
 * sid. A thread polls the EM (IDL_GetCallbackMessages) for the registered sids and runs the
 * handlers; a message whose handler is not registered yet waits in the queue of its sid.
 */
public class ClientCallbackService {

    private static final Logger logger = LoggerFactory.getLogger(ClientCallbackService.class);
    private static final long POLL_INTERVAL_MS = 250;

    private final EMThriftSession session;
    private final Map<String, ConcurrentLinkedQueue<CallbackMessage>> queues = new ConcurrentHashMap<>();
    private final Map<String, registerCTXHandlersElement> handlers = new ConcurrentHashMap<>();
    private final IErrorHandler errorHandler = (sid, connectionLost, e) ->
            logger.warn("callback {} of the EM session failed{}: {}", sid, connectionLost ? " (no connection)" : "", e.toString());
    private volatile boolean startLoop = false;
    private volatile Thread loopThread;

    public ClientCallbackService(EMThriftSession session) {
        this.session = session;
    }

    /**
     * @return the handler of errors of callbacks whose registration has none
     */
    public IErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public boolean getstartLoop() {
        return startLoop;
    }

    /**
     * Hands the callbacks of sid to serviceRegister's processor, registered under ifaceName, the
     * name of the callback service its messages are addressed to.
     */
    public void register(String sid, IClientCallbackServiceRegister serviceRegister, String ifaceName) {
        handlers.put(sid, new registerCTXHandlersElement(serviceRegister, ifaceName, queueOf(sid), true, this));
        logger.debug("callback handler of {} registered for sid {}", ifaceName, sid);
        start();
    }

    public synchronized void start() {
        if (!startLoop) {
            startLoop = true;
            loopThread = new Thread(this::loop, "em-callbacks");
            loopThread.setDaemon(true);
            loopThread.start();
        }
    }

    public synchronized void stop() {
        startLoop = false;
        if (loopThread != null) {
            loopThread.interrupt();
            loopThread = null;
        }
        handlers.clear();
        queues.clear();
    }

    private ConcurrentLinkedQueue<CallbackMessage> queueOf(String sid) {
        return queues.computeIfAbsent(sid, k -> new ConcurrentLinkedQueue<>());
    }

    private void loop() {
        UserSession.Client client = null;
        // a restarted service has a new thread: an old one still running ends here
        while (startLoop && loopThread == Thread.currentThread()) {
            List<String> sids = new ArrayList<>(handlers.keySet());
            if (!sids.isEmpty()) {
                try {
                    if (client == null) {
                        client = session.getThriftClientFactory().getUserSessionClient();
                    }
                    for (CallbackMessage cm : client.IDL_GetCallbackMessages(session.get_sessionToken(), sids)) {
                        registerCTXHandlersElement handler = handlers.get(cm.sid);
                        if (handler == null || !handler.push(cm)) {
                            queueOf(cm.sid).add(cm);
                        }
                    }
                } catch (TException e) {
                    errorHandler.handleError(null, true, e);
                }
                for (Map.Entry<String, registerCTXHandlersElement> entry : handlers.entrySet()) {
                    ConcurrentLinkedQueue<CallbackMessage> queue = queueOf(entry.getKey());
                    while (startLoop && !queue.isEmpty()) {
                        entry.getValue().processFirst();
                    }
                }
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        logger.debug("callback loop of the EM session ended");
    }
}

/*
 * Queues incoming callback messages for one client and hands them, one per processFirst call, to a
 * Thrift processor. push adds a message to the shared queue only while the registered flag is set.
 * processFirst polls a message and either reports a bad one to an error handler or decodes its
 * payload through callTheCallback. callTheCallback picks an in-memory transport from a system
 * property and a binary or JSON protocol from the message, then routes the call through a
 * multiplexed processor under the interface name. Dispatch failures go to the element's own error
 * handler, or to the client's handler when none was supplied.
 */
package com.zaldetra.ctmem.callbackservice;

import com.zaldetra.ctmem.thrift.CallbackMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.thrift.TException;
import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryTransport;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the queue of callback messages of one client and dispatches them
 * to the client's callback processor.
 */
public class registerCTXHandlersElement
{
    private static final Logger _logger = LoggerFactory.getLogger(registerCTXHandlersElement.class);

    /**
     * Queue supplied by the constructor's caller; other code holding the same reference may also
     * add or drain messages.
     */
    private ConcurrentLinkedQueue<CallbackMessage> dataQueue = null;
    private Boolean registered = false;
    /**
     * Taken from the register at construction; when it is null, errors fall back to the client's
     * handler, so client must then be non-null.
     */
    private IErrorHandler errorHanlder = null;
    private TProcessor processor = null;
    /**
     * Used as the service name under which the processor is registered in the multiplexed
     * processor, so incoming message names must carry this prefix.
     */
    private String interfaceName = "";
    private ClientCallbackService client = null;

    /**
     * constructor
     * @param serviceRegister - the interface that should be implemented when
     *                          wanting to register to callback service
     * @param ifaceName - the name of the interface used while describing the thrift
     *                    interface
     * @param dataQueue - callback data queue
     */
    public registerCTXHandlersElement(IClientCallbackServiceRegister serviceRegister, String ifaceName, ConcurrentLinkedQueue<CallbackMessage> dataQueue, boolean registered, ClientCallbackService client)
    {
        // Error handler and processor are read once here, and the element keeps these references
        // for its lifetime.
        this.errorHanlder = serviceRegister.getErrorHandler();
        this.processor = serviceRegister.getProcessor();
        this.interfaceName = ifaceName;
        this.dataQueue = dataQueue;
        this.registered = registered;
        this.client = client;
    }

    public void setRegistered(boolean registered)
    {
        this.registered = registered;
    }

    /**
     * @param o - new data
     * @return true - client was registered and the data was queued.
     *         false - client is not registered and pushed data is being discarded
     */
    public boolean push(CallbackMessage o)
    {
        boolean isRegistered=false;

        // An unregistered client's message is neither queued nor kept anywhere; it is only logged
        // at debug level. A null message throws NullPointerException in both branches, from the
        // queue's add or from toString.
        if (registered)
        {
            dataQueue.add(o);
            isRegistered = true;

        }
        else
        {
            isRegistered = false;
            _logger.debug("message discareded, Client unregistered " + o.toString()); //failure
        }

        return isRegistered;
    }

    /**
     * Takes the first message from the queue, if any, and dispatches it.
     * Errors are passed to the error handler.
     */
    public void processFirst()
    {
        // poll returns null on an empty queue, so calling this with nothing queued does nothing;
        // each call handles at most one message.
        CallbackMessage cm = dataQueue.poll();
        if(cm != null)
        {
            if (cm.isBad) {
                handleBadCallback(cm);
            } else {
                try
                {
                    // Only TException is caught; any other exception propagates to the caller, and
                    // the message, already removed by poll, is not requeued.
                    callTheCallback(cm, interfaceName, processor);
                }
                catch (TException e) {
                    String payloadStr = new String(cm.getPayload());
                    _logger.warn("DEBUG: payload: " + payloadStr);
                    _logger.warn("DEBUG: protocol: " + Integer.toString(cm.protocol.getValue()));
                    _logger.warn("ERROR:::::: "+e.getMessage());
                    e.printStackTrace();

                    if (errorHanlder != null) {
                        // The second argument is false for every error reported from this class.
                        errorHanlder.handleError(cm.sid, false, e);
                    } else {
                        client.getErrorHandler().handleError(cm.sid, false, e);
                    }
                }
            }
        }

    }

    private void handleBadCallback(CallbackMessage cm) {
        // A bad message carries error text in its payload rather than a Thrift call, so the text
        // is decoded and wrapped in a TException that goes down the same handler path as dispatch
        // failures.
        String errorText = decodePayloadAsUtf8(cm);
        _logger.warn("Bad callback for sid {}: {}", cm.sid, errorText);
        TException e = new TException(errorText);
        if (errorHanlder != null) {
            errorHanlder.handleError(cm.sid, false, e);
        } else {
            client.getErrorHandler().handleError(cm.sid, false, e);
        }
    }

    private static String decodePayloadAsUtf8(CallbackMessage cm) {
        if (cm.payload == null) {
            return "call to backend server exception. unknown";
        }
        // duplicate shares the bytes but has its own position, so the read below leaves the
        // message's buffer position unchanged. Example: position 2 and limit 7 give a 5-byte array
        // holding only the remaining bytes.
        ByteBuffer buf = cm.payload.duplicate();
        if (!buf.hasRemaining()) {
            return "call to backend server exception. unknown";
        }
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }


    private static TTransport generateMemoryTransport(byte [] barray) throws TException
    {
        TTransport retVal = null;

        // Read on every call, so changing the property takes effect for the next message; matched
        // case-insensitively, so "tmemorytransport" selects Thrift's TMemoryTransport.
        String t2use = System.getProperty("em.callback.transport", "EM");

        if (t2use.equalsIgnoreCase("EM"))
        {
            retVal = new EMTMemoryInputTransport(barray);
        }
        else
        {
            if (t2use.equalsIgnoreCase("TMemoryTransport"))
            {
                retVal = new TMemoryTransport(barray);
            }
            else
            {
                // Unrecognised values fall back to the same transport as "EM".
                retVal = new EMTMemoryInputTransport(barray); //default
            }
        }

        return retVal;
    }

    public static void callTheCallback(CallbackMessage cm, String callbackInterfaceName, TProcessor callbackProcessor) throws TException
    {
        // Repeated here so that direct callers of this public method also get a TException for bad
        // messages, instead of their error text being decoded as a call.
        if (cm.isBad) {
            throw new TException(decodePayloadAsUtf8(cm));
        }

        byte[] payload = cm.getPayload();
        TTransport transport = generateMemoryTransport(payload);
        String payloadStr = new String(payload);
        _logger.debug("DEBUG: payload: " + payloadStr);
        _logger.debug("DEBUG: protocol: " + Integer.toString(cm.protocol.getValue()));
        TProtocol protocol=null;

        // Only PROTOCOL_BINARY selects the binary protocol; every other value decodes as JSON.
        switch (cm.protocol)
        {
            case PROTOCOL_BINARY:
            {
                protocol = new TBinaryProtocol(transport);
                break;
            }
            default:
            {
                protocol = new TJSONProtocol(transport);
            }
        }


        // A new multiplexed processor is built per message. It reads the message name, strips the
        // "interfaceName:" prefix, and throws a TException when the prefix is missing or names
        // another service, which processFirst then reports to the error handler.
        TMultiplexedProcessor mtProcessor = new TMultiplexedProcessor();

        mtProcessor.registerProcessor(callbackInterfaceName, callbackProcessor);

        mtProcessor.process(protocol, null);
    }

}

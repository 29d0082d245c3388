/*
 * Lets a Thrift protocol decode one callback payload straight from a byte array. Reads copy bytes
 * forward from a cursor until the array is used up, and writes are refused. Open and close do
 * nothing because there is no resource behind the transport.
 */
package com.zaldetra.ctmem.callbackservice;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Read-only transport over the payload of one callback message; it is open from the start and
 * ends with the payload.
 */
public class EMTMemoryInputTransport extends TTransport {

    private final byte[] buf;
    private int pos = 0;

    public EMTMemoryInputTransport(byte[] payload) {
        this.buf = payload;
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public int read(byte[] out, int off, int len) throws TTransportException {
        // Gives at most what remains: with 10 bytes, pos 8 and len 4, two bytes are copied and pos
        // becomes 10.
        int n = Math.min(len, buf.length - pos);
        if (n <= 0) {
            throw new TTransportException(TTransportException.END_OF_FILE, "end of callback payload");
        }
        System.arraycopy(buf, pos, out, off, n);
        pos += n;
        return n;
    }

    @Override
    public void write(byte[] in, int off, int len) throws TTransportException {
        throw new TTransportException("a callback payload is read only");
    }

    @Override
    public TConfiguration getConfiguration() {
        return TConfiguration.DEFAULT;
    }

    @Override
    public void updateKnownMessageSize(long size) {
    }

    @Override
    public void checkReadBytesAvailable(long numBytes) throws TTransportException {
        // Lets the protocol fail before it reads a length the payload cannot hold.
        if (numBytes > buf.length - pos) {
            throw new TTransportException(TTransportException.END_OF_FILE, "callback payload too short");
        }
    }
}

/*
 * Filters MCP responses so streamed output is not held back. Two proxy headers are set, then the
 * rest of the chain writes through a response wrapper that flushes the underlying stream or writer
 * after every write. The wrapper is made per request and keeps its stream and writer once created,
 * so repeated getOutputStream or getWriter calls return the same flushing object.
 */
package com.zaldetra.controlm.services.server.configuration;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

import org.springframework.stereotype.Component;

/**
 * Keeps MCP responses unbuffered, so streamed events reach the client as they are written: every
 * write is flushed, and proxies are told not to buffer or transform the response.
 */
@Component(McpJettyFilterRegistration.MCP_NO_BUFFERING_FILTER_BEAN_NAME)
public class McpNoBufferingFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The headers are set before the chain runs, while nothing is written and the response is
        // not committed; X-Accel-Buffering no asks a proxy in front not to buffer, and
        // no-transform forbids proxies from altering the body.
        httpResponse.setHeader("X-Accel-Buffering", "no");
        httpResponse.setHeader("Cache-Control", "no-cache, no-transform");
        // Only code after this filter sees the wrapper; filters earlier in the chain keep the
        // plain response.
        chain.doFilter(request, new FlushingResponse(httpResponse));
    }

    private static final class FlushingResponse extends HttpServletResponseWrapper {
        private ServletOutputStream out;
        private PrintWriter writer;

        FlushingResponse(HttpServletResponse response) {
            super(response);
        }

        /**
         * synchronized together with the null check gives a single wrapping stream even if two
         * threads ask at once.
         */
        @Override
        public synchronized ServletOutputStream getOutputStream() throws IOException {
            if (out == null) {
                ServletOutputStream target = super.getOutputStream();
                out = new ServletOutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Flushing after each write pushes the bytes to the client at once, at the
                        // cost of one flush per write call.
                        target.write(b);
                        target.flush();
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        target.write(b, off, len);
                        target.flush();
                    }

                    @Override
                    public boolean isReady() {
                        // isReady and setWriteListener pass through, so non-blocking output still
                        // works against the real stream.
                        return target.isReady();
                    }

                    @Override
                    public void setWriteListener(WriteListener listener) {
                        target.setWriteListener(listener);
                    }
                };
            }
            return out;
        }

        @Override
        public synchronized PrintWriter getWriter() throws IOException {
            if (writer == null) {
                PrintWriter target = super.getWriter();
                // This PrintWriter writes into the container's writer; its flush() flushes this
                // writer and, through it, the target.
                writer = new PrintWriter(target) {
                    @Override
                    public void write(int c) {
                        super.write(c);
                        flush();
                    }

                    @Override
                    public void write(char[] buf, int off, int len) {
                        super.write(buf, off, len);
                        flush();
                    }

                    @Override
                    public void write(String s, int off, int len) {
                        // print(String) ends in this three-argument write, so printed text is
                        // flushed too.
                        super.write(s, off, len);
                        flush();
                    }
                };
            }
            return writer;
        }
    }
}

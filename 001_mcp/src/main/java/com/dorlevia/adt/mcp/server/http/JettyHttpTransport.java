/*
 * Runs the same handler map on an embedded Jetty server. start builds a daemon thread pool and a
 * connector on the requested host and port, installs a single dispatch handler, and then starts
 * Jetty. Each request goes to the handler whose context is the longest matching path prefix; a
 * request with no match gets a 404. The handler sees a JettyExchange that imitates the JDK
 * exchange contract, including its -1/0/positive response-length rule. When the handler returns,
 * the dispatcher closes the body if headers were sent and then completes Jetty's callback.
 */
package com.dorlevia.adt.mcp.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * {@link McpHttpTransport} backed by an embedded Jetty server.
 */
public final class JettyHttpTransport implements McpHttpTransport {

    /* Body of the 404 sent when no context owns the request path. */
    static final byte[] notFoundBody = "<h1>404 Not Found</h1>No context found for request"
            .getBytes(StandardCharsets.ISO_8859_1);

    private Server server;

    @Override
    public void start(InetSocketAddress address, Executor executor, Map<String, McpHttpHandler> handlers)
            throws IOException {
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setName("mcp-jetty");
        pool.setDaemon(true);

        Server jetty = new Server(pool);

        HttpConfiguration http = new HttpConfiguration();
        /* No "Server" or "X-Powered-By" headers in responses. */
        http.setSendServerVersion(false);
        http.setSendXPoweredBy(false);

        ServerConnector connector = new ServerConnector(jetty, new HttpConnectionFactory(http));
        // Port 0 lets the operating system choose a free port.
        connector.setHost(address.getHostString());
        connector.setPort(address.getPort());
        jetty.addConnector(connector);

        // The map is copied, so later changes to the caller's map do not change routing.
        jetty.setHandler(new JettyDispatchHandler(new LinkedHashMap<>(handlers)));

        try {
            jetty.start();
        } catch (Exception e) {
            // Stopping after a failed start releases any connector or threads that did come up,
            // before the error is rethrown.
            try {
                jetty.stop();
            } catch (Exception ignored) {
                /* the failure to start is the error worth surfacing */
            }
            // An IOException is rethrown unchanged; any other exception is wrapped in one that
            // names the address.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("Jetty did not start on " + address + ": " + e, e);
        }

        // The server is stored only after a successful start, so stop never sees a half-started
        // server.
        this.server = jetty;
    }

    @Override
    public void stop(int graceSeconds) {
        Server jetty = server;
        if (jetty == null) {
            return;
        }
        // Clearing the field before stopping makes any later stop return at once.
        server = null;
        // Converts seconds to milliseconds in long arithmetic, so a grace of 5 gives a stop
        // timeout of 5000 ms.
        jetty.setStopTimeout(graceSeconds * 1000L);
        try {
            jetty.stop();
        } catch (Exception e) {
            /* best effort; the pool's threads are daemons */
        }
    }

    /**
     * The longest context that equals {@code path} or is a slash-terminated prefix of it, or {@code null}.
     */
    static String longestMatchingContext(String path, Iterable<String> contexts) {
        // Example: with contexts "/" and "/mcp", the path "/mcp/call" matches both, because it
        // starts with "/" and with "/mcp/", and "/mcp" wins on length. The path "/mcpx" matches
        // only "/", because "/mcp" is tested as "/mcp/". Contexts of equal length keep the first
        // match in iteration order.
        String best = null;
        for (String context : contexts) {
            String slashed = context.endsWith("/") ? context : context + "/";
            boolean contextMatch = path.equals(context) || path.startsWith(slashed);
            if (contextMatch && (best == null || context.length() > best.length())) {
                best = context;
            }
        }
        return best;
    }

    /** Routes each exchange to the context whose prefix owns its path, longest prefix first. */
    static final class JettyDispatchHandler extends Handler.Abstract {

        private final Map<String, McpHttpHandler> handlers;

        JettyDispatchHandler(Map<String, McpHttpHandler> handlers) {
            this.handlers = handlers;
        }

        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            String path = request.getHttpURI().getPath();
            // Routing uses getPath, while requestPath reports getDecodedPath. A null path is
            // routed as the empty string.
            String context = longestMatchingContext(path != null ? path : "", handlers.keySet());
            if (context == null) {
                sendNotFound(response, callback);
                return true;
            }

            JettyExchange exchange = new JettyExchange(request, response, context);
            try {
                // The handler runs to completion on this thread. The body is then closed if
                // headers were sent, and only after that is the request marked done through the
                // callback.
                handlers.get(context).handle(exchange);
                exchange.finishResponse();
                callback.succeeded();
            } catch (Throwable t) {
                // A failure from the handler or from closing the body fails the callback instead
                // of propagating. Either way true is returned, so Jetty treats the request as
                // handled.
                callback.failed(t);
            }
            return true;
        }

        private static void sendNotFound(Response response, Callback callback) {
            // The 404 has a fixed length and asks to close the connection. The write is marked as
            // the last one and completes the callback.
            response.setStatus(HttpStatus.NOT_FOUND_404);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html");
            response.getHeaders().put(HttpHeader.CONTENT_LENGTH, String.valueOf(notFoundBody.length));
            response.getHeaders().put(HttpHeader.CONNECTION, "close");
            response.write(true, ByteBuffer.wrap(notFoundBody), callback);
        }
    }

    /**
     * One request/response pair on top of Jetty's request and response.
     */
    static final class JettyExchange implements McpHttpExchange {

        private final Request request;
        private final Response response;
        private final String contextPath;

        /**
         * Created on the first call to responseBody and shared by every later call.
         */
        private OutputStream body;
        /**
         * Set by sendResponseHeaders; finishResponse closes the body only when this is true.
         */
        private boolean committed;

        JettyExchange(Request request, Response response, String contextPath) {
            this.request = request;
            this.response = response;
            this.contextPath = contextPath;
        }

        @Override
        public String requestMethod() {
            return request.getMethod();
        }

        @Override
        public String contextPath() {
            return contextPath;
        }

        @Override
        public String requestPath() {
            String path = request.getHttpURI().getDecodedPath();
            return path != null ? path : "";
        }

        @Override
        public String firstRequestHeader(String name) {
            return request.getHeaders().get(name);
        }

        @Override
        public List<String> requestHeaders(String name) {
            List<String> values = request.getHeaders().getValuesList(name);
            // An absent header yields null rather than an empty list, matching what the JDK header
            // map returns.
            return values == null || values.isEmpty() ? null : values;
        }

        @Override
        public int localPort() {
            return Request.getLocalPort(request);
        }

        @Override
        public InputStream requestBody() {
            return Content.Source.asInputStream(request);
        }

        @Override
        public void setResponseHeader(String name, String value) {
            /* Connection goes in as a plain field that replaces any earlier one. */
            if (HttpHeader.CONNECTION.is(name)) {
                response.getHeaders().remove(name);
                response.getHeaders().add(new HttpField(null, name, value));
            } else {
                response.getHeaders().put(name, value);
            }
        }

        @Override
        public void sendResponseHeaders(int statusCode, long contentLength) throws IOException {
            response.setStatus(statusCode);
            committed = true;
            if (contentLength < 0L) {
                /* No body; 204 and 304 carry no Content-Length at all. */
                if (statusCode != HttpStatus.NO_CONTENT_204 && statusCode != HttpStatus.NOT_MODIFIED_304) {
                    response.getHeaders().put(HttpHeader.CONTENT_LENGTH, "0");
                }
                // Closing at once ends the response without a body; any later close is absorbed by
                // CloseOnceOutputStream.
                responseBody().close();
            } else if (contentLength == 0L) {
                /* A body of unannounced length follows. */
                responseBody().flush();
            } else {
                // A positive length is announced as Content-Length, for example 12 becomes "12",
                // so the handler has to write exactly that many bytes.
                response.getHeaders().put(HttpHeader.CONTENT_LENGTH, String.valueOf(contentLength));
            }
        }

        @Override
        public OutputStream responseBody() {
            if (body == null) {
                // The wrapper lets both the handler and finishResponse close the body without
                // closing the Jetty sink twice.
                body = new CloseOnceOutputStream(Content.Sink.asOutputStream(response));
            }
            return body;
        }

        /** Closes the response body once the response headers were sent. */
        void finishResponse() throws IOException {
            if (!committed) {
                return;
            }
            // After a -1 length the body is already closed, so this close is absorbed by the
            // wrapper.
            responseBody().close();
        }
    }

    /**
     * Output stream that closes its delegate at most once.
     */
    static final class CloseOnceOutputStream extends OutputStream {

        private final OutputStream delegate;
        private boolean closed;

        CloseOnceOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            delegate.write(b);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            delegate.write(buffer, offset, length);
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                // The flag is set before the delegate is closed, so a close that throws is not
                // attempted again.
                closed = true;
                delegate.close();
            }
        }
    }
}

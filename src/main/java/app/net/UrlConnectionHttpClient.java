/*
 * Runs each Apache request on one new HttpURLConnection, copying the method, headers and entity
 * onto it. It then copies the status, headers and whole body back into an in-memory response. Its
 * timeouts are the same as HttpUtils uses. Because the connection is disconnected before doExecute
 * returns, there is no pool. For the same reason getConnectionManager throws and both close
 * methods do nothing.
 */
package app.net;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An Apache HttpClient that sends each request through HttpURLConnection. The platform carries its
 * own older copies of some org.apache.http classes (org.apache.http.conn.ssl.*, loaded before the
 * app's), which break the connection code of httpclient 4.5 (DefaultHttpClient, HttpClients) on
 * HTTPS; the request, entity and response classes themselves work, so callers keep building
 * HttpGet/HttpPost and reading HttpResponse as before.
 */
public class UrlConnectionHttpClient extends CloseableHttpClient {

    /**
     * The execute methods inherited from CloseableHttpClient end up here.
     */
    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        URL url = request instanceof HttpUriRequest && ((HttpUriRequest) request).getURI().isAbsolute()
                ? ((HttpUriRequest) request).getURI().toURL()
                : new URL(target.toURI() + request.getRequestLine().getUri());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(HttpUtils.CONNECT_TIMEOUT);
            connection.setReadTimeout(HttpUtils.READ_TIMEOUT);
            connection.setRequestMethod(request.getRequestLine().getMethod());
            for (Header header : request.getAllHeaders()) {
                // addRequestProperty rather than set, so a header that appears several times keeps
                // all its values.
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            HttpEntity body = request instanceof HttpEntityEnclosingRequest
                    ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (body != null) {
                // A Content-Type header set on the request wins over the entity's type; the
                // entity's is used only when none was set.
                if (body.getContentType() != null && connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", body.getContentType().getValue());
                }
                // Output must be enabled before getOutputStream; the stream is closed before the
                // response is read.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeTo(out);
                } finally {
                    out.close();
                }
            }
            // Reading the status is what sends the request and waits for the answer.
            int status = connection.getResponseCode();
            Response response = new Response(status, connection.getResponseMessage());
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key; it is skipped because
                // the status is already in the response.
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        response.addHeader(header.getKey(), value);
                    }
                }
            }
            // For 4xx and 5xx the body is on the error stream, since getInputStream would throw; a
            // null error stream becomes an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The whole body is read into memory here, so callers can still read the entity after
            // the disconnect in finally.
            ByteArrayEntity entity = new ByteArrayEntity(in == null ? new byte[0] : readAll(in));
            // The server's content type, with any charset, is copied so readers of the entity see
            // it.
            if (connection.getContentType() != null) {
                entity.setContentType(connection.getContentType());
            }
            response.setEntity(entity);
            return response;
        } finally {
            // Runs on success and on failure; any IOException still reaches the caller.
            connection.disconnect();
        }
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1, and closes the stream even if a read
     * fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    @Deprecated
    public HttpParams getParams() {
        // A fresh empty set each call; doExecute reads no params, so settings made on it have no
        // effect.
        return new BasicHttpParams();
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager() {
        // Any caller that asks for the connection manager gets this exception.
        throw new UnsupportedOperationException("each request opens its own connection");
    }

    /**
     * Nothing is held open, because each connection is disconnected inside doExecute.
     */
    @Override
    public void close() {
        // no pooled connections to release
    }

    /** The whole body is read before it is returned, so closing frees nothing. */
    static class Response extends BasicHttpResponse implements CloseableHttpResponse {
        Response(int status, String reason) {
            // The version is always reported as HTTP/1.1, whatever the server answered with.
            super(HttpVersion.HTTP_1_1, status, reason);
        }

        /**
         * Nothing to free, because the entity is a byte array already read in full.
         */
        @Override
        public void close() {
        }
    }
}

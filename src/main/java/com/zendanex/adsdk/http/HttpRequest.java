/*
 * Lazily opens an HttpURLConnection for a stored URL and request method, either directly or
 * through an HTTP proxy, using a static factory that all instances share. getConnection opens the
 * connection once and caches it, so toString and any later callers reuse the same connection.
 * openConnection rethrows every IOException as the unchecked HttpRequestException.
 */
package com.zendanex.adsdk.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public final class HttpRequest {
    private static final String[] EMPTY_ARRAY = new String[0];
    /**
     * Static, so replacing it changes how every instance opens connections.
     */
    private static ConnectionFactory factory = ConnectionFactory.DEFAULT;
    private HttpURLConnection connection;
    private String method;
    /**
     * When null the connection is opened directly and proxyPort is ignored.
     */
    private String proxyHost;
    private int proxyPort;
    private URL url;

    @Override
    public final String toString() {
        // On first use this opens the connection, so it can throw HttpRequestException.
        return getConnection().getRequestMethod() + " " + getConnection().getURL();
    }

    /**
     * Unchecked wrapper, so callers of getConnection need not declare IOException.
     */
    public static final class HttpRequestException extends RuntimeException {
        public HttpRequestException(IOException cause) {
            super(cause);
        }
    }

    private HttpURLConnection getConnection() {
        if (this.connection == null) {
            this.connection = openConnection();
        }
        return this.connection;
    }

    private HttpURLConnection openConnection() {
        try {
            HttpURLConnection connection = this.proxyHost != null ? factory.open(this.url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.proxyHost, this.proxyPort))) : factory.open(this.url);
            // An invalid method raises ProtocolException, an IOException, so it is wrapped below
            // as well.
            connection.setRequestMethod(this.method);
            return connection;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public interface ConnectionFactory {
        public static final ConnectionFactory DEFAULT = new ConnectionFactory() {

            @Override // com.zendanex.adsdk.http.HttpRequest.ConnectionFactory
            public final HttpURLConnection open(URL url) throws IOException {
                // The cast fails with ClassCastException for URLs whose connection is not
                // HTTP-based.
                return (HttpURLConnection) url.openConnection();
            }

            @Override // com.zendanex.adsdk.http.HttpRequest.ConnectionFactory
            public final HttpURLConnection open(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) url.openConnection(proxy);
            }
        };

        HttpURLConnection open(URL url, Proxy proxy) throws IOException;

        HttpURLConnection open(URL url) throws IOException;
    }
}

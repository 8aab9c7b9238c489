// Stand-in (stubs/): Android's HttpURLConnection (OkHttp) treats a flush or close of a streamed
// request body after the response has been read as a no-op ("for backwards compatibility"); the
// JDK's throws "closed", which the app's post tasks meet in their finally blocks. This wraps the
// JDK's http and https connections so that their request body behaves as on Android; everything
// else goes to the JDK's connection unchanged.
package standin;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

final class AndroidUrlConnections {

    /** Installs the handlers once per JVM (the factory is JVM-wide and can be set only once). */
    static synchronized void install() {
        if (System.getProperty("standin.urlConnections") != null) return;
        System.setProperty("standin.urlConnections", "installed");
        try {
            // URLs made relative to these keep the JDK's own handlers.
            URL http = new URL("http://localhost/");
            URL https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? handler(http)
                    : "https".equals(protocol) ? handler(https) : null);
        } catch (IOException | Error e) {
            System.err.println("stand-in: URL connections stay the JDK's: " + e);
        }
    }

    private static URLStreamHandler handler(URL jdk) {
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new Wrapped((HttpURLConnection) new URL(jdk, url.toString()).openConnection(), url);
            }
        };
    }

    /**
     * Every wrapped connection, plain http included, is an HttpsURLConnection here, so an
     * instanceof HttpsURLConnection check passes for an http URL, which it does not on Android;
     * for such a connection the TLS methods below return null or do nothing.
     */
    private static final class Wrapped extends HttpsURLConnection {
        private final HttpURLConnection c;
        private boolean answered;

        Wrapped(HttpURLConnection c, URL url) {
            super(url);
            this.c = c;
        }

        private HttpURLConnection answer() {
            answered = true;
            return c;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return new FilterOutputStream(c.getOutputStream()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    if (!answered) out.flush();
                }

                @Override
                public void close() throws IOException {
                    if (!answered) out.close();
                }
            };
        }

        @Override public InputStream getInputStream() throws IOException { return answer().getInputStream(); }
        @Override public InputStream getErrorStream() { return answer().getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return answer().getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return answer().getResponseMessage(); }
        @Override public String getHeaderField(String name) { return answer().getHeaderField(name); }
        @Override public String getHeaderField(int n) { return answer().getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return answer().getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return answer().getHeaderFields(); }
        @Override public long getHeaderFieldDate(String name, long def) { return answer().getHeaderFieldDate(name, def); }
        @Override public int getHeaderFieldInt(String name, int def) { return answer().getHeaderFieldInt(name, def); }
        @Override public long getHeaderFieldLong(String name, long def) { return answer().getHeaderFieldLong(name, def); }
        @Override public String getContentType() { return answer().getContentType(); }
        @Override public String getContentEncoding() { return answer().getContentEncoding(); }
        @Override public int getContentLength() { return answer().getContentLength(); }
        @Override public long getContentLengthLong() { return answer().getContentLengthLong(); }
        @Override public long getDate() { return answer().getDate(); }
        @Override public long getExpiration() { return answer().getExpiration(); }
        @Override public long getLastModified() { return answer().getLastModified(); }
        @Override public Object getContent() throws IOException { return answer().getContent(); }
        @SuppressWarnings("rawtypes")
        @Override public Object getContent(Class[] classes) throws IOException { return answer().getContent(classes); }

        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
        @Override public URL getURL() { return c.getURL(); }
        @Override public Permission getPermission() throws IOException { return c.getPermission(); }
        @Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
        @Override public void setDoInput(boolean value) { c.setDoInput(value); }
        @Override public boolean getDoInput() { return c.getDoInput(); }
        @Override public void setDoOutput(boolean value) { c.setDoOutput(value); }
        @Override public boolean getDoOutput() { return c.getDoOutput(); }
        @Override public void setUseCaches(boolean value) { c.setUseCaches(value); }
        @Override public boolean getUseCaches() { return c.getUseCaches(); }
        @Override public void setDefaultUseCaches(boolean value) { c.setDefaultUseCaches(value); }
        @Override public boolean getDefaultUseCaches() { return c.getDefaultUseCaches(); }
        @Override public void setAllowUserInteraction(boolean value) { c.setAllowUserInteraction(value); }
        @Override public boolean getAllowUserInteraction() { return c.getAllowUserInteraction(); }
        @Override public void setIfModifiedSince(long value) { c.setIfModifiedSince(value); }
        @Override public long getIfModifiedSince() { return c.getIfModifiedSince(); }
        @Override public void setConnectTimeout(int ms) { c.setConnectTimeout(ms); }
        @Override public int getConnectTimeout() { return c.getConnectTimeout(); }
        @Override public void setReadTimeout(int ms) { c.setReadTimeout(ms); }
        @Override public int getReadTimeout() { return c.getReadTimeout(); }
        @Override public void setInstanceFollowRedirects(boolean value) { c.setInstanceFollowRedirects(value); }
        @Override public boolean getInstanceFollowRedirects() { return c.getInstanceFollowRedirects(); }
        @Override public void setChunkedStreamingMode(int chunk) { c.setChunkedStreamingMode(chunk); }
        @Override public void setFixedLengthStreamingMode(int length) { c.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { c.setFixedLengthStreamingMode(length); }
        @Override public String toString() { return c.toString(); }

        private HttpsURLConnection tls() {
            return c instanceof HttpsURLConnection ? (HttpsURLConnection) c : null;
        }

        @Override public String getCipherSuite() { return tls() == null ? null : tls().getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return tls() == null ? null : tls().getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            return tls() == null ? null : tls().getServerCertificates();
        }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
            return tls() == null ? null : tls().getPeerPrincipal();
        }
        @Override public Principal getLocalPrincipal() { return tls() == null ? null : tls().getLocalPrincipal(); }
        @Override public void setHostnameVerifier(HostnameVerifier v) { if (tls() != null) tls().setHostnameVerifier(v); }
        @Override public HostnameVerifier getHostnameVerifier() { return tls() == null ? null : tls().getHostnameVerifier(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory f) { if (tls() != null) tls().setSSLSocketFactory(f); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return tls() == null ? null : tls().getSSLSocketFactory(); }
    }
}

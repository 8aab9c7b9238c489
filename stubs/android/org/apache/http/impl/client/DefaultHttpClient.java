// Stand-in (stubs/): Android's bundled Apache HTTP client (org.apache.http.legacy), which
// android-all lacks. The served httpclient 4.5 provides the rest; like Android's copy, this one
// routes its connections through the system's proxy selector, where the plain library ignores the
// JVM's proxy settings.
package org.apache.http.impl.client;

import java.net.ProxySelector;

import org.apache.http.HttpVersion;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.RequestAuthCache;
import org.apache.http.client.protocol.RequestClientConnControl;
import org.apache.http.client.protocol.RequestDefaultHeaders;
import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.client.protocol.RequestTargetAuthentication;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

@SuppressWarnings("deprecation")
public class DefaultHttpClient extends AbstractHttpClient {

    public DefaultHttpClient() {
        super(null, null);
    }

    @Override
    protected HttpParams createHttpParams() {
        HttpParams params = new SyncBasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEF_CONTENT_CHARSET.name());
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // A fixed user agent, where the library's own DefaultHttpClient builds one from the
        // httpclient release it finds through VersionInfo, so the release always shows here as
        // UNAVAILABLE.
        HttpProtocolParams.setUserAgent(params, "Apache-HttpClient/UNAVAILABLE (java 1.4)");
        return params;
    }

    @Override
    protected BasicHttpProcessor createHttpProcessor() {
        BasicHttpProcessor processor = new BasicHttpProcessor();
        processor.addInterceptor(new RequestDefaultHeaders());
        processor.addInterceptor(new RequestContent());
        processor.addInterceptor(new RequestTargetHost());
        processor.addInterceptor(new RequestClientConnControl());
        processor.addInterceptor(new RequestUserAgent());
        processor.addInterceptor(new RequestExpectContinue());
        processor.addInterceptor(new RequestAddCookies());
        processor.addInterceptor(new ResponseProcessCookies());
        processor.addInterceptor(new RequestAuthCache());
        processor.addInterceptor(new RequestTargetAuthentication());
        processor.addInterceptor(new RequestProxyAuthentication());
        return processor;
    }

    @Override
    protected HttpRoutePlanner createHttpRoutePlanner() {
        return new ProxySelectorRoutePlanner(getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
    }
}

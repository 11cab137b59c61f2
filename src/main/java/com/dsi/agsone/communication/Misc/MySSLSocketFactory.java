package com.dsi.agsone.communication.Misc;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import java.security.KeyStore;

/**
 * Socket factory for https, and the source of the app's HTTP clients. Certificates are checked
 * against the system's trusted CAs, and host names with the browser-compatible verifier.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

    private MySSLSocketFactory() throws Exception {
        // A null trust store means the platform's default trust managers.
        super((KeyStore) null);
    }

    /**
     * Returns a new client for each call, with connect and read timeouts of nTimeoutSeconds.
     */
    public static HttpClient getHttpClient(int nTimeoutSeconds) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, nTimeoutSeconds * 1000);
        HttpConnectionParams.setSoTimeout(params, nTimeoutSeconds * 1000);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        try {
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", new MySSLSocketFactory(), 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            e.printStackTrace();
            return new DefaultHttpClient(params);
        }
    }
}

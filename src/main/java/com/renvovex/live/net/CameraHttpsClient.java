package com.renvovex.live.net;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HttpClient for the camera's https cgis and the remote-access server, which present their own
 * self-signed certificates: https accepts any certificate and any host name.
 */
public class CameraHttpsClient {

    /**
     * A client that is safe to share between threads, with http on 80 and https on 443.
     */
    public static HttpClient defaultHttpClient() {
        try {
            SchemeRegistry schemes = new SchemeRegistry();
            schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemes.register(new Scheme("https", new TrustAllSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();
            // The camera's status polls, keepalive and settings requests run at the same time.
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
            return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses only the base class constructor and methods that Android's and httpclient 4.0.3's
     * SSLSocketFactory share, so either one may be on the class path at run time.
     */
    private static class TrustAllSocketFactory extends SSLSocketFactory {
        private final SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustAllSocketFactory() throws Exception {
            super(emptyKeyStore());
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
        }

        private static KeyStore emptyKeyStore() throws Exception {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            return keyStore;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    }
}

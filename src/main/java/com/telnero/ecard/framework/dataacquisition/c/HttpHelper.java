/*
 * HTTP helpers for the upload path: doHttpsPost sends a JSON string with an Apache HttpClient and
 * returns the response body, and httpsGet reads a URL line by line over HttpsURLConnection. Both
 * install a custom X509TrustManager whose server check is handed to the platform default trust
 * manager from defaultTrustManager, while client checks do nothing or only log. createClient wires
 * TrustAllSocketFactory into a scheme registry for http on port 80 and https on 443. Failures
 * surface as exceptions from doHttpsPost and as a null or partial result from httpsGet.
 */
package com.telnero.ecard.framework.dataacquisition.c;

import com.telnero.ecard.framework.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpHelper {

    private static String tag = "HttpHelper";

    /**
     *通过https发送数据
     * @param url
     * @param data
     * @return String
     * @throws Exception
     */
    public static String doHttpsPost(String url, String data) throws Exception {
        // Each call builds its own client and shuts it down in the finally below, so no connection
        // is reused between posts. Unknown hosts and socket errors are rethrown as plain
        // Exceptions carrying the cause's message, and any status other than 200 throws with the
        // code, so a body is returned only on success.
        HttpResponse response  = null;
        int  statusCode = 0;
        HttpClient httpClient = null;
        HttpPost httpPost = null;
        Logger.info(tag, " doHttpsPost URL is " + url);

        //构造HttpParams
        HttpParams params = new BasicHttpParams();

        //设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        // Ten seconds each; a timeout is neither an UnknownHostException nor a SocketException, so
        // it is not wrapped below and reaches the caller unchanged.
        HttpConnectionParams.setSoTimeout(params, 10 * 1000);

        //构造HttpClient的实例
        httpClient = createClient(params);
        try {

        //创建HttpPost对象
        httpPost = new HttpPost(url);
        // The same params object carries the timeouts, plus the HTTP/1.1 version and UTF-8 charset
        // set in createClient, onto the request.
        httpPost.addHeader(HTTP.CONTENT_TYPE, "application/json;charset=utf-8");
        //绑定到请求Entry
        StringEntity se = new StringEntity(data, HTTP.UTF_8);
        Logger.info(tag, " entity " + se);
        httpPost.setEntity(se);
        httpPost.setParams(params);

        //发送POST请求
        try {
            response = httpClient.execute(httpPost);
        } catch (UnknownHostException e) {
            throw new Exception("Unable to access " + e.getLocalizedMessage());
        } catch (SocketException e) {
            throw new Exception(  e.getLocalizedMessage());
        }

        // The entity is read only after the status check, so a body from a non-200 reply is never
        // returned.
        statusCode = response.getStatusLine().getStatusCode();

        //如果状态码为200,就是请求成功
        if (statusCode != 200) {
            throw new Exception("StatusCode is " + statusCode);
        }

        return EntityUtils.toString(response.getEntity());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Check the server certificate against the system trust store
     * 通过https获取url的内容
     * @param url 安全链接的地址URL
     * @return 返回一个String
     */
    public static String httpsGet(URL url) {
        // Lines are joined with "\n" after each one, so a body without a final newline gains one.
        // A failure before the stream opens returns null because the builder does not exist yet,
        // while a failure mid-read returns the lines read so far.
        Logger.verbose(tag, "httpsGet   url:" + url);

        HttpsURLConnection conn = null;
        BufferedReader reader = null;

        StringBuilder sBuilder = null;
        String linestr = null;

        try {

            conn = (HttpsURLConnection)url.openConnection();

            // Applied before getInputStream, which opens the connection, so the handshake uses
            // this socket factory.
            installTrustAllManagers(conn);

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            sBuilder = new StringBuilder();
            while((linestr = reader.readLine()) != null) {
                sBuilder.append(linestr).append("\n");
            }

        } catch (SSLHandshakeException ssle) {

            Logger.debug(tag, "https ssl hand shake err");
            ssle.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }

        }

        return sBuilder == null ?  null : sBuilder.toString();
    }

    /**
     * Apache SSLSocketFactory whose sockets come from its own TLS SSLContext rather than the
     * superclass's. That context's trust manager hands server chains to the platform default trust
     * manager, leaves client checks empty and reports no accepted issuers. Both createSocket
     * overrides, plain and layered over an existing socket, draw from this context.
     */
    public static class TrustAllSocketFactory extends SSLSocketFactory {

        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    // Rejects exactly what the platform default rejects, and throws
                    // defaultTrustManager's CertificateException when no default can be found.
                    defaultTrustManager().checkServerTrusted(x509Certificates, s);
                }
            };

            // Null key managers and a null random source leave those choices to the provider
            // defaults.
            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Registers plain sockets for http on port 80 and TrustAllSocketFactory with
     * browser-compatible hostname checking for https on 443, over a thread-safe connection
     * manager. The keystore is loaded empty with load(null, null) because a KeyStore must be
     * initialised before the factory receives it. If any step throws, a default client on the same
     * params is returned instead of failing.
     */
    private static HttpClient createClient(HttpParams params) {
        DefaultHttpClient httpClient;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new TrustAllSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();

            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            httpClient = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            httpClient = new DefaultHttpClient(params);
        }
        return httpClient;
    }


    /**
     * Asks a fresh default-algorithm TrustManagerFactory, initialised with a null keystore so it
     * uses the system store, for its first X509TrustManager. Every lookup failure is turned into a
     * CertificateException, so a checkServerTrusted that delegates here rejects the chain instead
     * of passing it.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) {
                    return (X509TrustManager) t;
                }
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }

    /**
     * Sets on the connection a TLS socket factory whose trust manager sends server chains to
     * defaultTrustManager, only logs client chains and reports an empty issuer list. A setup
     * exception is printed and swallowed, and the connection then keeps whatever socket factory it
     * already had.
     */
    private static void installTrustAllManagers(HttpsURLConnection conn) {
        // Create a trust manager that validates server chains with the system defaults
        TrustManager[] trustAllCerts = new TrustManager[] {

                new X509TrustManager() {

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                        defaultTrustManager().checkServerTrusted(chain, authType);
                    }

                    @Override
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] x509Certificates, String s)
                            throws java.security.cert.CertificateException {
                        Logger.debug("trustAllHosts", "checkClientTrusted x509Certificates: " + Arrays.toString(x509Certificates));
                        Logger.debug("trustAllHosts", "checkClientTrusted s: " + s);
                    }
                }
        };

        // Install the trust manager
        try {
            KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(localTrustStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            conn.setSSLSocketFactory(sslContext.getSocketFactory());

        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     *接受所有的Hosts
     */
    final static HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    };

}

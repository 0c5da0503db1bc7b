/*
 * Makes https URLs opened in the test JVM behave like Android's for streaming mode. install
 * registers one handler through the JVM-wide URL factory, and from then on each https URL opens a
 * Connection that wraps the JVM's own connection for the same address. The wrapper keeps any
 * streaming mode the caller sets and hands it on only when a call first starts or reads the
 * exchange, and only if output was enabled. Every other call is forwarded unchanged.
 */
package com.minetia.minni;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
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

/**
 * The host's https connections as Android's URLConnection makes them: under Robolectric they are the JVM's,
 * which turn a request with a streaming mode set into a request with a body even when nothing is written
 * (a GET then fails with "cannot write to a URLConnection if doOutput=false"); Android's ignore the streaming
 * mode of a request without output. Otherwise the JVM's connection does the work.
 */
final class HostHttps extends URLStreamHandler {

    /**
     * System property that marks, for the whole JVM, that install has run; it holds true on
     * success or the reason it failed, so a later call in the same JVM does not try again.
     */
    private static final String INSTALLED = "minni.host.https";

    /**
     * Built before the factory is set, so it carries the JVM's own https handler; openConnection
     * resolves each URL against it to reach that handler rather than this one.
     */
    private final URL base;

    private HostHttps(URL base) {
        this.base = base;
    }

    /** Installs the handler for https once per JVM. */
    static synchronized void install() {
        // URL.setURLStreamHandlerFactory can be set only once per JVM, so any value here, even a
        // failure note, ends the call.
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        try {
            final HostHttps handler = new HostHttps(new URL("https://localhost/"));
            // Only https is taken over; returning null for any other protocol leaves the JVM to
            // pick its usual handler.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
            System.setProperty(INSTALLED, "true");
        } catch (MalformedURLException | Error e) {
            System.setProperty(INSTALLED, "not installed: " + e);
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // The spec is absolute, so the resolved URL keeps the same address but takes base's
        // handler; the delegate is the JVM's HttpsURLConnection and does not come back into
        // openConnection.
        return new Connection(url, (HttpsURLConnection) new URL(base, url.toString()).openConnection());
    }

    /**
     * Holds no connection state of its own: every call goes to d, except the streaming-mode
     * setters, which only record.
     */
    private static final class Connection extends HttpsURLConnection {
        private final HttpsURLConnection d;
        /**
         * Requested chunk length and fixed length, where -1 means not requested; the int and long
         * fixed-length setters both land in fixed.
         */
        private int chunk = -1;
        private long fixed = -1;

        Connection(URL url, HttpsURLConnection delegate) {
            super(url);
            d = delegate;
        }

        /**
         * Passes the recorded mode to d just before d connects. For example, a GET that set
         * chunked mode 4096 without setDoOutput(true) connects as a plain GET, because the mode is
         * dropped. A POST with doOutput true and fixed length 12 gets
         * d.setFixedLengthStreamingMode(12) first. If both modes were recorded, chunked wins.
         */
        private void streaming() {
            if (d.getDoOutput()) {
                if (chunk != -1) {
                    d.setChunkedStreamingMode(chunk);
                } else if (fixed != -1) {
                    d.setFixedLengthStreamingMode(fixed);
                }
            }
            // Cleared after each pass so the mode reaches d at most once; HttpURLConnection
            // rejects a streaming mode set after it has connected, which a later getInputStream
            // would otherwise cause.
            chunk = -1;
            fixed = -1;
        }

        @Override
        public void setChunkedStreamingMode(int chunklen) {
            // Only recorded; d sees it at the next call that runs streaming.
            chunk = chunklen;
        }

        @Override
        public void setFixedLengthStreamingMode(int contentLength) {
            fixed = contentLength;
        }

        @Override
        public void setFixedLengthStreamingMode(long contentLength) {
            fixed = contentLength;
        }

        @Override
        public void connect() throws IOException {
            // Each call that can open the exchange runs streaming before reaching d, because d
            // takes a streaming mode only before it connects; this holds for connect,
            // getOutputStream, getInputStream, getResponseCode and getResponseMessage.
            streaming();
            d.connect();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            streaming();
            return d.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            streaming();
            return d.getInputStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            streaming();
            return d.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            streaming();
            return d.getResponseMessage();
        }

        @Override
        public InputStream getErrorStream() {
            // No streaming step here: an error stream is read only after a response, when the
            // exchange has already started.
            return d.getErrorStream();
        }

        @Override
        public void disconnect() {
            d.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return d.usingProxy();
        }

        @Override
        public void setRequestMethod(String method) throws java.net.ProtocolException {
            // Request method, redirects, headers, timeouts and flags go straight to d, so
            // setDoOutput here is what streaming later reads through getDoOutput.
            d.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return d.getRequestMethod();
        }

        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            d.setInstanceFollowRedirects(followRedirects);
        }

        @Override
        public boolean getInstanceFollowRedirects() {
            return d.getInstanceFollowRedirects();
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return d.getHeaderFieldKey(n);
        }

        @Override
        public String getHeaderField(int n) {
            return d.getHeaderField(n);
        }

        @Override
        public String getHeaderField(String name) {
            return d.getHeaderField(name);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return d.getHeaderFields();
        }

        @Override
        public long getHeaderFieldDate(String name, long dflt) {
            return d.getHeaderFieldDate(name, dflt);
        }

        @Override
        public int getHeaderFieldInt(String name, int dflt) {
            return d.getHeaderFieldInt(name, dflt);
        }

        @Override
        public long getHeaderFieldLong(String name, long dflt) {
            return d.getHeaderFieldLong(name, dflt);
        }

        @Override
        public String getContentType() {
            return d.getContentType();
        }

        @Override
        public String getContentEncoding() {
            return d.getContentEncoding();
        }

        @Override
        public int getContentLength() {
            return d.getContentLength();
        }

        @Override
        public long getContentLengthLong() {
            return d.getContentLengthLong();
        }

        @Override
        public long getDate() {
            return d.getDate();
        }

        @Override
        public long getExpiration() {
            return d.getExpiration();
        }

        @Override
        public long getLastModified() {
            return d.getLastModified();
        }

        @Override
        public Permission getPermission() throws IOException {
            return d.getPermission();
        }

        @Override
        public URL getURL() {
            // Answers d's URL, the one resolved against base, not the URL passed to super.
            return d.getURL();
        }

        @Override
        public void setConnectTimeout(int timeout) {
            d.setConnectTimeout(timeout);
        }

        @Override
        public int getConnectTimeout() {
            return d.getConnectTimeout();
        }

        @Override
        public void setReadTimeout(int timeout) {
            d.setReadTimeout(timeout);
        }

        @Override
        public int getReadTimeout() {
            return d.getReadTimeout();
        }

        @Override
        public void setDoInput(boolean doinput) {
            d.setDoInput(doinput);
        }

        @Override
        public boolean getDoInput() {
            return d.getDoInput();
        }

        @Override
        public void setDoOutput(boolean dooutput) {
            d.setDoOutput(dooutput);
        }

        @Override
        public boolean getDoOutput() {
            return d.getDoOutput();
        }

        @Override
        public void setAllowUserInteraction(boolean allowuserinteraction) {
            d.setAllowUserInteraction(allowuserinteraction);
        }

        @Override
        public boolean getAllowUserInteraction() {
            return d.getAllowUserInteraction();
        }

        @Override
        public void setUseCaches(boolean usecaches) {
            d.setUseCaches(usecaches);
        }

        @Override
        public boolean getUseCaches() {
            return d.getUseCaches();
        }

        @Override
        public void setIfModifiedSince(long ifmodifiedsince) {
            d.setIfModifiedSince(ifmodifiedsince);
        }

        @Override
        public long getIfModifiedSince() {
            return d.getIfModifiedSince();
        }

        @Override
        public void setDefaultUseCaches(boolean defaultusecaches) {
            d.setDefaultUseCaches(defaultusecaches);
        }

        @Override
        public boolean getDefaultUseCaches() {
            return d.getDefaultUseCaches();
        }

        @Override
        public void setRequestProperty(String key, String value) {
            d.setRequestProperty(key, value);
        }

        @Override
        public void addRequestProperty(String key, String value) {
            d.addRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(String key) {
            return d.getRequestProperty(key);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            return d.getRequestProperties();
        }

        @Override
        public String getCipherSuite() {
            return d.getCipherSuite();
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return d.getLocalCertificates();
        }

        @Override
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            return d.getServerCertificates();
        }

        @Override
        public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
            return d.getPeerPrincipal();
        }

        @Override
        public Principal getLocalPrincipal() {
            return d.getLocalPrincipal();
        }

        @Override
        public void setHostnameVerifier(HostnameVerifier v) {
            d.setHostnameVerifier(v);
        }

        @Override
        public HostnameVerifier getHostnameVerifier() {
            return d.getHostnameVerifier();
        }

        @Override
        public void setSSLSocketFactory(SSLSocketFactory sf) {
            d.setSSLSocketFactory(sf);
        }

        @Override
        public SSLSocketFactory getSSLSocketFactory() {
            return d.getSSLSocketFactory();
        }

        @Override
        public String toString() {
            // Shows d's description, so the wrapper reads in logs as the wrapped connection.
            return d.toString();
        }
    }
}

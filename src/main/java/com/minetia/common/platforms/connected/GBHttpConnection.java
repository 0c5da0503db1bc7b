/*
 * Sends one HTTP or HTTPS POST or GET to the URL given at construction and keeps the UTF-8-decoded
 * body of a 2xx reply for later reading. For https, both request methods first install a TLS
 * socket factory whose trust checks defer to the platform's default trust manager, plus a hostname
 * verifier that defers to the default verifier. Success is returned as a boolean, while the body
 * is read afterwards with getHttpResponse and the last caught exception with getE, so those
 * getters only make sense after post or get. responseStr and e are plain instance fields
 * overwritten by each call, with no locking.
 */
package com.minetia.common.platforms.connected;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GBHttpConnection {

	/**
	 * Starts empty, so getHttpResponse returns "" before any successful call; only success paths
	 * assign it, so a failed call leaves the previous body in place.
	 */
	private String responseStr = "";
	/**
	 * Set by the catch blocks and never cleared on success, so it can still hold an exception from
	 * an earlier failed call.
	 */
	private Exception e = null;
	private String strURL = null;
	static final String tag = "GBHttpConnection";

	public GBHttpConnection(String url) {
		strURL = url;
	}

	/**
	 * timeout is in seconds and is used for both connect and read, e.g. 15 gives 15000 ms each. A
	 * non-empty contenTypeMethod gets ";charset=UTF-8" appended, so "application/json" becomes
	 * "application/json;charset=UTF-8". Returns true only for a 2xx status whose body was read.
	 */
	public boolean post(String contenTypeMethod, String requestValue,
			int timeout) {

		boolean bMatch = false;
		InputStream inStream = null;
		OutputStream outstream = null;
		HttpURLConnection httpCon = null;
		try {
			URL url = new URL(strURL);
			if (url.getProtocol().toLowerCase(Locale.getDefault())
					.equals("https")) {
				// HttpsURLConnection takes the default socket factory when it is created, so this
				// must run before openConnection.
				initSslContext();
				httpCon = (HttpsURLConnection) url.openConnection();

				((HttpsURLConnection) httpCon)
						.setHostnameVerifier(hostnameVerifier);
			} else {
				httpCon = (HttpURLConnection) url.openConnection();
			}
			httpCon.setRequestMethod("POST");
			httpCon.setDoInput(true);
			httpCon.setDoOutput(true);
			httpCon.setRequestProperty("Accept-Charset", "UTF-8");
			if (!TextUtils.isEmpty(contenTypeMethod)) {
				httpCon.setRequestProperty("Content-Type", contenTypeMethod
						+ ";charset=UTF-8");
			}
			httpCon.setConnectTimeout(timeout * 1000);
			httpCon.setReadTimeout(timeout * 1000);
			// Opening the output stream starts the connection, so every request property and
			// timeout has to be set above this line.
			outstream = httpCon.getOutputStream();

			// A null requestValue sends an empty body.
			if (requestValue != null) {
				outstream.write((requestValue.getBytes("UTF-8")));
			}

			outstream.flush();

			// For status 400 and above getInputStream throws IOException, so those replies end in
			// the catch branch. Integer division screens the rest: 204/100 is 2 and passes, while
			// 302/100 is 3 and fails.
			inStream = httpCon.getInputStream();
			if (httpCon.getResponseCode() / 100 != 2) {
				Log.i(tag, "url's response code is not ");
			} else {
				responseStr = convertStreamToString(inStream);
				bMatch = true;
			}
		} catch (MalformedURLException e) {
			bMatch = false;
			e.printStackTrace();
			this.e = e;
		} catch (IOException e) {
			bMatch = false;
			e.printStackTrace();
			this.e = e;
		} finally {
			// inStream was already closed by convertStreamToString on success, so this can be a
			// second close.
			try {
				if (outstream != null) {
					outstream.close();
				}
				if (inStream != null) {
					inStream.close();
				}
				if (httpCon != null) {
					httpCon.disconnect();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return bMatch;
	}

	/**
	 * Unlike post, no body and no Content-Type header are sent, and contenTypeMethod is not read.
	 */
	public boolean get(String contenTypeMethod, int timeout) {

		InputStream inStream = null;
		HttpURLConnection httpCon = null;
		try {
			URL url = new URL(strURL);
			if (url.getProtocol().toLowerCase(Locale.getDefault())
					.equals("https")) {
				initSslContext();
				httpCon = (HttpsURLConnection) url.openConnection();

				((HttpsURLConnection) httpCon)
						.setHostnameVerifier(hostnameVerifier);
			} else {
				httpCon = (HttpURLConnection) url.openConnection();
			}
			httpCon.setRequestMethod("GET");
			httpCon.setRequestProperty("Accept-Charset", "UTF-8");
			httpCon.setConnectTimeout(timeout * 1000);
			httpCon.setReadTimeout(timeout * 1000);

			// getResponseCode sends the request and reads the status before any stream is opened,
			// so a non-2xx reply returns false without reading the body; the finally block still
			// disconnects.
			if (httpCon.getResponseCode() / 100 != 2) {
				Log.i(tag, "url's response code is not ");
				return false;
			} else {
				inStream = httpCon.getInputStream();
				responseStr = convertStreamToString(inStream);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			this.e = e;
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			this.e = e;
			return false;
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpCon != null) {
				httpCon.disconnect();
			}
		}

		return true;
	}

	public String getHttpResponse() {
		return responseStr;
	}

	/**
	 * Delegates every check to the platform trust manager. If none was found, getAcceptedIssuers
	 * returns an empty array and both checks throw, so handshakes fail.
	 */
	private static class GBX509TrustManager implements X509TrustManager {
		// Platform trust manager that performs the actual certificate validation
		private final X509TrustManager platformTrustManager = findPlatformTrustManager();

		private static X509TrustManager findPlatformTrustManager() {
			try {
				TrustManagerFactory factory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory load the system default trust store.
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
			return null;
		}

		public X509Certificate[] getAcceptedIssuers() {
			if (platformTrustManager == null) {
				return new X509Certificate[0];
			}
			return platformTrustManager.getAcceptedIssuers();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			if (platformTrustManager == null) {
				throw new CertificateException("No platform trust manager");
			}
			platformTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			if (platformTrustManager == null) {
				throw new CertificateException("No platform trust manager");
			}
			platformTrustManager.checkServerTrusted(chain, authType);
		}
	}

	/**
	 * One shared GBX509TrustManager, passed to SSLContext.init by initSslContext for every
	 * instance.
	 */
	static TrustManager[] xtmArray = new GBX509TrustManager[] { new GBX509TrustManager() };

	private HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	/**
	 * Reads in 1024-char chunks and decodes UTF-8; a null stream yields "". It closes the stream
	 * it was given.
	 */
	private String convertStreamToString(InputStream inputStream)
			throws IOException {
		String string = "";
		if (inputStream != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			Reader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(inputStream,
						"UTF-8"));
				int n;
				// read returns -1 at end of stream; otherwise n is between 1 and 1024 and exactly
				// those chars are copied.
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (writer != null) {
					writer.close();
				}
				if (reader != null) {
					reader.close();
				}

			}

			// StringWriter.close has no effect, so the collected text is still available after the
			// finally block.
			string = writer.toString();
		}
		return string;
	}

	/**
	 * Builds a fresh TLS context on each call and makes it the process-wide default for later
	 * HttpsURLConnections. A failure is only printed, leaving the earlier default in place.
	 */
	private static void initSslContext() {

		try {
			// SSLContext的实例只能有下面的方式取得： 参数是申办方案名称。
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, xtmArray, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Exception getE() {
		return e;
	}

	public void setE(Exception e) {
		this.e = e;
	}

}

/*
 * Stands in for the WebView engine in Robolectric tests: each loadUrl starts a background fetch of
 * the page, over HTTP or from the app's assets, and posts the result back to the main looper. On
 * the main thread the result is turned into the client callbacks a real engine would make, and
 * each redirect hop is offered to shouldOverrideUrlLoading before it is followed. A generation
 * counter ties every fetch to the loadUrl that started it, so a newer load silences the callbacks
 * of an older one. Cookies go through CookieManager in both directions, and finished pages are
 * pushed onto the shadow's history.
 */
package com.minetia.minni;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's WebView engine (Robolectric has none): a page load fetches the URL over HTTP with the
 * WebView's cookies (or reads it from the app's assets for file:///android_asset/), follows redirects through the WebViewClient as a browser engine does, and runs
 * the client callbacks (page started, redirects, errors, progress, title, page finished) on the main looper.
 * Use with @Config(shadows = HostWebView.class).
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @RealObject
    private WebView view;

    private static final String ASSETS = "file:///android_asset/";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Raised by each loadUrl and read only on the main thread; a posted result whose number no
     * longer matches is dropped.
     */
    private int generation;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The super call keeps ShadowWebView's own record of the load. The extra headers are not
        // passed on to the fetch.
        super.loadUrl(url, additionalHttpHeaders);
        load(url, ++generation, true);
    }

    /**
     * Holds one fetch result: either error is set, or status, type and body (plus Location for
     * redirects).
     */
    private static final class Page {
        int status;
        String location;
        String type;
        byte[] body;
        IOException error;
    }

    private void load(final String url, final int gen, final boolean first) {
        boolean asset = url.startsWith(ASSETS);
        // Any other scheme, such as data: or javascript:, loads nothing and makes no callbacks at
        // all.
        if (!url.startsWith("http://") && !url.startsWith("https://") && !asset) {
            return;
        }
        // The AssetManager is taken here, on the calling thread, so the background thread never
        // touches the view.
        final android.content.res.AssetManager assets = asset ? view.getContext().getAssets() : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Page page = assets != null ? asset(assets, url) : fetch(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The post only runs once the test lets the main looper run; by then a
                        // newer loadUrl may have raised the generation, and then this result is
                        // discarded.
                        if (gen == generation) {
                            deliver(url, page, gen, first);
                        }
                    }
                });
            }
        }, "webview-engine").start();
    }

    /** A page of the app's assets (file:///android_asset/...), as a WebView reads it. */
    private static Page asset(android.content.res.AssetManager assets, String url) {
        Page page = new Page();
        try (InputStream in = assets.open(Uri.decode(url.substring(ASSETS.length())))) {
            page.status = 200;
            page.type = "text/html";
            page.body = in.readAllBytes();
        } catch (IOException e) {
            page.error = e;
        }
        return page;
    }

    private static Page fetch(String url) {
        Page page = new Page();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are left unfollowed so that deliver can route each hop through the
            // WebViewClient.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) {
                c.setRequestProperty("Cookie", cookie);
            }
            page.status = c.getResponseCode();
            page.location = c.getHeaderField("Location");
            page.type = c.getContentType();
            // Each Set-Cookie value is stored for the requested URL, so the next hop of a redirect
            // chain sends it back in its Cookie header.
            for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String set : header.getValue()) {
                        CookieManager.getInstance().setCookie(url, set);
                    }
                }
            }
            // Status 400 and above return their body on the error stream, which may be null; in
            // that case the body is empty.
            InputStream in = page.status >= 400 ? c.getErrorStream() : c.getInputStream();
            page.body = in == null ? new byte[0] : in.readAllBytes();
        } catch (IOException e) {
            page.error = e;
        }
        return page;
    }

    private void deliver(String url, Page page, int gen, boolean first) {
        WebViewClient client = getWebViewClient();
        WebChromeClient chrome = getWebChromeClient();
        // With no client set, a plain WebViewClient takes the callbacks, so the rest of the flow,
        // history included, still runs.
        if (client == null) {
            client = new WebViewClient();
        }
        // The first hop is marked as not a redirect; every later hop in the chain is marked as
        // one.
        WebResourceRequest request = request(url, !first);
        // onPageStarted fires for every hop, so a chain of two redirects starts three pages.
        client.onPageStarted(view, url, null);
        if (page.error != null) {
            // A failed fetch reports a connection error and ends the page without adding it to
            // history.
            client.onReceivedError(view, request, error(WebViewClient.ERROR_CONNECT, String.valueOf(page.error)));
            client.onPageFinished(view, url);
            return;
        }
        // A 3xx response without a Location header falls through and is delivered as an ordinary
        // page.
        if (page.status >= 300 && page.status < 400 && page.location != null) {
            String next = resolve(url, page.location);
            // Loading stops if the client takes the redirect, or if the client's callback started
            // another load, which raises the generation.
            if (client.shouldOverrideUrlLoading(view, request(next, true)) || gen != generation) {
                return;
            }
            if (next.startsWith("http://") || next.startsWith("https://")) {
                // The same generation is passed on, so a later loadUrl still cancels the rest of
                // the chain.
                load(next, gen, false);
            } else {
                // A redirect to any other scheme, an asset URL included, ends with an
                // unsupported-scheme error and onPageFinished for the target.
                client.onReceivedError(view, request(next, true), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME"));
                client.onPageFinished(view, next);
            }
            return;
        }
        if (page.status >= 400) {
            // An HTTP error is reported, but the page still goes into history and finishes,
            // because the engine still shows the error page.
            client.onReceivedHttpError(view, request, new WebResourceResponse(page.type, "utf-8", page.status,
                    "HTTP " + page.status, Collections.<String, String>emptyMap(), new ByteArrayInputStream(page.body)));
        }
        pushEntryToHistory(url);
        if (chrome != null) {
            chrome.onProgressChanged(view, 100);
            // The body is read as UTF-8 whatever its type, and the first title is matched ignoring
            // case and across lines: "<TITLE>\n Home </TITLE>" gives "Home". A page with no title
            // reports its URL instead.
            Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(new String(page.body, StandardCharsets.UTF_8));
            chrome.onReceivedTitle(view, title.find() ? title.group(1).trim() : url);
        }
        client.onPageFinished(view, url);
    }

    private static String resolve(String base, String location) {
        try {
            return new URL(new URL(base), location).toString();
        } catch (IOException e) {
            return location;
        }
    }

    private static WebResourceRequest request(final String url, final boolean redirect) {
        // Every request describes a main-frame GET with no user gesture and no headers; only the
        // URL and the redirect flag vary.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return redirect;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error(final int code, final String description) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }
}

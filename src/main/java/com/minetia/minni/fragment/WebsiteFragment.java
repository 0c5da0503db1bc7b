/*
 * Shows the privacy policy, the terms of service, or an arbitrary URL in a WebView, chosen by the
 * HTML_TYPE argument. Policy and terms URLs come from server-keyed text, with a different key
 * depending on the application's China-version flag. The progress bar appears at page start,
 * follows the chrome client's progress, and hides when the page finishes. Both the hardware back
 * key and the left button step back through web history before leaving the fragment, and the
 * WebView is destroyed along with the view.
 */
package com.minetia.minni.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.minetia.minni.BaseApplication;
import com.minetia.minni.core.R;

public class WebsiteFragment extends BaseFragment {

    /**
     * Argument key holding one of the three type constants below; privacy policy is used when it
     * is absent.
     */
    public static final String HTML_TYPE = "html_type";

    public static final int HTML_PRIVACY_POLICY = 2;
    public static final int HTML_TERMS_OF_SERVICE = 1;
    public static final int OTHER_WEBSITE = 3;

    /**
     * Argument key for the URL used when the type is neither policy nor terms.
     */
    public static final String WEBSITE = "website";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_website;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onViewCreated(View view) {
        setViewsOnClickListener(new int[]{R.id.btnLeft});

        final WebView webView = (WebView) view.findViewById(R.id.webView);
        // A color of 0 makes the WebView background transparent.
        webView.setBackgroundColor(0);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);

        setText(R.id.tvTitle, "");

        Bundle bundle = getArguments();
        // The arguments Bundle must be present; only a missing type entry falls back to the
        // default.
        int type = bundle.getInt(HTML_TYPE, HTML_PRIVACY_POLICY);

        String url;
        if (type == HTML_PRIVACY_POLICY) {
            String url_key = ((BaseApplication) getActivity().getApplication()).isChinaVersion() ? "pblc_txt_privacypolicy" : "pblc_txt_privacypolicyint";
            url = getTextFromKey(url_key);
        } else if (type == HTML_TERMS_OF_SERVICE) {
            String url_key = ((BaseApplication) getActivity().getApplication()).isChinaVersion() ? "pblc_txt_termsofservice" : "pblc_txt_termsofserviceint";
            url = getTextFromKey(url_key);
            // Only the terms page sets a keyed title. Other pages start blank and take the page
            // title from onReceivedTitle.
            setTextByServerKey(R.id.tvTitle, "sttngs_btn_terms");
        } else {
            url = getArguments().getString(WEBSITE);
        }

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // app links are swallowed; everything else is loaded in this web view
                if (!url.startsWith("minni://") && !url.contains("links.example")) {
                    view.loadUrl(url);
                }

                // Returning true for every URL stops the WebView from navigating by itself.
                // Allowed URLs are loaded explicitly above and the rest are simply dropped.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (getView() == null) {
                    return;
                }

                getProgessBar().setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (getView() == null) {
                    return;
                }

                // Progress is reset on every page start so a new navigation does not show the
                // previous page's value.
                getProgessBar().setMax(100);
                getProgessBar().setProgress(0);
                getProgessBar().setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                if (getView() == null) {
                    return;
                }

                getProgessBar().setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                setText(R.id.tvTitle, title);
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back is consumed only when there is web history; otherwise false lets the
                    // activity handle it.
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLeft) {
            WebView webView = (WebView) fv(R.id.webView);
            // The on-screen button follows the same rule and leaves the fragment through goBack
            // once the history is empty.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                goBack();
            }
        }
    }

    private ProgressBar getProgessBar() {
        return (ProgressBar) fv(R.id.loading);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        WebView webView = (WebView) fv(R.id.webView);
        // Destroying the WebView after the view is torn down releases its resources.
        webView.destroy();
    }
}

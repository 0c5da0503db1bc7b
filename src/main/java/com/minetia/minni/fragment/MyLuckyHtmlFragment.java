/*
 * Shows a local HTML page from the app's assets in a WebView, with a localized title above it and
 * a loading bar. The page and the title are both chosen from two fragment arguments,
 * key_base_bean_1 and top_title: getTitleTag turns them into a server text key, and onViewCreated
 * turns them into an asset path. The WebViewClient and the WebChromeClient share one ProgressBar.
 * The bar is reset when a page starts, moves forward with the reported progress and is hidden when
 * the page finishes. The WebView is destroyed when the fragment's view is torn down.
 */
package com.minetia.minni.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

public class MyLuckyHtmlFragment extends BaseFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_lucky_html;
    }

    @Override
    protected void onViewCreated(View container) {
        Bundle bundle = getArguments();

        // Missing arguments fall back to 2018 and "3", which is the first pair getTitleTag
        // recognizes.
        int key_base_bean_1 = bundle.getInt("key_base_bean_1", 2018);

        String topTitle = bundle.getString("top_title", "3");
        setText(R.id.tvTitle, getTitleTag(key_base_bean_1, topTitle));

        WebView webView = (WebView) container.findViewById(R.id.webView);

        webView.setBackgroundColor(0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        int luckyRealName = Integer.parseInt(topTitle) - 2;
        // Only the exact string zh_CN selects the page_GB folder; every other language value uses
        // page_BIG5.
        if (Utils.getLanguage().equals("zh_CN")) {
            webView.loadUrl("file:///android_asset/" + key_base_bean_1 + " six free fortune/" + key_base_bean_1 + "page_GB/" + key_base_bean_1 + "_0" + luckyRealName + ".html");
        } else {
            webView.loadUrl("file:///android_asset/" + key_base_bean_1 + " six free fortune/" + key_base_bean_1 + "page_BIG5/" + key_base_bean_1 + "_0" + luckyRealName + ".html");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Page callbacks can arrive after the fragment's view is gone, so the bar is
                // touched only while getView() is non-null.
                if (getView() != null) {
                    getProgessBar().setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (getView() != null) {
                    // Each new page restarts the bar at 0 of 100, the same range that
                    // onProgressChanged reports.
                    getProgessBar().setMax(100);
                    getProgessBar().setProgress(0);
                    getProgessBar().setVisibility(View.VISIBLE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (getView() != null) {
                    getProgessBar().setProgress(newProgress);
                }
            }

        });

    }


    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "");
    }

    /**
     * Looks up the view with id loading through fv; every caller checks getView() first.
     */
    private ProgressBar getProgessBar() {
        return (ProgressBar) fv(R.id.loading);
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is found again through fv because onViewCreated keeps it only in a local
        // variable; destroy releases it after super.onDestroyView.
        WebView webView = (WebView) fv(R.id.webView);
        webView.destroy();
    }

    /**
     * Maps base 2018 or 2019 and topTitle "3" through "8" to a server text key; for example, 2019
     * with "5" gives tstps_ttl_taisuitips2019. Any other pair leaves tag empty before
     * getTextFromKey is called.
     */
    private String getTitleTag(int base, String topTitle) {
        String tag = "";
        if (base == 2018) {
            if (topTitle.equals("3")) {
                tag = "dgyrwrld_ttl_dogyearworld";
            } else if (topTitle.equals("4")) {
                tag = "zdcdg_ttl_zodiacdog";
            } else if (topTitle.equals("5")) {
                tag = "tstps_ttl_taisuitips";
            } else if (topTitle.equals("6")) {
                tag = "dgyrgdlck_ttl_dogyeargoodluck";
            } else if (topTitle.equals("7")) {
                tag = "lnnrnwyr_ttl_lunnarnewyear";
            } else if (topTitle.equals("8")) {
                tag = "dgyrlcktm_ttl_dogyearlucktime";
            }
        } else if (base == 2019) {
            if (topTitle.equals("3")) {
                tag = "dgyrwrld_ttl_pigyearworld";
            } else if (topTitle.equals("4")) {
                tag = "zdcdg_ttl_zodiacpig";
            } else if (topTitle.equals("5")) {
                tag = "tstps_ttl_taisuitips2019";
            } else if (topTitle.equals("6")) {
                tag = "dgyrgdlck_ttl_pigyeargoodluck";
            } else if (topTitle.equals("7")) {
                tag = "lnnrnwyr_ttl_lunnarnewyear2019";
            } else if (topTitle.equals("8")) {
                tag = "dgyrlcktm_ttl_pigyearlucktime";
            }
        }
        return getTextFromKey(tag);
    }

}

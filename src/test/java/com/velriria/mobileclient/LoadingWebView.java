package com.velriria.mobileclient;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's web view reports each page that it is asked to load as started and finished, as a
 * device's does once the page is there. The host's own web view never finishes a page, so
 * Cordova's load timeout showed an error dialog 20 s later, in whichever test then ran.
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        WebViewClient client = getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }
}

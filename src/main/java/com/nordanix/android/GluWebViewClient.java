package com.nordanix.android;

import android.webkit.WebView;

public class GluWebViewClient extends BaseWebViewClient
{
	final GluWebView webView;

    protected GluWebViewClient(GluWebView gluwebview)
    {
        super(gluwebview);
        webView = gluwebview;
    }

    @Override
    protected void onAbort()
    {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String s)
    {
        Log.debug((new StringBuilder()).append("new url=").append(s).toString());
        // Loads through the shared instance, not the stored webView. Returning true keeps the
        // WebView from loading the URL a second time.
        GluWebView.instance.navigating = true;
        GluWebView.instance.loadUrl(s);
        return true;
    }
}

package com.nordanix.android;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

class GlobalNavWebViewClient extends BaseWebViewClient {
    final GlobalNavMainView webView;

    GlobalNavWebViewClient(GlobalNavMainView globalNav) {

        super(globalNav);

        webView = globalNav;

    }

    @Override
	protected void handlePageFinished() {
        Log.log("~~ handlePageFinished (GlobalNav web view)");
        // History is cleared only after a page load that GlobalNavDialog marked, and the mark is
        // then reset.
        if (GlobalNavDialog.instance == null || !GlobalNavDialog.instance.urlLoaded) return;
        webView.clearHistory();
        GlobalNavDialog.instance.urlLoaded = false;
    }

    @Override
	public boolean shouldOverrideUrlLoading(WebView view, String s) {
        Log.log("URL: " + s);

        // YouTube and market links open in an outside app, and the current page is loaded again.
        if (s.startsWith("vnd.youtube") || s.contains("market.android.com")) {
            Uri uri = Uri.parse(s);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // A new task, so the intent can be started from here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GameLet.instance.startActivity(intent);
            view.loadUrl(view.getUrl());
        } else {
            ((GlobalNavMainView) view).navigating = true;
            view.loadUrl(s);
        }
        // Both branches load a page themselves, so the web view must not load the URL too.
        return true;
    }
}

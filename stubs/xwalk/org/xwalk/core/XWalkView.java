// Stand-in for the Crosswalk web engine's view (org.xwalk.core), which no registry here serves.
// It hands pages, the script object and the cache to Android's own WebView, and reports each page
// load (start, progress, stop) to the clients set on it; a "javascript:" address loads no page.
package org.xwalk.core;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
    final WebView webView;
    final XWalkNavigationHistory history = new XWalkNavigationHistory();
    XWalkUIClient uiClient = new XWalkUIClient(this);
    XWalkResourceClient resourceClient = new XWalkResourceClient(this);

    public XWalkView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(XWalkPreferences.getValue("enable-javascript"));
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(XWalkPreferences.getValue("javascript-can-open-window"));
        addView(webView);
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
        if (url.startsWith("javascript:"))
            return;
        history.add(url);
        uiClient.onPageLoadStarted(this, url);
        resourceClient.onProgressChanged(this, 100);
        uiClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
    }

    public void onDestroy() {
        webView.destroy();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }
}

// Stand-in for the Crosswalk web engine's resource client: address loading and load progress.
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }
}

// Stand-in for the Crosswalk web engine's navigation history: the addresses an XWalkView loaded.
package org.xwalk.core;

import java.util.ArrayList;

public class XWalkNavigationHistory {
    final ArrayList<String> urls = new ArrayList<>();

    void add(String url) {
        urls.add(url);
    }

    public void clear() {
        urls.clear();
    }
}

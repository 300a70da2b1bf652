// Stand-in for the Crosswalk web engine's answer to a script dialog.
package org.xwalk.core;

public interface XWalkJavascriptResult {
    void confirm();
}

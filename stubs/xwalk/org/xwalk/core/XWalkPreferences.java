// Stand-in for the Crosswalk web engine's global preferences; XWalkView reads them when made.
package org.xwalk.core;

import java.util.HashMap;

public class XWalkPreferences {
    static final HashMap<String, Boolean> values = new HashMap<>();

    public static void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }

    static boolean getValue(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }
}

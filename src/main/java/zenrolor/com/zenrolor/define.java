/*
 * Holds app-wide constants: the site name, the home URL with and without a trailing slash, and the
 * CMD_ codes WebViewScript passes to onMsgBoxResult.
 */
package zenrolor.com.zenrolor;

public class define {
    /**
     * Not final, so code can change it at run time.
     */
    public static boolean CHK_SHOW_INTRO = true;

    public static final String SITE_NAME="zenrolor";
    public static final String HOME_URL="http://m.filesite.example/";
    public static final String HOME_URL_APP="http://m.filesite.example";

    public static final int CMD_ACTION_BACK_BUTTON=1000;
    public static final int CMD_HISTORY_BACK=1001;
    public static final int CMD_CLOSE_POPUP=1002;
    public static final int CMD_SCROLL_DOWN=1003;

    public enum ActivityInfo {
        MainActivity,
        DownloadActivity,
        SettingActivity;
    }

}

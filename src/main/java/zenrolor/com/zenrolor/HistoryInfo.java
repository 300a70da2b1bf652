/*
 * Mutable pair of a URL and a flag for whether JavaScript is used with it, created with both
 * values and changed through its setters.
 */
package zenrolor.com.zenrolor;

public class HistoryInfo {

    String url = null;
    boolean javaScript = false; //정확한 표시를 위해서 사용 여부

    public HistoryInfo(String url, boolean javaScript) {

        this.url = url;
        this.javaScript = javaScript;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setJavaScript(boolean javaScript) {
        this.javaScript = javaScript;
    }

    public boolean isJavaScript() {
        return javaScript;
    }
}

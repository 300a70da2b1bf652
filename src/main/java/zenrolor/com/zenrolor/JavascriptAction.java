/*
 * Set of actions an implementer must supply, covering logout, history entries, back-page checks,
 * file downloads, dialogs, scrolling and device info; reportDeviceInfo is overloaded with and
 * without two string values.
 */
package zenrolor.com.zenrolor;

public interface JavascriptAction {
    void logout();
    void addHistory(String title, boolean javaScript);
    boolean isBackPage();
    void downloadFile(String address);
    void setMain();
    void downScroll();
    void openDialog();
    void closeDialog();
    void reportDeviceInfo();
    void startDeviceInfo(String value1, String value2);
    void reportDeviceInfo(String value1, String value2);

}

/*
 * Receives relayed download updates and errors, plus notice of service connect and disconnect.
 */
package zenrolor.com.zenrolor;

public interface OnServiceConnectionDownloaderCallback {
	public void onDownloadInfoUpdate(DownInfo info);
	public void onErrorUpdate(int mode, String error);
	public void onConnectService();
	public void onDisConnectService();
}

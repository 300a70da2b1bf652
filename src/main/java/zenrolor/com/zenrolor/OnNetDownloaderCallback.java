/*
 * Receives a mode code and a value whose type depends on that mode.
 */
package zenrolor.com.zenrolor;

public interface OnNetDownloaderCallback {
	public void responseDownloader(int mode, Object value);
}

/*
 * Receives a raw response body; NetDownloader treats null as a network failure.
 */
package zenrolor.com.zenrolor;

public interface OnNetCallback {
	public void responseNet(String strResult);
}

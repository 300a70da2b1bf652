/*
 * Receives per-file download results, errors, and a next-download signal with a success flag.
 */
package zenrolor.com.zenrolor;

public interface OnDownFileCallback {
    public void onDownFileCallback(DownInfo info, boolean success);
    public void onDownFileError(ErrorInfo info);
    public void nextDownload(boolean success);
}

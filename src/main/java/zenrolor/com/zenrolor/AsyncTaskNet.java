/*
 * Runs one HTTP request on AsyncTask's worker thread and hands the reply, decoded as UTF-8, to the
 * callback on the main thread. With a second parameter the request becomes a form POST. Any status
 * other than HTTP 200, and any exception, yields null.
 */
package zenrolor.com.zenrolor;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One API request: params[0] is the address, params[1], if given, the encoded form sent as the
 * body. The reply text, or null when no reply came, goes to the callback.
 */
public class AsyncTaskNet extends AsyncTask<String, Void, String> {
    /**
     * 5000 ms, applied separately to connecting and to each read.
     */
    final int DEFAULT_TIMEOUT = 1000 * 5;

    OnNetCallback callback = null;

    public AsyncTaskNet(OnNetCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            if (params.length > 1) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(params[1].getBytes("UTF-8"));
                os.close();
            }
            // A non-200 status returns null just as a failure does, so the callback can't tell the
            // two apart.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1)
                bos.write(buf, 0, n);
            is.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every return path, including the null ones.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Called on the main thread; callback is used without a null check, so the constructor
        // must be given one.
        callback.responseNet(result);
    }
}

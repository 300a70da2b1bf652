/*
 * Waits off the main thread for the download activity's service, then decides on the main thread
 * whether to start a download. doInBackground calls waitService and hands the first DownInfo to
 * onPostExecute. There autoWork starts it with activity.down, but only if it is waiting and not
 * flagged for deletion.
 */
package zenrolor.com.zenrolor;

import android.os.AsyncTask;

public class AsyncTaskAutoWork  extends AsyncTask<DownInfo, DownInfo, DownInfo> {
    DownloadActivity activity = null;

    public AsyncTaskAutoWork(DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    protected DownInfo doInBackground(DownInfo... params) {
        if(activity != null && params.length > 0) {

            activity.waitService();
        }

        // execute needs at least one DownInfo; with none, params[0] throws
        // ArrayIndexOutOfBoundsException.
        return params[0];
    }

    protected void onPostExecute(DownInfo result) {
        super.onPostExecute(result);

        autoWork(result);
    }

    void autoWork(DownInfo downInfo) {
        // Entries flagged DEL_OK by a delete selection are skipped, and states other than
        // DOWN_WAIT are left alone.
        if(downInfo.getDel() != DownInfo.DEL_OK) {
            switch (downInfo.getState()) {
                case DownInfo.DOWN_WAIT:    //다운 준비
                    activity.down(downInfo);
                    break;
            }
        }
    }

}

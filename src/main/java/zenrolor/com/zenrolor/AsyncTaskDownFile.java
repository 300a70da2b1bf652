/*
 * Streams one download from an HTTP or FTP source into a local file on an AsyncTask worker thread,
 * then saves the outcome to the app database and tells the callback. doInBackground hands the
 * first DownInfo to downloadFile. downloadFile opens the output file, gets an InputStream through
 * getInputStream, and copies chunks while raising the DownInfo's current size. Progress reaches
 * the UI thread through publishProgress and onProgressUpdate. Failures are gathered in the shared
 * errorCode field and reported in onPostExecute. stop() may be called from another thread and is
 * polled by the copy loop through the synchronized IsStopped().
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one DownInfo on a worker thread and resumes by appending to whatever is already in the
 * local file, or writes it anew when the server sends the whole file. Progress and the final state
 * reach the caller through OnDownFileCallback. errorCode stays 3 unless a step fails.
 */
public class AsyncTaskDownFile extends AsyncTask<DownInfo, DownInfo, DownInfo> {

    /**
     * Five seconds in milliseconds, used for both the connect and the read timeout of the HTTP
     * connection.
     */
    final int DEFAULT_TIMEOUT = 1000 * 5;
    /**
     * One MiB read buffer; a read may return fewer bytes, and each chunk is written and counted
     * before the next read.
     */
    final int BUFFER_SIZE = 1024 * 1024;

    /**
     * Set by stop(); the loop checks it only after each chunk, so a stop takes effect once the
     * current read and write have finished.
     */
    boolean isStop = false;
    /**
     * True while downloadFile runs; every return path of downloadFile sets it back to false.
     */
    boolean mIsDownload = false;

    // 3 means no error
    int errorCode = ErrorInfo.ERROR_NO;

    Context context = null;
    OnDownFileCallback callback = null;
    Setting setting = null;
    /**
     * Created only for FTP sources and kept in a field so downloadFile can log out and disconnect
     * after copying.
     */
    FTP ftp = null;

    /**
     * The context is kept for the Wi-Fi check, and the Setting built from it decides through
     * readUseMobileData whether mobile data may be used.
     */
    public AsyncTaskDownFile(Context context, OnDownFileCallback callback) {
        super();
        this.context = context;
        this.callback = callback;
        setting = new Setting(context);
    }

    /**
     * Synchronized together with IsStopped, so the flag written on the caller's thread is seen by
     * the worker thread.
     */
    public synchronized void stop() {
        isStop = true;
    }

    public synchronized boolean IsStopped() {
        return isStop;
    }

    /**
     * Only the first DownInfo is downloaded, and an empty call does nothing. Returns null, so
     * onPostExecute always receives a null DownInfo.
     */
    @Override
    protected DownInfo doInBackground(DownInfo... downInfos) {
        if (downInfos.length > 0) {
            downloadFile(downInfos[0]);
        }
        return null;
    }

    /**
     * fileSize_cur is the resume point: it starts as the local file length, may be reset to 0 by
     * the HTTP path, and grows with each chunk written. The loop ends at end of stream, on a read
     * or write error, when Wi-Fi is gone and mobile data is not allowed, when fileSize_cur reaches
     * fileSize, or after stop().
     */
    void downloadFile(DownInfo di) {
        mIsDownload = true;
        int readSize = -1;
        long timeStart = System.currentTimeMillis();
        long timeLast = 0;
        long sizeLast = 0;
        long sizeSum = 0;
        long timeElapsed;
        RandomAccessFile outFile = null;
        try {
            // resume from the end of the partially downloaded file
            outFile = new RandomAccessFile(di.getFilePath(), "rw");
            // Example: a 40000-byte partial file sets fileSize_cur to 40000 and the write position
            // to 40000. The same value later becomes the range start.
            di.setFileSize_cur(outFile.length());
            outFile.seek(di.getFileSize_cur());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorCode = ErrorInfo.ERROR_OUTFILE;
            mIsDownload = false;
            // Returning here skips the database update and nextDownload; only onPostExecute
            // reports this error.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorInfo.ERROR_ACCESS_OUTFILE;
            mIsDownload = false;
            return;
        }

        // Must come after the file length is read, because both the HTTP Range header and the FTP
        // offset use fileSize_cur.
        InputStream is = getInputStream(di);
        BufferedInputStream bis = new BufferedInputStream(is);
        if (bis != null) {
            byte[] read = new byte[BUFFER_SIZE];

            do {
                // Checked before every read. If Wi-Fi drops mid-download and mobile data is not
                // allowed, the loop ends, the partial file stays and the state becomes failed.
                if (!WifiStatus.IsWIFI(context.getApplicationContext()) && !setting.readUseMobileData()) {
                    errorCode = ErrorInfo.ERROR_WIFI;
                    break;
                }

                try {
                    readSize = bis.read(read);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A stream that never opened keeps the error of that step (2, 4, 7 or 10).
                    if (errorCode == ErrorInfo.ERROR_NO)
                        errorCode = ErrorInfo.ERROR_READ;
                    break;
                }

                // -1 marks end of stream. A stream that ends before fileSize is reached leaves the
                // download marked as failed below.
                if (readSize == -1) {
                    break;
                }

                if (outFile != null && readSize > 0) {
                    try {
                        // Cuts the file back to the current size, which is 0 when the server sent
                        // the whole file instead of the range.
                        outFile.setLength(di.getFileSize_cur());
                        outFile.write(read, 0, readSize);
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorCode = ErrorInfo.ERROR_WRITE;
                        break;
                    }
                    sizeSum += readSize;
                    sizeLast += readSize;
                    di.setFileSize_cur(di.getFileSize_cur() + readSize);
                    di.setState(DownInfo.DOWN_ING);

                    // report progress at most once per second, and on completion
                    if ((System.currentTimeMillis() - timeLast > 1000) || (di.getFileSize() == di.getFileSize_cur()))
                    {
                        // timeLast starts at 0, so the first chunk always reports.
                        timeLast = System.currentTimeMillis();
                        timeElapsed = System.currentTimeMillis() - timeStart;
                        if (timeElapsed > 0) {
                            // sizeLast counts every byte written in this run and timeElapsed runs
                            // from timeStart, so this is the average rate since the task began.
                            // Example: 3145728 bytes in 2000 ms gives 1572864, shown as 1.50MB/s.
                            long speed = ((1000 * sizeLast) / timeElapsed);
                            String strSpeed = "";
                            if (speed != 0) {
                                // The remaining time is the bytes left divided by bytes per
                                // second. Example: 10485760 left at 1048576 gives 10 seconds,
                                // shown as 00:00:10. The speed != 0 check keeps this division from
                                // dividing by zero.
                                strSpeed = String.format("%s/s | %s", getSizeString(speed), getTime((di.getFileSize() - di.getFileSize_cur()) / speed));
                                di.setSpeed(strSpeed);
                            }
                        }
                        // Passes the same DownInfo object the worker keeps changing, so the UI
                        // thread sees whatever it holds when the update runs.
                        publishProgress(di);
                    }
                }
            } while (di.getFileSize() > di.getFileSize_cur() && !IsStopped());

            mIsDownload = false;

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // ftp is non-null only when the source was FTP.
            if (ftp != null) {
                ftp.logout();
                ftp.disconnect();
            }

            boolean bComplete = false;

            // Equal sizes mean done. Otherwise a stop request gives the stopped state, and
            // anything else gives failed, including an error break or an early end of stream. Each
            // outcome is saved under the file path.
            if (di.getFileSize() == di.getFileSize_cur()) {
                di.setState(DownInfo.DOWN_DONE);
                MyApplication.getInstance().GetDB().UpdateFileInfo(di.getFilePath(), di);
                bComplete = true;
            } else {
                if (IsStopped()) {
                    di.setState(DownInfo.DOWN_STOP);
                    MyApplication.getInstance().GetDB().UpdateFileInfo(di.getFilePath(), di);
                } else {
                    di.setState(DownInfo.DOWN_FAIL);
                    MyApplication.getInstance().GetDB().UpdateFileInfo(di.getFilePath(), di);
                }
            }
            // This final update carries the end state to the callback even when the
            // once-per-second rule skipped the last chunk.
            publishProgress(di);
            // A stopped download does not start the next one; completed and failed ones do, with
            // bComplete telling which.
            if (di.getState() != DownInfo.DOWN_STOP) {
                callback.nextDownload(bComplete);
            }
        } else {
            errorCode = ErrorInfo.ERROR_INPUTSTREAM;
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ftp != null) {
                ftp.disconnect();
            }
            mIsDownload = false;
        }
    }

    @Override
    protected void onProgressUpdate(DownInfo... values) {
        // Runs on the UI thread and passes false with every progress report.
        callback.onDownFileCallback(values[0], false);
    }

    /**
     * Any type other than TYPE_HTTP is fetched over FTP.
     */
    InputStream getInputStream(DownInfo di) {
        return (di.getType() == DownInfo.TYPE_HTTP) ? getInputStreamFromHTTP(di) : getInputStreamFromFTP(di);
    }

    InputStream getInputStreamFromHTTP(DownInfo di) {
        InputStream stream = null;
        URL url = null;
        URLConnection conn = null;
        try {
            url = new URL(di.getDownloadUrl());
            conn = url.openConnection();
            // Asks for the bytes from the resume point to the end; with 40000 bytes on disk the
            // header is bytes=40000-.
            conn.setRequestProperty("Range", "bytes=" + di.getFileSize_cur() + "-");
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            conn.connect();
            stream = conn.getInputStream();
            // A server that ignores the range answers 200 with the whole file, written from the start.
            if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK)
                di.setFileSize_cur(0);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errorCode = ErrorInfo.ERROR_DOWN_URL;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorInfo.ERROR_CONNECT_HTTP;
        }
        return stream;
    }

    /**
     * Connects, logs in, then asks for the remote file starting at fileSize_cur. On a failed login
     * the connection is dropped at once. On any failure null is returned and errorCode names the
     * failed step.
     */
    InputStream getInputStreamFromFTP(DownInfo di) {
        InputStream stream = null;
        ftp = new FTP();
        if (!ftp.connect(di.getFtp_ip(), di.getFtp_port())) {
            errorCode = ErrorInfo.ERROR_CONNECT_FTP;
        } else {
            if (!ftp.login(di.getFtp_user(), di.getFtp_pass())) {
                errorCode = ErrorInfo.ERROR_LOGIN;
                ftp.disconnect();
            } else {
                stream = ftp.getRemoteFileStream(di.getFtp_fileName(), di.getFileSize_cur());
            }
        }
        return stream;
    }

    /**
     * Picks the largest binary unit not above the size and prints two decimals. 1572864 becomes
     * 1.50MB, while 512 becomes 512.0B because the bytes branch appends the double as is. The
     * final else catches only negative sizes.
     */
    String getSizeString(long size) {
        double KB = 1024;
        double MB = KB * KB;
        double GB = KB * KB * KB;
        double TB = KB * KB * KB * KB;
        double FileSize = size * 1.f;
        String sizeString = "";

        if ((FileSize >= 0) && (FileSize < KB)) {
            sizeString = FileSize + "B";
        } else if ((FileSize >= KB) && (FileSize < MB)) {
            FileSize = FileSize / KB;
            sizeString = String.format("%.2f", FileSize) + "KB";
        } else if ((FileSize >= MB) && (FileSize < GB)) {
            FileSize = FileSize / MB;
            sizeString = String.format("%.2f", FileSize) + "MB";
        } else if ((FileSize >= GB) && (FileSize < TB)) {
            FileSize = FileSize / GB;
            sizeString = String.format("%.2f", FileSize) + "GB";
        } else if (FileSize >= TB) {
            FileSize = FileSize / TB;
            sizeString = String.format("%.2f", FileSize) + "TB";
        } else {
            sizeString = FileSize + "B";
        }
        return sizeString;
    }

    /**
     * Formats a count of seconds as hh:mm:ss. Example: 3725 gives 5 s, then 62 min, which splits
     * into 2 min and 1 h, so the result is 01:02:05. Hours are not wrapped at 24.
     */
    String getTime(long time) {
        long _s = 0;
        long _m = 0;
        long _h = 0;

        String ret = "";
        if (time == 0) {
            ret = String.format("00:00:00");
            return ret;
        }
        _s = time % 60;
        time /= 60;
        if (time == 0) {
            ret = String.format("00:00:%02d", _s);
            return ret;
        }
        _m = time % 60;
        time /= 60;
        if (time == 0) {
            ret = String.format("00:%02d:%02d", _m, _s);
            return ret;
        }
        _h = time;
        ret = String.format("%02d:%02d:%02d", _h, _m, _s);
        return ret;
    }

    @Override
    protected void onPostExecute(DownInfo downInfo) {
        super.onPostExecute(downInfo);
        if (errorCode != ErrorInfo.ERROR_NO) {
            if (downInfo != null) {
                if (downInfo.getState() != DownInfo.DOWN_FAIL) {
                    downInfo.setState(DownInfo.DOWN_FAIL);
                }
            }
            ErrorInfo err = new ErrorInfo();
            err.setCode(errorCode);
            callback.onDownFileError(err);
        }
    }
}

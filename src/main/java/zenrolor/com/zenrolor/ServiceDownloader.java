/*
 * Runs as a bound Android service that keeps a queue of DownInfo items, downloads one file at a
 * time through AsyncTaskDownFile, and reports item updates and errors to every registered remote
 * callback. Clients act through the IDownloader binder: add and del edit the queue and its
 * database record, while down and startDownload choose an item. _down then checks any partial file
 * and the free space before _downFile launches the task. nextDownload posts _nextDownload on
 * mhSendMessage after 100 ms; it notifies on completion, drops expired items and starts the next
 * waiting or stopped one. downInfos, mCurrentInfo, downProc and downloading are shared by all of
 * these paths.
 */
package zenrolor.com.zenrolor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDownloader extends Service implements OnNetDownloaderCallback, OnDownFileCallback {
    /**
     * Set true by _downFile before the task starts; cleared by _stop, by _down when it starts no
     * task, or when _nextDownload finds nothing left to download.
     */
    boolean downloading = false;
    /**
     * True only while sendError or onDownFileCallback is between beginBroadcast and
     * finishBroadcast; clients read it through isBroadcasting.
     */
    volatile boolean broadcasting = false;
    /**
     * _add inserts at index 0 and _nextDownload scans from index 0, so the most recently added
     * waiting item is started first.
     */
    ArrayList<DownInfo> downInfos = new ArrayList<>();
    /**
     * Holds the queue's own entry chosen by _down, not the caller's copy, so state changes made
     * here are seen in downInfos.
     */
    DownInfo mCurrentInfo = null;
    NetDownloader net = null;
    /**
     * Replaced by each _downFile call; isDownloading reads its mIsDownload flag and _stop calls
     * its stop.
     */
    AsyncTaskDownFile downProc = null;
    Setting setting = null;

    /**
     * Created while the service object is built, so posted _nextDownload runs go to that thread's
     * looper.
     */
    Handler mhSendMessage = new Handler();
    /**
     * Each beginBroadcast must be matched by finishBroadcast before the next broadcast starts.
     */
    final RemoteCallbackList<IRemoteCallbackDownloader> callbacks =
            new RemoteCallbackList<IRemoteCallbackDownloader>();

    @Override
    public void onCreate() {
        super.onCreate();
        net = new NetDownloader(this);
        setting = new Setting(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance.
        return downloader;
    }

    final IBinder downloader = new IDownloader.Stub(){
        /*UI로 부터 callback을 등록한다.*/
        public void registerCallback(IRemoteCallbackDownloader cb) throws RemoteException {
            if (cb != null) {
                callbacks.register(cb);
            }
        }

        /*UI에 등록된 callback을 삭제한다.*/
        public void unregisterCallback(IRemoteCallbackDownloader cb) throws RemoteException {
            if (cb != null) {
                callbacks.unregister(cb);
            }
        }

        /*UI에서 현재 다운로드 가능한 파일을 찾아 다운로드 시작을 요청하는 함수*/
        public void startDownload(){
            boolean bIsDown = false;
            try {
                // A RemoteException leaves bIsDown false, so a new download is tried.
                bIsDown = isDownloading();
            } catch (RemoteException e) {
            }

            if(!bIsDown)
                nextDownload(false);
        }

        /*UI에서 해당 DownInfo를 다운로드 하라고 명령할 때*/
        public void down(DownInfo info) throws RemoteException {
            // Only the service flag is checked here, whereas startDownload also checks the running
            // task's own mIsDownload.
            if(!downloading)
                _down(info);
        }

        public void stop() throws RemoteException {
            _stop();
        }

        public void add(DownInfo info) throws RemoteException {
            _add(info);
        }

        public void del(DownInfo info) throws RemoteException {
            _del(info);
        }

        public void saveDownInfo() throws RemoteException {
            _saveDataFile();
        }

        public DownInfo getDownInfo(int position) throws RemoteException {
            // An out-of-range position throws from ArrayList.get.
            return downInfos.get(position);
        }

        public int getDownInfoCount() throws RemoteException {
            return downInfos.size();
        }

        public boolean isDownloading() throws RemoteException {
            boolean bCheckThread = false;
            if(downProc != null)
                bCheckThread = downProc.mIsDownload;
            // Reports busy if either the service flag or the task's flag is set, since the task
            // can still be running after the flag is cleared by _stop.
            return downloading || bCheckThread;
        }

        public boolean isBroadcasting() throws RemoteException {
            return broadcasting;
        }
    };

    /**
     * Only items already in the queue, matched by FileIdx, can be started; the matching queue
     * entry becomes mCurrentInfo.
     */
    void _down(DownInfo info){
        if(info == null)
            return;

        if(isContain(info)){
            mCurrentInfo = getDownInfo(info);
            if(mCurrentInfo == null)
                return;
        }else
            return;

        File file = new File(mCurrentInfo.getFilePath());
        // A partial file on disk sets the current size for a resume; if it already equals the
        // total, the item is marked state 2 and no download starts, so none is running.
        if(file.exists()){
            mCurrentInfo.setFileSize_cur(file.length());
            if(mCurrentInfo.getFileSize() == mCurrentInfo.getFileSize_cur()){
                mCurrentInfo.setState(DownInfo.DOWN_DONE);
                onDownFileCallback(mCurrentInfo, true); //일단 업데이트부터 시킨다.
                downloading = false;
                return;
            }
            else
                onDownFileCallback(mCurrentInfo, true); //일단 업데이트부터 시킨다.
        }

        //다운로드 받기 전에 용량 검사 필요!!!
        String strPath = new Memory(this).getMoviePath(setting.readUseSDCard());
        File root = new File(strPath);
        // Needs room only for the remaining bytes: total 700 MB with 200 MB on disk requires 500
        // MB free, otherwise state 4 and error 1, and no download is running.
        if(root.getFreeSpace() < (mCurrentInfo.getFileSize() - mCurrentInfo.getFileSize_cur())){
            mCurrentInfo.setState(DownInfo.DOWN_FAIL);
            downloading = false;
            // The message is looked up from the same code, so clients get a matching code and
            // text.
            sendError(ErrorInfo.ERROR_FREE_STORAGE, ErrorInfo.getErrorMsg(ErrorInfo.ERROR_FREE_STORAGE));
            return;
        }

        _downFile();
    }

    /**
     * Requires mCurrentInfo to be set; the downloading flag is raised before execute so a
     * concurrent down call is refused.
     */
    void _downFile(){
        downloading = true;
        downProc = new AsyncTaskDownFile(this, this);
        downProc.execute(mCurrentInfo);
    }

    /**
     * The flag is cleared at once, even if the task takes longer to notice the stop.
     */
    void _stop(){
        if(downProc != null)
            downProc.stop();

        downloading = false;
    }

    /**
     * A new FileIdx goes to the queue front; the database record is written only when none exists
     * for the file path, and its DownState is always DOWN_WAIT whatever state info carries. If a
     * JSONException occurs, the object filled so far is still stored.
     */
    void _add(DownInfo info){
        if(!isContain(info))
            downInfos.add(0, info);

        DataBase db =  MyApplication.getInstance().GetDB();
        if(db.IsFileInfo(info.getFilePath()) == false){
            JSONObject jo = new JSONObject();
            try {
                jo.put("FileIdx", info.getFileIdx());
                jo.put("FileName", info.getFileName());
                jo.put("FilePath", info.getFilePath());
                jo.put("FileSize", info.getFileSize());
                jo.put("DownloadUrl", info.getDownloadUrl());
                jo.put("Type", info.getType());
                jo.put("DownState", DownInfo.DOWN_WAIT);
                jo.put("Expire", info.getExpireTime());
            } catch (JSONException e) {

            }
            db.InsertFileInfo(info.getFilePath(), jo.toString());
        }
        // Every call, even for a duplicate, re-broadcasts the item so clients refresh.
        onDownFileCallback(info, true);
    }

    /**
     * Removes only the first queue entry with the same FileIdx, skipping entries whose FileIdx is
     * "0". The database record and the file on disk are deleted regardless of whether a queue
     * entry matched.
     */
    void _del(DownInfo info){
        for(int i = 0; i < downInfos.size(); i++){
            if(downInfos.get(i).getFileIdx().compareTo("0") != 0) {
                if (downInfos.get(i).getFileIdx().compareTo(info.getFileIdx()) == 0) {
                    downInfos.remove(i);
                    break;
                }
            }
        }

        DataBase db =  MyApplication.getInstance().GetDB();
        db.DeleteFileInfo(info.getFilePath());
        String strFilePath = info.getFilePath();
        File f = new File(strFilePath);
        if(f.exists())
            f.delete();

        // Clients see DEL_OK on the broadcast copy and can drop the row.
        info.setDel(DownInfo.DEL_OK);
        onDownFileCallback(info, false);
    }

    /**
     * Entries whose FileIdx is "0" never match, so an item with that index is never reported as
     * contained.
     */
    boolean isContain(DownInfo info){
        for(DownInfo tmp : downInfos){
            if(tmp.getFileIdx().compareTo("0") != 0)
                if (tmp.getFileIdx().compareTo(info.getFileIdx()) == 0) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Returns the list's own object, which callers then mutate directly.
     */
    DownInfo getDownInfo(DownInfo info){
        for(DownInfo tmp : downInfos){
            if(tmp.getFileIdx().compareTo("0") != 0)
                if(tmp.getFileIdx().compareTo(info.getFileIdx()) == 0)
                    return tmp;
        }
        return null;
    }

    void sendError(int errorCode, String errorMsg){
        final int N = callbacks.beginBroadcast();
        broadcasting = true;
        for (int i = 0; i < N; i++) {
            try {
                // A failing client is logged and the loop still reaches the remaining callbacks.
                callbacks.getBroadcastItem(i).updateError(errorCode, errorMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        callbacks.finishBroadcast();
        broadcasting = false;
    }

    @Override
    public void responseDownloader(int mode, Object data){
        switch (mode){
            case NetDownloader.MODE_DOWN_URL:
                if(mCurrentInfo != null){
                    if(mCurrentInfo.getType() == DownInfo.TYPE_HTTP)
                        mCurrentInfo.setDownloadUrl(((DownInfo)data).getDownloadUrl());
                    else{
                        mCurrentInfo.setFtp_ip(((DownInfo)data).getFtp_ip());
                        mCurrentInfo.setFtp_port(((DownInfo) data).getFtp_port());
                        mCurrentInfo.setFtp_user(((DownInfo) data).getFtp_user());
                        mCurrentInfo.setFtp_pass(((DownInfo) data).getFtp_pass());
                    }

                    _downFile();
                }
                break;

            case NetDownloader.MODE_ERROR:
                if(mCurrentInfo != null){
                    mCurrentInfo.setState(DownInfo.DOWN_FAIL);
                    sendError(ErrorInfo.ERROR_DOWN_URL, (String)data);
                }
                break;
        }
    }

    @Override
    public void onDownFileCallback(DownInfo info, boolean bDoNotDown){
        final int N = callbacks.beginBroadcast();
        broadcasting = true;

        for (int i = 0; i < N; i++) {
            try {
                callbacks.getBroadcastItem(i).updateDownInfo(info);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        callbacks.finishBroadcast();
        broadcasting = false;
    }

    @Override
    public void nextDownload(boolean bComplete){
        // The init method hands bComplete into the anonymous Runnable, since a non-final parameter
        // cannot be captured directly here.
        mhSendMessage.postDelayed(new Runnable() {
            private boolean mbParam;
            public void run() {
                _nextDownload(mbParam);
            }
            public Runnable init(boolean b){ mbParam = b; return this;}
        }.init(bComplete), 100); // 0.1초 딜레이
    }

    /**
     * Only completed items raise a notification, and only when the finish-alarm setting is on. A
     * 14-character name is cut to its first 10 characters plus "...". The fixed id 97909 makes
     * each completion replace the previous notification.
     */
    void setNotification(DownInfo info){
        if(info.getState() == DownInfo.DOWN_DONE) {
            if (setting.readAlarmDownFinish() == false)
                return;

            String strMsg;
            if (info.getFileName().length() > 10)
                strMsg = info.getFileName().substring(0, 10)+"...  다운로드 완료되었습니다.";
            else
                strMsg = info.getFileName() + " 다운로드 완료되었습니다.";
            Intent intent = new Intent(this, DownloadActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ico_status : R.mipmap.ico_status)
                    .setContentTitle("밥파일")
                    .setContentText(strMsg)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(97909, notificationBuilder.build());
        }
    }

    @Override
    public void onDownFileError(ErrorInfo info){
        // The text comes from ErrorInfo.ERROR_MSG indexed by the code, so the code must be a valid
        // index into that array.
        sendError(info.getCode(), ErrorInfo.ERROR_MSG[info.getCode()]);
    }

    /**
     * Writes every item that is not done to download.dat as a JSON array, overwriting the file
     * each time.
     */
    void _saveDataFile(){
        try {
            String strData = "";
            JSONArray ja = new JSONArray();
            // Iterates backwards; because _add prepends, the file lists items oldest first.
            for (int i = downInfos.size()-1; i >= 0; i--) {
                DownInfo di = downInfos.get(i);
                if(di == null || di.getState() != DownInfo.DOWN_DONE) {
                    JSONObject jo = new JSONObject();
                    jo.put("FileIdx", di.getFileIdx());
                    jo.put("FileNo", di.getFileNo());
                    jo.put("BoardIdx", di.getBoardIdx());
                    jo.put("FileName", di.getFileName());
                    jo.put("FilePath", di.getFilePath());
                    jo.put("FileSize", di.getFileSize());
                    jo.put("FTP_FileName", di.getFtp_fileName());
                    jo.put("Type", di.getType());
                    jo.put("DownState", di.getState());
                    ja.put(jo);
                }
            }
            // A queue that is empty or holds only completed items writes "[]" over download.dat.
            strData = ja.toString();

            if(strData.isEmpty() == false){
                String filePath = new Memory(this).getDownloadPath() + "/download.dat";
                File outfile = new File(filePath);
                // try-with-resources closes the stream even when the write throws.
                try (FileOutputStream fos = new FileOutputStream(outfile)) {
                    fos.write(strData.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the Handler thread after the 100 ms delay; with bComplete set, the finished item
     * gets its notification before the next one is picked.
     */
    void _nextDownload(boolean bComplete){
        if(bComplete) {
            if (mCurrentInfo != null)
                setNotification(mCurrentInfo);
        }

        DownInfo next = null;

        long lCurTime;
        while(true){
            next = null;
            for(int i = 0; i <downInfos.size(); i++){
                next = downInfos.get(i);
                // The first entry in waiting or stopped state is the candidate; items in any other
                // state are skipped.
                if(next.getState() == DownInfo.DOWN_WAIT || next.getState() == DownInfo.DOWN_STOP)
                    break;
                else
                    next = null;
            }

            if(next == null) {
                downloading = false;
                return;
            }

            // Expiry is compared in seconds: an item expiring at 1000 with the clock at 1001 s
            // counts as expired.
            lCurTime = System.currentTimeMillis() / 1000;
            if(next.getExpireTime() >= lCurTime)
                break;

            // 만료된 링크는 에러를 알리고 목록에서 삭제한다.
            sendError(ErrorInfo.ERROR_EXPIRE, ErrorInfo.ERROR_MSG[ErrorInfo.ERROR_EXPIRE]);
            // Removing the expired item changes the list, so the loop scans again from the start.
            // It is taken out of the queue here, since _del matches no FileIdx "0".
            downInfos.remove(next);
            _del(next);
        }

        // next is the queue's own entry, so _down finds it by FileIdx.
        _down(next);
    }

}

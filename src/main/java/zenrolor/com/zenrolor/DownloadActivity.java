/*
 * Shows the download-list screen and drives a bound downloader service. onCreate binds
 * ServiceDownloader through the static downloaderService connection, then loadDataFile re-posts
 * itself every 500 ms until onConnectService sets misBind. Once bound, it rebuilds entries from
 * the database against the files on disk and hands them to the service. It then adds any entry
 * passed in the launching intent and starts downloading if the auto-start setting allows. Service
 * callbacks refresh FragmentDownload, and alert answers are routed by the mode stored in
 * mAlertMode when the alert was shown.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends AppCompatActivity implements OnServiceConnectionDownloaderCallback, OnNetDownloaderCallback, OnAlertResult {
    /**
     * Sent as the "caller" extra to SettingActivity so that screen can return here.
     */
    static final String mstrTag = define.ActivityInfo.DownloadActivity.name();

    /**
     * Static, so every instance sees the connection made by the most recent bindService call,
     * which replaces it.
     */
    public static ServiceConnectionDownloader downloaderService = null;
    Fragment mFragmentDownload;
    /**
     * Name of a define.ActivityInfo constant for the screen that opened this one; onBackPressed
     * uses it to go back there.
     */
    String mstrCaller;
    /**
     * Set only by onConnectService; every service call below is silently skipped while it is
     * false.
     */
    boolean misBind = false;
    /**
     * Set when the user chooses to end while downloading, so the next DOWN_STOP update calls
     * end().
     */
    boolean misFinishing = false;
    Handler mhChkBind = new Handler();
    AlertDialog mAlertDlg = null;
    /**
     * Mode of the alert last shown; onAlertResult decides how to handle a button by this value.
     */
    int mAlertMode = 0;

    Setting setting=null;
    Alert alert=null;

    NetDownloader net=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);


        _init();
    }

    @Override
    protected void onNewIntent(Intent i) {
        // A reused instance gets new extras here, because getIntent() still returns the first
        // intent; the entry is added and possibly started at once.
        mstrCaller = i.getStringExtra("caller");

        if(getParam(i)) {
            if (getSetting().readAutoStart()) {
                startDownload();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds its connection, unless a download screen made later has put its own in its place.
        if (downloaderService != null && downloaderService.updateCallback == this)
            unbindService();
        super.onDestroy();
    }

    private void _init(){
        mstrCaller = getIntent().getStringExtra("caller");

        // Binding completes asynchronously, so it is requested first and loadDataFile waits for
        // the connection.
        bindService();
        // Created before loadDataFile and getParam, which read settings such as the SD-card choice
        // for file paths.
        setting = new Setting(getApplicationContext());
        alert = new Alert(this);
        alert.setOnAlertResult(this);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_main);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        mAlertDlg = new AlertDialog(this);

        mFragmentDownload = new FragmentDownload();
        setMainUI();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_sub, mFragmentDownload);
        transaction.commit();

        loadDataFile();
    }

    void bindService() {
        Intent intent = new Intent(this, ServiceDownloader.class);
        downloaderService = new ServiceConnectionDownloader(this);
        // Binds through the application context, so unbindService must unbind through the same
        // context.
        getApplicationContext().bindService(intent, downloaderService, Context.BIND_AUTO_CREATE);
    }

    void unbindService() {
        if (downloaderService != null) {
            getApplicationContext().unbindService(downloaderService);
        }
    }

    private void setMainUI(){
        // Highlights the download tab, with the "_on" icon and a blue background, and leaves the
        // other tabs white.
        findViewById(R.id.iv_main_view).setBackgroundResource(R.mipmap.menu_01);
        findViewById(R.id.iv_main_down).setBackgroundResource(R.mipmap.menu_02_on);
        findViewById(R.id.iv_main_setting).setBackgroundResource(R.mipmap.menu_03);
        findViewById(R.id.iv_main_close).setBackgroundResource(R.mipmap.menu_04);

        findViewById(R.id.ll_main_view).setBackgroundColor(Color.parseColor("#ffffff"));
        findViewById(R.id.ll_main_down).setBackgroundColor(Color.parseColor("#3a98d9"));
        ((TextView)findViewById(R.id.tv_label_download)).setTextColor(Color.parseColor("#ffffff"));
        findViewById(R.id.ll_main_setting).setBackgroundColor(Color.parseColor("#ffffff"));
        findViewById(R.id.ll_main_close).setBackgroundColor(Color.parseColor("#ffffff"));
    }

    /**
     * A null result adds nothing.
     */
    void responseFileInfo(DownInfo downInfo){
        if(downInfo != null)
            add(downInfo);
    }

    void parseHybridInfo(String data){
        try{
            new JSONObject(data);


        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    private Runnable chkBind = new Runnable() {
        @Override
        public void run() {
            loadDataFile();
        }
    };

    private void timerChkBind(){
        // Each run calls loadDataFile, which posts this again while still unbound, giving a 500 ms
        // poll.
        mhChkBind.postDelayed(chkBind, 500);
    }

    public void OnClickBtn(View v) {
        Intent intentActivity;

        // The download tab's own id falls to default, since this screen is already showing it.
        switch (v.getId()) {
            case R.id.ll_main_view:
                intentActivity = new Intent(this, MainActivity.class);
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentActivity);
                break;
            case R.id.ll_main_setting:
                intentActivity = new Intent(this, SettingActivity.class);
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intentActivity.putExtra("caller", mstrTag);

                startActivity(intentActivity);
                break;
            case R.id.ll_main_close:
                close();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Builds the class name from the package plus the matching constant, e.g. caller
        // "MainActivity" gives "<package>.MainActivity". If no constant matches, Back does
        // nothing, because super is not called.
        for(define.ActivityInfo info : define.ActivityInfo.values()){
            if(info.name().equals(mstrCaller)) {
                String strClassName = getPackageName() + "." + info.name();
                Class<?> c = null;
                try {
                    c = Class.forName(strClassName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                Intent intentActivity = new Intent(this, c);
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The reopened screen is told MainActivity called it, so its own Back leads there.
                intentActivity.putExtra("caller", "MainActivity");
                startActivity(intentActivity);
                break;
            }
        }
    }

    /**
     * NetDownloader Callback
     * */
    @Override
    public void responseDownloader(int mode, Object data) {
        // MODE_FILE_INFO carries a DownInfo, and MODE_ERROR and MODE_HYBRID carry strings; other
        // modes are ignored.
        switch (mode) {
            case NetDownloader.MODE_FILE_INFO:
                responseFileInfo((DownInfo) data);
                break;
            case NetDownloader.MODE_ERROR: // (data => error Msg)
                showAlert(Alert.MODE_DEFAULT, (String) data);
                break;
            case NetDownloader.MODE_HYBRID: // (return Json)
                parseHybridInfo((String)data);
                break;
            default:
                break;
        }
    }

    /**
     * Service Download Connect Callback
     * */
    @Override
    public void onConnectService() {
        // Unblocks the pending loadDataFile poll and all service calls.
        misBind = true;
    }
    @Override
    public void onDisConnectService() {
    }

    @Override
    public void onDownloadInfoUpdate(DownInfo info) {
        // Entries marked DEL_OK go straight to the fragment. Otherwise a stop during a requested
        // exit ends the app, and any other update refreshes the list.
        if (info.getDel() == DownInfo.DEL_OK) {
            ((FragmentDownload) mFragmentDownload).setDownInfo(info, isDownloading());
        } else {
            if (misFinishing && info.getState() == DownInfo.DOWN_STOP)
                end();
            else
                getDownInfo(info);
        }
    }

    /**
     * Service Connect Callback
     * */
    @Override
    public void onErrorUpdate(int errorCode, String msg) {
        // A Wi-Fi error gets the fixed network alert; every other code shows the service's
        // message.
        if (errorCode == ErrorInfo.ERROR_WIFI)
            showAlert(Alert.MODE_NETWORK);
        else
            showAlert(Alert.MODE_DEFAULT, msg);
    }

    /**
     * AlertResult Callback
     * */
    @Override
    public void onAlertResult(int button) {
        // END_ING and END share the end handling.
        switch (mAlertMode) {
            case Alert.MODE_LOAD_PUSH:
                alertLoadPush(button);
                break;
            case Alert.MODE_END_ING:
            case Alert.MODE_END:
                alertEnd(button);
                break;
            case Alert.MODE_DOWNLOAD_DEL:
                ((FragmentDownload)mFragmentDownload).alertResult(mAlertMode, button);
                mAlertDlg.dismiss();
                break;
            default:
                break;
        }
    }

    public Alert getAlert() { return alert; }
    public Setting getSetting(){
        return setting;
    }

    private void Loading(boolean bShow){
        RelativeLayout panel = findViewById(R.id.loadingPanel);
        if(bShow) {
            panel.setVisibility(View.VISIBLE);
        }
        else {
            panel.setVisibility(View.GONE);
        }
    }

    void loadDataFile(){
        // Service not bound yet: try again in 500 ms.
        if(!misBind) {
            timerChkBind();
        }else {
            Loading(true);

            // Each row holds the entry's "filePath" and a "data" JSON string with the saved
            // fields.
            JSONArray downList = MyApplication.getInstance().GetDB().GetDownFileList();
            for (int i = 0; i < downList.length(); i++) {
                JSONObject data = null;
                try {
                    data = (JSONObject) downList.get(i);
                    File f = new File(data.getString("filePath"));
                    JSONObject jo = new JSONObject(data.getString("data"));

                    // A row is dropped when its folder is gone, or when its file is gone and it
                    // was not still waiting (a waiting entry may have no file yet).
                    File fParents = f.getParentFile();
                    if(!fParents.exists())
                        MyApplication.getInstance().GetDB().DeleteFileInfo(data.getString("filePath"));
                    else {
                        if(!f.exists() && jo.getInt("DownState") != DownInfo.DOWN_WAIT)
                            MyApplication.getInstance().GetDB().DeleteFileInfo(data.getString("filePath"));
                        else {
                            DownInfo di = new DownInfo();
                            di.setFileIdx(jo.getString("FileIdx"));
                            di.setDownloadUrl(jo.getString("DownloadUrl"));
                            di.setFileName(jo.getString("FileName"));
                            di.setFilePath(jo.getString("FilePath"));
                            di.setFileSize(jo.getLong("FileSize"));
                            di.setType(jo.getInt("Type"));
                            di.setState(jo.getInt("DownState"));
                            di.setExpireTime(jo.getLong("Expire"));

                            // Sizes the file from the JSON "FilePath", not from the row's
                            // "filePath".
                            File file = new File(di.filePath);
                            di.setFileSize_cur(file.length());

                            // The saved state is overridden by bytes on disk: with FileSize 1000,
                            // length 0 gives WAIT, 1000 gives DONE, and 400 gives STOP.
                            if (di.getFileSize_cur() == 0)
                                di.setState(DownInfo.DOWN_WAIT);
                            else if (di.getFileSize_cur() == di.getFileSize())
                                di.setState(DownInfo.DOWN_DONE);
                            else
                                di.setState(DownInfo.DOWN_STOP);

                            responseFileInfo(di);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed row is skipped, and the remaining rows still load.
                    e.printStackTrace();
                }
            }
            Loading(false);

            // Runs after the saved list is loaded, so the intent's entry is added after the
            // restored ones.
            if(getParam(getIntent())) {
                if (getSetting().readAutoStart()) {
                    startDownload();
                }
            }
        }
    }

    public void delDownInfo(DownInfo info){
        try {
            // Does nothing when unbound; a failed remote call is only logged.
            if (misBind)
                downloaderService.getServiceDownloader().del(info);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void alertLoadPush(int button){
        boolean use = false;

        // Any button but POSITIVE turns push off; the push-alert setting is cleared either way.
        if(button == OnAlertResult.POSITIVE) {
            use = true;
        }

        setting.writeUsePush(use);
        setting.writeUsePushAlert(false);
    }

    void alertEnd(int button){
        switch(button){
            // Ends at once if idle; otherwise it stops and waits for onDownloadInfoUpdate to see
            // DOWN_STOP while misFinishing is set.
            case OnAlertResult.NEUTRAL:
                misFinishing = true;
                if (isDownloading())
                    stop();
                else
                    end();
                break;
            case OnAlertResult.POSITIVE:
                // While downloading, the task goes to the background instead of ending.
                if (isDownloading())
                    moveTaskToBack(true);
                else
                    end();
                break;
            default:
                break;
        }
    }
    void end(){
        if (downloaderService != null) {
            try {
                // The service saves its list first, because the process is killed right after.
                downloaderService.getServiceDownloader().saveDownInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        finish();
        // Ends this app's process immediately after finish(), so nothing queued afterwards runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void showAlertDialog(int mode){
        mAlertMode = mode;

        // The message is indexed by mode in alert.ALERT_MSG and set after the dialog is shown.
        mAlertDlg.show();
        mAlertDlg.setMessage(alert.ALERT_MSG[mode]);
    }

    public void showAlert(int mode,String msg){
        mAlertMode = mode;

        alert.show(mAlertMode,msg);
    }

    public void showAlert(int mode){
        mAlertMode = mode;

        alert.show(mAlertMode);
    }

    public boolean isDownloading() {
        boolean isDownload = false;
        try {
            // Checks the connection object rather than misBind; returns false when unconnected or
            // when the remote call fails.
            if (downloaderService != null && downloaderService.getServiceDownloader() != null) {
                isDownload = downloaderService.getServiceDownloader().isDownloading();
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return isDownload;
    }

    public void onFragmentResult(int i) {
    }

    void startDownload() {
        if (misBind) {
            try {
                downloaderService.getServiceDownloader().startDownload();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    void down(DownInfo info) {
        try {
            if (misBind)
                downloaderService.getServiceDownloader().down(info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void stop() {
        try {
            if (misBind)
                downloaderService.getServiceDownloader().stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void waitService() {
        try {
            if (misBind) {
                while (downloaderService.getServiceDownloader().isBroadcasting());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void add(DownInfo info) {
        try {
            if (misBind)
                downloaderService.getServiceDownloader().add(info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void getDownInfo(DownInfo downInfo) {
        try {
            if (misBind) {
                IDownloader downloader = downloaderService.getServiceDownloader();

                // The fragment is refreshed only when the service holds at least one entry.
                if (downloader.getDownInfoCount() != 0) {
                    ((FragmentDownload) mFragmentDownload).setDownInfo(downInfo, isDownloading());
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String makeDownFilePath(String strFileName) {
        Memory mem = new Memory(this);
        String strPath = mem.getMoviePath(setting.readUseSDCard());

        // E.g. "a.mp4" becomes "<movie path>/a.mp4", where the movie path depends on the SD-card
        // setting.
        return strPath + "/" + strFileName;
    }

    private boolean getParam(Intent i){
        boolean result = false;

        // Returns true whenever the extra exists, even for a duplicate or malformed entry, so
        // callers may auto-start. Returns false only with no extra.
        if(i.hasExtra("downInfo")) {
            String strData = i.getStringExtra("downInfo");
            try {
                JSONObject jData = new JSONObject(strData);

                DownInfo downInfo = new DownInfo();
                downInfo.setDownloadUrl(jData.getString("DownloadUrl"));
                // Entries from an intent are always HTTP, and their local path comes from the file
                // name alone.
                downInfo.setType(DownInfo.TYPE_HTTP);
                downInfo.setFileSize(jData.getLong("FileSize"));
                downInfo.setFileIdx(jData.getString("FileIdx"));
                downInfo.setFileName(jData.getString("FileName"));
                downInfo.setFilePath(makeDownFilePath(downInfo.getFileName()));
                downInfo.setExpireTime(jData.getLong("Expire"));

                boolean isFileInfo = MyApplication.getInstance().GetDB().IsFileInfo(downInfo.getFilePath());
                // An entry whose path is already in the database shows an alert and is not added
                // again.
                if(isFileInfo){
                    getAlert().show(Alert.MODE_DEFAULT, "이미 등록되어 있는 파일입니다.");
                    return true;
                }
                add(downInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = true;
        }
        return result;
    }

    void close() {
        boolean bIsDownload = false;
        String strEndMsg = "";
        boolean bIsWifi = WifiStatus.IsWIFI(getApplicationContext());

        try {
            if (misBind)
                bIsDownload = downloaderService.getServiceDownloader().isDownloading();
        }catch(RemoteException e) {
        }

        // The extra warning line is prepended only when downloading without Wi-Fi.
        if( !bIsWifi && bIsDownload) {
            strEndMsg = "다운로드중인 파일이 있습니다.\r\n\r\n";
        }

        strEndMsg += "밥파일 프로그램을 종료하시겠습니까";

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("밥파일");
        builder.setMessage(strEndMsg);
        builder.setIcon(R.mipmap.ic_launcher);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Wi-Fi is checked again at click time, since it may have changed while the dialog
                // was open.
                boolean bIsWifi = WifiStatus.IsWIFI(getApplicationContext());

                // On Wi-Fi with the keep-downloading setting, only the activities close and the
                // service is not stopped.
                if( bIsWifi && setting.readKeepDownEvenEnd() ) {
                    finishAffinity();
                }else{
                    if (misBind) {
                        try {
                            downloaderService.getServiceDownloader().stop();
                        } catch (RemoteException e) {
                        }
                    }

                    finishAffinity();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        // Not cancelable, so the user must pick OK or Cancel; Cancel just closes the dialog.
        builder.setCancelable(false);                // 뒤로가기 버튼 금지


        builder.create();
        builder.show();
    }

}

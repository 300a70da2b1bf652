/*
 * Hosts a Crosswalk XWalkView that shows the web app and keeps its own back stack in historyByJS,
 * because the view's native history is cleared after every page load. Page loads seen by the UI
 * client and requests from page scripts through the "android" interface add entries to the stack.
 * The back key, closeDialog and the handler commands remove entries through historyBack. Codes
 * passed to onMsgBoxResult are queued on HandlerEx, which calls the PROC_CMD_ methods on the main
 * thread. Those paths use the view and layouts that _init looks up, so _init must run first.
 */
package zenrolor.com.zenrolor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class MainActivity extends Activity implements MessageListener, JavascriptAction {

    /**
     * Sent as the "caller" extra whenever this activity starts DownloadActivity or
     * SettingActivity.
     */
    final static String mstrTag = define.ActivityInfo.MainActivity.name();

    XWalkView xwv_main = null;
    /**
     * historyBack removes entries from the end of this stack. The last entry is the current page,
     * or a javascript: entry queued by openDialog.
     */
    LinkedList<HistoryInfo> historyByJS = new LinkedList<HistoryInfo>();
    LinkedList<HistoryInfo> historyByWV = new LinkedList<HistoryInfo>();

    ProgressBar progressBar = null;
    LinearLayout mWebViewContainer;
    LinearLayout mBottomMenuLayer;

    Setting setting = null;
    WebViewScript mJsScriptObj = null;
    Handler mhShowBottomMenu = new Handler();
    long mCurTime = 0;
    /**
     * Set before a back navigation so that onPageLoadStopped does not record the page it reloads
     * again; cleared again once that load stops.
     */
    boolean mIsBack = false;
    /**
     * True when the activity was started with a non-empty "url" extra; isCurBackPage then reports
     * mIsCurBackPage instead of mIsBack.
     */
    boolean mIsSubView = false;
    boolean mIsCurBackPage = false;
    boolean mIsClearHistory = false;
    boolean mIsAlivePopup = false;
    boolean mIsLoadStart = false;
    /**
     * Set by openDialog so that the next completed page load is not added to the stack.
     */
    boolean mIsOpenDialog = false;

    String mstrCurURL = "";

    /**
     * Messages from onMsgBoxResult are queued here and handled on the main thread.
     */
    final HandlerEx mHandler = new HandlerEx(this);

    /*------- getter / setter -------*/
    public Setting getSetting(){ return setting; }

    public boolean isPushedBackKey(){ return mIsBack; }
    public void resetBackKey(){ mIsBack = false; }

    public boolean isCurBackPage(){ return mIsSubView ? mIsCurBackPage: mIsBack; }
    public void resetBackPage(){ mIsCurBackPage = false; }

    public boolean isAlivePopup(){ return mIsAlivePopup; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        super.onCreate(savedInstanceState);
        if(define.CHK_SHOW_INTRO)
        {
            setContentView(R.layout.activity_intro);
        }
        else
        {
            setContentView(R.layout.activity_main);
        }

        // With the intro on, the intro layout stays for 2000 ms before the main layout is set and
        // _init runs; otherwise _init runs at once.
        if(define.CHK_SHOW_INTRO)
        {
            Handler introhandler = new Handler();
            introhandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setContentView(R.layout.activity_main);
                    _init();
                }
            }, 2000);
        }
        else
        {
            _init();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void _init(){
        // CHK_SHOW_INTRO is a static flag shared across the process, so clearing it sends any
        // later onCreate straight to the main layout.
        define.CHK_SHOW_INTRO = false;

        progressBar = findViewById(R.id.prog_main_webbar);

        XWalkPreferences.setValue("javascript-can-open-window", true);
        XWalkPreferences.setValue("enable-javascript", true);

        xwv_main = new XWalkView(this);

        mWebViewContainer = findViewById(R.id.xwv_main_container);
        mWebViewContainer.addView(xwv_main);

        mBottomMenuLayer = findViewById(R.id.ll_main_menu);

        MyXWalkUIClient uiClient = new MyXWalkUIClient(xwv_main);
        xwv_main.setUIClient(uiClient);

        // XWalkView에 대한 기본적인 WebView 설정 지정
        XWalkResourceClient resourceClient = new MyXWalkResourceClient(xwv_main);
        xwv_main.setResourceClient(resourceClient);

        mJsScriptObj = new WebViewScript(this);
        // Page scripts reach WebViewScript as the global "android" object; WebViewScript is given
        // this activity, which implements JavascriptAction.
        xwv_main.addJavascriptInterface(mJsScriptObj, "android");

        xwv_main.clearCache(true);

        // A non-empty "url" extra opens that page and marks a sub view; a missing or empty extra
        // loads HOME_URL_APP.
        String url = getIntent().getStringExtra("url");
        if(url != null && !url.isEmpty()){
            xwv_main.loadUrl(url);
            mIsSubView = true;
        }
        else
        {
            xwv_main.loadUrl(define.HOME_URL_APP);
        }

        setting = new Setting(this);
        // Defaults are written only while readDefaultValue reports true; writing false afterwards
        // keeps later launches from resetting the user's settings.
        if(setting.readDefaultValue())
        {
            setting.SetDefault();
            setting.writeDefaultValue(false);
        }
        Memory memory = new Memory(this);
        memory.mkFolder(define.SITE_NAME);

        // 3초 후에 하단메뉴가 사라지도록 함
        mhShowBottomMenu.postDelayed(hideBottomMenu, 3000);

        setBottomMenuUI();
    }

    @Override
    public void onDestroy() {
        // The view is null if the activity is destroyed during the 2000 ms intro delay, before
        // _init has run.
        if (xwv_main != null) {
            xwv_main.removeAllViews();
            xwv_main.destroyDrawingCache();
            xwv_main.clearCache(true);
            xwv_main.getNavigationHistory().clear();
            xwv_main.onDestroy();
            xwv_main = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
    }

    ///////////////////////////////////////////////////
    // MessageBox Delegator 처리부분
    ///////////////////////////////////////////////////
    @Override
    public void onMsgBoxResult(int nCode, Object... objArr)
    {
        // Only the first extra argument is used, and it must be a JSONObject. A null array leaves
        // obj null. The code travels in arg1, and HandlerEx switches on it.
        JSONObject data = null;
        Message msg = mHandler.obtainMessage();
        if(objArr != null) data = (JSONObject)objArr[0];
        msg.arg1    = nCode;
        msg.obj     = data;
        mHandler.sendMessage(msg);
    }

    ///////////////////////////////////////////////////
    // JavascriptAction 처리부분
    ///////////////////////////////////////////////////
    @Override
    public boolean isBackPage(){
        return isCurBackPage();
    }

    /**
     * Skips a URL equal to the last entry. For example, with stack [A], adding A leaves [A], and
     * adding B gives [A, B]. The javaScript flag marks entries that historyBack loads and discards
     * instead of treating them as pages.
     */
    @Override
    public void addHistory(String url, boolean javaScript){
        if(historyByJS.size() > 0 && historyByJS.getLast().equals(url)){
            return;
        }
        else if(historyByJS.size() > 0){
            // 마지막 주소와 같을 경우에는 추가하지 않음
            if(url.compareTo(historyByJS.getLast().getUrl()) == 0) return;
        }

        Log.i("app", "history add : " + url);
        historyByJS.add(new HistoryInfo(url, javaScript));
    }

    @Override
    public void logout(){

    }

    @Override
    public void reportDeviceInfo(){

    }

    @Override
    public void reportDeviceInfo(String reportServer,String reportUrl){

    }

    @Override
    public void startDeviceInfo(String reportServer, String reportUrl){
        if(!reportServer.isEmpty()){
            if(reportUrl.isEmpty()){

            }else{

            }
        }
    }


    @Override
    public void openDialog(){

        // Queues a javascript: entry so that the next back runs app_clicked_back() in the page
        // instead of leaving it.
        addHistory("javascript:app_clicked_back()", true);
        mIsOpenDialog = true;
    }

    @Override
    public void closeDialog(){
        // Setting mIsBack first stops onPageLoadStopped from adding back the page that historyBack
        // loads.
        mIsBack = true;
        historyBack(true);
    }

    @Override
    public void setMain(){
        // Resets the stack to the single HOME_URL entry. A later back then finds nothing to
        // remove, historyBack returns false, and onKeyDown shows the exit dialog.
        clearHistory();
        addHistory(define.HOME_URL, false);
    }

    @Override
    public void downScroll(){

    }

    @Override
    public void downloadFile(String strDownInfo) {

        Intent intent = new Intent(this, DownloadActivity.class);
        // REORDER_TO_FRONT brings an existing DownloadActivity to the front instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("caller", mstrTag);
        intent.putExtra("downInfo", strDownInfo);
        startActivity(intent);
    }

    ///////////////////////////////////////////////////
    // ActivityManager 처리부분
    ///////////////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean retval = true;
        // Returning true consumes the back key, so the activity never finishes by the default
        // path. It either goes back in historyByJS or asks through close().
        if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            mIsBack = true;
            if(!historyBack(true)){
                mIsBack = false;

                close();
            }
        }
        else
        {
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }

    /**
     * A trailing javaScript entry is removed and its URL loaded, for example [A, B, js:X] becomes
     * [A, B]. Otherwise, with two or more entries, the last is dropped and the new last is loaded
     * but kept as the current page, so [A, B] becomes [A] and loads A. A single page entry returns
     * false.
     */
    public boolean historyBack(boolean isWebHistory){

        boolean bSuccessBack = false;

        if(historyByJS.size() > 0 && historyByJS.getLast().isJavaScript()){
            HistoryInfo hInfo = historyByJS.removeLast();
            xwv_main.loadUrl(hInfo.getUrl());
            bSuccessBack = true;
        }else if(historyByJS.size() > 1){

            historyByJS.removeLast();
            String strURL = historyByJS.getLast().getUrl();
            xwv_main.loadUrl(strURL);
            bSuccessBack = true;
        }

        return bSuccessBack;
    }

    /**
     * Shows a confirmation dialog before exiting. A download warning is added first only when not
     * on Wi-Fi and the download service reports an active download. A RemoteException counts as
     * not downloading.
     */
    void close()
    {
        boolean bIsDownload = false;
        String strEndMsg = "";

        // Wifi가 아니고 다운로드 중일 경우 다운로드 메세지를 표시
        boolean bIsWifi = WifiStatus.IsWIFI(getApplicationContext());
        try {
            if(DownloadActivity.downloaderService != null)
               bIsDownload = DownloadActivity.downloaderService.getServiceDownloader().isDownloading();
        } catch (RemoteException e) {

        }

        if(!bIsWifi && bIsDownload)
            strEndMsg = "다운로드중인 파일이 있습니다.\r\n\r\n";

        strEndMsg += "밥파일 프로그램을 종료하시겠습니까";

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("밥파일");
        builder.setMessage(strEndMsg);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton(android.R.string.ok
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // 다운로드중 종료해도 다운로드 계속 해야 하는 지
                        boolean bIsWifi = WifiStatus.IsWIFI(getApplicationContext());
                        // On Wi-Fi with the keep-downloading setting on, the app exits and the
                        // download is left running. In every other case the downloader is stopped
                        // before finishAffinity.
                        if(bIsWifi && setting.readKeepDownEvenEnd()){
                            finishAffinity();
                        }else{
                            if(DownloadActivity.downloaderService != null) {
                                try {
                                    DownloadActivity.downloaderService.getServiceDownloader().stop();
                                } catch (RemoteException e) {
                                }
                            }
                            finishAffinity();
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel, null);

        // The dialog cannot be dismissed by back or an outside touch, so only OK or Cancel close
        // it.
        builder.setCancelable(false);

        builder.create();
        // AlertDialog를 보여준다.
        builder.show();
    }

    ///////////////////////////////////////////////////
    // 인터페이스 처리부분
    ///////////////////////////////////////////////////
    class MyXWalkResourceClient extends XWalkResourceClient {
        MyXWalkResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            // 페이지 이동
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onProgressChanged(XWalkView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Shows the view's load progress on the bar.
            progressBar.setProgress(newProgress);
        }
    }

    class MyXWalkUIClient extends XWalkUIClient {

        MyXWalkUIClient(XWalkView view) {
            super(view);
        }

        /**
         * Sends CMD_HISTORY_BACK with an empty JSON object through onMsgBoxResult, so the back
         * step runs via HandlerEx and PROC_CMD_HISTORY_BACK.
         */
        public void SendMessageBack() {
            JSONObject p = new JSONObject();
            MessageListener dlgResult = MainActivity.this;
            if (dlgResult != null) {
                dlgResult.onMsgBoxResult(define.CMD_HISTORY_BACK, p);
            }
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);

            // The bar shows while a page loads and is hidden again in onPageLoadStopped.
            progressBar.setVisibility(View.VISIBLE);
            mIsClearHistory = false;
            mIsLoadStart = true;
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);


            progressBar.setVisibility(View.GONE);

            // Native history is cleared after every load, so historyByJS alone decides where back
            // goes. Example: from A, opening B gives [A, B]. Back sets mIsBack and loads A, and
            // this callback clears the flag without adding A, leaving [A].
            xwv_main.getNavigationHistory().clear();

            if (mIsBack) //back button
            {

                mIsBack = false;
            } else {
                mstrCurURL = url;


                // The load after openDialog is skipped once. The flag is cleared so that later
                // loads are recorded again.
                if (mIsOpenDialog) {
                    mIsOpenDialog = false;
                } else {
                    addHistory(url, false);
                }
            }
        }

        @Override
        public boolean onJsAlert(XWalkView view, String url, String message,
                                 XWalkJavascriptResult result) {
            super.onJsAlert(view, url, message, result);
            // Returning true after the default handling reports the alert as handled.
            return true;
        }

    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it alive. Codes
     * that match no case are ignored.
     */
    class HandlerEx extends Handler {
        private final WeakReference<MainActivity> mTarget;

        HandlerEx(MainActivity target) {
            mTarget = new WeakReference<MainActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            int nCmd    = msg.arg1;
            JSONObject data = (JSONObject)msg.obj;

            MainActivity target = mTarget.get();
            switch(nCmd)
            {
                case define.CMD_ACTION_BACK_BUTTON:
                    target.PROC_CMD_ACTION_BACK_BUTTON(data);
                    break;
                case define.CMD_HISTORY_BACK:
                    target.PROC_CMD_HISTORY_BACK(data);
                    break;
                case define.CMD_CLOSE_POPUP:
                    target.PROC_CMD_CLOSE_POPUP(data);
                    break;
                case define.CMD_SCROLL_DOWN:
                    target.PROC_CMD_SCROLL_DOWN(data);
                    break;
            }
        }
    }

    ///////////////////////////////////////////////////
    // UI 조작 처리부분
    ///////////////////////////////////////////////////
    private void clearHistory(){
        historyByJS.clear();
    }

    /**
     * Marks the view tab as selected and resets the download, setting and close tabs. The view
     * tab's colour has alpha 00 in AARRGGBB, so it is transparent.
     */
    private void setBottomMenuUI(){
        findViewById(R.id.iv_main_view).setBackgroundResource(R.mipmap.menu_01_on);
        findViewById(R.id.iv_main_down).setBackgroundResource(R.mipmap.menu_02);
        findViewById(R.id.iv_main_setting).setBackgroundResource(R.mipmap.menu_03);
        findViewById(R.id.iv_main_close).setBackgroundResource(R.mipmap.menu_04);

        findViewById(R.id.ll_main_view).setBackgroundColor(Color.parseColor("#003a98d9"));
        findViewById(R.id.ll_main_down).setBackgroundColor(Color.parseColor("#ffffff"));
        findViewById(R.id.ll_main_setting).setBackgroundColor(Color.parseColor("#ffffff"));
        findViewById(R.id.ll_main_close).setBackgroundColor(Color.parseColor("#ffffff"));

    }

    private void ShowBottomMenu(){
        // Acts only while the menu is hidden, so repeated calls do not queue extra hide timers;
        // each show schedules a hide after 3000 ms.
        if(!mBottomMenuLayer.isShown()){
            mBottomMenuLayer.setVisibility(View.VISIBLE);

            mhShowBottomMenu.postDelayed(hideBottomMenu, 3000);
        }
    }

    private Runnable hideBottomMenu = new Runnable() {
        @Override
        public void run() {
            HideBottomMenu();
        }
    };

    private void HideBottomMenu(){
        mBottomMenuLayer.setVisibility(View.GONE);
    }

    /**
     * Handles bottom menu taps by view id. Download and setting open their activities with
     * REORDER_TO_FRONT, and close shows the exit dialog. The intent variable declared in the first
     * case is reused in the second.
     */
    public void OnClickBtn(View v){
        switch (v.getId())
        {
            case R.id.ll_main_down:
                Intent intent = new Intent(this, DownloadActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("caller", mstrTag);
                startActivity(intent);
                break;

            case R.id.ll_main_setting:
                intent = new Intent(this, SettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("caller", mstrTag);
                startActivity(intent);
                break;
            case R.id.ll_main_close:
                close();
                break;
        }
    }

    ///////////////////////////////////////////////////
    // 비즈니스 로직 처리부분
    ///////////////////////////////////////////////////
    public OnSwipeTouchListener mTouchListener = new OnSwipeTouchListener() {
        @Override
        public boolean onTouch() {
            return true;
        }

        @Override
        public boolean onSwipeTop() {

            return true;
        }
        @Override
        public boolean onSwipeRight() {

            return true;
        }
        @Override
        public boolean onSwipeLeft() {

            return true;
        }
        @Override
        public boolean onSwipeBottom() {
            ShowBottomMenu();
            return true;
        }

    };

    /**
     * Shows the bottom menu in response to CMD_SCROLL_DOWN.
     */
    public void PROC_CMD_SCROLL_DOWN(JSONObject data)
    {
        ShowBottomMenu();
    }

    public void PROC_CMD_CLOSE_POPUP(JSONObject data)
    {
        closeDialog();
    }

    /**
     * Clears mIsBack first so the page reached by historyBack(false) is recorded. Returning to an
     * entry that is already last is skipped by the duplicate check in addHistory. An open side
     * menu is closed first; otherwise the main page shows the exit dialog, and any other page goes
     * back. Values are matched to "TRUE" exactly, case-sensitively. A missing key throws
     * JSONException, which is logged and nothing else happens; is_main is read first, so a missing
     * is_main blocks even the menu case.
     */
    public void PROC_CMD_ACTION_BACK_BUTTON(JSONObject data)
    {
        resetBackKey();

        try {
            String isMain = data.getString("is_main");

            if(data.getString("is_open_menu").equals("TRUE")){
                xwv_main.loadUrl("javascript:sideMenuOff()");
            }else if(isMain.equals("TRUE")){
                close();
            }else{
                historyBack(false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears mIsBack before going back, so the page that gets loaded is recorded again, and a
     * duplicate is skipped.
     */
    public void PROC_CMD_HISTORY_BACK(JSONObject data)
    {
        resetBackKey();
        historyBack(true);
    }
}

/*
 * Robolectric tests for MainActivity, launched with the package's launch intent. Before each test
 * the intro flag is set and the static downloader connection is cleared, because both are static
 * and shared across tests. afterIntro idles past the intro and takes the page's "android"
 * JavaScript interface, which the tests call directly as the page would. back sends a back key,
 * and lastUrl reads what the WebView last loaded. downloading() makes the service report an active
 * download, so the quit dialog can be tested on and off wifi.
 */
package zenrolor.com.zenrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    WebViewScript script;

    @Before
    public void start() {
        define.CHK_SHOW_INTRO = true;
        DownloadActivity.downloaderService = null;
        Intent launch = TestHost.app().getPackageManager().getLaunchIntentForPackage(TestHost.app().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    WebView web() {
        // The WebView is the first child of the xwv_main container, not xwv_main itself.
        return (WebView) activity.xwv_main.getChildAt(0);
    }

    void afterIntro() {
        TestHost.idle(2000);
        // Robolectric's WebView shadow keeps the objects given to addJavascriptInterface by name;
        // the cast fails if the object under this name is not a WebViewScript.
        script = (WebViewScript) shadowOf(web()).getJavascriptInterface("android");
    }

    void back() {
        // onKeyDown is called directly, so only the activity's own back handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.idle(0);
    }

    String lastUrl() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    @Test
    public void startShowsIntroThenLoadsHomeAndWritesDefaults() {
        // While the intro shows, the layout with the progress bar is not in place yet.
        assertNull(activity.findViewById(R.id.prog_main_webbar));
        afterIntro();

        assertEquals("http://m.filesite.example", lastUrl());
        assertEquals(100, activity.progressBar.getProgress());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "zenrolor").isDirectory());
        Setting setting = new Setting(activity);
        // The first start writes these defaults: push, auto-start and keep-downloading are true,
        // and the default-value flag is false. It also creates the app folder on external storage.
        assertTrue(setting.readUsePush() && setting.readAutoStart() && setting.readKeepDownEvenEnd());
        assertFalse(setting.readDefaultValue());

        View menu = activity.findViewById(R.id.ll_main_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The bottom menu hides itself after a further 3000 ms of idling.
        TestHost.idle(3000);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void pageScriptCallsReachTheApp() {
        afterIntro();

        script.downloadFile("{\"FileIdx\":\"7\"}");
        Intent down = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), down.getComponent().getClassName());
        assertEquals("{\"FileIdx\":\"7\"}", down.getStringExtra("downInfo"));
        assertEquals("MainActivity", down.getStringExtra("caller"));

        // The second argument is compared as the string "TRUE" or "FALSE": "FALSE" starts nothing,
        // and "TRUE" opens the URL with ACTION_VIEW.
        script.callPopup("http://other.example/", "FALSE");
        assertNull(shadowOf(activity).getNextStartedActivity());
        script.callPopup("http://other.example/", "TRUE");
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, popup.getAction());
        assertEquals("http://other.example/", popup.getDataString());

        script.callStreaming("http://media.example/v.mp4");
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());

        // Once the menu has hidden, a downScroll call from the page shows it again.
        TestHost.idle(3000);
        script.downScroll();
        TestHost.idle(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main_menu).getVisibility());
    }

    @Test
    public void backWalksThePageHistoryThenAsksToQuit() {
        afterIntro();
        activity.xwv_main.loadUrl("http://m.filesite.example/list");
        // The script URL pushed by the page is loaded first. The next back goes to the home page
        // rather than the list page, and only when nothing is left does back ask to quit.
        script.addHistory("javascript:closeLayer()");
        back();
        assertEquals("javascript:closeLayer()", lastUrl());
        back();
        assertEquals("http://m.filesite.example", lastUrl());
        assertNull(TestHost.dialogMessage());

        back();
        assertEquals("밥파일 프로그램을 종료하시겠습니까", TestHost.dialogMessage());
    }

    @Test
    public void setMainStartsTheHistoryAfresh() {
        afterIntro();
        activity.xwv_main.loadUrl("http://m.filesite.example/list");
        activity.xwv_main.loadUrl("http://m.filesite.example/view");
        // setMain clears the back history, so the two pages loaded before it give no back steps.
        script.setMain();

        back();
        assertEquals("밥파일 프로그램을 종료하시겠습니까", TestHost.dialogMessage());
    }

    @Test
    public void currentStateClosesTheMenuAsksToQuitOrGoesBack() {
        afterIntro();
        activity.xwv_main.loadUrl("http://m.filesite.example/list");

        // Read by position: a "TRUE" second argument closes the side menu, two "FALSE" values go
        // back home, and a "TRUE" first argument asks to quit.
        script.getCurrentState("FALSE", "TRUE");
        TestHost.idle(0);
        assertEquals("javascript:sideMenuOff()", lastUrl());

        script.getCurrentState("FALSE", "FALSE");
        TestHost.idle(0);
        assertEquals("http://m.filesite.example", lastUrl());
        assertNull(TestHost.dialogMessage());

        script.getCurrentState("TRUE", "FALSE");
        TestHost.idle(0);
        assertEquals("밥파일 프로그램을 종료하시겠습니까", TestHost.dialogMessage());
    }

    @Test
    public void closeDialogGoesBackOverTheDialogEntry() {
        afterIntro();
        script.openDialog();
        script.closeDialog();
        TestHost.idle(0);
        // closeDialog runs the page's back handler and leaves one entry in historyByJS.
        assertEquals("javascript:app_clicked_back()", lastUrl());
        assertEquals(1, activity.historyByJS.size());
    }

    ServiceDownloader downloading() {
        ServiceDownloader service = TestHost.bindDownloader();
        // The static connection gets the service's own binder, so MainActivity sees this service;
        // setting downloading marks a transfer as running without any network.
        DownloadActivity.downloaderService = new ServiceConnectionDownloader(null);
        DownloadActivity.downloaderService.onServiceConnected(new ComponentName(activity, ServiceDownloader.class),
                service.onBind(new Intent(activity, ServiceDownloader.class)));
        service.downloading = true;
        return service;
    }

    @Test
    public void quitOffWifiWarnsAndStopsTheDownloads() {
        afterIntro();
        TestHost.wifi(false);
        ServiceDownloader service = downloading();

        back();
        // Off wifi, the quit question starts with the download warning, and confirming stops the
        // downloads before the activity finishes.
        assertEquals("다운로드중인 파일이 있습니다.\r\n\r\n밥파일 프로그램을 종료하시겠습니까", TestHost.dialogMessage());
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(service.downloading);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitOnWifiKeepsDownloadingWhenSetAndCancelStays() {
        afterIntro();
        TestHost.wifi(true);
        ServiceDownloader service = downloading();

        back();
        assertEquals("밥파일 프로그램을 종료하시겠습니까", TestHost.dialogMessage());
        // Cancel keeps the activity open. The close item asks again, and confirming on wifi
        // finishes the activity while downloading stays true.
        TestHost.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.ll_main_close).performClick();
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(service.downloading);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomMenuOpensDownloadAndSettings() {
        afterIntro();
        // Both menu items start their screen with "MainActivity" as the caller extra.
        activity.findViewById(R.id.ll_main_down).performClick();
        Intent down = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), down.getComponent().getClassName());
        assertEquals("MainActivity", down.getStringExtra("caller"));

        activity.findViewById(R.id.ll_main_setting).performClick();
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals("MainActivity", setting.getStringExtra("caller"));
    }
}

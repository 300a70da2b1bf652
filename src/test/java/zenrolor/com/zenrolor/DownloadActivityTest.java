/*
 * Robolectric tests of the download screen that drive a real ServiceDownloader, which TestHost
 * binds in setUp before any activity opens. Each test sets up its state through saved (database
 * rows), onDisk (partial or whole files in the internal site folder) or a downInfo extra passed to
 * open or newIntent. It then idles the main looper and checks the adapter rows, the service's
 * downInfos, the database, the files on disk, and any dialogs and toasts. Downloads come from a
 * local HttpServer, built by url, that serves the 4000 seeded bytes; tearDown stops the service
 * and waits for its download before shutting the server down.
 */
package zenrolor.com.zenrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    ServiceDownloader service;
    ActivityController<DownloadActivity> controller;
    DownloadActivity activity;
    HttpServer server;
    /**
     * The server's handler thread fills this list while the test thread reads it, hence the
     * synchronized wrapper; the resume tests compare its entries with the expected Range values.
     */
    List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /**
     * 4000 bytes is also the FileSize of every saved row, so 2000 bytes on disk is exactly 50%.
     */
    byte[] content = new byte[4000];
    String dir;

    @Before
    public void setUp() {
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(content);
        TestHost.wifi(true);
        TestHost.freshFileProvider();
        service = TestHost.bindDownloader();
        // getMoviePath(false) creates and returns the internal site folder that holds every test
        // path.
        dir = new Memory(TestHost.app()).getMoviePath(false);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the service, then waits for downProc so that no download thread is still running
        // when the server shuts down.
        service._stop();
        if (service.downProc != null)
            service.downProc.get();
        if (server != null)
            server.stop(0);
    }

    void open(String downInfo) {
        // Only the first intent carries the caller extra; the later ones from newIntent carry only
        // downInfo.
        Intent intent = new Intent(TestHost.app(), DownloadActivity.class).putExtra("caller", "MainActivity");
        if (downInfo != null)
            intent.putExtra("downInfo", downInfo);
        controller = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        activity = controller.get();
        // Runs 600 ms of queued main-looper work so that what the activity posts at startup has
        // run before the test asserts.
        TestHost.idle(600);
    }

    void newIntent(String downInfo) {
        // Delivers a further file to the running activity through onNewIntent.
        controller.newIntent(new Intent(TestHost.app(), DownloadActivity.class).putExtra("downInfo", downInfo));
        TestHost.idle(200);
    }

    String url(int pauseMillis) throws Exception {
        server = TestHost.serve(content, ranges, pauseMillis);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    String path(String name) {
        return dir + "/" + name;
    }

    void onDisk(String name, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path(name))) {
            out.write(content, 0, bytes);
        }
    }

    void saved(String idx, String filePath, int state, String url) throws Exception {
        // One stored row as JSON, keyed by file path. FileSize is content.length, and the length
        // of the file on disk is measured against it for progress.
        JSONObject row = new JSONObject().put("FileIdx", idx).put("FileName", new File(filePath).getName())
                .put("FilePath", filePath).put("FileSize", content.length).put("DownloadUrl", url)
                .put("Type", DownInfo.TYPE_HTTP).put("DownState", state).put("Expire", TestHost.future());
        MyApplication.getInstance().GetDB().InsertFileInfo(filePath, row.toString());
    }

    FragmentDownload fragment() {
        return (FragmentDownload) activity.mFragmentDownload;
    }

    int position(String idx) {
        for (int i = 0; i < fragment().adapter.getCount(); i++)
            if (((DownInfo) fragment().adapter.getItem(i)).getFileIdx().equals(idx))
                return i;
        // Returns -1 when no row has that index; tests use this to prove that a row was removed.
        return -1;
    }

    DownInfo item(String idx) {
        return (DownInfo) fragment().adapter.getItem(position(idx));
    }

    View row(String idx) {
        ListView list = activity.findViewById(R.id.lv_download);
        // Builds a fresh row view from the adapter instead of reading the ListView's children, so
        // it reflects the item's current state even when the list isn't laid out.
        return fragment().adapter.getView(position(idx), null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int icon(View row) {
        // Tells which mipmap the row button shows, from the resource id the drawable was created
        // from.
        return shadowOf(((ImageView) row.findViewById(R.id.bt_down)).getDrawable()).getCreatedFromResId();
    }

    void tap(String idx) {
        row(idx).findViewById(R.id.bt_down).performClick();
        TestHost.idle(200);
    }

    void waitState(String idx, int state) throws Exception {
        // Checks the position first because the row may not be in the adapter yet.
        TestHost.idleUntil(() -> position(idx) >= 0 && item(idx).getState() == state);
    }

    @Test
    public void restoresSavedRowsWithTheirStates() throws Exception {
        // Rows 1 (in a missing folder) and 5 (marked done, with no file) are dropped. Row 2 waits,
        // row 3 is stopped at 2000 of 4000 bytes and row 4 is done with its file, so three rows
        // remain.
        saved("1", dir + "/gone/a.mp4", 0, "");
        saved("2", path("b.mp4"), 0, "");
        onDisk("c.mp4", 2000);
        saved("3", path("c.mp4"), 3, "");
        onDisk("d.smi", 4000);
        saved("4", path("d.smi"), 2, "");
        saved("5", path("e.mp4"), 2, "");
        open(null);

        assertEquals(3, fragment().adapter.getCount());
        assertEquals(3, service.downInfos.size());
        assertFalse(MyApplication.getInstance().GetDB().IsFileInfo(dir + "/gone/a.mp4"));
        assertFalse(MyApplication.getInstance().GetDB().IsFileInfo(path("e.mp4")));

        View stopped = row("3");
        assertEquals("c.mp4", text(stopped, R.id.tv_file_name));
        // 2000/1024 is 1.953 and 4000/1024 is 3.906, shown to two decimals.
        assertEquals("1.95KB/3.91KB", text(stopped, R.id.tv_size));
        assertEquals("다운로드 중지(50%)", text(stopped, R.id.tv_down_state));
        assertEquals(50, ((ProgressBar) stopped.findViewById(R.id.pb_down)).getProgress());
        assertEquals(R.mipmap.ico_down, icon(stopped));
        assertEquals(View.GONE, stopped.findViewById(R.id.iv_down_row_icon).getVisibility());

        View done = row("4");
        assertEquals("다운로드 완료", text(done, R.id.tv_down_state));
        assertEquals(R.mipmap.ico_play, icon(done));
        assertEquals(View.VISIBLE, done.findViewById(R.id.iv_down_row_icon).getVisibility());
        assertEquals("다운로드 대기", text(row("2"), R.id.tv_down_state));

        // The summary counts one finished file among the three rows; while rows are present, the
        // empty-list view stays hidden.
        assertEquals("3개의 파일 중 1 다운로드 완료", text(activity.findViewById(android.R.id.content), R.id.download_tv_info));
        assertEquals(View.GONE, activity.findViewById(R.id.download_ll_back).getVisibility());
    }

    @Test
    public void queuesFilesFromThePageAndKeepsThemAfterReopening() throws Exception {
        // The row is queued in the wait state and its path is stored in the database at once.
        open(TestHost.downInfo("http://127.0.0.1:1/a", 4000, "11", "a.mp4", TestHost.future()));
        assertEquals("다운로드 대기", text(row("11"), R.id.tv_down_state));
        assertTrue(MyApplication.getInstance().GetDB().IsFileInfo(path("a.mp4")));

        newIntent(TestHost.downInfo("http://127.0.0.1:1/b", 4000, "12", "b.mp4", TestHost.future()));
        assertEquals(2, fragment().adapter.getCount());
        // A zero size must still give a 0% bar.
        newIntent(TestHost.downInfo("http://127.0.0.1:1/e", 0, "13", "e.mp4", TestHost.future()));
        assertEquals(0, ((ProgressBar) row("13").findViewById(R.id.pb_down)).getProgress());
        // Sending index 11 again must raise the already-registered dialog, and none of the queued
        // rows may be downloading.
        newIntent(TestHost.downInfo("http://127.0.0.1:1/a", 4000, "11", "a.mp4", TestHost.future()));
        assertEquals("이미 등록되어 있는 파일입니다.", TestHost.dialogMessage());
        assertFalse(service.downloading);

        ServiceConnectionDownloader connection = DownloadActivity.downloaderService;
        // Destroying the activity must unbind the static service connection it used.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(TestHost.app()).getUnboundServiceConnections().contains(connection));
        // A fresh binding and a new activity reload all three rows from the database, still in the
        // wait state.
        service = TestHost.bindDownloader();
        open(null);
        assertEquals(3, fragment().adapter.getCount());
        assertEquals(DownInfo.DOWN_WAIT, item("11").getState());
    }

    @Test
    public void httpDownloadResumesNotifiesAndStartsTheNext() throws Exception {
        // Auto start and the finish alarm are on. a.mp4 already has 1000 bytes, so its request
        // must resume at 1000 while b.mp4 starts at 0, and exactly one notification is expected at
        // the end.
        Setting setting = new Setting(TestHost.app());
        setting.writeAutoStart(true);
        setting.writeAlarmDownFinish(true);
        String url = url(300);
        onDisk("a.mp4", 1000);
        open(TestHost.downInfo(url, 4000, "21", "a.mp4", TestHost.future()));
        TestHost.idleUntil(() -> service.downloading);
        // Queued while a.mp4 is still downloading; the order of the Range values below shows that
        // it starts afterwards.
        newIntent(TestHost.downInfo(url, 4000, "22", "b.mp4", TestHost.future()));

        waitState("21", DownInfo.DOWN_DONE);
        waitState("22", DownInfo.DOWN_DONE);
        assertEquals(Arrays.asList("bytes=1000-", "bytes=0-"), ranges);
        assertTrue(Arrays.equals(content, Files.readAllBytes(new File(path("a.mp4")).toPath())));
        assertTrue(Arrays.equals(content, Files.readAllBytes(new File(path("b.mp4")).toPath())));
        View row = row("21");
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.pb_down)).getProgress());
        // The speed text is a rate per second, a bar and then an hh:mm:ss time.
        assertTrue(text(row, R.id.tv_speed).matches(".+/s \\| 00:00:\\d\\d"));
        JSONArray rows = MyApplication.getInstance().GetDB().GetDownFileList();
        // The stored row's DownState becomes 2, the done value that the restore test also uses.
        assertEquals(2, new JSONObject(rows.getJSONObject(0).getString("data")).getInt("DownState"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void expiredLinkNoSpaceAndNoWifiAlert() throws Exception {
        new Setting(TestHost.app()).writeAutoStart(true);
        // Expire 1000, unlike TestHost.future(), must be rejected as ended before anything is
        // stored.
        open(TestHost.downInfo("http://127.0.0.1:1/a", 4000, "31", "a.mp4", 1000));
        assertEquals("다운로드 기간이 종료되었습니다.", TestHost.dialogMessage());
        assertEquals(0, fragment().adapter.getCount());
        assertFalse(MyApplication.getInstance().GetDB().IsFileInfo(path("a.mp4")));

        // Half of Long.MAX_VALUE bytes exceeds any free space, so the row is added but fails at
        // once.
        newIntent(TestHost.downInfo("http://127.0.0.1:1/b", Long.MAX_VALUE / 2, "32", "b.mp4", TestHost.future()));
        assertEquals("저장공간이 부족", TestHost.dialogMessage());
        assertEquals(DownInfo.DOWN_FAIL, item("32").getState());

        // With Wi-Fi off even a live server address fails, and the failure alert shows
        // ALERT_MSG[7].
        TestHost.wifi(false);
        newIntent(TestHost.downInfo(url(0), 4000, "33", "c.mp4", TestHost.future()));
        waitState("33", DownInfo.DOWN_FAIL);
        TestHost.idleUntil(() -> activity.alert.ALERT_MSG[7].equals(TestHost.dialogMessage()));
        assertEquals("다운로드 실패", text(row("33"), R.id.tv_down_state));
    }

    @Test
    public void rowButtonStartsStopsResumesAndRetries() throws Exception {
        // url(1500) makes the server slow enough for the second tap to stop the transfer; the stop
        // must leave 2000 bytes, and the resume request must ask for bytes=2000-.
        String url = url(1500);
        saved("41", path("w.mp4"), 0, url);
        saved("42", path("f.mp4"), 0, url);
        open(null);

        tap("41");
        waitState("41", DownInfo.DOWN_ING);
        assertEquals(R.mipmap.ico_stop, icon(row("41")));
        tap("41");
        waitState("41", DownInfo.DOWN_STOP);
        assertEquals(2000, new File(path("w.mp4")).length());
        tap("41");
        waitState("41", DownInfo.DOWN_DONE);
        assertEquals("bytes=2000-", ranges.get(1));

        // Once Wi-Fi is back, the same button retries a failed row.
        TestHost.wifi(false);
        tap("42");
        waitState("42", DownInfo.DOWN_FAIL);
        TestHost.wifi(true);
        tap("42");
        waitState("42", DownInfo.DOWN_DONE);
    }

    @Test
    public void rowButtonOpensDoneFilesOrDropsMissingOnes() throws Exception {
        onDisk("d.mp4", 4000);
        saved("51", path("d.mp4"), 2, "");
        open(null);

        // With no app to open the file, the tap only shows a toast.
        tap("51");
        assertEquals("d.mp4을 확인할 수 있는 앱이 설치되지 않았습니다.", ShadowToast.getTextOfLatestToast());

        ComponentName player = new ComponentName("media.player", "media.player.Play");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType("video/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);
        tap("51");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://zenrolor.com.zenrolor.provider/download/zenrolor/d.mp4", view.getDataString());
        assertEquals("video/*", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the URI shows that the file provider serves the file.
        activity.getContentResolver().openInputStream(view.getData()).close();

        // Once the file is gone, the tap shows a warning and removes the row.
        new File(path("d.mp4")).delete();
        tap("51");
        assertEquals("파일이 존재하지 않습니다. 리스트에서 삭제됩니다.", TestHost.dialogMessage());
        assertEquals(-1, position("51"));
    }

    @Test
    public void editModeDeletesTheChosenRowsAfterTheDialog() throws Exception {
        onDisk("a.mp4", 1000);
        saved("61", path("a.mp4"), 3, "");
        onDisk("b.mp4", 1000);
        saved("62", path("b.mp4"), 3, "");
        open(null);
        TextView edit = activity.findViewById(R.id.actionbar_bt);
        assertEquals("편집", edit.getText().toString());

        // The action-bar button switches between edit and delete; cancel sets it back to edit.
        edit.performClick();
        TestHost.idle(100);
        assertEquals("삭제", edit.getText().toString());
        activity.findViewById(R.id.actionbar_bt_cancel).performClick();
        assertEquals("편집", edit.getText().toString());

        edit.performClick();
        TestHost.idle(100);
        ((ListView) activity.findViewById(R.id.lv_download)).setItemChecked(position("61"), true);
        edit.performClick();
        // Cancelling the confirm dialog keeps both rows.
        activity.mAlertDlg.findViewById(R.id.btnCancle).performClick();
        assertEquals(2, fragment().adapter.getCount());

        // Select-all, delete and confirm must remove every row from the adapter, the service, the
        // disk and the database, and show the empty view.
        activity.findViewById(R.id.download_cb_all).performClick();
        edit.performClick();
        assertEquals("선택한 항목을 삭제하시겠습니까?", text(activity.mAlertDlg.getWindow().getDecorView(), R.id.tv_message));
        activity.mAlertDlg.findViewById(R.id.btnOK).performClick();
        TestHost.idle(100);

        assertEquals(0, fragment().adapter.getCount());
        assertEquals(0, service.downInfos.size());
        assertFalse(new File(path("a.mp4")).exists() || new File(path("b.mp4")).exists());
        assertEquals(0, MyApplication.getInstance().GetDB().GetDownFileList().length());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_ll_back).getVisibility());
        assertEquals("편집", edit.getText().toString());
    }

    @Test
    public void endSavesTheUnfinishedQueue() throws Exception {
        saved("71", path("a.mp4"), 0, "");
        onDisk("b.mp4", 4000);
        saved("72", path("b.mp4"), 2, "");
        open(null);

        // end() writes download.dat with the unfinished rows only, so the done row 72 is left out,
        // then finishes the activity and kills the process.
        activity.end();
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(new File(dir, "download.dat").toPath()), "UTF-8"));
        assertEquals(1, saved.length());
        assertEquals("71", saved.getJSONObject(0).getString("FileIdx"));
        assertEquals(path("a.mp4"), saved.getJSONObject(0).getString("FilePath"));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void autoWorkStartsOnlyWaitingItemsNotMarkedForDeletion() throws Exception {
        saved("81", path("a.mp4"), 0, url(0));
        open(null);
        DownInfo info = item("81");

        // A row marked for deletion must not start, even though it is waiting.
        info.setDel(DownInfo.DEL_OK);
        new AsyncTaskAutoWork(activity).execute(info);
        TestHost.idle(300);
        assertFalse(service.downloading);

        // A slow callback holds the service's broadcast open on the main thread, as a progress
        // update would, while the task waits on its worker thread.
        info.setDel(DownInfo.DEL_NO);
        AtomicBoolean hold = new AtomicBoolean(true);
        service.callbacks.register(new IRemoteCallbackDownloader.Stub() {
            @Override
            public void updateDownInfo(DownInfo update) {
                if (hold.getAndSet(false)) {
                    new AsyncTaskAutoWork(activity).execute(info);
                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }

            @Override
            public void updateError(int error, String msg) {
            }
        });
        // Sets off the service broadcast that reaches the holding callback; the task started
        // inside that callback must still begin the download.
        service.onDownFileCallback(info, false);
        TestHost.idleUntil(() -> service.downloading);
        waitState("81", DownInfo.DOWN_DONE);
    }
}

/*
 * Robolectric tests of the settings screen, which check three things. Each check box is written to
 * Setting as soon as it is clicked and shown again on reopening. The storage spinner is locked to
 * internal storage until a removable external store is mounted. The bottom menu cells start the
 * download and main screens, passing a "caller" extra that the back key later uses. The static
 * helpers open, insertSDCard, started and colour are also used by StorageActivityTest, and
 * TestHost provides the application, looper time and dialogs.
 */
package zenrolor.com.zenrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The test clicks each box once and then expects every stored flag to be true, so each box
     * must start unticked in a fresh run.
     */
    static final int[] BOXES = {R.id.setting_cb_mobile_data, R.id.setting_cb_using_wifi_download_even_closed,
            R.id.setting_cb_start, R.id.setting_cb_alert_complete, R.id.setting_cb_push};

    /**
     * setup() drives the activity through create, start, resume and visible. The 600 ms of
     * main-looper time then lets delayed posts made during start-up run before the test looks at
     * views.
     */
    static <T extends Activity> T open(Class<T> screen, String caller) {
        Intent intent = new Intent(TestHost.app(), screen).putExtra("caller", caller);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestHost.idle(600);
        return activity;
    }

    /**
     * Marks the app's external files folder as removable and mounted. With this the storage
     * spinner is enabled and offers the SD card; without it the spinner stays locked.
     */
    static void insertSDCard() {
        File dir = TestHost.app().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageRemovable(dir, true);
        ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
    }

    static String started(Activity activity, String extra) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // For example, this gives ".DownloadActivity SettingActivity"; a missing extra prints as
        // "null".
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra(extra);
    }

    static int colour(Activity activity, int id) {
        // Assumes the cell's background is a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void checkBoxesAreStoredAtOnceAndReadBack() {
        SettingActivity activity = open(SettingActivity.class, "MainActivity");
        for (int id : BOXES)
            activity.findViewById(id).performClick();
        // A new Setting reads from storage, so the check below proves the clicks were written at
        // once rather than when the screen is left.
        Setting setting = new Setting(activity);
        assertTrue(setting.readUseMobileData() && setting.readKeepDownEvenEnd() && setting.readAutoStart()
                && setting.readAlarmDownFinish() && setting.readUsePush());

        // A second instance shows the stored values, not state kept in the first activity.
        SettingActivity again = open(SettingActivity.class, "MainActivity");
        for (int id : BOXES)
            assertTrue(((CheckBox) again.findViewById(id)).isChecked());
        assertEquals("1.0", ((TextView) again.findViewById(R.id.setting_tv_cur_version)).getText().toString());
    }

    @Test
    public void storageIsLockedToInternalWithoutAnSDCard() {
        // Stores "use SD card" as true while no card is mounted, so the screen must override it:
        // the spinner is disabled at position 0 and false is written back.
        new Setting(TestHost.app()).writeUseSDCard(true);
        SettingActivity activity = open(SettingActivity.class, "MainActivity");
        Spinner spinner = activity.findViewById(R.id.setting_sn_storage);

        assertFalse(spinner.isEnabled());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertFalse(activity.getSetting().readUseSDCard());
        assertEquals(0xff777777, ((TextView) spinner.getSelectedView()).getCurrentTextColor());
        // With no card, the free space shown is that of Environment.getExternalStorageDirectory(),
        // formatted by formatSize.
        assertEquals(activity.formatSize(Environment.getExternalStorageDirectory().getFreeSpace()),
                ((TextView) activity.findViewById(R.id.setting_tv_available_size)).getText().toString());
    }

    @Test
    public void storageChoiceIsStoredWithItsFreeSpace() {
        insertSDCard();
        SettingActivity activity = open(SettingActivity.class, "MainActivity");
        Spinner spinner = activity.findViewById(R.id.setting_sn_storage);
        assertTrue(spinner.isEnabled());
        assertEquals("SD 카드", spinner.getAdapter().getItem(1));

        spinner.setSelection(1);
        // The spinner's selection callback is posted to the main looper, so it only runs after
        // idling.
        TestHost.idle(0);
        assertTrue(activity.getSetting().readUseSDCard());
        // Memory.getMoviePath(true) must lie under the app's external files folder, and the label
        // must show that folder's free space.
        File sd = new File(new Memory(activity).getMoviePath(true));
        assertTrue(sd.getPath().startsWith(TestHost.app().getExternalFilesDir(null).getPath()));
        assertEquals(activity.formatSize(sd.getFreeSpace()),
                ((TextView) activity.findViewById(R.id.setting_tv_available_size)).getText().toString());
        // A freshly opened screen selects position 1 from the stored setting.
        assertEquals(1, open(SettingActivity.class, "MainActivity").<Spinner>findViewById(R.id.setting_sn_storage).getSelectedItemPosition());
    }

    @Test
    public void settingsAndDownloadMenusOpenEachOtherAndBackReturnsToTheCaller() {
        DownloadActivity.downloaderService = null;
        SettingActivity setting = open(SettingActivity.class, "DownloadActivity");
        // The colour marks the current screen's cell: here the settings cell, and on the download
        // screen the download cell, while the settings cell there is white.
        assertEquals(0xff3a98d9, colour(setting, R.id.ll_main_setting));
        setting.findViewById(R.id.ll_main_down).performClick();
        assertEquals(".DownloadActivity SettingActivity", started(setting, "caller"));
        setting.findViewById(R.id.ll_main_view).performClick();
        assertEquals(".MainActivity null", started(setting, "caller"));
        // Back does not just finish: it starts the caller, DownloadActivity, and passes
        // MainActivity as its caller.
        setting.onBackPressed();
        assertEquals(".DownloadActivity MainActivity", started(setting, "caller"));
        setting.findViewById(R.id.ll_main_close).performClick();
        // The close cell asks for confirmation in a dialog instead of closing at once.
        assertEquals("밥파일 프로그램을 종료하시겠습니까", TestHost.dialogMessage());

        // The service is bound before DownloadActivity opens, so the binding the screen makes
        // receives the real service's binder.
        TestHost.bindDownloader();
        DownloadActivity download = open(DownloadActivity.class, "SettingActivity");
        assertEquals(0xff3a98d9, colour(download, R.id.ll_main_down));
        assertEquals(0xffffffff, colour(download, R.id.ll_main_setting));
        download.findViewById(R.id.ll_main_setting).performClick();
        assertEquals(".SettingActivity DownloadActivity", started(download, "caller"));
        download.findViewById(R.id.ll_main_view).performClick();
        assertEquals(".MainActivity null", started(download, "caller"));
        download.onBackPressed();
        assertEquals(".SettingActivity MainActivity", started(download, "caller"));
    }
}

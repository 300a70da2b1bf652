/*
 * Robolectric tests of the storage screen, which lists the files (not folders) of the download
 * folder given by Memory.getMoviePath and shows their sizes. Tapping a file opens it through a
 * FileProvider content URI, with a MIME type chosen by its extension. The spinner switches between
 * the internal and SD folders, edit mode deletes the chosen files after a confirmation dialog, and
 * AdapterStorage keeps one entry per file name. setUp clears FileProvider's cache and fixes dir.
 * Files are written before the screen opens, because the list is read when it opens.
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
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {
    String dir;

    @Before
    public void setUp() throws Exception {
        // This must run before any FileProvider lookup in the test, so the folders of this test's
        // storage are used.
        TestHost.freshFileProvider();
        // The internal download folder that the screen lists first.
        dir = new Memory(TestHost.app()).getMoviePath(false);
    }

    void file(String name, int size) throws Exception {
        // Fills the file with size zero bytes, so the listed size is exactly size.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[size]);
        }
    }

    static FragmentStorage fragment(StorageActivity activity) {
        return (FragmentStorage) activity.mFragmentStorage;
    }

    static ListView list(StorageActivity activity) {
        return activity.findViewById(R.id.storage_lv);
    }

    static String row(StorageActivity activity, int position, int id) {
        // Builds the row at position through the adapter's getView with no recycled view, then
        // reads one TextView of it.
        View row = fragment(activity).adapter.getView(position, null, list(activity));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void viewer(StorageActivity activity) {
        // Registers an activity that handles ACTION_VIEW for content URIs of any type. Without it,
        // tapping a file finds no app and shows a toast instead of starting anything.
        ComponentName viewer = new ComponentName("any.viewer", "any.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    void tap(StorageActivity activity, int position) {
        // Passes a null view; the position doubles as the row id.
        list(activity).performItemClick(null, position, position);
    }

    @Test
    public void listsTheFilesOfTheDownloadFolderAndOpensThem() throws Exception {
        file("a.mp4", 1536);
        file("b.txt", 500);
        // The folder and the two files yield a count of 2, so sub-folders are left out of the
        // list.
        new File(dir, "sub").mkdir();
        StorageActivity activity = SettingActivityTest.open(StorageActivity.class, null);

        assertEquals(2, fragment(activity).adapter.getCount());
        // The back layout is hidden while the list has items; it becomes visible once the list is
        // empty.
        assertEquals(View.GONE, activity.findViewById(R.id.storage_ll_back).getVisibility());
        assertFalse(activity.<Spinner>findViewById(R.id.storage_sp).isEnabled());
        // Row order is not fixed, so a is whichever position holds a.mp4.
        int a = row(activity, 0, R.id.storage_tv_name).equals("a.mp4") ? 0 : 1;
        // 1536 bytes is at least 1024, so it is shown in KB: 1536 / 1024 = 1.5, giving "1.50KB".
        // 500 bytes stays in bytes as "500.0B".
        assertEquals("1.50KB", row(activity, a, R.id.storage_tv_size));
        assertEquals("500.0B", row(activity, 1 - a, R.id.storage_tv_size));

        activity.findViewById(R.id.storage_tv_path).performClick();
        // Clicking the path label shows a dialog with the folder's absolute path.
        assertEquals(new File(dir).getAbsolutePath(), TestHost.dialogMessage());

        tap(activity, a);
        // With no viewer installed, the toast names the file instead of starting an activity.
        assertEquals("a.mp4을 확인할 수 있는 앱이 설치되지 않았습니다.", ShadowToast.getTextOfLatestToast());
        viewer(activity);
        tap(activity, a);
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The provider maps the download folder to the "download" segment under the app's
        // authority.
        assertEquals("content://zenrolor.com.zenrolor.provider/download/zenrolor/a.mp4", view.getDataString());
        assertEquals("video/*", view.getType());

        activity.findViewById(R.id.ll_main_view).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ll_main_down).performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSpinnerListsTheFolderOfEachStorage() throws Exception {
        SettingActivityTest.insertSDCard();
        // The card is mounted and "use SD card" is stored, so the spinner is enabled with both
        // folders.
        new Setting(TestHost.app()).writeUseSDCard(true);
        file("internal.mp4", 1);
        String sd = new Memory(TestHost.app()).getMoviePath(true);
        assertTrue(new File(sd, "card.mp4").createNewFile());
        StorageActivity activity = SettingActivityTest.open(StorageActivity.class, null);
        Spinner spinner = activity.findViewById(R.id.storage_sp);

        // Switching 1, 0, 1 checks that each selection replaces the list rather than adding to it:
        // every time there is exactly one row, from the chosen folder.
        for (int position : new int[]{1, 0, 1}) {
            spinner.setSelection(position);
            TestHost.idle(0);
            assertEquals(position == 1 ? sd : new File(dir).getAbsolutePath(),
                    activity.<TextView>findViewById(R.id.storage_tv_path).getText().toString());
            assertEquals(1, fragment(activity).adapter.getCount());
            assertEquals(position == 1 ? "card.mp4" : "internal.mp4", row(activity, 0, R.id.storage_tv_name));
        }
        // The last choice, the SD card, is what Setting holds.
        assertTrue(activity.getSetting().readUseSDCard());
    }

    @Test
    public void theDownloadCellOpensADownloadScreenThatTakesBack() {
        // The service is bound first so that the download screen opened below can bind to it.
        ServiceDownloader service = TestHost.bindDownloader();
        StorageActivity activity = SettingActivityTest.open(StorageActivity.class, null);
        activity.findViewById(R.id.ll_main_down).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        // The DownloadActivity is built from the exact intent the download cell started, so it
        // carries the storage screen's extras.
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        download.onBackPressed();
        // Back on a download screen opened from the storage screen starts no other activity.
        assertNull(shadowOf(download).getNextStartedActivity());
        // Stops the service that bindDownloader created.
        service._stop();
    }

    @Test
    public void editModeDeletesTheChosenFilesAfterTheAlert() throws Exception {
        file("a.mp4", 10);
        file("b.mp4", 10);
        StorageActivity activity = SettingActivityTest.open(StorageActivity.class, null);
        TextView edit = activity.findViewById(R.id.actionbar_bt);

        // The first click enters edit mode, and the button takes the delete label.
        edit.performClick();
        assertEquals("삭제", edit.getText().toString());
        activity.findViewById(R.id.storage_cb_all).performClick();
        // Idles so that the work of the select-all box, which is posted, has run before delete is
        // pressed.
        TestHost.idle(100);
        // With items chosen, delete asks for confirmation in a dialog.
        edit.performClick();
        assertEquals("선택한 항목을 삭제하시겠습니까?", TestHost.dialogMessage());
        TestHost.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative button leaves the files in place.
        assertTrue(new File(dir, "a.mp4").exists());

        edit.performClick();
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button deletes both files, empties the list, shows the back layout and
        // restores the edit label.
        assertFalse(new File(dir, "a.mp4").exists() || new File(dir, "b.mp4").exists());
        assertEquals(0, fragment(activity).adapter.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storage_ll_back).getVisibility());
        assertEquals("편집", edit.getText().toString());
    }

    @Test
    public void filesOpenWithTheTypeOfTheirExtension() throws Exception {
        // "s.MP3" is in upper case, so the extension must be matched without regard to case. A
        // .zip file gets no viewer intent at all.
        String[] names = {"s.MP3", "p.jpeg", "n.txt", "d.docx", "x.xls", "k.pptx", "f.pdf", "h.hwp", "i.apk", "z.zip"};
        for (String name : names)
            file(name, 1);
        StorageActivity activity = SettingActivityTest.open(StorageActivity.class, null);
        viewer(activity);

        StringBuilder types = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Adapter order need not follow names, so each tap is paired with the name of the item
            // at that position.
            String name = ((LocalFileInfo) fragment(activity).adapter.getItem(i)).getName();
            tap(activity, i);
            Intent view = shadowOf(activity).getNextStartedActivity();
            if (name.equals("z.zip"))
                assertNull(view);
            else
                types.append(name).append('=').append(view.getType()).append(' ');
        }
        for (String expected : new String[]{"s.MP3=audio/*", "p.jpeg=image/*", "n.txt=text/*", "d.docx=application/msword",
                "x.xls=application/vnd.ms-excel", "k.pptx=application/vnd.ms-powerpoint", "f.pdf=application/pdf",
                "h.hwp=application/haansofthwp", "i.apk=application/vnd.android.package-archive"})
            assertTrue(types.toString(), types.toString().contains(expected + " "));
    }

    @Test
    public void aNameIsListedOnce() {
        AdapterStorage adapter = new AdapterStorage();
        // Two files share the name x.mp4 in different folders.
        for (String path : new String[]{"/a/x.mp4", "/b/x.mp4", "/a/y.mp4"}) {
            LocalFileInfo info = new LocalFileInfo();
            info.setName(new File(path).getName());
            info.setPath(path);
            adapter.addLocalFileInfo(info);
        }
        // Only the first x.mp4 is kept, giving 2 items, and it is the one from /a.
        assertEquals(2, adapter.getCount());
        assertEquals("/a/x.mp4", ((LocalFileInfo) adapter.getItem(0)).getPath());
    }
}

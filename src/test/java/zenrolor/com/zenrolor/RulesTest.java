/*
 * Pins formatting and storage rules: the three getSizeString copies must agree, time-left and
 * state texts have fixed forms, and the app database keeps one row per file path.
 */
package zenrolor.com.zenrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.SQLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void sizeTextsUseBinaryUnits() {
        AsyncTaskDownFile task = new AsyncTaskDownFile(TestHost.app(), null);
        AdapterDownload adapter = new AdapterDownload(null);
        FragmentStorage storage = new FragmentStorage();
        List<String> texts = new ArrayList<>();
        // Units step by 1024: 1536 gives 1.50KB, 3221225472 = 3 x 1024^3 gives 3.00GB, and 1024^4
        // gives 1.00TB. Plain bytes show one decimal, other units two.
        for (long size : new long[]{500, 1536, 3221225472L, 1099511627776L})
            texts.add(task.getSizeString(size) + " " + adapter.getSizeString(size) + " " + storage.getSizeString(size));
        assertEquals(Arrays.asList("500.0B 500.0B 500.0B", "1.50KB 1.50KB 1.50KB", "3.00GB 3.00GB 3.00GB",
                "1.00TB 1.00TB 1.00TB"), texts);
    }

    @Test
    public void timeLeftIsHoursMinutesSeconds() {
        AsyncTaskDownFile task = new AsyncTaskDownFile(TestHost.app(), null);
        // 3725 s = 1 h 2 min 5 s gives 01:02:05, and 90000 s gives 25:00:00, so hours do not wrap
        // at 24.
        assertEquals(Arrays.asList("00:00:00", "00:00:59", "00:59:59", "01:02:05", "25:00:00"),
                Arrays.asList(task.getTime(0), task.getTime(59), task.getTime(3599), task.getTime(3725), task.getTime(90000)));
    }

    @Test
    public void stateTextsFollowTheStateWithTheTruncatedPercent() {
        AdapterDownload adapter = new AdapterDownload(null);
        DownInfo info = new DownInfo();
        info.setFileSize(2048);
        // 1023 of 2048 is 49.95%, shown as 49, so the percent is cut off, not rounded. The loop
        // also goes one state past DOWN_FAIL, and that state gives an empty text.
        info.setFileSize_cur(1023);
        List<String> texts = new ArrayList<>();
        for (int state = DownInfo.DOWN_WAIT; state <= DownInfo.DOWN_FAIL + 1; state++) {
            info.setState(state);
            texts.add(adapter.getState(info));
        }
        assertEquals(Arrays.asList("다운로드 대기", "다운로드 진행 중(49%)", "다운로드 완료", "다운로드 중지(49%)", "다운로드 실패", ""), texts);
    }

    @Test
    public void databaseKeepsOneRowAPath() throws Exception {
        DataBase db = MyApplication.getInstance().GetDB();
        db.InsertFileInfo("/d/a.mp4", "{\"DownState\":0}");
        db.InsertFileInfo("/d/b.mp4", "{}");
        assertTrue(db.IsFileInfo("/d/a.mp4"));
        try {
            // A second insert of a stored path must throw SQLException.
            db.InsertFileInfo("/d/a.mp4", "{}");
            throw new AssertionError("a path stored twice");
        } catch (SQLException expected) {
        }

        DownInfo info = new DownInfo();
        info.setFileIdx("9");
        info.setState(DownInfo.DOWN_DONE);
        info.setExpireTime(1234);
        db.UpdateFileInfo("/d/a.mp4", info);
        // Updating a path that has no row adds none, so two rows remain. The updated row's data
        // JSON holds the index, DOWN_DONE stored as 2, and the expiry.
        db.UpdateFileInfo("/d/none.mp4", info);
        JSONArray rows = db.GetDownFileList();
        assertEquals(2, rows.length());
        JSONObject data = new JSONObject(rows.getJSONObject(0).getString("data"));
        assertEquals(Arrays.asList("/d/a.mp4", "9", 2, 1234L),
                Arrays.asList(rows.getJSONObject(0).getString("filePath"), data.getString("FileIdx"), data.getInt("DownState"), data.getLong("Expire")));

        db.DeleteFileInfo("/d/a.mp4");
        assertFalse(db.IsFileInfo("/d/a.mp4"));
        assertEquals(1, db.GetDownFileList().length());
    }
}

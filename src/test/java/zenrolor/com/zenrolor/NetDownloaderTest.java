/*
 * Tests NetDownloader.responseNet on its own. A callback records each mode and value it reports,
 * and reply sets the mode, feeds in one text and returns the newest value. The last test checks
 * FilehamCipher against ApiStandIn's cipher in both directions.
 */
package zenrolor.com.zenrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import filesvc.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetDownloaderTest {
    List<Object> modes = new ArrayList<>();
    List<Object> values = new ArrayList<>();
    NetDownloader net = new NetDownloader((mode, value) -> {
        modes.add(mode);
        values.add(value);
    });

    Object reply(int mode, String text) {
        net.mode = mode;
        net.responseNet(text);
        return values.get(values.size() - 1);
    }

    @Test
    public void repliesReachTheCallbackParsedInTheirModes() throws Exception {
        // Each reply is parsed by the mode set before it: hosts become a list, and the login
        // user_idx written by ApiStandIn comes back as plain "user". Version and hybrid text pass
        // through unchanged, and afterwards the mode is back at MODE_NONE.
        assertEquals(Arrays.asList("a.example", "b.example"), reply(NetDownloader.MODE_HOST, "{\"domain\":[\"a.example\",\"b.example\"]}"));
        assertEquals("user", reply(NetDownloader.MODE_LOGIN, "{\"code\":1,\"user_idx\":\"" + ApiStandIn.writeCipher("user") + "\"}"));
        assertEquals("1.2", reply(NetDownloader.MODE_VERSION, "{\"version\":\"1.2\"}"));
        assertEquals("{\"x\":1}", reply(NetDownloader.MODE_HYBRID, "{\"x\":1}"));
        assertEquals(NetDownloader.MODE_NONE, net.mode);

        JSONObject movie = new JSONObject().put("boardIdx", "3").put("fileIdx", "44").put("fileNo", "5").put("type", 0)
                .put("realname", "my%20movie").put("filename", "f.bin").put("upfilesize", 10);
        JSONObject subtitle = new JSONObject(movie.toString()).put("type", 1).put("realname", "my.smi");
        net.mode = NetDownloader.MODE_FILE_INFO;
        // One file-info reply with two entries gives two callbacks. The type 0 entry's realname is
        // URL-decoded and gets ".mp4", the type 1 entry keeps its name, and the size becomes a
        // long.
        net.responseNet(new JSONObject().put("code", 1).put("fileinfo", new JSONArray().put(movie).put(subtitle)).toString());
        DownInfo first = (DownInfo) values.get(values.size() - 2);
        assertEquals(Arrays.asList("my movie.mp4", "44", "f.bin", 10L),
                Arrays.asList(first.getFileName(), first.getFileIdx(), first.getFtp_fileName(), first.getFileSize()));
        assertEquals("my.smi", ((DownInfo) values.get(values.size() - 1)).getFileName());

        DownInfo link = (DownInfo) reply(NetDownloader.MODE_DOWN_URL, "{\"code\":1,\"download_url\":\"http://h/f\",\"ip\":\"127.0.0.1\","
                + "\"port\":21,\"username\":\"u\",\"password\":\"p\"}");
        assertEquals(Arrays.asList("http://h/f", "127.0.0.1", 21, "u", "p"),
                Arrays.asList(link.getDownloadUrl(), link.getFtp_ip(), link.getFtp_port(), link.getFtp_user(), link.getFtp_pass()));
        // The callback modes in call order: host 1, login 2, version 5, hybrid 7, the two
        // file-info items 3 each, and the download link 4.
        assertEquals(Arrays.asList(1, 2, 5, 7, 3, 3, 4), modes);
    }

    @Test
    public void noAnswerOrAnotherCodeIsAnError() {
        assertEquals("네트워크 오류!", reply(NetDownloader.MODE_HOST, null));
        for (int mode : new int[]{NetDownloader.MODE_LOGIN, NetDownloader.MODE_FILE_INFO, NetDownloader.MODE_DOWN_URL})
            assertEquals("잘못된 요청", reply(mode, "{\"code\":0,\"message\":\"%EC%9E%98%EB%AA%BB%EB%90%9C+%EC%9A%94%EC%B2%AD\"}"));
        // A null reply and each code-0 reply all report mode 6, with the network error text or the
        // reply's decoded message.
        assertEquals(Arrays.asList(6, 6, 6, 6), modes);
    }

    @Test
    public void theSiteReadsWhatTheCipherWritesAndTheCipherReadsTheSite() {
        for (String text : new String[]{"user", "M@il_01~", "{a}|z"}) {
            String sent = FilehamCipher.encrypt(text);
            // For these samples the encrypted text carries '+' only as %2B, so turning %2B back
            // into '+' gives the form ApiStandIn reads.
            assertFalse(sent.contains("+"));
            assertEquals(text, ApiStandIn.readCipher(sent.replace("%2B", "+")));
            assertEquals(text, FilehamCipher.decrypt(ApiStandIn.writeCipher(text)));
        }
    }
}

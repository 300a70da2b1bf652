/*
 * Robolectric tests for DownloadActivity's login and load screens, talking HTTPS to ApiStandIn.
 * setUp starts ApiStandIn with two host names, points the JDK's HTTPS proxy properties at its
 * port, binds the downloader and opens the activity. tearDown undoes these steps. place swaps a
 * fragment into R.id.main_sub, and login() places a SignIn after clearing its captured result. The
 * tests then type, click and idle the main looper through TestHost.
 */
package zenrolor.com.zenrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import filesvc.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
// The API stand-in serves TLS in this JVM; with Conscrypt as the first provider its handshake
// gets no answer, so both sides use the JDK's own.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginLoadTest {
    ApiStandIn api;
    DownloadActivity activity;

    @Before
    public void setUp() throws Exception {
        api = new ApiStandIn(0, Arrays.asList("m.filesite.example", "w.filesite.example"));
        // The JDK's HTTPS connections read these system properties, so the app's requests reach
        // ApiStandIn on loopback instead of the named hosts.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(api.getPort()));
        TestHost.bindDownloader();
        activity = SettingActivityTest.open(DownloadActivity.class, "MainActivity");
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
        // System properties outlive the test in this JVM, so a later test would still be proxied
        // to a stopped server.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    <T extends Fragment> T place(T fragment) {
        // commitNow runs the transaction before returning, so the fragment's views can be looked
        // up right away.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_sub, fragment).commitNow();
        return fragment;
    }

    /** The login screen as the app has it; what reaches the empty responseLogin is kept. */
    public static class SignIn extends FragmentLogin {
        /**
         * Static so a test can read it without a reference to the fragment; login() nulls it, so
         * an earlier value cannot end a wait.
         */
        static String loggedIn;

        @Override
        void responseLogin(String response) {
            loggedIn = response;
        }
    }

    FragmentLogin login() {
        SignIn.loggedIn = null;
        return place(new SignIn());
    }

    void type(int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    void ok() {
        activity.findViewById(R.id.login_bt_ok).performClick();
        TestHost.idle(0);
    }

    static int image(View view) {
        // Robolectric records which resource a drawable came from, so images are checked against
        // R.mipmap ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loginFillsTheHostsChecksTheFieldsAndSignsIn() throws Exception {
        login();
        View button = activity.findViewById(R.id.login_bt_ok);
        // The button stays disabled until the host list arrives; the spinner then holds
        // ApiStandIn's two names in order, with the first selected.
        assertFalse(button.isEnabled());
        TestHost.idleUntil(button::isEnabled);
        Spinner hosts = activity.findViewById(R.id.login_sp_host);
        assertEquals(2, hosts.getAdapter().getCount());
        assertEquals("m.filesite.example", hosts.getSelectedItem());

        // The fields are checked in order: no user gives the first prompt, and a user without a
        // password gives the second. " user " is typed with spaces, yet "user" is what reaches
        // responseLogin.
        ok();
        assertEquals("아이디를 입력해 주세요.", TestHost.dialogMessage());
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE);
        type(R.id.login_et_user, " user ");
        ok();
        assertEquals("비밀번호를 입력해 주세요.", TestHost.dialogMessage());
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE);
        type(R.id.login_et_pass, "pw");
        ok();
        TestHost.idleUntil(() -> SignIn.loggedIn != null);
        assertEquals("user", SignIn.loggedIn);
    }

    /** The login screen asks again at once after each failure, so the looper runs one task a time. */
    static void oneAtATime(BooleanSupplier done) throws InterruptedException {
        // Up to 500 passes with a 20 ms sleep each, about ten seconds, running at most one queued
        // main-looper task per pass; the assertion below fails the test if the condition never
        // held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void noAnswerOrAnErrorReplyShowsAlert3() throws Exception {
        // Each connection is accepted and closed at once, so the proxied request gets no reply;
        // closing the socket when the try ends makes accept throw, which ends the thread.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true)
                    try {
                        silent.accept().close();
                    } catch (IOException closed) {
                        return;
                    }
            }).start();
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            FragmentLogin fragment = login();
            oneAtATime(() -> "네트워크 오류!".equals(TestHost.dialogMessage()));
            assertEquals(Alert.MODE_LOGIN_FAIL, activity.mAlertMode);

            // Pointing back at ApiStandIn lets the screen's repeated host request succeed, which
            // enables the button.
            System.setProperty("https.proxyPort", String.valueOf(api.getPort()));
            oneAtATime(activity.findViewById(R.id.login_bt_ok)::isEnabled);
            // A code-0 reply goes straight to the fragment's downloader in login mode; the alert
            // shows its percent-encoded message decoded.
            fragment.net.mode = NetDownloader.MODE_LOGIN;
            fragment.net.responseNet("{\"code\":0,\"message\":\"%EB%B9%84%EB%B0%80%EB%B2%88%ED%98%B8+%EC%98%A4%EB%A5%98\"}");
            TestHost.idle(0);
            assertEquals("비밀번호 오류", TestHost.dialogMessage());
        }
    }

    @Test
    public void keyPanelsToggle() throws Exception {
        login();
        // A host request still open when the test ends would fail later and show its alert in another test.
        TestHost.idleUntil(activity.findViewById(R.id.login_bt_ok)::isEnabled);
        View korean = activity.findViewById(R.id.login_tv_show_korean);
        View special = activity.findViewById(R.id.login_iv_arrow_special);
        View panel = activity.findViewById(R.id.login_ll_key);

        // The Korean label opens the panel with the Korean image. The special arrow then swaps in
        // the special image and flips both arrows, and pressing it again hides the panel.
        korean.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(R.mipmap.kor_key, image(activity.findViewById(R.id.login_iv_key)));
        assertEquals(R.mipmap.arr_down, image(activity.findViewById(R.id.login_iv_arrow_korean)));
        special.performClick();
        assertEquals(R.mipmap.spc_key, image(activity.findViewById(R.id.login_iv_key)));
        assertEquals(R.mipmap.arr_up, image(activity.findViewById(R.id.login_iv_arrow_korean)));
        assertEquals(R.mipmap.arr_down, image(special));
        special.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(R.mipmap.arr_up, image(special));
    }

    @Test
    public void loadTurnsAutoStartOnOnceAndAsksThePushQuestion() {
        // FragmentLoad hides the action bar, turns auto-start on and asks the push question;
        // answering no turns both push settings off.
        place(new FragmentLoad());
        assertFalse(activity.getSupportActionBar().isShowing());
        Setting setting = activity.getSetting();
        assertTrue(setting.readAutoStart());
        assertEquals("'zenrolor'에서 알림을 보내고자 합니다.\n동의하시겠습니까?", TestHost.dialogMessage());
        TestHost.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(setting.readUsePush());
        assertFalse(setting.readUsePushAlert());

        // With auto-start off, a second load leaves it off and opens no dialog: the current dialog
        // is still the earlier one.
        setting.writeAutoStart(false);
        Dialog asked = TestHost.dialog();
        place(new FragmentLoad());
        assertFalse(setting.readAutoStart());
        assertSame(asked, TestHost.dialog());
    }
}

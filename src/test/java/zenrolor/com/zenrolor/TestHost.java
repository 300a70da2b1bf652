/*
 * Static helpers shared by the Robolectric tests. Time only moves when idle advances the main
 * looper. idleUntil mixes looper time with real sleeps, so worker threads can finish.
 * bindDownloader must run before a screen that binds the service is opened, and freshFileProvider
 * must run before a test's first FileProvider lookup. serve starts a local HTTP server that
 * records each Range header and can answer in paced 1000-byte pieces, for download tests. downInfo
 * and future build the JSON that describes a download.
 */
package zenrolor.com.zenrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** What the tests need of the host: the bound service, the network, time, dialogs, a file server. */
class TestHost {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void wifi(boolean on) {
        // Reports a connected active network whose type is WIFI when on is true and MOBILE
        // otherwise.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Plays the host's part of bindService: the activity gets the real service's binder. */
    static ServiceDownloader bindDownloader() {
        // create() runs the service's onCreate before its binder is taken.
        ServiceDownloader service = Robolectric.buildService(ServiceDownloader.class).create().get();
        Intent intent = new Intent(app(), ServiceDownloader.class);
        // Any later bindService whose intent matches this one receives service.onBind's binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), ServiceDownloader.class), service.onBind(intent));
        return service;
    }

    /** Each test has its own storage folders, so the paths FileProvider kept from another test go. */
    static void freshFileProvider() {
        // sCache is FileProvider's static map of path strategies. Replacing it with an empty map
        // makes the next lookup read this test's folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 500 rounds. Each round advances 50 ms of looper time and sleeps 20
        // ms of real time, so it waits up to about 10 s in real time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(20);
        }
        // The last idle(0) runs anything posted in the final round before the last check.
        idle(0);
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        Dialog dialog = dialog();
        // Gives null when no dialog was shown or the latest one is closed. Otherwise it gives the
        // standard message view's text.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void clickDialog(int which) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        // Runs the work that the button's listener posted.
        idle(0);
    }

    /** Serves content at /file from this machine, with byte ranges; each Range header is kept. */
    static HttpServer serve(byte[] content, List<String> ranges) throws Exception {
        return serve(content, ranges, 0);
    }

    /** As serve, in pieces of 1000 bytes with a pause between two. */
    static HttpServer serve(byte[] content, List<String> ranges, long pauseMillis) throws Exception {
        // Port 0 lets the system pick a free port; the caller reads it from the returned server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Keeps only the digits of the Range value. For example, "bytes=1500-" gives 1500.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A Range request gets status 206 and the bytes from that offset on. For 4000 bytes
            // from 1500, that is 2500 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, content.length - from);
            try (OutputStream os = exchange.getResponseBody()) {
                // In the 4000-byte example the server sends 1000, 1000 and 500 bytes, pausing
                // before each piece after the first. Flushing each piece lets the client see
                // partial progress.
                for (int at = from; at < content.length; at += 1000) {
                    if (at > from)
                        Thread.sleep(pauseMillis);
                    os.write(content, at, Math.min(1000, content.length - at));
                    os.flush();
                }
            } catch (InterruptedException e) {
                // Rethrown as IOException, since the handler may only throw IOException.
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    static String downInfo(String url, long size, String idx, String name, long expire) throws Exception {
        // The download description as JSON, with keys DownloadUrl, FileSize, FileIdx, FileName and
        // Expire.
        return new JSONObject().put("DownloadUrl", url).put("FileSize", size).put("FileIdx", idx)
                .put("FileName", name).put("Expire", expire).toString();
    }

    static long future() {
        // An expiry in epoch seconds, one hour (3600 s) from now.
        return System.currentTimeMillis() / 1000 + 3600;
    }
}

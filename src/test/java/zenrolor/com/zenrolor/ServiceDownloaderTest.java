/*
 * Tests ServiceDownloader through the IDownloader binder from onBind, both in-process and through
 * a Binder that forces every call into a Parcel transaction. The files live under the app's movie
 * path; HTTP data comes from JDK HttpServer instances and FTP data from an Apache FtpServer rooted
 * in a temporary folder. The callback appends to synchronized lists because the service reports
 * while the test polls with TestHost.idleUntil. tearDown stops the service and waits for its
 * download task, so no transfer runs into the next test.
 */
package zenrolor.com.zenrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceDownloaderTest {
    @Rule
    public TemporaryFolder ftpHome = new TemporaryFolder();

    ServiceDownloader service;
    IBinder binder;
    List<DownInfo> updates = Collections.synchronizedList(new ArrayList<>());
    List<Integer> errors = Collections.synchronizedList(new ArrayList<>());
    IRemoteCallbackDownloader callback = new IRemoteCallbackDownloader.Stub() {
        @Override
        public void updateDownInfo(DownInfo info) {
            updates.add(info);
        }

        @Override
        public void updateError(int error, String msg) {
            errors.add(error);
        }
    };

    @Before
    public void setUp() {
        TestHost.wifi(true);
        service = Robolectric.buildService(ServiceDownloader.class).create().get();
        binder = service.onBind(new Intent(TestHost.app(), ServiceDownloader.class));
    }

    @After
    public void tearDown() throws Exception {
        service._stop();
        if (service.downProc != null)
            service.downProc.get();
    }

    /** A binder of another process: no local interface, every call goes through a transaction. */
    IDownloader remote() {
        // queryLocalInterface returns null, so Stub.asInterface builds its proxy instead of
        // returning the stub. Arguments and results are then written to Parcels and passed through
        // transact to the real binder, as between processes.
        return IDownloader.Stub.asInterface(new Binder() {
            @Override
            public android.os.IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });
    }

    static DownInfo info(String idx, String path, long size) {
        DownInfo info = new DownInfo();
        info.setFileIdx(idx);
        info.setFileName(new File(path).getName());
        info.setFilePath(path);
        info.setFileSize(size);
        // A future expiry keeps the service from treating the item as expired; the queue test sets
        // 1000 to get that case.
        info.setExpireTime(TestHost.future());
        return info;
    }

    String path(String name) {
        return new Memory(TestHost.app()).getMoviePath(false) + "/" + name;
    }

    @Test
    public void everyBinderCallReachesTheServiceAcrossATransaction() throws Exception {
        // On the real binder, asInterface returns the stub itself, while remote() gives a separate
        // proxy.
        assertSame(binder, IDownloader.Stub.asInterface(binder));
        IDownloader downloader = remote();
        assertNotSame(binder, downloader);
        downloader.registerCallback(callback);

        // add reports the item through the callback at once. Asking for position 5 of a one-item
        // list throws a RuntimeException on the caller's side of the transaction.
        downloader.add(info("1", path("a.mp4"), 100));
        assertEquals("a.mp4", updates.get(0).getFileName());
        assertEquals(1, downloader.getDownInfoCount());
        assertEquals(path("a.mp4"), downloader.getDownInfo(0).getFilePath());
        assertFalse(downloader.isDownloading());
        assertFalse(downloader.isBroadcasting());
        try {
            downloader.getDownInfo(5);
            throw new AssertionError("no exception");
        } catch (RuntimeException expected) {
        }

        // saveDownInfo writes download.dat next to the files. After the delete, which reports
        // DEL_OK, it writes an empty JSON array.
        downloader.saveDownInfo();
        assertTrue(new File(path("download.dat")).exists());
        downloader.del(info("1", path("a.mp4"), 100));
        assertEquals(0, downloader.getDownInfoCount());
        assertEquals(DownInfo.DEL_OK, updates.get(updates.size() - 1).getDel());
        downloader.saveDownInfo();
        assertEquals("[]", new String(Files.readAllBytes(new File(path("download.dat")).toPath())));

        // Items that expire later cross the transaction with their expiry and are fetched.
        byte[] content = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run.
        new Random(3).nextBytes(content);
        HttpServer server = TestHost.serve(content, new ArrayList<>());
        try {
            for (String idx : Arrays.asList("5", "6")) {
                DownInfo item = info(idx, path(idx + ".mp4"), content.length);
                item.setDownloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/file");
                downloader.add(item);
            }
            downloader.startDownload();
            // Both items must reach DOWN_DONE with byte-equal files and no errors, which shows
            // that expiry and URL crossed the proxy.
            TestHost.idleUntil(() -> !service.downloading && service.downInfos.stream().allMatch(i -> i.getState() == DownInfo.DOWN_DONE));
            for (String idx : Arrays.asList("5", "6"))
                assertTrue(Arrays.equals(content, Files.readAllBytes(new File(path(idx + ".mp4")).toPath())));
            assertTrue(errors.isEmpty());
        } finally {
            server.stop(0);
        }

        downloader.unregisterCallback(callback);
        int seen = updates.size();
        // After unregistering, an add produces no callback.
        downloader.add(info("2", path("b.mp4"), 100));
        assertEquals(seen, updates.size());

        DownInfo queued = info("4", path("d.mp4"), 100);
        // _add queues the item on the service side; down on that item starts it, and stop marks
        // the running task as stopped.
        service._add(queued);
        downloader.down(queued);
        assertTrue(downloader.isDownloading());
        downloader.stop();
        assertTrue(service.downProc.IsStopped());
    }

    @Test
    public void queueGoesOnPastExpiredLinksWholeFileRepliesAndFilesAlreadyDone() throws Exception {
        byte[] content = new byte[3000];
        new Random(4).nextBytes(content);
        // This server ignores the Range header and always sends the whole file.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(content);
            }
        });
        server.start();
        try {
            IDownloader downloader = IDownloader.Stub.asInterface(binder);
            downloader.registerCallback(callback);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            for (String idx : Arrays.asList("3", "2", "1")) {
                DownInfo item = info(idx, path(idx + ".mp4"), content.length);
                item.setDownloadUrl(url);
                downloader.add(item);
            }
            // 2.mp4 is already whole, 1.mp4 holds 1000 zero bytes, and 3.mp4 does not exist; the
            // expired item is added last.
            Files.write(new File(path("2.mp4")).toPath(), content);
            Files.write(new File(path("1.mp4")).toPath(), new byte[1000]);
            DownInfo expired = info("0", path("0.mp4"), 100);
            expired.setExpireTime(1000);
            downloader.add(expired);

            downloader.startDownload();
            TestHost.idleUntil(() -> service.downInfos.get(1).getState() == DownInfo.DOWN_DONE);
            // Only the expired item fails, with error 13. It is dropped from the queue, leaving
            // three items, and its database row is removed. 1.mp4 must end as exactly the 3000
            // served bytes, so the 1000 zero bytes already there survive nowhere, even though the
            // server sends the whole file.
            assertEquals(Arrays.asList(13), errors);
            assertEquals(3, service.downInfos.size());
            assertFalse(MyApplication.getInstance().GetDB().IsFileInfo(path("0.mp4")));
            assertTrue(Arrays.equals(content, Files.readAllBytes(new File(path("1.mp4")).toPath())));

            // A second startDownload is waited on until position 2 is done as well.
            downloader.startDownload();
            TestHost.idleUntil(() -> service.downInfos.get(2).getState() == DownInfo.DOWN_DONE);
            assertTrue(Arrays.equals(content, Files.readAllBytes(new File(path("3.mp4")).toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downInfoCrossesAParcelWithItsExpiry() {
        DownInfo info = info("9", "/x/y.mp4", 1234);
        info.setState(DownInfo.DOWN_STOP);
        info.setType(DownInfo.TYPE_FTP);
        info.setFileSize_cur(12);
        info.setFtp_ip("127.0.0.1");
        info.setFtp_port(2121);
        info.setFtp_pass("pw");
        info.setFtp_fileName("remote.bin");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // setDataPosition(0) rewinds the Parcel so reading starts where writing began; type and
        // state come back as the ints 1 and 3.
        DownInfo back = DownInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(Arrays.asList("9", "/x/y.mp4", 1234L, 12L, 3, 1, "127.0.0.1", 2121, "pw", "remote.bin", info.getExpireTime()),
                Arrays.asList(back.getFileIdx(), back.getFilePath(), back.getFileSize(), back.getFileSize_cur(),
                        back.getState(), back.getType(), back.getFtp_ip(), back.getFtp_port(), back.getFtp_pass(),
                        back.getFtp_fileName(), back.getExpireTime()));
    }

    int freePort() throws Exception {
        // Binding port 0 and closing right away yields a port with no listener; the refused test
        // relies on this before it starts a server there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    FtpServer ftpServer(int port, byte[] content) throws Exception {
        // The file is written into the user's home folder, so "remote.bin" resolves there after
        // logging in with user and secret.
        Files.write(new File(ftpHome.getRoot(), "remote.bin").toPath(), content);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(ftpHome.getRoot().getAbsolutePath());
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    DownInfo ftpInfo(String idx, int port, String pass, long size) {
        // The local file is f<idx>.bin, while the remote name is always remote.bin.
        DownInfo info = info(idx, path("f" + idx + ".bin"), size);
        info.setType(DownInfo.TYPE_FTP);
        info.setFtp_ip("127.0.0.1");
        info.setFtp_port(port);
        info.setFtp_user("user");
        info.setFtp_pass(pass);
        info.setFtp_fileName("remote.bin");
        return info;
    }

    @Test
    public void ftpDownloadResumesFromTheRestartOffset() throws Exception {
        byte[] content = new byte[5000];
        new Random(2).nextBytes(content);
        int port = freePort();
        FtpServer server = ftpServer(port, content);
        try {
            DownInfo info = ftpInfo("1", port, "secret", content.length);
            // 1500 of the 5000 bytes are already on disk. The result must equal the 5000 bytes, so
            // the transfer has to resume at 1500; restarting after the existing bytes or appending
            // a full copy would give 6500.
            try (FileOutputStream out = new FileOutputStream(info.getFilePath())) {
                out.write(content, 0, 1500);
            }
            IDownloader downloader = IDownloader.Stub.asInterface(binder);
            downloader.registerCallback(callback);
            downloader.add(info);
            downloader.startDownload();
            TestHost.idleUntil(() -> service.downInfos.get(0).getState() == DownInfo.DOWN_DONE);
            assertTrue(Arrays.equals(content, Files.readAllBytes(new File(info.getFilePath()).toPath())));
            assertTrue(errors.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void ftpRefusedConnectionOrLoginGivesItsError() throws Exception {
        int port = freePort();
        IDownloader downloader = IDownloader.Stub.asInterface(binder);
        downloader.registerCallback(callback);
        downloader.add(ftpInfo("1", port, "secret", 100));
        downloader.startDownload();
        TestHost.idleUntil(() -> !errors.isEmpty());
        // With no server on the port, the first error is ERROR_CONNECT_FTP. Once a server runs
        // there, the wrong password gives ERROR_LOGIN.
        assertEquals(Integer.valueOf(ErrorInfo.ERROR_CONNECT_FTP), errors.get(0));

        FtpServer server = ftpServer(port, new byte[100]);
        try {
            downloader.del(service.downInfos.get(0));
            downloader.add(ftpInfo("2", port, "wrong", 100));
            downloader.startDownload();
            TestHost.idleUntil(() -> errors.size() > 1);
            assertEquals(Integer.valueOf(ErrorInfo.ERROR_LOGIN), errors.get(1));
        } finally {
            server.stop();
        }
    }
}

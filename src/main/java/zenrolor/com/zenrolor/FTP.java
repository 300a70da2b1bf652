/*
 * Wraps an Apache Commons Net FTPClient to read a remote file from a given byte offset. The
 * intended order is connect, login, getRemoteFileStream, then logout and disconnect. The last
 * opened stream is kept in a field so disconnect can close it first. Failures are reported through
 * false or null returns, and stack traces are printed.
 */
package zenrolor.com.zenrolor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTP {
    /**
     * 1048576 bytes, set as the client buffer before each retrieval.
     */
    final int BUFFER_SIZE = 1048576;	// 1M
    FTPClient ftpClient = null;
    InputStream inputStream = null;

    public FTP() {
        ftpClient = new FTPClient();
    }

    public boolean connect(String ip, int port) {
        boolean result = false;

        try {
            ftpClient.connect(ip, port);
            int reply = ftpClient.getReplyCode();

            // A non-2xx greeting closes the socket and returns false.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
            } else {
                // Passive mode makes the client open the data connections to the server.
                ftpClient.enterLocalPassiveMode();
                result = true;
            }
        } catch (IOException e) {
            // After a failed connect, a half-open socket is closed so the client can be reused.
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ioe) { ioe.printStackTrace(); }
            }
            e.printStackTrace();
        }

        return result;
    }

    public boolean disconnect() {
        boolean result = false;

        try {
            // Closes the retrieval stream before the control connection.
            if (inputStream != null) {
                inputStream.close();
            }
            ftpClient.disconnect();
            result = true;
        } catch (IOException e) {
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ioe) { ioe.printStackTrace(); }
            }
            e.printStackTrace();
        }

        return result;
    }

    public boolean login(String user, String pass) {
        boolean result = false;
        try {
            // Returns false without trying when not connected.
            if (ftpClient.isConnected()) {
                result = ftpClient.login(user, pass);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean logout() {
        boolean result = false;
        try {
            if (ftpClient.isConnected()) {
                result = ftpClient.logout();
            }
        } catch (IOException e) {
            // A failed logout also drops the connection.
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ioe) { ioe.printStackTrace(); }
            }
            e.printStackTrace();
        }
        return result;
    }

    public InputStream getRemoteFileStream(String remote, long offset) {
        try {
            ftpClient.setBufferSize(BUFFER_SIZE);
            // Binary mode keeps the file's bytes unchanged in transfer.
            ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            // Starts the transfer at the offset, e.g. 400 skips the first 400 bytes, so a partial
            // download can continue.
            ftpClient.setRestartOffset(offset);
            inputStream = ftpClient.retrieveFileStream(remote);
        } catch (IOException e) {
            e.printStackTrace();
            // Clears the stored stream so disconnect does not touch a stale one.
            inputStream = null;
        }
        return inputStream;
    }

}

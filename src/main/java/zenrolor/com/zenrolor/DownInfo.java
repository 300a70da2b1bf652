/*
 * Holds everything about one download as it passes between the downloader, the database and other
 * components. That covers its source (HTTP URL or FTP host, port, user, password and remote name),
 * the local path, expected and current byte counts, state, delete flag and speed text. It
 * implements Parcelable so it can travel in a Parcel. writeToParcel and readFromParcel must list
 * fields in the same order, because a Parcel is read back by position.
 */
package zenrolor.com.zenrolor;

import android.os.Parcel;
import android.os.Parcelable;

public class DownInfo implements Parcelable {
    /**
     * AsyncTaskDownFile sets DOWN_ING while bytes arrive and ends in DOWN_DONE, DOWN_STOP or
     * DOWN_FAIL. A new object starts at DOWN_WAIT.
     */
    public static final int DOWN_WAIT = 0;
    public static final int DOWN_ING = 1;
    public static final int DOWN_DONE = 2;
    public static final int DOWN_STOP = 3;
    public static final int DOWN_FAIL = 4;

    /**
     * Unlike the state constants, these and the type values are not final, so they cannot serve as
     * switch case labels.
     */
    public static int DEL_NO = 0;
    public static int DEL_OK = 1;

    public static int TYPE_HTTP = 0;
    public static int TYPE_FTP = 1;

    int state = DOWN_WAIT;
    int del = DEL_NO;
    int type = TYPE_HTTP;
    int ftp_port = 0;

    /**
     * fileSize is the expected total in bytes and fileSize_cur the bytes already in the local
     * file. A download counts as done only when the two are equal.
     */
    long fileSize = 0;
    long fileSize_cur = 0;
    long expireTime = 0;

    String userIdx = "";
    String boardIdx = "";
    String fileIdx = "";
    String fileNo = "";
    String fileName = "";
    String filePath = "";
    String downloadUrl = "";
    /**
     * Display text such as 1.50MB/s | 00:00:10, set by the downloader during progress reports.
     */
    String speed = "";

    /**
     * FTP connection details, read only when type is not TYPE_HTTP.
     */
    String ftp_ip = "";
    String ftp_user = "";
    String ftp_pass = "";
    String ftp_fileName = "";

    public DownInfo() {

    }

    /**
     * Rebuilds an instance from a Parcel filled by writeToParcel; CREATOR uses it.
     */
    public DownInfo(Parcel src) {
        readFromParcel(src);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDel() {
        return del;
    }

    public void setDel(int del) {
        this.del = del;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFtp_port(int port) {
        this.ftp_port = port;
    }

    public int getFtp_port() {
        return ftp_port;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize_cur() {
        return fileSize_cur;
    }

    public void setFileSize_cur(long fileSize_cur) {
        this.fileSize_cur = fileSize_cur;
    }

    public String getUserIdx() {
        return userIdx;
    }

    public void setUserIdx(String userIdx) {
        this.userIdx = userIdx;
    }

    public String getBoardIdx() {
        return boardIdx;
    }

    public void setBoardIdx(String boardIdx) {
        this.boardIdx = boardIdx;
    }

    public String getFileIdx() {
        return fileIdx;
    }

    public void setFileIdx(String fileIdx) {
        this.fileIdx = fileIdx;
    }

    public String getFileNo() {
        return fileNo;
    }

    public void setFileNo(String fileNo) {
        this.fileNo = fileNo;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getFtp_ip() {
        return ftp_ip;
    }

    public void setFtp_ip(String ftp_ip) {
        this.ftp_ip = ftp_ip;
    }

    public String getFtp_user() {
        return ftp_user;
    }

    public void setFtp_user(String ftp_user) {
        this.ftp_user = ftp_user;
    }

    public String getFtp_pass() {
        return ftp_pass;
    }

    public void setFtp_pass(String ftp_pass) {
        this.ftp_pass = ftp_pass;
    }

    public String getFtp_fileName() {
        return ftp_fileName;
    }

    public void setFtp_fileName(String ftp_fileName) {
        this.ftp_fileName = ftp_fileName;
    }

    public void setExpireTime(long et) {
        this.expireTime = et;
    }

    public long getExpireTime() {
        return this.expireTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(del);
        dest.writeInt(type);
        dest.writeInt(ftp_port);
        dest.writeLong(fileSize);
        dest.writeLong(fileSize_cur);
        dest.writeLong(expireTime);
        dest.writeString(userIdx);
        dest.writeString(boardIdx);
        dest.writeString(fileIdx);
        dest.writeString(fileNo);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(downloadUrl);
        dest.writeString(speed);
        dest.writeString(ftp_ip);
        dest.writeString(ftp_user);
        dest.writeString(ftp_pass);
        dest.writeString(ftp_fileName);
    }

    /**
     * Reads back in writeToParcel's order, overwriting every field, including the defaults set at
     * declaration.
     */
    public void readFromParcel(Parcel src) {
        state = src.readInt();
        del = src.readInt();
        type = src.readInt();
        ftp_port = src.readInt();
        fileSize = src.readLong();
        fileSize_cur = src.readLong();
        expireTime = src.readLong();
        userIdx = src.readString();
        boardIdx = src.readString();
        fileIdx = src.readString();
        fileNo = src.readString();
        fileName = src.readString();
        filePath = src.readString();
        downloadUrl = src.readString();
        speed = src.readString();
        ftp_ip = src.readString();
        ftp_user = src.readString();
        ftp_pass = src.readString();
        ftp_fileName = src.readString();
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<DownInfo> CREATOR = new Parcelable.Creator<DownInfo>() {
        @Override
        public DownInfo[] newArray(int size) {
            return new DownInfo[size];
        }
        @Override
        public DownInfo createFromParcel(Parcel source) {
            return new DownInfo(source);
        }
    };
}

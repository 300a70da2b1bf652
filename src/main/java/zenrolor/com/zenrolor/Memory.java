package zenrolor.com.zenrolor;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Download folders: the site's folder on the internal storage, or the same folder on the SD card.
 */
public class Memory {
    Context context = null;

    public Memory(Context context) {
        this.context = context;
    }

    /**
     * The SD card is the external files folder that lies on removable, mounted storage.
     */
    static File getSDCardRoot(Context context) {
        for (File dir : ContextCompat.getExternalFilesDirs(context, null))
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
                return dir;
        return null;
    }

    public boolean haveSDCard() {
        return getSDCardRoot(context) != null;
    }

    public String mkFolder(String strName) {
        File folder = new File(Environment.getExternalStorageDirectory(), strName);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public String getMoviePath(boolean useSDCard) {
        File root = useSDCard ? getSDCardRoot(context) : null;
        if (root == null)
            return mkFolder(define.SITE_NAME);
        File folder = new File(root, define.SITE_NAME);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public String getDownloadPath() {
        return getMoviePath(new Setting(context).readUseSDCard());
    }
}

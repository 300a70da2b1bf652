/*
 * Reports whether an SD card is present and how many bytes are free on the download storages,
 * making a new Memory on each call.
 */
package zenrolor.com.zenrolor.Util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import zenrolor.com.zenrolor.Memory;

/**
 * Free space of the storages that the downloads go to.
 */
public class Utility {
    public static boolean externalMemoryAvailable(Context context) {
        return new Memory(context).haveSDCard();
    }

    public static long getAvailableExternalMemorySize(Context context) {
        // Without an SD card, getMoviePath falls back to the internal folder, so this then reports
        // internal space.
        return new File(new Memory(context).getMoviePath(true)).getFreeSpace();
    }

    public static long getAvailableInternalMemorySize() {
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }
}

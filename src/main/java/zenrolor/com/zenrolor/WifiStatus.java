/*
 * Static checks of the active network's type: IsWIFI answers for Wi-Fi and IsMobileData for
 * cellular or WiMAX, and both return false when no network is active.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiStatus {
    public static boolean IsWIFI(Context context) {
        boolean bWifi=false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) bWifi=true;

        return bWifi;
    }

    public static boolean IsMobileData(Context context) {
        boolean bMobileData=false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo == null) return bMobileData;
        int nType=networkInfo.getType();
        // WiMAX counts as mobile data, so a WiMAX link makes IsMobileData true while IsWIFI stays
        // false.
        if(nType == ConnectivityManager.TYPE_MOBILE ||
            nType == ConnectivityManager.TYPE_WIMAX) {
            bMobileData=true;
        }

        return bMobileData;
    }
}

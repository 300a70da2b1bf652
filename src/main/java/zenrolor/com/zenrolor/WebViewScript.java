/*
 * Bridges JavaScript in a Crosswalk web view to the hosting Android context. Each annotated method
 * can be called from page script and either starts an Intent itself or forwards to the context,
 * cast to JavascriptAction or MessageListener. Message-style calls wrap their arguments in a
 * JSONObject and pass it with a define.CMD_ code to onMsgBoxResult. The context from the
 * constructor or SetContext must implement both interfaces, or the cast throws ClassCastException.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class WebViewScript {
    Context context=null;

    public WebViewScript(Context context) {
        this.context = context;
    }

    /**
     * Later script calls cast and use whichever context was set last.
     */
    public void SetContext(Context _context) {
        context = _context;
    }

    @JavascriptInterface
    public void callDeviceInfo(String user, String host) {
        ((JavascriptAction)context).reportDeviceInfo(user, host);
    }

    @JavascriptInterface
    public void callLogout() {
        ((JavascriptAction)context).logout();
    }

    @JavascriptInterface
    public void callPopup(String url, String isNeedBrowser) {
        // Only the exact upper-case string "TRUE" opens the URL in an external viewer; any other
        // value, such as "true", does nothing.
        if(isNeedBrowser.equals("TRUE")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        }
    }

    @JavascriptInterface
    public void callStreaming(String strUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(strUrl), "video/*");
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void addHistory(String url) {
        // Skipped while the host reports a back navigation, so going back does not add the page to
        // history again.
        if(!((JavascriptAction)context).isBackPage()) ((JavascriptAction)context).addHistory(url, true);
    }

    @JavascriptInterface
    public void getCurrentState(String isMain, String isOpenMenu) {
        JSONObject data=new JSONObject();
        try {
            // The flags arrive from script as strings and are stored unchanged under is_main and
            // is_open_menu.
            data.put("is_main", isMain);data.put("is_open_menu", isOpenMenu);
            MessageListener dlgResult = (MessageListener) context;
            // Casting null yields null, so this check only guards a null context; a non-null
            // context of the wrong type throws on the cast first.
            if(dlgResult!=null) dlgResult.onMsgBoxResult(define.CMD_ACTION_BACK_BUTTON, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closePopup() {
    }

    @JavascriptInterface
    public void downloadFile(String downInfo) {
        ((JavascriptAction)context).downloadFile(downInfo);
    }

    @JavascriptInterface
    public void openDialog() {
        ((JavascriptAction)context).openDialog();
    }

    @JavascriptInterface
    public void setMain() {
        ((JavascriptAction)context).setMain();
    }

    @JavascriptInterface
    public void downScroll() {
        JSONObject data=new JSONObject();
        try {
            data.put("is_show", true);
            MessageListener dlgResult = (MessageListener) context;
            if(dlgResult!=null) dlgResult.onMsgBoxResult(define.CMD_SCROLL_DOWN, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closeDialog() {
        JSONObject data=new JSONObject();
        try {
            // The value is the string "true", not a boolean as in downScroll's is_show.
            data.put("close_popup", "true");
            
            MessageListener dlgResult = (MessageListener) context;
            if(dlgResult!=null) dlgResult.onMsgBoxResult(define.CMD_CLOSE_POPUP, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

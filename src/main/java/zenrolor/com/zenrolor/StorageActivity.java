/*
 * Hosts the storage screen. It builds the shared Setting and Alert objects, styles the custom
 * action bar and the bottom tab bar, and places a FragmentStorage in R.id.main_sub. Tab clicks
 * move to MainActivity or DownloadActivity. Alert answers come back through onAlertResult, which
 * routes them by the mode recorded when the alert was shown, sending some of them on to the
 * fragment.
 */
package zenrolor.com.zenrolor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class StorageActivity extends AppCompatActivity implements OnAlertResult {
    /**
     * Created once in _init and cast back to FragmentStorage by onNewIntent and onAlertResult, so
     * it must stay that type.
     */
    Fragment mFragmentStorage;

    Setting setting=null;
    Alert alert=null;
    /**
     * Mode of the most recently shown alert; onAlertResult reads it, so only one pending alert's
     * mode is tracked at a time.
     */
    int mAlertMode=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);
        _init();
    }

    /**
     * Called instead of onCreate when an already-running instance is started again; rather than
     * rebuilding, it asks the existing fragment to reload with loadFile(0).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        ((FragmentStorage)mFragmentStorage).loadFile(0);
    }

    public Alert getAlert() {
        return alert;
    }

    public Setting getSetting() {
        return setting;
    }

    /**
     * Setting and Alert are built first so the getters and alert callbacks work before the
     * fragment exists; the fragment is committed last, and commit() runs asynchronously, so it is
     * not yet attached when _init returns.
     */
    private void _init() {
        setting=new Setting(getApplicationContext());
        alert=new Alert(this);
        alert.setOnAlertResult(this);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_main);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        mFragmentStorage=new FragmentStorage();

        setMainUI();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_sub, mFragmentStorage);
        transaction.commit();
    }

    /**
     * Every tab icon uses its off image except the setting tab's, and every tab background uses
     * the lighter shade except the setting tab's darker one.
     */
    private void setMainUI() {
        findViewById(R.id.iv_main_storage).setBackgroundResource(R.mipmap.split_icon1_off);
        findViewById(R.id.iv_main_down).setBackgroundResource(R.mipmap.split_icon2_off);
        findViewById(R.id.iv_main_view).setBackgroundResource(R.mipmap.split_icon4_off);
        findViewById(R.id.iv_main_setting).setBackgroundResource(R.mipmap.split_icon3_on);

        findViewById(R.id.ll_main_storage).setBackgroundColor(Color.parseColor("#3f4d5f"));
        findViewById(R.id.ll_main_down).setBackgroundColor(Color.parseColor("#3f4d5f"));
        findViewById(R.id.ll_main_view).setBackgroundColor(Color.parseColor("#3f4d5f"));
        findViewById(R.id.ll_main_setting).setBackgroundColor(Color.parseColor("#293746"));
    }

    /**
     * Only the view and download tabs act, each reordering an existing instance of its activity to
     * the front rather than stacking a new one; any other id does nothing.
     */
    public void OnClickBtn(View v) {
        switch (v.getId()) {
            case R.id.ll_main_view: {
                Intent intent=new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            }
            case R.id.ll_main_down: {
                Intent intent=new Intent(this, DownloadActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            }
        }
    }

    // button 0 is the confirming button
    void alertLoadPush(int button) {
        // Push stays off unless the button was POSITIVE; either way writeUsePushAlert(false) is
        // stored afterwards.
        boolean use=false;
        if(button==OnAlertResult.POSITIVE) use=true;
        setting.writeUsePush(use);
        setting.writeUsePushAlert(false);
    }

    void alertEnd(int button) {
    }

    /**
     * Both overloads record the mode before showing, which onAlertResult depends on to route the
     * answer.
     */
    public void showAlert(int mode, String msg) {
        mAlertMode=mode;
        alert.show(mAlertMode, msg);
    }

    public void showAlert(int mode) {
        mAlertMode=mode;
        alert.show(mAlertMode);
    }

    @Override
    public void onAlertResult(int button) {
        // dispatch by the alert mode that was last shown
        switch (mAlertMode) {
            case Alert.MODE_LOAD_PUSH:
                alertLoadPush(button);
                break;
            case Alert.MODE_END_ING: case Alert.MODE_END:
                alertEnd(button);
                break;
            case Alert.MODE_STORAGE_DEL:
                ((FragmentStorage)mFragmentStorage).alertResult(mAlertMode, button);
                break;
        }
    }
}

/*
 * Shows the settings screen: it puts FragmentSetting into R.id.main_sub under a custom action bar
 * and marks the settings entry of the bottom menu as selected. The other menu entries bring the
 * main or download activity to the front or close the app. The "caller" extra is kept so the back
 * button returns to the activity that opened this one. Closing asks for confirmation and, unless
 * the device is on Wi-Fi with keep-downloading enabled, stops the service download through
 * DownloadActivity's static service reference before finishing the task's activities.
 */
package zenrolor.com.zenrolor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import zenrolor.com.zenrolor.Util.Utility;

public class SettingActivity extends AppCompatActivity {
    private String mstrCaller;
    /**
     * Passed as the caller extra so the opened activity can come back here.
     */
    static final String mstrTag = define.ActivityInfo.SettingActivity.name();
    Setting setting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        _init();
    }

    @Override
    protected void onNewIntent(Intent i) {
        // Runs when the activity is reordered to front; it updates the return target and asks the
        // fragment to refresh its available-size display.
        mstrCaller = i.getStringExtra("caller");

        if(mFragmentSetting != null)
            ((FragmentSetting)mFragmentSetting).setAvailableSize(null);
    }

    private void _init() {
        mstrCaller = getIntent().getStringExtra("caller");
        setting = new Setting(getApplicationContext());

        // The custom view replaces the title bar, so the default title is hidden.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_main);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        mFragmentSetting = new FragmentSetting();

        // The settings entry gets the selected icon and blue background; the others get white.
        setButtonMenuUI();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        tr.replace(R.id.main_sub, mFragmentSetting);
        tr.commit();
    }

    Fragment mFragmentSetting;

    private void setButtonMenuUI() {
        findViewById(R.id.iv_main_view).setBackgroundResource(R.mipmap.menu_01);
        findViewById(R.id.iv_main_down).setBackgroundResource(R.mipmap.menu_02);
        findViewById(R.id.iv_main_setting).setBackgroundResource(R.mipmap.menu_03_on);
        findViewById(R.id.iv_main_close).setBackgroundResource(R.mipmap.menu_04);

        findViewById(R.id.ll_main_view).setBackgroundColor(Color.parseColor("#ffffff"));
        findViewById(R.id.ll_main_down).setBackgroundColor(Color.parseColor("#ffffff"));
        findViewById(R.id.ll_main_setting).setBackgroundColor(Color.parseColor("#3a98d9"));
        ((TextView)findViewById(R.id.tv_label_setting)).setTextColor(Color.parseColor("#ffffff"));
        findViewById(R.id.ll_main_close).setBackgroundColor(Color.parseColor("#ffffff"));
    }

    public void OnClickBtn(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_main_view:
                intent = new Intent(this, MainActivity.class);
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;

            case R.id.ll_main_down:
                intent = new Intent(this, DownloadActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("caller", mstrTag);
                startActivity(intent);
                break;
            case R.id.ll_main_close:
                close();
                break;
        }
    }

    public Setting getSetting(){

        return setting;
    }

    @Override
    public void onBackPressed() {
        for (define.ActivityInfo e : define.ActivityInfo.values()) {
            if(mstrCaller.equals(e.name())){
                String strClassName = getPackageName() + "." + e.name();
                Class<?> c = null;
                try {
                    c = Class.forName(strClassName);
                }catch (ClassNotFoundException ex){
                    ex.printStackTrace();
                }
                Intent intent = new Intent(this, c);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("caller", "MainActivity");
                startActivity(intent);
                break;
            }
        }
    }

    public String formatSize(long size) {
        return Formatter.formatFileSize(this, size);
    }

    /**
     * Chooses the external or internal free-space figure to match the storage the SD-card setting
     * selects.
     */
    public String getAvailableSize(boolean bSDCard) {
        if (bSDCard)
            return formatSize(Utility.getAvailableExternalMemorySize(this));
        else
            return formatSize(Utility.getAvailableInternalMemorySize());
    }

    /**
     * The warning line is added only when a download runs without Wi-Fi; a RemoteException counts
     * as not downloading.
     */
    void close(){
        String strEndMsg = "";
        boolean bIsWifi = WifiStatus.IsWIFI(getApplicationContext());
        boolean bIsDownload = false;
        try {
            if(DownloadActivity.downloaderService != null)
                bIsDownload = DownloadActivity.downloaderService.getServiceDownloader().isDownloading();
        } catch (RemoteException e) {
        }

        if(bIsWifi == false && bIsDownload == true)
            strEndMsg = "다운로드중인 파일이 있습니다.\r\n\r\n";
        strEndMsg += "밥파일 프로그램을 종료하시겠습니까";

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);

        builder.setTitle("밥파일");
        builder.setMessage(strEndMsg);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Wi-Fi is checked again on confirm, since it may change while the dialog
                        // is open.
                        boolean bIsWifi = WifiStatus.IsWIFI(getApplicationContext());
                        //Wi-Fi 일때만 설정에서 파일 다 받기가 true라면
                        if (bIsWifi && setting.readKeepDownEvenEnd()){
                            finishAffinity();
                        } else{
                            if(DownloadActivity.downloaderService != null){
                                try {
                                    DownloadActivity.downloaderService.getServiceDownloader().stop();
                                } catch (RemoteException e) {

                                }
                            }
                            finishAffinity();
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        // Not cancelable, so the dialog closes only through OK or Cancel.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }
}

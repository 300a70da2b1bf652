/*
 * Settings screen that shows the host SettingActivity's action bar with a title and both buttons
 * hidden, then fills five checkboxes and a storage spinner from the activity's Setting object.
 * Each change is written straight back through Setting's write methods. The spinner maps position
 * 1 to SD card and 0 to internal memory. When no external memory is available, the spinner is
 * disabled and a stored SD choice is reset to internal. The available-space label is refreshed
 * after each storage selection. The host activity must be a SettingActivity, because init casts
 * getActivity() to it.
 */
package zenrolor.com.zenrolor;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import zenrolor.com.zenrolor.Util.Utility;

public class FragmentSetting extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, OnNetDownloaderCallback{

    final int LOGOUT_OK = 0;

    Setting setting = null;
    NetDownloader net = null;

    TextView tv_version = null;
    ImageButton bt_update = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        init(view);

        return view;
    }

    /**
     * Called from onCreateView with the freshly inflated view, before the fragment's own getView()
     * is set, so the view is passed explicitly down to every helper.
     */
    void init(View view){
        ((SettingActivity)getActivity()).getSupportActionBar().show();
        ((TextView)getActivity().findViewById(R.id.actionbar_tv)).setText("설정");
        getActivity().findViewById(R.id.actionbar_bt_cancel).setVisibility(View.GONE);
        getActivity().findViewById(R.id.actionbar_bt).setVisibility(View.GONE);

        // setting must be assigned before the checkboxes, initSpinnerStorage and setAvailableSize
        // read it. Each checkbox below is set to its stored value before its listener is attached,
        // so restoring the state does not fire onCheckedChanged and write the same value back.
        setting = ((SettingActivity)getActivity()).getSetting();

        ((CheckBox)view.findViewById(R.id.setting_cb_mobile_data)).setChecked(setting.readUseMobileData());
        ((CheckBox)view.findViewById(R.id.setting_cb_mobile_data)).setOnCheckedChangeListener(this);

        ((CheckBox)view.findViewById(R.id.setting_cb_using_wifi_download_even_closed)).setChecked(setting.readKeepDownEvenEnd());
        ((CheckBox)view.findViewById(R.id.setting_cb_using_wifi_download_even_closed)).setOnCheckedChangeListener(this);

        ((CheckBox)view.findViewById(R.id.setting_cb_start)).setChecked(setting.readAutoStart());
        ((CheckBox)view.findViewById(R.id.setting_cb_start)).setOnCheckedChangeListener(this);

        ((CheckBox)view.findViewById(R.id.setting_cb_alert_complete)).setChecked(setting.readAlarmDownFinish());
        ((CheckBox)view.findViewById(R.id.setting_cb_alert_complete)).setOnCheckedChangeListener(this);

        ((CheckBox)view.findViewById(R.id.setting_cb_push)).setChecked(setting.readUsePush());
        ((CheckBox)view.findViewById(R.id.setting_cb_push)).setOnCheckedChangeListener(this);

        initSpinner(view);
        initVersion(view);

        setAvailableSize(view);
    }

    void initSpinner(View view){ //스피너 초기화 작업

        initSpinnerStorage(view);
    }

    /**
     * The spinner entries come from the sd_type array; position 1 stands for SD card and any other
     * position for internal memory, matching onItemSelected.
     */
    void initSpinnerStorage(View view){

        AdapterSpinner adapter = new AdapterSpinner(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                getActivity().getResources().getStringArray(R.array.sd_type));
        adapter.setFontSize(14);
        adapter.setFontColor("#516988");

        ((Spinner)view.findViewById(R.id.setting_sn_storage)).setAdapter(adapter);
        ((Spinner)view.findViewById(R.id.setting_sn_storage)).setOnItemSelectedListener(this);

        // 0 is internal memory and 1 is SD card, so a stored SD choice preselects the second
        // entry.
        int nIndex = 0;

        if(setting.readUseSDCard()){
            nIndex = 1;
        }

        ((Spinner)view.findViewById(R.id.setting_sn_storage)).setSelection(nIndex);

        // Without usable external memory, the spinner is locked and greyed. If SD card was stored,
        // the selection and the stored value are both reset to internal, so later reads of
        // readUseSDCard match what can actually be used.
        if(!Utility.externalMemoryAvailable(getActivity())) {

            view.findViewById(R.id.setting_sn_storage).setEnabled(false);
            adapter.setFontColor("#777777");

            if(setting.readUseSDCard()) {
                ((Spinner) view.findViewById(R.id.setting_sn_storage)).setSelection(0);
                setting.writeUseSDCard(false);
            }
        }
    }

    void initVersion(View view){
        ((TextView)view.findViewById(R.id.setting_tv_cur_version)).setText(getCurrentVersion());
    }

    /**
     * A null argument falls back to getView(), which is only filled once onCreateView has
     * returned; init therefore passes the inflated view rather than null.
     */
    void setAvailableSize(View v){ //Setting 창 가용크기 보여주기

        View view = v;

        if(view==null)
            view = getView();

        // The size string comes from SettingActivity for the storage currently stored in Setting,
        // so writeUseSDCard must run before this call for the label to follow a new choice.
        String strAvailableSize = ((SettingActivity)getActivity()).getAvailableSize(setting.readUseSDCard());

        ((TextView)view.findViewById(R.id.setting_tv_available_size)).setText(strAvailableSize);
    }

    /**
     * Returns the versionName of this app's own package, or an empty string when the package
     * lookup throws NameNotFoundException.
     */
    String getCurrentVersion(){ //현재 버전 얻어오기
        String version = "";
        PackageInfo packageInfo;

        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }
    }

    void clickLogout(){

    }

    void clickUpdate(){

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each checkbox id maps to exactly one Setting write method; ids not listed are ignored.
        switch (buttonView.getId()){

            case R.id.setting_cb_mobile_data:
                setting.writeUseMobileData(isChecked);
                break;
            case R.id.setting_cb_using_wifi_download_even_closed:
                setting.writeKeepDownEvenEnd(isChecked);
                break;
            case R.id.setting_cb_start:
                setting.writeAutoStart(isChecked);
                break;
            case R.id.setting_cb_alert_complete:
                setting.writeAlarmDownFinish(isChecked);
                break;
            case R.id.setting_cb_push:
                setting.writeUsePush(isChecked);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()){

            case R.id.setting_sn_storage:
                // Only position 1 selects the SD card. The value is written before
                // setAvailableSize, which reads it back to choose which storage to measure.
                setting.writeUseSDCard(position==1); //storage값 설정
                setAvailableSize(getView()); //사용가능 공간 확인
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void responseDownloader(int mode, Object data) {

    }
}

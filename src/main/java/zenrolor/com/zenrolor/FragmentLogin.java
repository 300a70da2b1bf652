/*
 * Implements the member login screen. init asks NetDownloader for the host list, and replies come
 * back through responseDownloader, which routes each one by mode. The login button stays disabled
 * until a host list fills the spinner, because clickLogin reads the selected host. The two arrow
 * and label pairs toggle a panel showing either a Korean or a special-character key image, and at
 * most one of the two is open at a time.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentLogin extends Fragment implements AdapterView.OnItemSelectedListener,
        OnNetDownloaderCallback, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    /**
     * Stays null until a host response arrives, and responseError uses that null to decide whether
     * to request hosts again.
     */
    ArrayList<String> spinnerDatas = null;
    NetDownloader net = null;
    boolean isKoreanKey = false;
    boolean isSpecialKey = false;
    ImageView iv_arrow_korean = null;
    ImageView iv_arrow_special = null;
    ImageView iv_key = null;
    LinearLayout ll_key = null;
    EditText et_user = null;
    EditText et_pass = null;
    Button btn_Login = null;
    Spinner sp_host = null;
    Setting setting = null;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        init(view);

        return view;
    }

    void init(final View view) {
        ((DownloadActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.actionbar_tv)).setText("회원 로그인");
        getActivity().findViewById(R.id.actionbar_bt).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.actionbar_bt_cancel).setVisibility(View.INVISIBLE);

        net = new NetDownloader(this);

        et_user = view.findViewById(R.id.login_et_user);
        et_pass = view.findViewById(R.id.login_et_pass);
        sp_host = view.findViewById(R.id.login_sp_host);
        ((CheckBox) view.findViewById(R.id.login_cb_auto)).setOnCheckedChangeListener(this);

        view.findViewById(R.id.login_tv_show_korean).setOnClickListener(this);
        view.findViewById(R.id.login_tv_show_special).setOnClickListener(this);
        btn_Login = view.findViewById(R.id.login_bt_ok);
        btn_Login.setOnClickListener(this);
        // Enabled only in responseHost, so clickLogin never runs before the spinner has an adapter
        // to read.
        btn_Login.setEnabled(false);

        iv_arrow_korean = view.findViewById(R.id.login_iv_arrow_korean);
        iv_arrow_korean.setOnClickListener(this);
        iv_arrow_special = view.findViewById(R.id.login_iv_arrow_special);
        iv_arrow_special.setOnClickListener(this);
        iv_key = view.findViewById(R.id.login_iv_key);
        ll_key = view.findViewById(R.id.login_ll_key);

        setting = ((DownloadActivity) getActivity()).getSetting();

        net.requestHost();
    }

    /**
     * The cast of obj depends on mode: MODE_HOST carries a list of host names, and MODE_LOGIN and
     * MODE_ERROR carry a String.
     */
    public void responseDownloader(int mode, Object obj) {
        switch (mode) {
            case NetDownloader.MODE_HOST:
                responseHost((ArrayList<String>) obj);
                break;
            case NetDownloader.MODE_LOGIN:
                responseLogin((String) obj);
                break;
            case NetDownloader.MODE_ERROR:
                responseError((String) obj);
                break;
        }
    }

    /**
     * After this runs, spinnerDatas is non-null even when the list is empty. A later error
     * therefore does not trigger another host request.
     */
    void responseHost(ArrayList<String> datas) {
        spinnerDatas = datas;
        String[] arrData = null;
        // fall back to the bundled host list when the server sends none
        if (spinnerDatas.size() > 0) {
            arrData = spinnerDatas.toArray(new String[0]);
        } else {
            arrData = getActivity().getResources().getStringArray(R.array.domin);
        }
        AdapterSpinner adapter = new AdapterSpinner(getActivity(), android.R.layout.simple_spinner_dropdown_item, arrData);
        sp_host.setAdapter(adapter);
        // Login becomes possible only now that a host can be selected.
        btn_Login.setEnabled(true);
    }

    void responseLogin(String response) {
    }

    /**
     * Shows the error message, then asks for the host list again on a new thread, but only while
     * no host response has been received.
     */
    void responseError(String error) {

        ((DownloadActivity) getActivity()).showAlert(Alert.MODE_LOGIN_FAIL, error);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (spinnerDatas == null) {
                    net.requestHost();
                }
            }
        }).start();
    }

    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {

    }

    public void onNothingSelected(AdapterView<?> parent) {

    }


    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.login_tv_show_korean:
            case R.id.login_iv_arrow_korean:
                showKoreanKey();
                break;
            case R.id.login_tv_show_special:
            case R.id.login_iv_arrow_special:
                showSpecialKey();
                break;
            case R.id.login_bt_ok:
                clickLogin();
                break;
        }
    }

    void clickLogin() {

        // Hides the soft keyboard for both fields before any alert or network call.
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_user.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(et_pass.getWindowToken(), 0);

        String id = et_user.getText().toString();
        String pass = et_pass.getText().toString();
        String host = sp_host.getSelectedItem().toString();

        // Surrounding spaces are dropped, so an input of only spaces counts as empty below.
        id = id.trim();
        pass = pass.trim();
        host = host.trim();

        // The id is checked before the password, so when both are empty only the missing-id alert
        // appears.
        if (id.isEmpty()) {
            ((DownloadActivity) getActivity()).showAlert(Alert.MODE_LOGIN_FAIL_NO_ID);
        } else if (pass.isEmpty()) {
            ((DownloadActivity) getActivity()).showAlert(Alert.MODE_LOGIN_FAIL_NO_PASS);
        } else if (!id.isEmpty() && !pass.isEmpty()) {
            net.requestLogin(id, host, pass);
        }
    }

    /**
     * Toggles the Korean panel and always closes the special one. For example, tapping twice from
     * closed opens the Korean image, then hides the panel.
     */
    void showKoreanKey() {
        isKoreanKey = !isKoreanKey;
        isSpecialKey = false;
        showKey();
    }

    void showSpecialKey() {
        isKoreanKey = false;
        isSpecialKey = !isSpecialKey;
        showKey();
    }

    /**
     * The arrow of the open option points down. When neither option is open, the panel is hidden
     * and both arrows point up.
     */
    void showKey() {
        if (isKoreanKey) {
            iv_key.setImageResource(R.mipmap.kor_key);
            ll_key.setVisibility(View.VISIBLE);
            iv_arrow_korean.setImageResource(R.mipmap.arr_down);
        } else if (isSpecialKey) {
            iv_key.setImageResource(R.mipmap.spc_key);
            ll_key.setVisibility(View.VISIBLE);
            iv_arrow_special.setImageResource(R.mipmap.arr_down);
        } else {
            if (!isKoreanKey && !isSpecialKey) {
                ll_key.setVisibility(View.GONE);
                iv_arrow_korean.setImageResource(R.mipmap.arr_up);
                iv_arrow_special.setImageResource(R.mipmap.arr_up);
            }
        }

        // Points the arrow of the option that is not open back up, so switching from one panel to
        // the other resets the first arrow.
        if (!isKoreanKey) {
            iv_arrow_korean.setImageResource(R.mipmap.arr_up);
        } else {
            iv_arrow_special.setImageResource(R.mipmap.arr_up);
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }


}

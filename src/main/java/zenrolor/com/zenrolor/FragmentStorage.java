/*
 * Storage browser that lists the files in the movie folder of internal memory or the SD card,
 * chosen with a spinner. In normal mode, tapping a row opens the file in another app through an
 * ACTION_VIEW intent. In edit mode, the action bar button becomes delete, a select-all checkbox
 * and a cancel button appear, and rows toggle selection. A delete request goes through the host
 * StorageActivity's alert. The activity hands the answer back via alertResult, which removes the
 * selected entries and returns to normal mode. The mode field is shared by the click handlers, and
 * setUI must follow every mode change to keep the visible controls in step.
 */
package zenrolor.com.zenrolor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class FragmentStorage extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    final int MODE_NORMAL = 0;
    final int MODE_EDIT = 1;

    /**
     * Every change to mode must be followed by adapter.setMode and setUI, so the adapter's row
     * behaviour and the action bar stay consistent.
     */
    int mode = MODE_NORMAL;

    AdapterStorage adapter = null;

    Setting setting = null; //설정 값 저장을 위한 클래스
    Alert alert = null; //메시지 출력을 위한 클래스

    TextView actionbar_cancel = null;
    CheckBox cb_all = null;

    TextView tv_path = null;

    LinearLayout ll_back = null;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_storage, container, false);
        init(view);

        return view;
    }

    void init(View view){ //기본 초기화

        ((StorageActivity)getActivity()).getSupportActionBar().show(); //ActionBar 가져오기
        ((TextView)getActivity().findViewById(R.id.actionbar_tv)).setText("보관함"); //Action Title 설정
        getActivity().findViewById(R.id.actionbar_bt).setVisibility(View.VISIBLE); //Action 오른쪽 위 버튼 보이게
        getActivity().findViewById(R.id.actionbar_bt).setOnClickListener(this);

        // actionbar_cancel and cb_all are assigned before setUI runs at the end of init, because
        // setUI changes their visibility.
        actionbar_cancel = getActivity().findViewById(R.id.actionbar_bt_cancel);
        actionbar_cancel.setVisibility(View.INVISIBLE); //Action 취소버튼 숨기기
        actionbar_cancel.setOnClickListener(this);

        ll_back = view.findViewById(R.id.storage_ll_back);

        cb_all = view.findViewById(R.id.storage_cb_all);
        cb_all.setOnCheckedChangeListener(this);

        tv_path = view.findViewById(R.id.storage_tv_path);
        tv_path.setOnClickListener(this);

        // setting must be read before initSpinner, which uses it for the initial selection.
        setting = ((StorageActivity)getActivity()).getSetting();

        adapter = new AdapterStorage();
        ((ListView)view.findViewById(R.id.storage_lv)).setAdapter(adapter);
        ((ListView)view.findViewById(R.id.storage_lv)).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ((ListView)view.findViewById(R.id.storage_lv)).setOnItemClickListener(this);

        alert = ((StorageActivity)getActivity()).getAlert();

        initSpinner(view);

        setUI();
    }

    /**
     * The list is never loaded here directly; it is filled when the spinner reports its selection
     * to onItemSelected, which then calls loadFile.
     */
    void initSpinner(View view){

        AdapterSpinner adapter = new AdapterSpinner(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                getActivity().getResources().getStringArray(R.array.sd_type));
        adapter.setFontSize(14);
        adapter.setFontColor("#516988");

        ((Spinner)view.findViewById(R.id.storage_sp)).setAdapter(adapter);
        ((Spinner)view.findViewById(R.id.storage_sp)).setOnItemSelectedListener(this);
        ((Spinner)view.findViewById(R.id.storage_sp)).setSelection(setting.readUseSDCard()?1:0);

        // With no SD card, the spinner is disabled and greyed, and a stored SD choice is forced
        // back to internal memory in both the spinner and Setting.
        if(!new Memory(getActivity()).haveSDCard()) { //SD카드가 없다면

            view.findViewById(R.id.storage_sp).setEnabled(false);
            adapter.setFontColor("#777777");

            if(setting.readUseSDCard()){ //현재 값이 SD카드 인경우
                ((Spinner)view.findViewById(R.id.storage_sp)).setSelection(0); //내부 메모리 선택
                setting.writeUseSDCard(false); //내부 메모리 선택
            }
        }
    }

    /**
     * The folder is that of the storage at the spinner position (0 internal memory, 1 SD card);
     * the stored choice is not changed. The list is cleared first, so a missing
     * folder leaves it empty rather than stale.
     */
    void loadFile(int position){

        adapter.clear();
        // Passing true asks Memory for the SD card's movie path, and false for internal memory's.
        String strPath = new Memory(getActivity()).getMoviePath(position == 1);
        File path = new File(strPath);

        tv_path.setText(path.getAbsolutePath());

        File[] files = path.listFiles();

        if(files == null) //폴더가 없거나 읽을 수 없는 경우
            return;

        // Only regular files are added; subfolders are skipped and not descended into.
        for(int i=0; i<files.length; i++){

            if(files[i].isFile()){ //파일 인 경우
                LocalFileInfo info = new LocalFileInfo();
                info.setName(files[i].getName());
                info.setSize(getSizeString(files[i].length()));
                info.setPath(files[i].getAbsolutePath());

                adapter.addLocalFileInfo(info);
            }
        }
    }

    /**
     * Formats a byte count with base 1024 and two decimals above 1 KB. For example, 1536 gives
     * 1536 / 1024 = 1.50, so "1.50KB". Below 1024 the double is concatenated as-is, so 500 becomes
     * "500.0B".
     */
    String getSizeString(long size){

        double FileSize = (float)size * 1.0f;
        String ret = "";

        double kilobyte = 1024.0;
        double megabyte = kilobyte * 1024.0;
        double gigabyte = megabyte * 1024.0;
        double terabyte = gigabyte * 1024.0;

        if ((FileSize >= 0) && (FileSize < kilobyte)) {
            ret = FileSize + "B";
        } else if ((FileSize >= kilobyte) && (FileSize < megabyte)) {
            ret = String.format("%.2f", FileSize / kilobyte) + "KB";
        } else if ((FileSize >= megabyte) && (FileSize < gigabyte)) {
            ret = String.format("%.2f", FileSize / megabyte) + "MB";
        } else if ((FileSize >= gigabyte) && (FileSize < terabyte)) {
            ret = String.format("%.2f", FileSize / gigabyte) + "GB";
        } else if (FileSize >= terabyte) {
            ret = String.format("%.2f", FileSize / terabyte) + "TB";
        } else {
            // Reached only for negative sizes, which are printed as bytes.
            ret = FileSize + "B";
        }

        return ret;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.actionbar_bt:
                clickActionbar();
                break;
            case R.id.actionbar_bt_cancel:
                clickActionbarCancel();
                break;
            case R.id.storage_tv_path:
                ((StorageActivity)getActivity()).getAlert().show(Alert.MODE_DEFAULT, tv_path.getText().toString());
                break;
        }
    }

    /**
     * The first press enters edit mode. In edit mode a press asks for delete confirmation, but
     * only when adapter.isDel() reports a selection; otherwise nothing happens.
     */
    void clickActionbar(){

        if(mode==MODE_NORMAL){ //모드가 일반 모드라면

            mode = MODE_EDIT; //삭제 모드로
            adapter.setMode(mode);

            setUI();
        }
        else{

            if(adapter.isDel()) //선택된 값이 있다면
                ((StorageActivity)getActivity()).showAlert(Alert.MODE_STORAGE_DEL);
        }
    }

    void setNormalMode(){

        // Unchecking cb_all fires onCheckedChanged only if it was checked, so selectAll(false) is
        // also called directly to clear row selections in every case before leaving edit mode.
        cb_all.setChecked(false); //체크 해제
        adapter.selectAll(false);

        mode = MODE_NORMAL;
        adapter.setMode(mode);

        setUI();
    }

    void clickActionbarCancel(){ //ActionBar에서 Cancel 클릭

        setNormalMode();
    }

    /**
     * Called by StorageActivity with the alert's answer. Only a positive answer to
     * MODE_STORAGE_DEL deletes; any other button keeps edit mode and the current selection.
     */
    public void alertResult(int alertMode, int button) {

        switch (alertMode){
            case Alert.MODE_STORAGE_DEL:

                if(button == OnAlertResult.POSITIVE){ //선택된 항목에 대해 삭제!

                    adapter.delLocalFileInfo();
                    // The placeholder is re-evaluated after deletion, so removing the last file
                    // shows the empty background.
                    showBackground();
                    setNormalMode();
                }

                break;
        }
    }

    /**
     * The same action bar button reads "편집" in normal mode and "삭제" in edit mode; clickActionbar
     * decides what a press means from mode.
     */
    void setUI(){ //UI 설정하기

        switch (mode){
            case MODE_NORMAL:

                cb_all.setVisibility(View.INVISIBLE);
                actionbar_cancel.setVisibility(View.INVISIBLE);

                ((TextView)getActivity().findViewById(R.id.actionbar_bt)).setText("편집");
                break;
            case MODE_EDIT:

                cb_all.setVisibility(View.VISIBLE);
                actionbar_cancel.setVisibility(View.VISIBLE);

                ((TextView)getActivity().findViewById(R.id.actionbar_bt)).setText("삭제");
                break;
        }
    }

    /**
     * In edit mode the tap only refreshes the list, so the adapter can redraw the multiple-choice
     * check state. FileProvider.getUriForFile throws IllegalArgumentException for a file outside
     * its configured paths, and that case is turned into the message shown below.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            if (mode == MODE_NORMAL)
                viewFile(position);
            else
                adapter.notifyDataSetChanged();

        } catch (IllegalArgumentException e) {

            alert.show(Alert.MODE_DEFAULT, "누가 버전에서 SD카드에 저장된 자료는 폴더에서 직접 실행해야 합니다.");
        }
    }

    /**
     * On API 24 and above, the file is shared through the FileProvider authority as a content URI;
     * on older versions a file URI is used. The MIME type is chosen from the file extension,
     * case-insensitively.
     */
    void viewFile(int position) throws IllegalArgumentException {

        LocalFileInfo info = (LocalFileInfo) adapter.getItem(position);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String fileExtend = getExtension(info.getName());
        Uri uri = null;

        if (Build.VERSION.SDK_INT > 23) // Android 버전 누가 이상
            uri = FileProvider.getUriForFile(getActivity(), "zenrolor.com.zenrolor.provider", new File(info.getPath()));
        else
            uri = Uri.fromFile(new File(info.getPath()));

        if (fileExtend.equalsIgnoreCase("mp3")) {

            intent.setDataAndType(uri, "audio/*");
        } else if (fileExtend.equalsIgnoreCase("mp4") || fileExtend.equalsIgnoreCase("mkv")
                || fileExtend.equalsIgnoreCase("avi")) {

            intent.setDataAndType(uri, "video/*");
        } else if (fileExtend.equalsIgnoreCase("jpg") || fileExtend.equalsIgnoreCase("jpeg") || fileExtend.equalsIgnoreCase("gif")
                || fileExtend.equalsIgnoreCase("png") || fileExtend.equalsIgnoreCase("bmp")) {

            intent.setDataAndType(uri, "image/*");
        } else if (fileExtend.equalsIgnoreCase("txt")) {

            intent.setDataAndType(uri, "text/*");
        } else if (fileExtend.equalsIgnoreCase("doc") || fileExtend.equalsIgnoreCase("docx")) {

            intent.setDataAndType(uri, "application/msword");
        } else if (fileExtend.equalsIgnoreCase("xls") || fileExtend.equalsIgnoreCase("xlsx")) {

            intent.setDataAndType(uri, "application/vnd.ms-excel");
        } else if (fileExtend.equalsIgnoreCase("ppt") || fileExtend.equalsIgnoreCase("pptx")) {

            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (fileExtend.equalsIgnoreCase("pdf")) {

            intent.setDataAndType(uri, "application/pdf");
        } else if (fileExtend.equalsIgnoreCase("hwp")) {

            intent.setDataAndType(uri, "application/haansofthwp");
        } else if (fileExtend.equalsIgnoreCase("apk")) {

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {

            // Unknown extensions are ignored silently, without any message.
            return;
        }

        // Checking for a matching activity first shows a toast instead of letting startActivity
        // throw ActivityNotFoundException when no app can open the type.
        PackageManager manager = getActivity().getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.GET_META_DATA);

        if (list.size() == 0) {
            Toast.makeText(getActivity(), info.getName() + "을 확인할 수 있는 앱이 설치되지 않았습니다.", Toast.LENGTH_SHORT).show();
        } else {
            // The read grant lets the receiving app open the content URI produced by FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * Returns the text after the last dot, so "clip.mp4" gives "mp4". With no dot, lastIndexOf is
     * -1 and the whole name is returned, which matches no extension in viewFile.
     */
    String getExtension(String fileName){ //확장자 얻기

        return fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Every spinner selection, including the initial one, reloads the list and updates the
        // empty placeholder. Unlike FragmentSetting, this does not write the storage choice back
        // to Setting.
        loadFile(position);
        showBackground();
    }

    void showBackground(){

        // The background layout is shown only while the list is empty.
        if(adapter.getCount() == 0)
            ll_back.setVisibility(View.VISIBLE);
        else
            ll_back.setVisibility(View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The select-all checkbox selects or clears every row at once.
        adapter.selectAll(isChecked);
    }
}

/*
 * Shows the download list and lets the user start, stop, resume, retry, open and delete entries.
 * The activity pushes each DownInfo in through setDownInfo, and the AdapterDownload in the
 * `adapter` field holds the rows. The fragment keeps `mode` in step with the adapter and with the
 * shared action-bar buttons, which switch between normal and edit mode. Deletion takes three
 * steps: edit mode, then the delete button, then a confirm dialog whose answer arrives in
 * alertResult. Opening a finished file builds a VIEW intent whose MIME type comes from the file
 * extension.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class FragmentDownload extends Fragment implements AdapterView.OnItemClickListener, OnListButtonClickListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Values for `mode`, which is also passed to the adapter through setMode so the rows can draw
     * the matching state.
     */
    final int MODE_NORMAL = 0;
    final int MODE_EDIT = 1;
    final String downInfoText = "%d개의 파일 중 %d 다운로드 완료";

    /**
     * Set once onCreateView has run, because the view fields stay null until init fills them.
     */
    boolean isInit = false;
    boolean autoDown = false;
    int mode = MODE_NORMAL;
    AdapterDownload adapter = new AdapterDownload(this);
    Alert alert = null;
    TextView actionbar_cancel = null;
    CheckBox cb_all = null;
    TextView tv_downInfo = null;
    LinearLayout lv_downInfo = null;
    LinearLayout ll_back = null;

    /**
     * Entries flagged DEL_OK are removed from the adapter and all others are added. When
     * isDownloading is false and the adapter does not hold the entry yet, autoDown is cleared
     * first.
     */
    public void setDownInfo(DownInfo info, boolean isDownloading) {

        if (info.getDel() == DownInfo.DEL_OK)
            adapter.delDownInfo(info);
        else {
            if (!isDownloading) {
                if (!adapter.exist(info)) {

                    autoDown = false;
                }
            }
            adapter.addDownInfo(info);
        }

        // showBackground touches the view fields, so it runs only after init. Updates that arrive
        // earlier change the adapter alone and are shown when init calls showBackground.
        if (isInit == true) {
            showBackground();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        init(view);

        isInit = true;
        return view;

    }

    void init(View view) {
        ((DownloadActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.actionbar_tv)).setText("다운로드");
        // The action-bar buttons belong to the activity and are shared with other screens, so this
        // fragment takes them over again on every init. The cancel button stays hidden until edit
        // mode.
        getActivity().findViewById(R.id.actionbar_bt).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.actionbar_bt).setOnClickListener(this);
        actionbar_cancel = getActivity().findViewById(R.id.actionbar_bt_cancel);
        actionbar_cancel.setVisibility(View.INVISIBLE);
        actionbar_cancel.setOnClickListener(this);

        ((ListView) view.findViewById(R.id.lv_download)).setAdapter(adapter);
        ((ListView) view.findViewById(R.id.lv_download)).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ((ListView) view.findViewById(R.id.lv_download)).setOnItemClickListener(this);

        lv_downInfo = view.findViewById(R.id.lv_downInfo);
        tv_downInfo = view.findViewById(R.id.download_tv_info);
        cb_all = view.findViewById(R.id.download_cb_all);
        cb_all.setOnCheckedChangeListener(this);
        ll_back = view.findViewById(R.id.download_ll_back);
        // The summary bar starts hidden, and showBackground makes it visible only when there are
        // rows.
        lv_downInfo.setVisibility(View.GONE);

        alert = ((DownloadActivity) getActivity()).getAlert();
        showBackground();
        setUI();
    }

    /**
     * An empty list shows the empty-state layout. Otherwise the summary shows total and completed
     * counts in that order, for example 5 and 3 when three of five entries are finished.
     */
    void showBackground() {
        if (adapter.getCount() == 0) {
            ll_back.setVisibility(View.VISIBLE);
            lv_downInfo.setVisibility(View.GONE);
        } else {
            ll_back.setVisibility(View.GONE);
            lv_downInfo.setVisibility(View.VISIBLE);
            tv_downInfo.setText(String.format(downInfoText, adapter.getCount(), adapter.getCompleteCount()));
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.actionbar_bt:
                // The edit button does nothing on an empty list, so edit mode is never entered
                // with nothing to select.
                if (adapter.getCount() != 0) {
                    clickActionbar();
                }
                break;
            case R.id.actionbar_bt_cancel:
                clickActionbarCancel();
                break;
        }
    }

    /**
     * In normal mode the button enters edit mode. In edit mode the same button acts as delete and
     * opens the confirm dialog only when the adapter's isDel reports true.
     */
    void clickActionbar() {

        if (mode == MODE_NORMAL) {
            mode = MODE_EDIT;
            adapter.setMode(mode);
            setUI();
        } else {
            if (adapter.isDel()) {
                ((DownloadActivity) getActivity()).showAlertDialog(Alert.MODE_DOWNLOAD_DEL);
            }
        }
    }

    void setNormalMode() {
        // When the box was checked, unchecking it fires onCheckedChanged, which already deselects
        // all. The explicit selectAll(false) below also covers a box that was unchecked to begin
        // with.
        cb_all.setChecked(false);
        adapter.selectAll(false);
        mode = MODE_NORMAL;
        adapter.setMode(mode);
        setUI();
    }

    void clickActionbarCancel() {
        setNormalMode();
    }

    /**
     * Handles only the answer to the delete dialog, and acts only on the positive button.
     */
    public void alertResult(int alertMode, int button) {
        switch (alertMode) {
            case Alert.MODE_DOWNLOAD_DEL: {
                if (button == OnAlertResult.POSITIVE) {
                    // setDel runs before the scan, so any flags it sets are seen by getDel in the
                    // loop.
                    adapter.setDel();
                    DownInfo info;
                    // Walks from the last position to the first, for example indices 2, 1, 0 for
                    // three rows. Any removal then shifts only positions that were already
                    // visited.
                    for (int i = adapter.getCount(); i > 0; i--) {
                        info = (DownInfo) adapter.getItem(i - 1);
                        if (info.getDel() == DownInfo.DEL_OK) {
                            ((DownloadActivity) getActivity()).delDownInfo(info);
                        }
                    }
                    // Refreshes the empty-state or summary view, then leaves edit mode, which also
                    // clears the selection.
                    showBackground();
                    setNormalMode();
                }
            }
            break;
        }
    }

    /**
     * Edit mode shows the select-all box and the cancel button and relabels the action button as
     * delete. Normal mode hides both and shows the edit label.
     */
    void setUI() {
        switch (mode) {
            case MODE_NORMAL:
                cb_all.setVisibility(View.INVISIBLE);
                actionbar_cancel.setVisibility(View.INVISIBLE);
                ((TextView) getActivity().findViewById(R.id.actionbar_bt)).setText("편집");
                break;
            case MODE_EDIT:
                cb_all.setVisibility(View.VISIBLE);
                actionbar_cancel.setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.actionbar_bt)).setText("삭제");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With CHOICE_MODE_MULTIPLE the ListView keeps the checked positions, and redrawing lets
        // the rows show the new selection.
        if (mode == MODE_EDIT) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onListButtonClick(int position) {
        DownInfo info = (DownInfo) adapter.getItem(position);

        // The action depends on the row's state. A waiting entry starts downloading, a running one
        // stops the current download, and a finished one is opened.
        switch (info.getState()) {

            case DownInfo.DOWN_WAIT:
                ((DownloadActivity) getActivity()).down(info);
                break;
            case DownInfo.DOWN_ING:
                ((DownloadActivity) getActivity()).stop();
                break;
            case DownInfo.DOWN_DONE:
                play(info);
                break;
            // A stopped download resumes only if its partial file still exists. A missing file
            // removes the row instead.
            case DownInfo.DOWN_STOP:
                if (checkFileExists(info, true))
                    ((DownloadActivity) getActivity()).down(info);
                break;
            // A failed entry is reset to waiting before being handed to down again.
            case DownInfo.DOWN_FAIL:
                info.setState(DownInfo.DOWN_WAIT);
                ((DownloadActivity) getActivity()).down(info);
                break;
        }

    }

    /**
     * Returns false only when the file is missing and bDelete is true, and in that case it alerts
     * the user and removes the entry. With bDelete false it returns true even for a missing file.
     * Every call in this class passes true.
     */
    private boolean checkFileExists(DownInfo info, boolean bDelete) {
        boolean result = false;
        File f = new File(info.getFilePath());
        if (f.exists() == false && bDelete == true) {
            alert.show(Alert.MODE_DEFAULT, "파일이 존재하지 않습니다. 리스트에서 삭제됩니다.");
            adapter.delDownInfo(info);
        } else {
            result = true;
        }
        return result;
    }

    void play(DownInfo info) {
        if (checkFileExists(info, true)) {
            // On API 24 and above, FileProvider.getUriForFile throws IllegalArgumentException for
            // a path outside the provider's configured roots. The catch turns that into an alert.
            try {
                viewFile(info.getFileName(), info.getFilePath());
            } catch (IllegalArgumentException e) {
                alert.show(Alert.MODE_DEFAULT, "안드로이드 누가 버전에서는 외부 SD카드에 저장된 자료는 저장된 폴더에서 직접 실행해야 합니다.");
            }
        }
    }


    String getExtension(String fileName) {
        // lastIndexOf gives -1 when there is no dot, so pos + 1 is 0 and the whole name comes
        // back. For example, "clip.mp4" gives pos 4 and returns "mp4", while "README" returns
        // "README".
        int pos = fileName.lastIndexOf(".");
        return fileName.substring(pos + 1, fileName.length());
    }

    void viewFile(String fileName, String filePath) throws IllegalArgumentException {
        Intent it = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        String fileExtend = getExtension(fileName);

        if (Build.VERSION.SDK_INT > 23)
            uri = FileProvider.getUriForFile(getActivity(), "zenrolor.com.zenrolor.provider", new File(filePath));
        else
            uri = Uri.fromFile(new File(filePath));


        // Matching ignores case. An extension not listed here makes the method return without
        // launching anything or telling the user.
        if (fileExtend.equalsIgnoreCase("mp3"))
            it.setDataAndType(uri, "audio/*");
        else if (fileExtend.equalsIgnoreCase("mp4")
                || fileExtend.equalsIgnoreCase("mkv")
                || fileExtend.equalsIgnoreCase("avi")) {
            it.setDataAndType(uri, "video/*");
        } else if (fileExtend.equalsIgnoreCase("jpg")
                || fileExtend.equalsIgnoreCase("jpeg")
                || fileExtend.equalsIgnoreCase("gif")
                || fileExtend.equalsIgnoreCase("png")
                || fileExtend.equalsIgnoreCase("bmp")) {
            it.setDataAndType(uri, "image/*");
        } else if (fileExtend.equalsIgnoreCase("txt"))
            it.setDataAndType(uri, "text/*");
        else if (fileExtend.equalsIgnoreCase("doc")
                || fileExtend.equalsIgnoreCase("docx")) {
            it.setDataAndType(uri, "application/msword");
        } else if (fileExtend.equalsIgnoreCase("xls")
                || fileExtend.equalsIgnoreCase("xlsx")) {
            it.setDataAndType(uri, "application/vnd.ms-excel");
        } else if (fileExtend.equalsIgnoreCase("ppt")
                || fileExtend.equalsIgnoreCase("pptx")) {
            it.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (fileExtend.equalsIgnoreCase("pdf")) {
            it.setDataAndType(uri, "application/pdf");
        } else if (fileExtend.equalsIgnoreCase("hwp")) {
            it.setDataAndType(uri, "application/haansofthwp");
        } else if (fileExtend.equalsIgnoreCase("apk")) {
            it.setDataAndType(uri, "application/vnd.android.package-archive");
        } else
            return;

        // Checks first whether any installed app can handle the data and type, because
        // startActivity would throw ActivityNotFoundException if none can.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(it, PackageManager.GET_META_DATA);
        if (list.size() == 0) {
            Toast.makeText(getActivity(),
                    fileName + "을 확인할 수 있는 앱이 설치되지 않았습니다.",
                    Toast.LENGTH_SHORT).show();
        } else {

            // Lets the receiving app read the content URI, which it could not open without this
            // grant.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(it);
        }

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Fires only when the checked state actually changes, including the programmatic change in
        // setNormalMode.
        adapter.selectAll(isChecked);
    }


}

/*
 * Backs a ListView of download entries. getView binds each DownInfo to a recycled row with its
 * progress bar, size text, speed, state label and an action button whose icon follows the download
 * state. In edit mode the button is hidden, and a non-clickable checkbox mirrors the ListView's
 * own check state. selectAll, setDel and isDel read and write that state through the ListView
 * captured on the last getView call. Entries are matched by file index: addDownInfo prepends new
 * ones or replaces a match in place, while delDownInfo and updateDownInfo edit matches and refresh
 * the list. Button taps go back to the listener as the row position.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterDownload extends BaseAdapter implements View.OnClickListener {
    /**
     * Values for setMode; getView treats any value other than MODE_NORMAL as edit mode.
     */
    final int MODE_NORMAL = 0;
    final int MODE_EDIT = 1;

    int mode = MODE_NORMAL;

    ArrayList<DownInfo> downInfos = new ArrayList<>();
    OnListButtonClickListener listener = null;
    /**
     * Set by getView, so it stays null until the list has drawn a row. Until then selectAll and
     * setDel do nothing and isDel returns false.
     */
    ListView parent = null;
    HashMap<String, Integer> mMapSaveData = new HashMap<String, Integer>();

    public AdapterDownload(OnListButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return downInfos.size();
    }

    public int getCompleteCount() {
        int nComplete = 0;
        for (int i = 0; i < getCount(); i ++) {
            // state 2: download finished
            if (downInfos.get(i).getState() == DownInfo.DOWN_DONE) nComplete ++;
        }
        return nComplete;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        this.parent = (ListView)parent;
        DownInfo downInfo = downInfos.get(position);
        ViewHolder holder;

        // A row is inflated only when the ListView has no recycled view to hand over. Otherwise
        // the holder kept in the view's tag spares the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.row_download, null);

            holder.position = position;
            holder.progressBar = convertView.findViewById(R.id.pb_down);
            holder.progressBar.setMax(100);
            holder.progressBar.setProgress((int) getPercent(downInfo));
            holder.ivIcon = convertView.findViewById(R.id.iv_down_row_icon);
            holder.tvFileName = convertView.findViewById(R.id.tv_file_name);
            holder.tvState = convertView.findViewById(R.id.tv_down_state);
            holder.tvSize = convertView.findViewById(R.id.tv_size);
            holder.tvSpeed = convertView.findViewById(R.id.tv_speed);
            holder.btDown = convertView.findViewById(R.id.bt_down);
            holder.cbDel = convertView.findViewById(R.id.down_cb_del);

            holder.btDown.setOnClickListener(this);
            holder.btDown.setTag(position);

            // The checkbox takes neither focus nor clicks, so a tap on the row reaches the
            // ListView, which toggles its check state; the box only displays that state.
            holder.cbDel.setFocusable(false);
            holder.cbDel.setClickable(false);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Reset on every bind because a recycled row may now stand at another position; onClick
        // reads this tag to report which entry's button was tapped.
        holder.btDown.setTag(position);

        // A name containing .smi or .srt anywhere counts as a subtitle file and gets the text
        // icon; other rows hide the icon.
        if (downInfo.getFileName().contains(".smi") ||
                downInfo.getFileName().contains(".srt")) {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(R.mipmap.ico_text);
        }
        else {
            holder.ivIcon.setVisibility(View.GONE);
        }
        holder.tvFileName.setText(downInfo.getFileName());
        // For example, 1536 of 3145728 bytes shows as 1.50KB/3.00MB.
        holder.tvSize.setText(String.format("%s/%s" , getSizeString(downInfo.getFileSize_cur()),getSizeString(downInfo.getFileSize()) ));
        holder.tvSpeed.setText(downInfo.getSpeed());
        holder.tvState.setText(getState(downInfo));
        holder.progressBar.setProgress((int) getPercent(downInfo));

        if (mode == MODE_NORMAL) {
            holder.btDown.setVisibility(View.VISIBLE);
            holder.cbDel.setVisibility(View.GONE);

            // Waiting, stopped and failed entries offer a download icon, a running one a stop
            // icon, and a finished one a play icon. The exception is a finished FTP subtitle file,
            // which shows a check icon. A state outside these five keeps whatever icon the
            // recycled row last had.
            switch (downInfo.getState()) {
                case DownInfo.DOWN_WAIT:
                case DownInfo.DOWN_STOP:
                case DownInfo.DOWN_FAIL:
                    holder.btDown.setImageResource(R.mipmap.ico_down);
                    break;
                case DownInfo.DOWN_ING:
                    holder.btDown.setImageResource(R.mipmap.ico_stop);
                    break;
                case DownInfo.DOWN_DONE:
                    if (downInfo.getType() == DownInfo.TYPE_FTP) {
                        if (downInfo.getFileName().contains(".smi") ||
                                downInfo.getFileName().contains(".srt")) {
                            holder.btDown.setImageResource(R.mipmap.ico_check);
                        }
                        else {
                            holder.btDown.setImageResource(R.mipmap.ico_play);
                        }
                    }
                    else {
                        holder.btDown.setImageResource(R.mipmap.ico_play);
                    }
                    break;
            }
        }
        else {
            holder.btDown.setVisibility(View.GONE);
            holder.cbDel.setVisibility(View.VISIBLE);

            // items still downloading cannot be selected for deletion
            if (downInfo.getState() == DownInfo.DOWN_ING) {
                holder.cbDel.setEnabled(false);
                ((ListView)parent).setItemChecked(position, false);
            }
            else {
                holder.cbDel.setEnabled(true);
            }

            // The box copies the ListView's check state rather than holding its own.
            holder.cbDel.setChecked(((ListView)parent).isItemChecked(position));

        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever addDownInfo inserts at the top.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return downInfos.get(position);
    }

    /**
     * The share of the file on disk, in whole percent; 0 while the total size is 0.
     */
    long getPercent(DownInfo downInfo) {
        // Integer math truncates: 512 of 2048 bytes gives 51200 / 2048 = 25.
        return downInfo.getFileSize() == 0 ? 0 : downInfo.getFileSize_cur() * 100 / downInfo.getFileSize();
    }

    /**
     * Scales by powers of 1024 and picks the largest unit not above the size, with two decimals:
     * 1536 gives 1.50KB and 1048576 gives 1.00MB. Below 1024 the double is printed as is, so 500
     * gives 500.0B, and a negative size falls to the last branch the same way. String.format uses
     * the default locale, so the decimal mark may be a comma.
     */
    String getSizeString(long nSize_byte) {
        String retSize = "";
        final double KByte = 1024.0f;
        final double MByte = KByte * 1024 * 1.0f;
        final double GByte = MByte * 1024 * 1.0f;
        final double TByte = GByte * 1024 * 1.0f;

        double FileSize = nSize_byte*1.0f;
        if (FileSize >= 0 && FileSize < KByte) {
            retSize = String.valueOf(FileSize) + "B";
        }
        else if (FileSize >= KByte && FileSize < MByte) {
            retSize = String.format("%.2f", (FileSize/KByte)) + "KB";
        }
        else if (FileSize >= MByte && FileSize < GByte) {
            retSize = String.format("%.2f", (FileSize/MByte)) + "MB";
        }
        else if (FileSize >= GByte && FileSize < TByte) {
            retSize = String.format("%.2f", (FileSize/GByte)) + "GB";
        }
        else if (FileSize >= TByte) {
            retSize = String.format("%.2f", (FileSize/TByte)) + "TB";
        }
        else
            retSize = String.valueOf(FileSize) + "B";

        return retSize;
    }

    private void _addDownInfo(int nIndex, DownInfo downInfo) {
        downInfos.add(nIndex, downInfo);
    }

    private void _deleteDownInfo(int nIndex, DownInfo downInfo) {
        downInfos.remove(nIndex);
    }

    /**
     * Removing and re-inserting at the same index swaps in the new object while keeping its place
     * in the list.
     */
    private void _updateDownInfo(int nIndex, DownInfo downInfo) {
        _deleteDownInfo(nIndex, downInfo);
        _addDownInfo(nIndex, downInfo);
    }

    private void InsertDownInfo(String strFileName, int nIndex) {
        mMapSaveData.put(strFileName, nIndex);
    }

    private void DeleteDownInfo(String strFileName) {
        mMapSaveData.remove(strFileName);
    }

    /**
     * True when some entry has the same numeric file index as the given one; a new index of 0
     * never matches. Long.parseLong throws NumberFormatException if either index is not a plain
     * number.
     */
    public boolean exist(DownInfo downInfo_New) {
        DownInfo downInfo = null;
        for (int i = 0; i < downInfos.size() ; i ++) {
            downInfo = downInfos.get(i);
            if (Long.parseLong(downInfo_New.getFileIdx()) != 0 &&
                    Long.parseLong(downInfo.getFileIdx()) == Long.parseLong(downInfo_New.getFileIdx())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A known nonzero index is replaced in place through updateDownInfo. Otherwise the entry goes
     * to position 0, so the newest appears at the top.
     */
    public void addDownInfo(DownInfo downInfo_New) {
        DownInfo downInfo = null;
        for (int i = 0; i < downInfos.size() ; i ++) {
             downInfo = downInfos.get(i);
            if (Long.parseLong(downInfo_New.getFileIdx()) != 0 &&
                    Long.parseLong(downInfo.getFileIdx()) == Long.parseLong(downInfo_New.getFileIdx())) {
                this.updateDownInfo(downInfo_New);
                return;
            }
        }

        this._addDownInfo(0, downInfo_New);
        notifyDataSetChanged();
    }

    /**
     * Unlike exist, this compares the index strings as text, so "07" and "7" differ. An index of
     * "0" never matches, and null entries are skipped.
     */
    public void delDownInfo(DownInfo downInfo_New) {
        DownInfo downInfo = null;
        for (int i = 0; i < downInfos.size() ; i ++) {
            downInfo = downInfos.get(i);
            if (downInfo != null) {
                if (downInfo_New.getFileIdx().compareTo("0") != 0 &&
                        downInfo.getFileIdx().compareTo(downInfo_New.getFileIdx()) == 0) {
                    this._deleteDownInfo(i, downInfo);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Each entry with a matching nonzero index is replaced by the new object at its position,
     * refreshing once per match. With no match nothing changes and no refresh happens.
     */
    public void updateDownInfo(DownInfo downInfo_New) {
        DownInfo downInfo = null;
        for (int i = 0; i < downInfos.size() ; i ++) {
            downInfo = downInfos.get(i);
            if (Long.parseLong(downInfo_New.getFileIdx()) != 0 &&
                    Long.parseLong(downInfo.getFileIdx()) == Long.parseLong(downInfo_New.getFileIdx())) {
                this._updateDownInfo(i, downInfo_New);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks or unchecks every position in the ListView, then rebinds so the visible checkboxes
     * show it.
     */
    public void selectAll(boolean bSelect) {
        if (this.parent != null) {
            for (int i = 0; i < this.downInfos.size(); i ++) {
                this.parent.setItemChecked(i, bSelect);
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Rebinding swaps every visible row between the action button and the checkbox.
     */
    public void setMode(int nMode) {
        mode = nMode;
        notifyDataSetChanged();
    }

    /**
     * Copies the ListView check state into each entry as DEL_OK or DEL_NO; entries carry the flag
     * only after this call. AsyncTaskAutoWork skips entries flagged DEL_OK.
     */
    public void setDel() {
        if(parent != null) {
            for (int i = 0; i < downInfos.size(); i++) {
                downInfos.get(i).setDel((parent.isItemChecked(i) ? DownInfo.DEL_OK : DownInfo.DEL_NO));
            }
        }
    }

    /**
     * Returns true as soon as any position is checked in the ListView.
     */
    public boolean isDel() {
        if(parent != null) {
            for (int i = 0; i < downInfos.size(); i++) {
                if (parent.isItemChecked(i))
                    return true;
            }
        }

        return false;
    }


    /**
     * Running and stopped states append the whole percent from getPercent, e.g. a value of 25
     * shows as (25%). An unknown state gives an empty string.
     */
    String getState(DownInfo downInfo) {
        String strState = "";
        switch (downInfo.getState()) {
            case DownInfo.DOWN_WAIT:
                strState = "다운로드 대기";
                break;

            case DownInfo.DOWN_ING:
                strState = String.format("다운로드 진행 중(%d%%)", getPercent(downInfo));
                break;

            case DownInfo.DOWN_STOP:
                strState = String.format("다운로드 중지(%d%%)", getPercent(downInfo));
                break;

            case DownInfo.DOWN_DONE:
                strState = "다운로드 완료";
                break;

            case DownInfo.DOWN_FAIL:
                strState = "다운로드 실패";
                break;
        }
        return strState;
    }

    class ViewHolder {
        int position;
        ProgressBar progressBar;
        ImageView ivIcon;
        TextView tvFileName;
        TextView tvState;
        TextView tvSize;
        TextView tvSpeed;
        ImageButton btDown;
        CheckBox cbDel;
    }

    /**
     * Only the download button is wired to this listener. Its tag holds the row position set in
     * getView, and that position is passed on. Taps are dropped when no listener was given.
     */
    public void onClick(View v) {
        if (listener != null) {
            switch(v.getId()) {
                case R.id.bt_down:
                    listener.onListButtonClick((Integer) v.getTag());
                    break;
            }
        }
    }
}

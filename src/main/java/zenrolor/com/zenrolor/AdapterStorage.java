/*
 * Backs a ListView of local files, showing each one's name and size text. In edit mode a
 * non-clickable checkbox mirrors the ListView's check state, and binding a row also copies that
 * state into the file's delete flag. isDel and delLocalFileInfo read that flag. addLocalFileInfo
 * appends files whose names are not yet listed. delLocalFileInfo removes flagged files from disk
 * and from the list, reporting each change to MyApplication.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterStorage extends BaseAdapter {
    final int MODE_NORMAL = 0;
    final int MODE_EDIT = 1;

    int mode = MODE_NORMAL;

    /**
     * Captured in getView; selectAll does nothing until a row has been drawn.
     */
    ListView parent = null;
    ArrayList<LocalFileInfo> localFileInfos = new ArrayList<LocalFileInfo>();
    /**
     * Maps a file name to the index it was inserted at; _addFileInfo fills it and _deleteFileInfo
     * empties it.
     */
    HashMap<String, Integer> mMapSaveData = new HashMap<String, Integer>();

    @Override
    public int getCount() {
        return localFileInfos.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        this.parent = (ListView)parent;
        LocalFileInfo localFileInfo = localFileInfos.get(position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.row_storage, null);

            holder.position = position;
            holder.tvFileName = convertView.findViewById(R.id.storage_tv_name);
            holder.tvSize = convertView.findViewById(R.id.storage_tv_size);
            holder.cbDel = convertView.findViewById(R.id.storage_cb_del);
            // The checkbox takes neither focus nor clicks, so row taps toggle the ListView's check
            // state, which the box only displays.
            holder.cbDel.setFocusable(false);
            holder.cbDel.setClickable(false);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        if (mode == MODE_NORMAL) {
            holder.cbDel.setVisibility(View.GONE);
        }
        else {
            holder.cbDel.setVisibility(View.VISIBLE);
            holder.cbDel.setChecked(this.parent.isItemChecked(position));
            // The delete flag follows the check state only for rows that get bound, so a check
            // change counts once the row is redrawn. selectAll's notifyDataSetChanged does this
            // for the visible rows.
            localFileInfos.get(position).setDel(this.parent.isItemChecked(position));
        }
        holder.tvFileName.setText(localFileInfo.getName());
        holder.tvSize.setText(localFileInfo.getSize());

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return localFileInfos.get(position);
    }

    /**
     * bNotifyApp decides whether MyApplication is told of the addition by file name.
     */
    private void _addFileInfo(int nIndex, LocalFileInfo fileInfo, boolean bNotifyApp) {
        localFileInfos.add(nIndex, fileInfo);
        InsertFileInfo(fileInfo.getName(), nIndex);
        if (bNotifyApp)
            MyApplication.getInstance().AddChgStorage(MyApplication.EVENT_DATA._EVENT_ADD, fileInfo.getName());
    }

    /**
     * bNotifyApp decides whether MyApplication is told of the removal by file name.
     */
    private void _deleteFileInfo(int nIndex, LocalFileInfo fileInfo, boolean bNotifyApp) {
        localFileInfos.remove(nIndex);
        DeleteFileInfo(fileInfo.getName());
        if (bNotifyApp)
            MyApplication.getInstance().AddChgDownload(MyApplication.EVENT_DATA._EVENT_DEL, fileInfo.getName());
    }

    private void InsertFileInfo(String strFileName, int nIndex) {
        mMapSaveData.put(strFileName, nIndex);
    }

    private void DeleteFileInfo(String strFileName) {
        mMapSaveData.remove(strFileName);
    }

    public void refreshChgData(ArrayList<MyApplication.EVENT_DATA> chgData_list) {
        int nAction = 0;
        for(int i = 0; i < chgData_list.size(); i ++) {
            nAction = chgData_list.get(i).mnEvent;
            if (mMapSaveData.get(chgData_list.get(i).mstrFileName) != null ) {
                int nPos = mMapSaveData.get(chgData_list.get(i).mstrFileName).intValue();
            }
        }
        notifyDataSetChanged();
    }

    void setMode(int nMode) {
        mode = nMode;

        notifyDataSetChanged();
    }

    void clear() {
        localFileInfos.clear();

        notifyDataSetChanged();
    }

    void selectAll(boolean bSelect) {
        if (this.parent != null) {
            for (int i = 0; i < this.localFileInfos.size(); i ++) {
                this.parent.setItemChecked(i, bSelect);
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Names are compared exactly; a file already listed under the same name is ignored. New files
     * go to the end and are reported to MyApplication.
     */
    void addLocalFileInfo(LocalFileInfo localFileInfo) {
        boolean bAdd = true;
        for (int i = 0; i < localFileInfos.size(); i ++) {
            if (localFileInfos.get(i).getName().compareTo(localFileInfo.getName()) == 0) {
                bAdd = false;
                break;
            }
        }

        if (bAdd) {
            _addFileInfo(localFileInfos.size(), localFileInfo, true);
            notifyDataSetChanged();
        }
    }

    boolean isDel() {
        for (int i = 0; i < localFileInfos.size(); i ++) {
            if (localFileInfos.get(i).isDel())
                return true;
        }
        return false;
    }

    /**
     * The entry leaves the list even if the file is missing or File.delete fails.
     */
    void delLocalFileInfo(){
        for (int i = 0; i < localFileInfos.size(); i ++) {
            if (localFileInfos.get(i).isDel()) {
                File file = new File(localFileInfos.get(i).getPath());
                if (file.exists()) {
                    file.delete();
                }
                _deleteFileInfo(i, localFileInfos.get(i), true);
                // Stepping back re-examines this index, since the next entry has shifted into it
                // after the removal.
                i --;
            }
        }
        notifyDataSetChanged();
    }

    class ViewHolder {
        int position;
        TextView tvFileName;
        TextView tvSize;
        CheckBox cbDel;
    }

}

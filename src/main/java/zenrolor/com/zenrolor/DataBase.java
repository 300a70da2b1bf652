/*
 * Stores one row per download in a SQLite table, keyed by the unique local file path, with the
 * download's details kept as JSON text in a second column. InsertFileInfo adds rows and both
 * UpdateFileInfo overloads rewrite them. DeleteFileInfo removes rows, IsFileInfo checks for one,
 * and GetDownFileList lists them ordered by idx. Each call opens the database, runs one statement
 * and closes it again, so no connection is held between calls.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBase extends SQLiteOpenHelper {

    final String mTableName = "DOWN_FILE_LIST";

    public DataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String queryCreateTable = "";
        queryCreateTable += "CREATE TABLE IF NOT EXISTS " + mTableName + "(";
        queryCreateTable += "idx PRIMARY KEY, ";
        // With the unique constraint, inserting a path that is already present makes execSQL
        // throw. IsFileInfo can be used to check first.
        queryCreateTable += "filePath TEXT not null unique, ";
        queryCreateTable += "data TEXT";
        queryCreateTable += ")";
        sqLiteDatabase.execSQL(queryCreateTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public void InsertFileInfo(String strFilePath, String strData) {

        String strQuery = "insert into " + mTableName + " (filePath, data) values(?, ?);";
        // String.valueOf turns a null argument into the text "null" rather than binding SQL NULL;
        // the same holds for the other statements here.
        _Insert(strQuery, new Object[]{String.valueOf(strFilePath), String.valueOf(strData)});
    }

    public void DeleteFileInfo(String strFilePath) {
        String strQuery = "delete from " + mTableName + " where filePath = ?";
        _Delete(strQuery, new Object[]{String.valueOf(strFilePath)});
    }

    public void UpdateFileInfo(String strFilePath, String data) {
        // Changes only an existing row; a path with no row is left without one.
        String strQuery = "update " + mTableName + " set data = ? where filePath = ?";
        _Update(strQuery, new Object[]{String.valueOf(data), String.valueOf(strFilePath)});
    }

    /**
     * Stores a chosen set of fields as JSON. fileSize_cur is not among them; downloadFile takes it
     * from the local file length instead. Speed and the FTP details are not stored either.
     */
    public void UpdateFileInfo(String strFilePath, DownInfo di) {
        JSONObject data = new JSONObject();
        try {
            data.put("FileIdx", di.getFileIdx());
            data.put("FileName", di.getFileName());
            data.put("FilePath", di.getFilePath());
            data.put("FileSize", di.getFileSize());
            data.put("DownloadUrl", di.getDownloadUrl());
            data.put("Type", di.getType());
            data.put("DownState", di.getState());
            data.put("Expire", di.getExpireTime());
        } catch (JSONException e) {

        }

        UpdateFileInfo(strFilePath, data.toString());
    }

    public boolean IsFileInfo(String strFilePath) {
        boolean ret = false;
        String strQuery = "select idx from " + mTableName + " where filePath = ? ";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(strQuery, new String[]{String.valueOf(strFilePath)});
        // Any matching row counts; the unique path allows at most one.
        if(cursor.getCount() > 0) {
            ret = true;
        }

        db.close();
        cursor.close();
        return ret;
    }

    public JSONArray GetDownFileList() {
        JSONArray ret = new JSONArray();
        String strQuery = "select filePath, data from " + mTableName + " order by idx ;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(strQuery, null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty array is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            JSONObject data = new JSONObject();
            try {
                // The data column goes in as the raw JSON string, not parsed, so readers must
                // parse it themselves.
                data.put("filePath", cursor.getString(0));
                data.put("data", cursor.getString(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret.put(data);
            cursor.moveToNext();
        }

        db.close();
        cursor.close();
        return ret;
    }

    private void _Insert(String query, Object[] args) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, args);
        db.close();
    }

    private void _Update(String query, Object[] args) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, args);
        db.close();
    }

    private void _Delete(String query, Object[] args) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, args);
        db.close();
    }
}

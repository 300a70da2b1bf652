/*
 * Sets itself as the process-wide singleton and opens the zenrolor.db DataBase when the
 * application starts. It also keeps two lists of file add/delete events, one for downloads and one
 * for storage. Callers add to them with AddChg*, read them with GetChg* and empty them with
 * ClearChg*.
 */
package zenrolor.com.zenrolor;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

public class MyApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static MyApplication mSingleton;
    private static Context mContext;
    private static DataBase mDb = null;

    /**
     * The getters return these live lists, so callers see later adds and clears. ArrayList is not
     * synchronized.
     */
    private ArrayList<EVENT_DATA> mlstChgDownload = new ArrayList<>();
    private ArrayList<EVENT_DATA> mlstChgStorage = new ArrayList<>();

    class EVENT_DATA
    {
        /**
         * The intended nEvent values; the constructor stores any int without checking it.
         */
        final static int _EVENT_ADD = 1;
        final static int _EVENT_DEL = 2;
        public int mnEvent;
        public String mstrFileName;
        public EVENT_DATA(int nEvent, String strFileName)
        {
            mnEvent = nEvent;
            mstrFileName = strFileName;
        }
    }

    public static MyApplication getInstance() { return mSingleton; }

    @Override
    public void onCreate() {
        super.onCreate();
        mSingleton = this;
        mContext = getApplicationContext();
        mDb = new DataBase(getApplicationContext(), "zenrolor.db", null, 1);
    }

    public void AddChgDownload(int nEvent, String strFileName)
    {
        EVENT_DATA evtData = new EVENT_DATA(nEvent, strFileName);
        mlstChgDownload.add(evtData);
    }

    public void AddChgStorage(int nEvent, String strFileName)
    {
        EVENT_DATA evtData = new EVENT_DATA(nEvent, strFileName);
        mlstChgStorage.add(evtData);
    }

    public DataBase GetDB()
    {
        return mDb;
    }
    public ArrayList<EVENT_DATA> GetChgDownload()
    {
        return mlstChgDownload;
    }
    public ArrayList<EVENT_DATA> GetChgStorage()
    {
        return mlstChgStorage;
    }

    public void ClearChgDownload()
    {
        mlstChgDownload.clear();
    }

    public void ClearChgStorage()
    {
        mlstChgStorage.clear();
    }
}

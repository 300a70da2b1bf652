/*
 * Wraps the private "setting" SharedPreferences file in typed read and write pairs for app
 * options, and each write commits at once through one shared Editor. Most flags default to false
 * when absent, but USE_PUSH_ALERT and DEFAULT_VALUE default to true. readString and writeString
 * store arbitrary keys Base64-encoded.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class Setting {
    final String SETTING_FILE = "setting";
    final String SETTING_USE_MOBILE_DATA = "USE_MOBILE_DATA";
    final String SETTING_KEEP_DOWN_EVEN_END = "KEEP_DOWN_EVEN_END";
    final String SETTING_AUTO_START = "IS_AUTO_START";
    final String SETTING_ALARM_DOWN_FINISH = "ALARM_DOWN_FINISH";
    final String SETTING_USE_PUSH_ALERT = "USE_PUSH_ALERT";
    final String SETTING_USE_PUSH = "USE_PUSH";
    final String SETTING_USE_SDCARD = "USE_SDCARD";
    final String SETTING_DEFAULT_VALUE = "DEFAULT_VALUE";
    SharedPreferences setting = null;
    /**
     * Created once and reused, so every write method commits all pending edits on it.
     */
    SharedPreferences.Editor editor = null;
    boolean mbDefaultSetting = true;

    public Setting(Context context){
        setting = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        editor = setting.edit();
    }

    /**
     * Sets only push, auto-start and keep-downloading to true, with a separate commit for each;
     * the DEFAULT_VALUE flag is left unchanged.
     */
    public void SetDefault(){
            writeUsePush(true);
            writeAutoStart(true);
            writeKeepDownEvenEnd(true);
    }

    boolean readUseMobileData(){
        return setting.getBoolean(SETTING_USE_MOBILE_DATA, false);
    }
    void writeUseMobileData(boolean use){
        editor.putBoolean(SETTING_USE_MOBILE_DATA, use);
        editor.commit();
    }

    boolean readKeepDownEvenEnd(){
        return setting.getBoolean(SETTING_KEEP_DOWN_EVEN_END, false);
    }
    void writeKeepDownEvenEnd(boolean use){
        editor.putBoolean(SETTING_KEEP_DOWN_EVEN_END, use);
        editor.commit();
    }

    boolean readAutoStart(){
        return setting.getBoolean(SETTING_AUTO_START, false);
    }
    void writeAutoStart(boolean auto){
        editor.putBoolean(SETTING_AUTO_START, auto);
        editor.commit();
    }

    boolean readAlarmDownFinish(){
        return setting.getBoolean(SETTING_ALARM_DOWN_FINISH, false);
    }
    void writeAlarmDownFinish(boolean auto){
        editor.putBoolean(SETTING_ALARM_DOWN_FINISH, auto);
        editor.commit();
    }

    boolean readUsePushAlert(){
        // Push alerts count as enabled until a value is first written.
        return setting.getBoolean(SETTING_USE_PUSH_ALERT, true);
    }
    void writeUsePushAlert(boolean use){
        editor.putBoolean(SETTING_USE_PUSH_ALERT, use);
        editor.commit();
    }

    boolean readUsePush(){
        return setting.getBoolean(SETTING_USE_PUSH, false);
    }
    void writeUsePush(boolean use){
        editor.putBoolean(SETTING_USE_PUSH, use);
        editor.commit();
    }

    boolean readUseSDCard(){
        return setting.getBoolean(SETTING_USE_SDCARD, false);
    }
    void writeUseSDCard(boolean use){
        editor.putBoolean(SETTING_USE_SDCARD, use);
        editor.commit();
    }

    boolean readDefaultValue(){
        // A missing key reads as true.
        return setting.getBoolean(SETTING_DEFAULT_VALUE, true);
    }
    void writeDefaultValue(boolean done){
        editor.putBoolean(SETTING_DEFAULT_VALUE, done);
        editor.commit();
    }

    String readString(String key){
        // Reverses writeString: the stored text is Base64-decoded and the bytes are turned back
        // into a String with the platform default charset.
        return new String(Base64.decode(setting.getString(key, ""), Base64.DEFAULT));
    }
    void writeString(String key, String val){
        // Base64.DEFAULT may insert line breaks, which Base64.decode in readString accepts.
        editor.putString(key, Base64.encodeToString(val.getBytes(), Base64.DEFAULT));
        editor.commit();
    }
}

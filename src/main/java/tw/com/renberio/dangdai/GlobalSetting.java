/*
 * Persists user settings in two private preferences files: language choice in one, and reading
 * playback options (repeat count, interval, auto-looping) in the other. Each getter returns a
 * fixed default when nothing is stored, and restoreReadingDefaultSettings writes those same
 * defaults back. Setters write unconditionally with apply.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * GlobalSetting contains the global state and setting variables
 */

public class GlobalSetting {

    public static final String LANGUAGE_CODE = "LanguageCode";
    /**
     * Language codes stored under LANGUAGE_CODE.
     */
    public final static int CHINESE_TRADITIONAL = 0;
    public final static int CHINESE_SIMPLIFIED = 1;

    private static String GLOBAL_SETTINGS = "GlobalSettings";
    private static String READING_SETTINGS = "ReadingSettings";

    /**
     * A shared instance; it holds no fields, so all state lives in the preference files.
     */
    private static GlobalSetting _sharedInstance = new GlobalSetting();
    public static GlobalSetting getSharedInstance() {
        return _sharedInstance;
    }

    public int getLanguageCode(Context context ) {
        SharedPreferences preferences = context.getSharedPreferences(GLOBAL_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to traditional Chinese until a code is saved.
        return preferences.getInt(LANGUAGE_CODE, CHINESE_TRADITIONAL);
    }

    public void setLanguageCode(Context context, int languageCode) {
        SharedPreferences preferences = context.getSharedPreferences(GLOBAL_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LANGUAGE_CODE, languageCode);
        editor.apply();
    }

    public boolean isTraditionalChinese(Context context) {
        // Any stored value other than 0 counts as not traditional.
        return getLanguageCode(context) == CHINESE_TRADITIONAL;
    }

    /**
     * Writes the same values the getters return when nothing is stored: 0 repeats, interval 0 and
     * looping on. After a reset, reads match a fresh install.
     */
    public void restoreReadingDefaultSettings(Context context) {
        setReadingPlayRepeatTimes(context, 0);
        setReadingPlayInterval(context, 0);
        setReadingAutoLooping(context, true);
    }

    private static String READING_PLAY_REPEAT_TIMES = "reading_play_repeat_times";
    public int getReadingPlayRepeatTimes(Context context ) {
        SharedPreferences preferences = context.getSharedPreferences(READING_SETTINGS, Context.MODE_PRIVATE);
        return preferences.getInt(READING_PLAY_REPEAT_TIMES, 0);
    }

    public void setReadingPlayRepeatTimes(Context context, int nTimes) {
        SharedPreferences preferences = context.getSharedPreferences(READING_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(READING_PLAY_REPEAT_TIMES, nTimes);
        editor.apply();
    }

    private static String READING_PLAY_INTERVAL = "reading_play_interval";
    /**
     * Returns 0 when unset; the setter's parameter name treats the value as seconds.
     */
    public int getReadingPlayInterval(Context context ) {
        SharedPreferences preferences = context.getSharedPreferences(READING_SETTINGS, Context.MODE_PRIVATE);
        return preferences.getInt(READING_PLAY_INTERVAL, 0);
    }

    public void setReadingPlayInterval(Context context, int nSeconds) {
        SharedPreferences preferences = context.getSharedPreferences(READING_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(READING_PLAY_INTERVAL, nSeconds);
        editor.apply();
    }

    // Whether to loop the contents automatically
    private static String READING_AUTO_LOOPING = "reading_auto_looping";
    /**
     * Looping is on unless it has been switched off explicitly.
     */
    public boolean getReadingAutoLooping(Context context ) {
        SharedPreferences preferences = context.getSharedPreferences(READING_SETTINGS, Context.MODE_PRIVATE);
        return preferences.getBoolean(READING_AUTO_LOOPING, true);
    }

    public void setReadingAutoLooping(Context context, boolean bRepeat) {
        SharedPreferences preferences = context.getSharedPreferences(READING_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(READING_AUTO_LOOPING, bRepeat);
        editor.apply();
    }
}

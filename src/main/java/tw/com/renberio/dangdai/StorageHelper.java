/*
 * Chooses the app's storage root from a saved index. A positive index selects the second external
 * files directory when that entry exists and is mounted. Any other case falls back to
 * FileUtility's external storage path. The index is kept in a private SharedPreferences file and
 * read on every call, so a setAppStorageIndex call affects the next path lookup.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import tw.com.ralvotra.utility.FileUtility;

public class StorageHelper {
    public static String STORAGE_OPTIONS = "StorageOptions";
    public static String STORAGE_OPTION_KEY = "StorageOptionKey";


    public static String getAppStoragePath(Context context) {
        // Any positive index, not only 1, selects the secondary entry, and the default of 0 skips
        // the lookup entirely.
        if (getAppStorageIndex(context) > 0) {
            File[] sdcards = ContextCompat.getExternalFilesDirs(context, null);
            // Entry 1 can be null, so it is checked before its mount state is read.
            if (sdcards.length > 1 && sdcards[1] != null && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(sdcards[1]))) {
                return sdcards[1].getAbsolutePath();
            }
        }
        return FileUtility.getExternalStoragePath(context);
    }

    public static boolean isSecondaryStorageAvailable(Context context) {
        File[] sdcards = ContextCompat.getExternalFilesDirs(context, null);
        return sdcards.length > 1 && sdcards[1] != null && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(sdcards[1]));
    }

    public static int getAppStorageIndex(Context context) {
        SharedPreferences shpref = context.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);
        return shpref.getInt(STORAGE_OPTION_KEY, 0);
    }

    public static void setAppStorageIndex(Context context, int selectedStorage) {
        SharedPreferences shpref = context.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shpref.edit();
        editor.putInt(STORAGE_OPTION_KEY, selectedStorage);
        // commit writes synchronously before returning, and its success result is ignored.
        editor.commit();
    }

}

package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.File;

/**
 * File and path helpers; none of them throws.
 */
public class FileUtility {

    public static boolean isFileExist(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean isDirectoryExist(String path) {
        return path != null && new File(path).isDirectory();
    }

    /** Deletes one file; a missing file gives false. */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** Deletes a folder and everything in it; a missing folder gives false. */
    public static boolean deleteDirectory(String path) {
        return path != null && deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /** "path/to/b1.zip" gives "path/to" (no trailing separator), a bare name "". */
    public static String getPath(String filePath) {
        int slash = filePath.lastIndexOf('/');
        return slash < 0 ? "" : filePath.substring(0, slash);
    }

    /** "path/to/b1.zip" gives "b1". */
    public static String getPureFilename(String filePath) {
        String name = filePath.substring(filePath.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** The app's primary external files folder, falling back to its internal files folder. */
    public static String getExternalStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}

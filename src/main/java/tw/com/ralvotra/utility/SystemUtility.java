package tw.com.ralvotra.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading and screen-unit helpers; none of them throws.
 */
public class SystemUtility {

    /** The decoded asset, or null when it is missing or not an image. */
    public static Bitmap loadBitmapFromAssets(Context context, String assetName) {
        try (InputStream is = context.getAssets().open(assetName)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static int convertDpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

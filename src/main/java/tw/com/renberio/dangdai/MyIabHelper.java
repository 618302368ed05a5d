/*
 * Extends the billing helper with an availability flag that starts false and is set only by
 * setGooglePlayAvailable, and keeps the most recently constructed instance reachable through a
 * static getter.
 */
package tw.com.renberio.dangdai;

import android.content.Context;

import com.example.android.trivialdrivesample.util.IabHelper;

public class MyIabHelper extends IabHelper {
    private static MyIabHelper _sharedInstance;
    public static MyIabHelper getSharedInstance() { return _sharedInstance; }

    private boolean isGooglePlayAvailable = false;

    public MyIabHelper(Context ctx, String base64EncodedPublicKey) {
        super(ctx, base64EncodedPublicKey);
        _sharedInstance = this;
    }

    public void setGooglePlayAvailable() {
        isGooglePlayAvailable = true;
    }

    public boolean isGooglePlayAvailable() {
        return isGooglePlayAvailable;
    }
}

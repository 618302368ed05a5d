/*
 * Builds the about screen: it locks the screen to portrait when the portrait_only resource flag is
 * set, puts the about title in the top bar, loads a bundled HTML page into a WebView, shows the
 * app version, and closes from the back button.
 */
package tw.com.renberio.dangdai;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        boolean bIsPortraitOnly = getResources().getBoolean(R.bool.portrait_only);

        // 設定螢幕顯示方向
        if (bIsPortraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Each view lookup is null-checked, so a layout without that view just skips that setup
        // step.
        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.layout_top_bar);
        if (topBar != null) {
            // Resource id 0 removes any background the top bar's layout sets.
            topBar.setBackgroundResource(0);
        }

        TextView topBarTitle = (TextView)findViewById(R.id.textview_title);
        if (topBarTitle != null) {
            topBarTitle.setText(R.string.app_about);
        }

        WebView webAbout = (WebView)findViewById(R.id.webview_about_app);
        if (webAbout != null) {
            webAbout.loadUrl("file:///android_asset/about.html");
            // A transparent background lets the layout behind the page show through.
            webAbout.setBackgroundColor(Color.TRANSPARENT);
            webAbout.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        TextView version = (TextView)findViewById(R.id.textview_version_name);
        if (version != null) {
            // If the helper returns "1.2", this shows "Version 1.2"; no locale is passed, so
            // formatting uses the default locale.
            version.setText(String.format("Version %s", GlobalHelper.getAppVersion(AboutActivity.this)));
        }

        ImageButton ibBack = (ImageButton) findViewById(R.id.bt_back);
        if (ibBack != null) {
            ibBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back finishes only this activity and returns to the screen that started it.
                    finish();
                }
            });
        }
    }

}

/*
 * Shows the vocabulary explanation screen opened from the entry screen, locked to portrait when
 * the portrait_only resource is true, with a back button that closes it and returns to the screen
 * that opened it.
 */
package tw.com.renberio.dangdai;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class VocabularyExplainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_vocabulary_explain);
		
		// 判別螢幕是否需要固定在直式
		if (this.getResources().getBoolean(R.bool.portrait_only)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// 「回上頁」按鈕
		ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}
}

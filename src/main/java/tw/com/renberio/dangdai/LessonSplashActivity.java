package tw.com.renberio.dangdai;

import android.os.Bundle;

/**
 * Shown on the first lesson visit: HelpActivity with its lesson help pages.
 */
public class LessonSplashActivity extends HelpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(IS_LESSON_HELP, true);
        super.onCreate(savedInstanceState);
    }
}

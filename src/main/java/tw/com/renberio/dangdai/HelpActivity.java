/*
 * Shows a swipeable series of help images. The asset names come from one of four resource arrays,
 * chosen by whether lesson help was requested and whether the screen is at least 600 dp wide. All
 * page fragments are built up front in onCreate and handed to a state pager adapter, which serves
 * them by position.
 */
package tw.com.renberio.dangdai;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity {
    public static final String IS_LESSON_HELP = "LessonHelp";

    /**
     * Set from the intent extra; false, the default, selects the main help pages.
     */
    private boolean mIsLessonHelp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Get parameters from intent
        mIsLessonHelp = getIntent().getBooleanExtra(IS_LESSON_HELP, false);

        // Setup button event listeners
        ImageButton btn = findViewById(R.id.btn_close);
        if(btn!=null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();   // Close Activity
                }
            });
        }

        // Create page fragments
        ViewPager pagerView = findViewById(R.id.viewpager);
        if(pagerView !=null) {
            ArrayList<Fragment> arrayOfFragments = createCurrentHelpFragments();
            pagerView.setAdapter(new GuidePageAdapter(getSupportFragmentManager(), arrayOfFragments));
            pagerView.setCurrentItem(0);
        }
    }

    private ArrayList<Fragment> createCurrentHelpFragments()
    {
        ArrayList<Fragment> arrayOfFragments = new ArrayList<>();
        String [] arrayOfAssets = null;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts the screen width to density-independent pixels, e.g. 1600 px at density 2.0 is
        // 800 dp and takes the pad list, while 720 px at density 2.0 is 360 dp and takes the phone
        // list.
        float fWidthInDP = metrics.widthPixels / metrics.density;

        if (mIsLessonHelp) {
            if (fWidthInDP>=600)
                arrayOfAssets = getResources().getStringArray(R.array.array_lesson_help_pad_pages);
            else
                arrayOfAssets = getResources().getStringArray(R.array.array_lesson_help_pages);
        }
        else {
            if (fWidthInDP>=600)
                arrayOfAssets = getResources().getStringArray(R.array.array_main_help_pad_pages);
            else
                arrayOfAssets = getResources().getStringArray(R.array.array_main_help_pages);
        }

        // One fragment per asset name, kept in the array's order, which becomes the page order.
        for (int i=0; i< arrayOfAssets.length; ++i) {
            HelpPageFragment item = HelpPageFragment.newIntance(arrayOfAssets[i]);
            arrayOfFragments.add(item);
        }

        return arrayOfFragments;
    }

    /**
    * Page Adapter
    */
    private class GuidePageAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds every page fragment for the pager's lifetime; the pager asks for them by index.
         */
        private ArrayList<Fragment> mFragments;

        public GuidePageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            // Only the visible page's fragment is moved to the resumed state; neighbouring pages
            // stop at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            if(mFragments ==null)
                return null;
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            if(mFragments ==null)
                return 0;
            return mFragments.size();
        }
    }
}

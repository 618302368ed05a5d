package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.example.android.trivialdrivesample.util.PaidBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the job tests: drives the app from MainActivity as a user does, following the app's own
 * intents, and destroys every screen it started after each test (the app keeps the open book and
 * the DAOs in statics).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String BUILT_IN = "MBLCECC001";
    public static final String BUILT_IN_SKU = "4719180217721";

    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    /** A second storage volume (a card) that a test can put in: Robolectric's context has only one. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowSecondVolume extends ShadowContextImpl {
        static File sVolume;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[] {getExternalFilesDir(type), sVolume};
        }
    }

    @Before
    public void mediaForEveryFile() {
        // MediaPlayer decodes nothing under Robolectric: every file plays as 20 s, prepared at once
        // (the sample book's lesson audio is 19.98 s).
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    @After
    public void closeScreens() {
        Collections.reverse(mControllers);
        for (ActivityController<?> controller : mControllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        idle();
        PaidBilling.reset();
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        mControllers.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** The controller of a screen the test started, to take it through its lifecycle. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controller(T screen) {
        for (ActivityController<?> controller : mControllers) {
            if (controller.get() == screen) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not started by the test: " + screen);
    }

    protected MainActivity startMain() {
        return start(MainActivity.class, null);
    }

    /** Starts the screen that {@code from} asked for last, which must be of class cls. */
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for ms of its clock (timers and playback move on). */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds or ten seconds have passed. */
    protected static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The view of the shelf's grid cell at position (laid out by the grid). */
    protected static View shelfCell(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gridview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.getChildAt(position);
    }

    /** Taps the built-in book's download mask and waits until its content is installed. */
    protected static void installBuiltInBook(MainActivity main) {
        shelfCell(main, 0).findViewById(R.id.btn_download_cover).performClick();
        waitFor("the built-in book", () -> BookCaseDAO.getSharedInstance().getBookItem(BUILT_IN).isContentReady);
    }

    /** Installs the built-in book and opens its home screen by tapping the cover. */
    protected BookHomeActivity openBuiltInBook(MainActivity main) {
        installBuiltInBook(main);
        shelfCell(main, 0).findViewById(R.id.btn_book_cover).performClick();
        BookHomeActivity home = follow(main, BookHomeActivity.class);
        idle();
        return home;
    }

    /** Taps the screen's button buttonId and opens the screen it starts, which must be of class cls. */
    protected <T extends Activity> T open(Activity screen, int buttonId, Class<T> cls) {
        screen.findViewById(buttonId).performClick();
        return follow(screen, cls);
    }

    /** From the book's home screen, taps a section button (e.g. R.id.btn_readit) and opens its catalogue. */
    protected BookCatalogActivity openCatalog(BookHomeActivity home, int sectionButtonId) {
        return open(home, sectionButtonId, BookCatalogActivity.class);
    }

    /** Taps row position of the screen's list view listview1 and opens the screen it starts. */
    protected <T extends Activity> T openRow(Activity screen, int position, Class<T> cls) {
        ListView list = screen.findViewById(R.id.listview1);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return follow(screen, cls);
    }

    /** Main screen, built-in book, reading catalogue, lesson at catalogue position (0 = b01u01). */
    protected BookLessonActivity openLesson(int position) {
        BookHomeActivity home = openBuiltInBook(startMain());
        BookLessonActivity lesson = openRow(openCatalog(home, R.id.btn_readit), position, BookLessonActivity.class);
        idle();
        return lesson;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The message of the latest dialog. */
    protected static String message() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    /** Taps a button (e.g. AlertDialog.BUTTON_POSITIVE) of the latest dialog. */
    protected static void confirm(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    /** The text of the TextView id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the screen's TextView id. */
    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The drawable resource the view's background was created from. */
    protected static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The drawable resource the background of the screen's view id was created from. */
    protected static int background(Activity screen, int id) {
        return background(screen.findViewById(id));
    }

    /** The screen's MediaPlayer (its field mMediaPlayer). */
    protected static MediaPlayer player(Object screen) {
        return ReflectionHelpers.getField(screen, "mMediaPlayer");
    }

    /** The path of a file of the built-in book's content. */
    protected static String media(String name) {
        return StorageHelper.getAppStoragePath(RuntimeEnvironment.getApplication()) + "/" + BUILT_IN + "/" + name;
    }

    /** Pauses the screen as leaving the app does. */
    protected static void pause(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
    }
}

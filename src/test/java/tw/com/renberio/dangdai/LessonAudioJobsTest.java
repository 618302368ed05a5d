package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.dangdai.LessonJobsTest.S0;
import static tw.com.renberio.dangdai.LessonJobsTest.S1;
import static tw.com.renberio.dangdai.LessonJobsTest.S2;
import static tw.com.renberio.dangdai.LessonJobsTest.S3;
import static tw.com.renberio.dangdai.LessonJobsTest.click;
import static tw.com.renberio.dangdai.LessonJobsTest.highlighted;
import static tw.com.renberio.dangdai.LessonJobsTest.progress;
import static tw.com.renberio.dangdai.LessonJobsTest.tapFullText;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Jobs of the lesson screen (BookLessonActivity) that play sound: the lesson audio with the
 * reading settings, repeat and A-B loop, and recording one's voice.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LessonAudioJobsTest extends AppTestCase {

    static void settings(int repeatTimes, int intervalSeconds, boolean autoLooping) {
        Context context = RuntimeEnvironment.getApplication();
        GlobalSetting settings = GlobalSetting.getSharedInstance();
        settings.setReadingPlayRepeatTimes(context, repeatTimes);
        settings.setReadingPlayInterval(context, intervalSeconds);
        settings.setReadingAutoLooping(context, autoLooping);
    }

    /** Job 25. */
    @Test
    public void playLessonAudioWithRepeatsAndPauses() {
        settings(1, 1, false);
        BookLessonActivity lesson = openLesson(0);
        assertEquals("0:00:09", text(lesson, R.id.textview_duration_time));
        click(lesson, R.id.btn_play);
        assertEquals(R.drawable.bt_pause, background(lesson, R.id.btn_play));
        // sentence 0 (0.4-1.3 s) ends, then 1 s of silence
        idle(1000);
        assertEquals(9, progress(lesson));
        idle(800);
        assertEquals(9, progress(lesson));
        // played once more, then the next sentence
        idle(600);
        assertEquals(S0, highlighted(lesson));
        assertTrue(progress(lesson) < 9);
        idle(2000);
        assertEquals(S1, highlighted(lesson));
        // no auto-loop: it stops after the last sentence
        idle(25000);
        assertEquals(S3, highlighted(lesson));
        assertEquals(R.drawable.bt_play, background(lesson, R.id.btn_play));
        int end = progress(lesson);
        idle(2000);
        assertEquals(end, progress(lesson));
    }

    /** Job 25: auto-loop; a user pause after an interval pause stays paused on navigation. */
    @Test
    public void autoLoopAndPauseAfterInterval() {
        settings(0, 1, true);
        BookLessonActivity lesson = openLesson(0);
        tapFullText(lesson, S3);
        click(lesson, R.id.btn_play);
        // the last sentence, 1 s of silence, then from the start again
        idle(3800);
        assertEquals(S0, highlighted(lesson));
        assertEquals(R.drawable.bt_pause, background(lesson, R.id.btn_play));

        // paused by the user, moving to another sentence keeps it paused
        click(lesson, R.id.btn_play);
        tapFullText(lesson, S2);
        assertEquals(S2, highlighted(lesson));
        String at = text(lesson, R.id.textview_current_time);
        idle(1500);
        assertEquals(at, text(lesson, R.id.textview_current_time));
        assertEquals(S2, highlighted(lesson));
    }

    /** Job 25: an interval pause neither resumes behind another screen nor outlives the lesson. */
    @Test
    public void intervalPauseEndsWithTheScreen() {
        settings(0, 1, false);
        BookLessonActivity lesson = openLesson(0);
        click(lesson, R.id.btn_play);
        idle(1000);
        click(lesson, R.id.btn_setting);
        idle(2000);
        assertFalse(player(lesson).isPlaying());

        // sentence 0 has ended, so play pauses at once for the interval
        click(lesson, R.id.btn_play);
        idle(100);
        controller(lesson).pause().stop().destroy();
        idle(2000);
    }

    /** Job 28. */
    @Test
    public void repeatSentenceAndLoopAB() {
        BookLessonActivity lesson = openLesson(0);
        click(lesson, R.id.btn_repeat);
        assertEquals(R.drawable.bt_repeatoff, background(lesson, R.id.btn_repeat));
        click(lesson, R.id.btn_play);
        idle(2500);
        assertEquals(S0, highlighted(lesson));
        assertTrue(progress(lesson) <= 9);
        click(lesson, R.id.btn_repeat);
        assertEquals(R.drawable.bt_repeat, background(lesson, R.id.btn_repeat));
        click(lesson, R.id.btn_play);

        // A at sentence 2, B at sentence 1: swapped to 1-2
        View panel = lesson.findViewById(R.id.panel_ab);
        tapFullText(lesson, S2);
        click(lesson, R.id.btn_setab);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(R.drawable.bt_setb, background(lesson, R.id.btn_setab));
        assertEquals("0:00:04", text(lesson, R.id.textview_a_time));
        tapFullText(lesson, S1);
        click(lesson, R.id.btn_setab);
        assertEquals(R.drawable.bt_setoff, background(lesson, R.id.btn_setab));
        assertEquals(R.drawable.range_a_b, background(lesson, R.id.image_range_indicator));
        assertEquals("0:00:01", text(lesson, R.id.textview_a_time));
        assertEquals("0:00:06", text(lesson, R.id.textview_b_time));
        // after B's end (6.9 s) back to A
        tapFullText(lesson, S2);
        click(lesson, R.id.btn_play);
        idle(2300);
        assertEquals(S1, highlighted(lesson));

        click(lesson, R.id.btn_setab);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(R.drawable.bt_seta, background(lesson, R.id.btn_setab));
        assertEquals(R.drawable.range_all, background(lesson, R.id.image_range_indicator));
    }

    /** Job 28: a range that ends at the lesson's last sentence loops back to A too. */
    @Test
    public void loopABEndingAtTheLastSentence() {
        BookLessonActivity lesson = openLesson(0);
        tapFullText(lesson, S2);
        click(lesson, R.id.btn_setab);
        tapFullText(lesson, S3);
        click(lesson, R.id.btn_setab);
        click(lesson, R.id.btn_play);
        idle(3000);
        assertEquals(S2, highlighted(lesson));
        assertEquals(R.drawable.bt_pause, background(lesson, R.id.btn_play));
    }

    /** Job 33. */
    @Test
    public void recordVoiceAndPlayItBack() throws IOException {
        BookLessonActivity lesson = openLesson(0);
        // refused
        click(lesson, R.id.btn_record);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(lesson).getLastRequestedPermission().requestedPermissions[0]);
        lesson.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(lesson.getString(R.string.no_permission_record_audio), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(lesson.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(lesson, R.id.btn_record);
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.layout_recording_panel).getVisibility());
        assertEquals(lesson.getString(R.string.msg_ready_to_record), text(lesson, R.id.textview_recording_msg));
        click(lesson, R.id.btn_record_rec);
        assertEquals(lesson.getString(R.string.msg_recording), text(lesson, R.id.textview_recording_msg));
        assertFalse(lesson.findViewById(R.id.btn_record_rec).isEnabled());
        click(lesson, R.id.btn_record_stop);
        assertEquals(lesson.getString(R.string.msg_ready_to_record), text(lesson, R.id.textview_recording_msg));
        assertTrue(lesson.findViewById(R.id.btn_record_rec).isEnabled());
        // MediaRecorder writes nothing under Robolectric: the test puts the recording in place
        File recording = new File(lesson.getExternalCacheDir(), "audiorecord.3gp");
        new FileOutputStream(recording).close();

        // the lesson sentence once, then the recording
        click(lesson, R.id.btn_record_play);
        assertEquals(lesson.getString(R.string.msg_play_audio), text(lesson, R.id.textview_recording_msg));
        assertFalse(lesson.findViewById(R.id.btn_record_play).isEnabled());
        idle(1000);
        assertEquals(lesson.getString(R.string.msg_play_your_recording), text(lesson, R.id.textview_recording_msg));
        assertEquals(S0, highlighted(lesson));
        idle(20100);
        assertEquals(lesson.getString(R.string.msg_ready_to_record), text(lesson, R.id.textview_recording_msg));
        assertTrue(lesson.findViewById(R.id.btn_record_play).isEnabled());

        // REC during PLAY's sentence, then the lesson's own play: the recording plays after the
        // sentence, and PLAY, enabled again, plays it once more in place of the first playback
        click(lesson, R.id.btn_record_play);
        click(lesson, R.id.btn_record_rec);
        click(lesson, R.id.btn_record_stop);
        click(lesson, R.id.btn_play);
        idle(1000);
        MediaPlayer first = player(AudioRecorder.getSharedInstance());
        assertTrue(first.isPlaying());
        click(lesson, R.id.btn_record_play);
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        click(lesson, R.id.btn_record_close);
        assertEquals(View.GONE, lesson.findViewById(R.id.layout_recording_panel).getVisibility());
        assertFalse(recording.exists());
    }
}

/*
 * Records microphone audio to one fixed 3GP file in the external cache directory and plays it
 * back, reporting each outcome through listener callbacks. Each new instance becomes the shared
 * instance, so getSharedInstance returns null until the constructor has run once. Recording and
 * playback each hold one native object, mRecorder and mMediaPlayer. Each start call creates that
 * object, and each stop call releases it and sets it to null, so calls to start and stop must be
 * paired. Every recording overwrites the same file; playback reports failure if that file is
 * absent.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

public class AudioRecorder {

    private static AudioRecorder _sharedInstance;
    private MediaRecorder mRecorder;
    /**
     * Stays null when the external cache directory is missing, and then both startRecording and
     * startPlaying report failure.
     */
    private String mSavedFilename = null;

    /**
     * Set just before prepare and cleared on a prepare failure or by stopRecording; reaching the
     * max duration does not clear it.
     */
    private boolean mIsRecording = false;
    private MediaPlayer mMediaPlayer = null;

    private Context mContext;

    public static AudioRecorder getSharedInstance() {
        return _sharedInstance;
    }

    public AudioRecorder(Context context) {
        mContext = context;

        _sharedInstance = this;

        // Record to the external cache directory
        File saveDir = mContext.getExternalCacheDir();
        if (saveDir != null && saveDir.exists()) {
            mSavedFilename = String.format(Locale.getDefault(), "%s/audiorecord.3gp", saveDir.getAbsolutePath());
        }
    }

    public interface AudioRecorderRecordingListener {

        public void onRecordingStarted();
        public void onRecordingFailed();
        public void onRecordingReachMaxDuration();
    }

    /**
     * maxDuration goes to MediaRecorder.setMaxDuration, which takes milliseconds, so 5000 limits a
     * take to five seconds. A call made while already recording fails at once and leaves the
     * current recorder alone.
     */
    public void startRecording(int maxDuration, final AudioRecorderRecordingListener recordListener) {
        if (mIsRecording || mSavedFilename == null) {
            if (recordListener != null) {
                recordListener.onRecordingFailed();
            }
            return;
        }

        // MediaRecorder requires its setters in this order: source, then output format, then file
        // and encoder.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mSavedFilename);

        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mRecorder.setMaxDuration(maxDuration);
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Only the max-duration event is passed on; isRecording keeps returning true until
                // stopRecording is called.
                if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) {

                    if (recordListener != null) {
                        recordListener.onRecordingReachMaxDuration();
                    }
                }
            }
        });

        mIsRecording = true;

        try {
            mRecorder.prepare();
            mRecorder.start();

        } catch (IOException e) {
            e.printStackTrace();
            mIsRecording = false;
            // An IOException from prepare releases the half-configured recorder, so the next start
            // builds a fresh one.
            mRecorder.release();
            mRecorder = null;
        }

        if (mIsRecording) {
            if (recordListener != null) {
                recordListener.onRecordingStarted();
            }

        } else {
            if (recordListener != null) {
                recordListener.onRecordingFailed();
            }
        }
    }

    public void stopRecording() {
        // The flag is cleared first, so isRecording reports false even when there is no recorder
        // to stop.
        mIsRecording = false;
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void clearRecordedFile() {
        if (mSavedFilename != null) {
            // Deleting the single output file makes the next startPlaying report failure until a
            // new recording is made.
            FileUtility.deleteFile(mSavedFilename);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public interface AudioRecorderPlaybackListener {

        public void onPlayRecordedAudioStarted();
        public void onPlayRecordedAudioCompleted();
        public void onPlayRecordedAudioFailed();
    }

    public void startPlaying(final AudioRecorderPlaybackListener playbackListener) {
        if (mSavedFilename == null || FileUtility.isFileExist(mSavedFilename) == false) {
            if (playbackListener != null) {
                playbackListener.onPlayRecordedAudioFailed();
            }
            return;
        }

        // A playback still running is stopped and released first.
        stopPlaying();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        boolean bSuccess = false;
        try {
            mMediaPlayer.setDataSource(mSavedFilename);
            mMediaPlayer.prepare();
            mMediaPlayer.start();

            bSuccess = true;

        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
            e.printStackTrace();
        }

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mMediaPlayer.start();
                mMediaPlayer.pause();

                // mMediaPlayer is released and set to null before onPlayRecordedAudioCompleted is
                // called.
                stopPlaying();   // make sure release it

                if (playbackListener != null) {
                    playbackListener.onPlayRecordedAudioCompleted();
                }
            }
        });

        if (bSuccess) {
            if (playbackListener != null) {
                playbackListener.onPlayRecordedAudioStarted();
            }

        } else {
            // Releasing the failed player leaves mMediaPlayer null, so isPlayingRecordedAudio
            // reports false.
            stopPlaying();
            if (playbackListener != null) {
                playbackListener.onPlayRecordedAudioFailed();
            }
        }
    }

    public void stopPlaying() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isPlayingRecordedAudio() {
        // Returns false both when no player exists and when a player exists but is paused or
        // finished.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            return true;
        }

        return false;
    }

}

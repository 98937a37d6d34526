package co.telronor.tinytalk;

import android.media.MediaRecorder;
import android.util.Log;

/**
 * Keeps at most one recording at a time in a static recorder; a non-null recorder means recording
 * is in progress.
 */
public class AudioRecorder
{
    private static String LOG_TAG = "AudioRecorder";
    private static MediaRecorder mRecorder;

    public static boolean record(String filePath)
    {
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(filePath);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(128000);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            // Releasing and clearing the recorder on failure frees the microphone and keeps
            // isRecording false after a failed start.
            if (mRecorder != null)
                mRecorder.release();
            mRecorder = null;
            return false;
        }
    }

    public static boolean isRecording() { return (mRecorder!=null); }

    /**
     * Stops, resets and releases in that order, then clears the field so a later record starts
     * fresh; a stop that fails because no audio was captured yet still resets and releases.
     */
    public static void stop()
    {
        if (mRecorder==null)
            return;

        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when no audio was captured; the recorder is still freed below.
        }
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
    }
}

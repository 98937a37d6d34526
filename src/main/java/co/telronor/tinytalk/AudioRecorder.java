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
            mRecorder.setAudioEncodingBitRate(16);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            // Clearing the recorder on failure keeps isRecording false after a failed start.
            mRecorder = null;
            return false;
        }
    }

    public static boolean isRecording() { return (mRecorder!=null); }

    /**
     * Stops, resets and releases in that order, then clears the field so a later record starts
     * fresh.
     */
    public static void stop()
    {
        if (mRecorder==null)
            return;

        mRecorder.stop();
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
    }
}

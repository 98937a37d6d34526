/*
 * Plays audio clips through one shared static MediaPlayer. playAsset and playFile reset and reuse
 * that player, so starting a new clip replaces whatever was playing. createMediaPlayerFromAsset
 * instead builds a separate, unprepared player that the caller owns. Errors are printed and
 * swallowed in every method.
 */
package co.telronor.tinytalk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class AudioPlayer {
    /**
     * Created lazily by reset on the first play; until then it is null, which isPlaying and stop
     * treat as idle.
     */
    private static MediaPlayer mMediaPlayer;

    /**
     * An existing player is reset to the idle state so that setDataSource can be called on it
     * again for the next clip.
     */
    private static void reset() {
        if (mMediaPlayer==null)
            mMediaPlayer = new MediaPlayer();
        else
            mMediaPlayer.reset();
    }

    public static boolean isPlaying(){
        if (mMediaPlayer==null)
            return false;
        return mMediaPlayer.isPlaying();
    }

    public static void stop() {
        if (!isPlaying())
            return;
        mMediaPlayer.stop();
    }

    public static void playAsset(Context context, String assetFileName, MediaPlayer.OnCompletionListener onCompletionListener) {
        try {
            reset();
            // The listener is replaced on each call, so only the latest caller is told of
            // completion.
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            // The packaged file is addressed by descriptor, start offset and length, and the
            // descriptor is closed once setDataSource has taken them.
            AssetFileDescriptor afd = context.getAssets().openFd(assetFileName);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayer.setVolume(1.0f, 1.0f);
            // prepare blocks until the clip is ready, so playback starts synchronously on the
            // calling thread.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playFile(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        try {
            reset();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any error; otherwise the caller must prepare, start and release the player,
     * as BackgroundMusic does.
     */
    public static MediaPlayer createMediaPlayerFromAsset(Context context, String assetFileName){
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = context.getAssets().openFd(assetFileName);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setVolume(1.0f, 1.0f);
            return mediaPlayer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Drives SoundsFragment under Robolectric, reaching the farm's sounds the way a user does: from
 * the voices list, through the scenes list, then tapping the record, play and delete buttons of
 * the cow's row. Button state is read back from the list after idling, and icons are read by their
 * drawable resource. The recorder and player are static fields of AudioRecorder and AudioPlayer,
 * read by reflection. setUp adds a voice named Mum at index 1 and works out where its cow
 * recording belongs, and tearDown stops any recording because the recorder's state outlives each
 * test.
 */
package co.telronor.tinytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording, playing and deleting a voice's sounds through SoundsFragment, opened from the voices
 * and scenes screens, and its real adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsFragmentTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private SettingsActivity mActivity;
    /** Where the added voice's recording of the farm's first sound, the cow, belongs. */
    private File mRecording;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Players report a 1000 ms duration, which the completion test waits past.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(ScenesManager.Init(mContext).ready);
        assertTrue(VoicesManager.Init(mContext).ready);
        assertTrue(VoicesManager.addVoice("Mum"));
        mRecording = new File(mContext.getExternalFilesDir(null),
                "voices/" + VoicesManager.voices.get(1).key + "/farm/cow.m4a");
    }

    @After
    public void tearDown() {
        // AudioRecorder is static, so a recording left running would leak into the next test.
        AudioRecorder.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the farm's sounds for the voice at position, the way the screens lead there. */
    private void openFarm(int voice) {
        Intent intent = new Intent(mContext, SettingsActivity.class).putExtra("StartupFragment", "Voices");
        mActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        ((ListView) mActivity.findViewById(R.id.lvVoices)).getChildAt(voice).findViewById(R.id.ibOpenVoice).performClick();
        idle();
        ((ListView) mActivity.findViewById(R.id.lvScenes)).getChildAt(0).findViewById(R.id.ibOpenScene).performClick();
        idle();
    }

    /** The button of the cow's row, as the list shows it now. */
    private ImageButton button(int id) {
        idle();
        // Idling first lets the adapter redraw after a tap, so the button shows the latest state.
        return ((ListView) mActivity.findViewById(R.id.lvSounds)).getChildAt(0).findViewById(id);
    }

    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void putRecording() throws Exception {
        // mkdirs returns true only if the folders did not exist yet, so this expects no earlier
        // recording for the voice.
        assertTrue(mRecording.getParentFile().mkdirs() && mRecording.createNewFile());
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void recordWritesTheSoundsFileAndEnablesPlay() throws Exception {
        openFarm(1);
        // With no recording yet, play starts disabled.
        assertFalse(button(R.id.ibPlaySound).isEnabled());
        button(R.id.ibRecordSound).performClick();
        assertEquals(android.R.drawable.ic_media_pause, icon(button(R.id.ibRecordSound)));
        MediaRecorder recorder = ReflectionHelpers.getStaticField(AudioRecorder.class, "mRecorder");
        // The recorder writes straight to the voice's file for this sound.
        assertEquals(mRecording.getAbsolutePath(), shadowOf(recorder).getOutputPath());
        // AAC at 44.1 kHz needs tens of kilobits a second to be heard.
        assertTrue(shadowOf(recorder).getAudioEncodingBitRate() >= 32000);
        // Robolectric's recorder writes no bytes, so the file is put where it was told to write.
        assertTrue(mRecording.createNewFile());

        button(R.id.ibRecordSound).performClick();
        assertFalse(AudioRecorder.isRecording());
        // Stopping restores the record icon, and the file now on disk enables play and delete.
        assertEquals(android.R.drawable.ic_btn_speak_now, icon(button(R.id.ibRecordSound)));
        assertTrue(button(R.id.ibPlaySound).isEnabled());
        assertTrue(button(R.id.ibDeleteSound).isEnabled());
    }

    /** A device's recorder, whose stop throws when no audio was captured yet. */
    @Implements(MediaRecorder.class)
    public static class ShadowMediaRecorderWithoutData extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new IllegalStateException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShadowMediaRecorderWithoutData.class)
    public void recordStoppedAtOnceFreesTheRecorder() {
        openFarm(1);
        button(R.id.ibRecordSound).performClick();
        // The second tap stops at once; even though stop throws, the recorder must end up free and
        // the icon reset.
        button(R.id.ibRecordSound).performClick();
        assertFalse(AudioRecorder.isRecording());
        assertEquals(android.R.drawable.ic_btn_speak_now, icon(button(R.id.ibRecordSound)));
    }

    @Test
    public void recordIsRefusedForTheInternalVoice() {
        openFarm(0);
        // The internal voice cannot record: an error dialog shows and nothing starts.
        button(R.id.ibRecordSound).performClick();
        assertEquals(mContext.getString(R.string.action_record_sound_error), lastMessage());
        assertEquals(android.R.drawable.ic_btn_speak_now, icon(button(R.id.ibRecordSound)));
        assertFalse(AudioRecorder.isRecording());
    }

    @Test
    public void playStopsOnSecondTapAndResetsOnCompletion() throws Exception {
        putRecording();
        openFarm(1);
        button(R.id.ibPlaySound).performClick();
        MediaPlayer player = ReflectionHelpers.getStaticField(AudioPlayer.class, "mMediaPlayer");
        // Play uses the recording file, not the asset.
        assertEquals(DataSource.toDataSource(mRecording.getAbsolutePath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon(button(R.id.ibPlaySound)));
        // A second tap stops playback and restores the play icon.
        button(R.id.ibPlaySound).performClick();
        assertFalse(player.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(button(R.id.ibPlaySound)));

        button(R.id.ibPlaySound).performClick();
        assertTrue(player.isPlaying());
        // Two seconds of main-looper time passes the 1000 ms duration, so the player completes on
        // its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(button(R.id.ibPlaySound)));
        // Completion freed the row, so a record tap is taken again.
        button(R.id.ibRecordSound).performClick();
        assertTrue(AudioRecorder.isRecording());
    }

    @Test
    public void deleteRemovesTheRecordingOrReportsTheFailure() throws Exception {
        putRecording();
        openFarm(1);
        button(R.id.ibDeleteSound).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the sound, here Cow.
        assertEquals(mContext.getString(R.string.action_delete_sound_message, "Cow"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(mRecording.exists());
        // The latest dialog is still the confirmation, so no error was shown.
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(button(R.id.ibPlaySound).isEnabled());
        assertFalse(button(R.id.ibDeleteSound).isEnabled());

        // The file goes before the confirmation: deleting fails and says so.
        assertTrue(mRecording.createNewFile());
        ((ListView) mActivity.findViewById(R.id.lvSounds)).invalidateViews();
        button(R.id.ibDeleteSound).performClick();
        // Removed after the tap but before OK, so the app's own delete finds nothing.
        assertTrue(mRecording.delete());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(mContext.getString(R.string.action_delete_sound_error), lastMessage());
        // A new dialog, the error, has replaced the confirmation as the latest.
        assertNotEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
    }
}

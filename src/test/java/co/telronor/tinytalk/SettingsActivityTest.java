/*
 * Drives SettingsActivity under Robolectric with its real fragments, list adapters and dialogs,
 * checking the music switch, the voices list and the pages opened from it. setUp initialises the
 * scene and voice managers, which hold static state. Many tests call VoicesManager.Init again
 * afterwards to show a change was stored, not just held in memory. start builds a new activity
 * that opens the fragment named by the StartupFragment extra, and rows are read from the ListView
 * after idling the main looper so the adapter's rows exist.
 */
package co.telronor.tinytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The settings, voices and scenes screens through SettingsActivity and its real fragments,
 * adapters and dialogs, after the managers are initialised as MainActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private SettingsActivity mActivity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both managers must report ready before any screen is opened, or the test fails here.
        assertTrue(ScenesManager.Init(mContext).ready);
        assertTrue(VoicesManager.Init(mContext).ready);
    }

    private void start(String startupFragment) {
        Intent intent = new Intent(mContext, SettingsActivity.class);
        if (startupFragment != null)
            intent.putExtra("StartupFragment", startupFragment);
        // With a null name no extra is added, and the general settings open.
        mActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment fragment() {
        return mActivity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View row(int listId, int position) {
        idle();
        // getChildAt counts visible rows, so position works as a list index only while the whole
        // short list fits on screen.
        return ((ListView) mActivity.findViewById(listId)).getChildAt(position);
    }

    /** Types text into the latest InputDialog, if given, and presses the dialog's button. */
    private static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null)
            ((EditText) shadowOf(dialog).getView()).setText(text);
        // Pressing the button runs its listener, and idling then lets any screen change or
        // follow-up dialog appear.
        dialog.getButton(button).performClick();
        idle();
    }

    /** Opens the scenes of the voice at position from the voices list. */
    private void openVoice(int position) {
        start("Voices");
        row(R.id.lvVoices, position).findViewById(R.id.ibOpenVoice).performClick();
        idle();
    }

    @Test
    public void musicSwitchIsStoredAndHandedOn() {
        start(null);
        SettingsFragment settings = (SettingsFragment) fragment();
        // Clicking row 0 of the preference screen flips the music switch. The switch starts on, so
        // the first click turns it off.
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        assertFalse(VoicesManager.backgroundMusic);
        // Re-initialising from storage keeps the switch off, showing the change was both persisted
        // and handed to VoicesManager.
        assertTrue(VoicesManager.Init(mContext).ready);
        assertFalse(VoicesManager.backgroundMusic);

        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        assertTrue(VoicesManager.backgroundMusic);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("BackgroundMusic", false));
    }

    @Test
    public void upPopsTheBackStackThenLeavesForMain() {
        assertTrue(VoicesManager.addVoice("Mum"));
        openVoice(1);
        assertTrue(fragment() instanceof ScenesFragment);
        // Up pops the back stack first, so the scenes page goes back to the voices list.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(fragment() instanceof VoicesFragment);

        // With the back stack empty, up leaves for the parent, MainActivity.
        assertTrue(mActivity.onNavigateUp());
        assertEquals(MainActivity.class.getName(), mActivity.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void voicesListSelectsAndKeepsTheVoice() {
        assertTrue(VoicesManager.addVoice("Mum"));
        start("Voices");
        assertTrue(fragment() instanceof VoicesFragment);
        RadioButton internal = row(R.id.lvVoices, 0).findViewById(R.id.rbVoice);
        assertEquals("Default", internal.getText().toString());
        assertTrue(internal.isChecked());
        // The internal voice at row 0 has no open button, while the added voice's button is shown.
        assertEquals(View.INVISIBLE, row(R.id.lvVoices, 0).findViewById(R.id.ibOpenVoice).getVisibility());
        assertEquals(View.VISIBLE, row(R.id.lvVoices, 1).findViewById(R.id.ibOpenVoice).getVisibility());

        ((RadioButton) row(R.id.lvVoices, 1).findViewById(R.id.rbVoice)).setChecked(true);
        assertEquals("Mum", VoicesManager.selectedVoice.name);
        assertFalse(((RadioButton) row(R.id.lvVoices, 0).findViewById(R.id.rbVoice)).isChecked());
        assertTrue(VoicesManager.Init(mContext).ready);
        assertEquals("Mum", VoicesManager.selectedVoice.name);
    }

    @Test
    public void addVoiceRefreshesTheListAndSurvivesARestart() {
        start("Voices");
        shadowOf(mActivity).clickMenuItem(R.id.action_add_voice);
        // An empty name is refused, so the list keeps only the default voice.
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, VoicesManager.voices.size());

        shadowOf(mActivity).clickMenuItem(R.id.action_add_voice);
        answer("Mum", DialogInterface.BUTTON_POSITIVE);
        // The new row appears at once without reopening the screen, and Init reads it back from
        // storage.
        assertEquals("Mum", ((RadioButton) row(R.id.lvVoices, 1).findViewById(R.id.rbVoice)).getText().toString());
        assertTrue(VoicesManager.Init(mContext).ready);
        assertEquals("Mum", VoicesManager.voices.get(1).name);
    }

    @Test
    public void openVoiceListsItsScenes() {
        assertTrue(VoicesManager.addVoice("Mum"));
        openVoice(1);
        // The scenes page is titled with the voice's name; row 1 is the zoo, whose counter reads
        // 2.
        assertEquals("Voice: Mum", mActivity.getActionBar().getTitle().toString());
        View zoo = row(R.id.lvScenes, 1);
        assertEquals("Zoo", ((TextView) zoo.findViewById(R.id.tvSceneName)).getText().toString());
        assertEquals("2", ((TextView) zoo.findViewById(R.id.tvSceneCounter)).getText().toString());

        zoo.findViewById(R.id.ibOpenScene).performClick();
        idle();
        assertTrue(fragment() instanceof SoundsFragment);
        // Opening a scene shows its sounds, titled with the voice and the scene.
        assertEquals("Mum: Zoo", mActivity.getActionBar().getTitle().toString());
    }

    @Test
    public void renameVoiceChangesNameAndTitle() {
        assertTrue(VoicesManager.addVoice("Mum"));
        openVoice(1);
        shadowOf(mActivity).clickMenuItem(R.id.action_rename_voice);
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The rename dialog starts filled with the current name.
        assertEquals("Mum", name.getText().toString());
        answer("Dad", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Voice: Dad", mActivity.getActionBar().getTitle().toString());
        assertTrue(VoicesManager.Init(mContext).ready);
        assertEquals("Dad", VoicesManager.voices.get(1).name);
    }

    @Test
    public void deleteVoiceRemovesItAndFallsBack() {
        assertTrue(VoicesManager.addVoice("Mum"));
        VoicesManager.selectVoice(1);
        // The folder path is taken before deletion, because selectedVoice falls back to Default
        // afterwards.
        File folder = new File(mContext.getExternalFilesDir(null), "voices/" + VoicesManager.selectedVoice.key);
        openVoice(1);
        shadowOf(mActivity).clickMenuItem(R.id.action_delete_voice);
        // Cancel leaves both voices in place.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, VoicesManager.voices.size());

        shadowOf(mActivity).clickMenuItem(R.id.action_delete_voice);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the voice's folder and entry, falls back to the default voice and
        // returns to the voices list, and the removal is persisted.
        assertFalse(folder.exists());
        assertEquals(1, VoicesManager.voices.size());
        assertEquals("Default", VoicesManager.selectedVoice.name);
        assertTrue(fragment() instanceof VoicesFragment);
        assertTrue(VoicesManager.Init(mContext).ready);
        assertEquals(1, VoicesManager.voices.size());
    }

    @Test
    public void internalVoiceRefusesRenameAndDelete() {
        openVoice(0);
        shadowOf(mActivity).clickMenuItem(R.id.action_rename_voice);
        answer("Dad", DialogInterface.BUTTON_POSITIVE);
        // The internal voice cannot be renamed: an error dialog replaces the rename and the name
        // is unchanged.
        assertEquals(mContext.getString(R.string.action_rename_voice_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Default", VoicesManager.voices.get(0).name);

        shadowOf(mActivity).clickMenuItem(R.id.action_delete_voice);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mContext.getString(R.string.action_delete_voice_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused delete leaves the scenes page open.
        assertTrue(fragment() instanceof ScenesFragment);
    }
}

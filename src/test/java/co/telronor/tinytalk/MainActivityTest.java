/*
 * Drives MainActivity under Robolectric and checks the page it loads, its start-up warnings and
 * permission requests, and the background music as the page moves between screens and the activity
 * pauses. It also checks the sounds, screens and lists that the apphost bridge hands back. Each
 * test calls start, which builds and resumes a new activity, takes the bridge off the WebView and
 * waits for the music task. Private player fields are read by reflection, and a player's data
 * source is compared with a DataSource built from the expected asset or file.
 */
package co.telronor.tinytalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen through the real MainActivity and the JavaScriptInterface it registers as
 * "apphost", called the way the page calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can drive the lifecycle, as pause does in the music tests.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * The object registered on the WebView under "apphost", called directly in place of the page's
     * JavaScript.
     */
    private JavaScriptInterface mApphost;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each player load reports 1000 ms with no preparation delay, so music starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An asset's source is told by its offset in the apk, so two opens of one asset match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    private void start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mApphost = (JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("apphost");
        // Returns only after the first music change has been applied, so tests can check the music
        // right away.
        waitForMusic();
    }

    private WebView webView() {
        return mActivity.findViewById(R.id.webView);
    }

    private void waitForMusic() {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(mActivity, "mBackgroundMusic");
        try {
            if (task != null)
                task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Draining the main looper runs whatever the finished task posted to the main thread, so
        // the player's state is settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DataSource assetSource(String path) throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        // With the transform set in setUp, two opens of the same asset give equal sources, so this
        // matches what the app's own open recorded.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    /** The asset or file the background music plays, or null when silent. */
    private DataSource music() {
        MediaPlayer player = ReflectionHelpers.getField(mActivity, "mBackgroundMusicMediaPlayer");
        return player != null && player.isPlaying() ? shadowOf(player).getDataSource() : null;
    }

    private static DataSource sound() {
        MediaPlayer player = ReflectionHelpers.getStaticField(AudioPlayer.class, "mMediaPlayer");
        // The sound player is a static field of AudioPlayer, shared across activities and tests,
        // and it must already exist when this is called.
        return player.isPlaying() ? shadowOf(player).getDataSource() : null;
    }

    @Test
    public void startLoadsThePageWithTheBridge() {
        start();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView()).getLastLoadedUrl());
        assertNotNull(mApphost);
        // Storage is mounted in setUp, so no warning dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithoutStorageWarnsWithBothErrors() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle());
        // The message is trimmed and split on newlines, so it must hold exactly two lines: the raw
        // error and the string resource.
        String[] lines = shadowOf(dialog).getMessage().toString().trim().split("\n");
        assertArrayEquals(new String[]{"External storage is not writable!",
                mActivity.getString(R.string.app_error_external_storage_non_writable)}, lines);
    }

    @Test
    public void permissionsNotHeldAreRequested() {
        start();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);

        // Each start builds a fresh activity. Granting a permission in between shows that only
        // permissions still missing are asked for; with both held, nothing is requested and the
        // last request is null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertNull(shadowOf(mActivity).getLastRequestedPermission());
    }

    @Test
    public void musicFollowsThePageAndTheLifecycle() throws Exception {
        start();
        assertEquals(assetSource(MainActivity.INITIAL_MUSIC), music());

        // A page move may start a new music task, so waitForMusic comes before every check.
        mApphost.buttonGo();
        waitForMusic();
        assertEquals(assetSource(MainActivity.SCENES_MUSIC), music());

        // Inside a scene no music plays.
        mApphost.scene("farm");
        waitForMusic();
        assertNull(music());

        mApphost.buttonBackToScenes();
        waitForMusic();
        assertEquals(assetSource(MainActivity.SCENES_MUSIC), music());

        mApphost.buttonBackToIndex();
        waitForMusic();
        assertEquals(assetSource(MainActivity.INITIAL_MUSIC), music());

        // Pausing is checked without waitForMusic, so the music must be silent as soon as pause
        // returns.
        mController.pause();
        assertNull(music());
    }

    @Test
    public void pauseWhileTheMusicIsLoadingLeavesItSilent() throws Exception {
        CountDownLatch loading = new CountDownLatch(1);
        AtomicBoolean paused = new AtomicBoolean();
        // The player's load waits, as a slow one on a device would, until the activity is paused.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            loading.countDown();
            while (!paused.get())
                Thread.yield();
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Waiting for the load to begin makes sure the pause below lands while the player is still
        // being prepared.
        assertTrue(loading.await(10, TimeUnit.SECONDS));
        mController.pause();
        // Released only after pause, so the load can finish only once the activity is paused; the
        // music must then stay silent.
        paused.set(true);
        // The serial executor runs this only once the music task has finished.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        assertNull(music());
    }

    @Test
    public void musicStaysOffWhenTheSettingIsOff() {
        // The setting is committed before the activity is built, so it is stored before the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("BackgroundMusic", false).commit();
        start();
        assertNull(music());
    }

    @Test
    public void backKeyRunsThePageHandler() {
        start();
        mActivity.onBackPressed();
        // Back is handed to the page as a javascript URL, and the activity keeps running.
        assertEquals("javascript:onBackPressed()", shadowOf(webView()).getLastLoadedUrl());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void pageButtonsOpenSettingsAndInfoAndExit() throws Exception {
        start();
        mApphost.buttonSettings();
        // getNextStartedActivity takes the started intent off Robolectric's queue, so each check
        // sees the intent from the call just before it.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Settings opens with no startup fragment; the voices button names "Voices".
        assertNull(intent.getStringExtra("StartupFragment"));

        mApphost.buttonVoices();
        intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Voices", intent.getStringExtra("StartupFragment"));

        mApphost.click();
        assertEquals(assetSource("sfx/click.mp3"), sound());

        mApphost.showInfo();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The info dialog's title is the app name plus the version, and its body is a TextView
        // rather than a plain message.
        assertEquals(mActivity.getString(R.string.app_name) + " 1.0", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getView() instanceof TextView);

        mApphost.finishActivity();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void playUsesTheSelectedVoiceOrFallsBack() throws Exception {
        start();
        // The default voice plays the farm cow from its asset. A sound missing from the scene, or
        // a scene that does not exist, gives false.
        assertTrue(mApphost.play("farm", "cow"));
        assertEquals(assetSource("voices/default/farm/cow.mp3"), sound());
        assertFalse(mApphost.play("farm", "lion"));
        assertFalse(mApphost.play("space", "cow"));

        // A recorded voice without the recording falls back to the first voice's asset.
        assertTrue(VoicesManager.addVoice("Mum"));
        VoicesManager.selectVoice(1);
        assertTrue(mApphost.play("zoo", "lion"));
        assertEquals(assetSource("voices/default/zoo/lion.mp3"), sound());

        File recording = new File(mActivity.getExternalFilesDir(null),
                "voices/" + VoicesManager.selectedVoice.key + "/zoo/lion.m4a");
        // An empty file is enough, because the check is only on which source the player was given,
        // and that file now wins over the asset.
        assertTrue(recording.getParentFile().mkdirs() && recording.createNewFile());
        assertTrue(mApphost.play("zoo", "lion"));
        assertEquals(DataSource.toDataSource(recording.getAbsolutePath()), sound());
    }

    @Test
    public void getImagesListsTheShippedImages() throws Exception {
        start();
        // Image lists come back as JSON array strings: index lists the scene images, farm lists
        // its animal images, and an empty name gives null.
        assertEquals(new JSONArray(Arrays.asList("img/farm.png", "img/zoo.png")).toString(), mApphost.getImages("index"));
        assertEquals(new JSONArray(Arrays.asList("img/cow.png", "img/pig.png", "img/sheep.png")).toString(),
                mApphost.getImages("farm"));
        assertNull(mApphost.getImages(""));
    }
}

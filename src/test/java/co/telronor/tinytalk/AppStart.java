/*
 * Starts the app's main screen under Robolectric and prints what a user would meet: the loaded
 * page and whether the apphost bridge is registered, any alert shown, the permissions asked for,
 * and whether background music plays. The music task is awaited and the main looper drained before
 * anything is read. This is needed because the player is set up off the main thread and its
 * results arrive as posted callbacks.
 */
package co.telronor.tinytalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start. Robolectric stands in for the device: MainActivity is started from the launcher
 * intent on a device whose external storage is mounted and whose media player accepts any source,
 * and what the screen then holds is printed. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 60000 ms duration with no preparation delay keeps the started music playing for the
        // whole run.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // The activity is launched through the package's launcher intent, so the manifest's
        // launcher entry is what gets started.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        AsyncTask<?, ?, ?> music = ReflectionHelpers.getField(activity, "mBackgroundMusic");
        // The task is read by reflection and is null when no music was started. Waiting up to ten
        // seconds lets its background work finish before the looper is drained.
        if (music != null)
            music.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl()
                + (shadowOf(webView).getJavascriptInterface("apphost") != null ? " (apphost bridge registered)" : ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage()));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permissions requested: " + (request == null ? "none" : Arrays.toString(request.requestedPermissions)));
        MediaPlayer player = ReflectionHelpers.getField(activity, "mBackgroundMusicMediaPlayer");
        System.out.println("Music: " + (player != null && player.isPlaying() ? ReflectionHelpers.getField(activity, "mMusic") + " playing" : "silent"));
    }
}

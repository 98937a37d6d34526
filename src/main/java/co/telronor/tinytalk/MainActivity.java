/*
 * Hosts a full-screen WebView showing a page from the packaged assets, and plays looping
 * background music. onCreate initialises ScenesManager and VoicesManager, gathers their errors
 * into one warning dialog, sets up the WebView with the script bridge and requests any missing
 * recording and storage permissions. The music follows the lifecycle: onResume starts the track
 * held in mMusic, while onPause, onStop and onUserLeaveHint stop it. The page switches tracks
 * through changeMusic. A BackgroundMusic task builds the player off the main thread and shares it
 * with stopMusic under the activity's lock.
 */
package co.telronor.tinytalk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.telronor.tinytalk.dialogs.MessageDialog;

import java.io.IOException;

public class MainActivity extends Activity implements View.OnTouchListener {
    public static final String INITIAL_MUSIC = "music/Winner Winner.mp3";
    public static final String SCENES_MUSIC = "music/Monkeys Spinning Monkeys.mp3";
    /**
     * The track to play on resume; a null or empty value means silence.
     */
    private String mMusic = INITIAL_MUSIC;

    private static final String TAG = "MainActivity";

    /**
     * Delay after the last touch before the system bars are hidden again.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 2000;
    private static final String ASSETS_ROOT_URL = "file:///android_asset/";
    private static final String INITIAL_URL = ASSETS_ROOT_URL +"www/index.html";
    private static final String LOADING_URL = ASSETS_ROOT_URL +"www/loading.html";
    private static final int PERMISSIONS_REQUEST_CODE = 20140717;

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        InitializeResult initializeResult;
        // Stays empty when both managers succeed. Each failed manager appends a newline and its
        // message, so the dialog lists one error per line.
        String error = "";
        // Both managers are initialised before the page loads, because the bridge methods look up
        // scenes and voices in them.
        initializeResult = ScenesManager.Init(this);
        if (!initializeResult.ready)
            error = '\n'+initializeResult.errorMessage;

        initializeResult = VoicesManager.Init(this);
        if (!initializeResult.ready)
            error += '\n'+initializeResult.errorMessage;

        mWebView = findViewById(R.id.webView);
        // Every touch reschedules the hide, so bars the user swiped in vanish after the delay.
        mWebView.setOnTouchListener(this);

        hideControls();

        WebSettings ws = mWebView.getSettings();
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(false);
        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebViewClient());
        // The page reaches JavaScriptInterface as the global object apphost.
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "apphost");
        mWebView.loadUrl(INITIAL_URL);

        if (!error.equals("")) MessageDialog.show(this, "Warning", error);

        // Runtime permission checks run only on VERSION_CODES.M and later; on older versions this
        // block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasRecordPermission =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean hasStoragePermission =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // Only the permissions not yet granted are requested.
            if (!hasRecordPermission || !hasStoragePermission) {
                String[] permissions;
                // Request both recording and storage permissions
                if (!hasRecordPermission && !hasStoragePermission)
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
                // Request recording permission
                else if (!hasRecordPermission)
                    permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                    // Request storage permission
                else
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                this.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopMusic();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopMusic();
    }

    /**
     * Stops the music when the user leaves the app, for example with Home.
     */
    @Override
    protected void onUserLeaveHint () {
        stopMusic();
        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        // Back is passed to the page's onBackPressed script function, so the activity is not
        // finished here; the page can close it through the bridge's finishActivity.
        mWebView.loadUrl("javascript:onBackPressed()");
    }

    /**
     * Immersive mode hides the status and navigation bars until the user swipes; before KitKat
     * nothing is hidden.
     */
    private void hideControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Created with the activity on the main thread, so the runnable may touch the window.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
        return false;
    }

    private void delayedHide(int delayMillis) {
        // Removing the pending hide first means only the last touch within the delay counts.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    private BackgroundMusic mBackgroundMusic;
    private MediaPlayer mBackgroundMusicMediaPlayer;

    /**
     * Does nothing when background music is off in VoicesManager or no track is set. Otherwise a
     * new task loads mMusic, and the field keeps the task so stopMusic can cancel it.
     */
    public void startMusic() {
        if (!VoicesManager.backgroundMusic)
            return;
        if (mMusic==null || mMusic.equals(""))
            return;
        mBackgroundMusic = new BackgroundMusic();
        mBackgroundMusic.execute(mMusic);
    }

    /**
     * Releases the player before cancelling the task so the audio stops even if the task has
     * already finished; the task takes the same lock before it stores and starts its player.
     */
    public synchronized void stopMusic() {
        // A task that is missing or already cancelled means there is nothing to stop.
        if (mBackgroundMusic != null
                && !mBackgroundMusic.isCancelled()) {

            if (mBackgroundMusicMediaPlayer != null) {
                if (mBackgroundMusicMediaPlayer.isPlaying())
                    mBackgroundMusicMediaPlayer.stop();
                mBackgroundMusicMediaPlayer.release();
                mBackgroundMusicMediaPlayer = null;
            }

            // cancel(true) makes isCancelled true inside doInBackground, so a task still preparing
            // releases its own player instead of starting it.
            mBackgroundMusic.cancel(true);
            mBackgroundMusic = null;
        }
    }

    /**
     * The new track is stored first so that startMusic picks it up after the old one is stopped.
     * The page calls this on the bridge thread, so the change runs on the main thread.
     */
    public void changeMusic(final String newMusic) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread. For example, buttonBackToIndex passes INITIAL_MUSIC:
                // the scenes track stops and a new task starts the initial track.
                mMusic = newMusic;
                stopMusic();
                startMusic();
            }
        });
    }

    /**
     * Builds, prepares and starts the looping player off the main thread, storing it in the
     * activity field for stopMusic, or releases it when the task was cancelled meanwhile.
     */
    public class BackgroundMusic extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... track) {
            // Null when the asset cannot be opened, in which case no music plays.
            MediaPlayer mediaPlayer = AudioPlayer.createMediaPlayerFromAsset(MainActivity.this, track[0]);
            if (mediaPlayer == null)
                return null;
            mediaPlayer.setLooping(true);
            try {
                // A failed prepare is only logged, and start is still attempted below.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The cancel check and storing the player share stopMusic's lock, so a stop cannot
            // slip in between them and miss a player that then keeps playing.
            synchronized (MainActivity.this) {
                if (isCancelled()) {
                    mediaPlayer.release();
                    return null;
                }
                mBackgroundMusicMediaPlayer = mediaPlayer;
                mediaPlayer.start();
            }
            return null;
        }
    }
}

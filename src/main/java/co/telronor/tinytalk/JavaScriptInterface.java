/*
 * Bridge whose annotated methods the web page calls from script. Each button method plays the
 * click effect through VoicesManager, then either switches the activity's background music or
 * opens SettingsActivity. play looks up a scene and a sound by key in ScenesManager before handing
 * both to VoicesManager. getImages returns a JSON array string of image paths for a voice. These
 * calls arrive on a WebView bridge thread, which is why MainActivity.changeMusic posts its work to
 * the main thread.
 */
package co.telronor.tinytalk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import co.telronor.tinytalk.dialogs.MessageDialog;

import org.json.JSONArray;

public class JavaScriptInterface {
    /**
     * The hosting activity, used for music changes, starting activities and showing dialogs.
     */
    MainActivity mContext;

    JavaScriptInterface(MainActivity c) {
        mContext = c;
    }

    @JavascriptInterface
    public void buttonGo() {
        VoicesManager.playSoundEffect("click", null);
        mContext.changeMusic(MainActivity.SCENES_MUSIC);
    }

    @JavascriptInterface
    public void buttonSettings() {
        VoicesManager.playSoundEffect("click", null);
        Intent intent = new Intent(mContext, SettingsActivity.class);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void buttonVoices() {
        VoicesManager.playSoundEffect("click", null);
        Intent intent = new Intent(mContext, SettingsActivity.class);
        // This extra makes SettingsActivity open VoicesFragment instead of its default screen.
        intent.putExtra("StartupFragment", "Voices");
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void buttonBackToIndex() {
        VoicesManager.playSoundEffect("click", null);
        mContext.changeMusic(MainActivity.INITIAL_MUSIC);
    }

    @JavascriptInterface
    public void buttonBackToScenes() {
        VoicesManager.playSoundEffect("click", null);
        mContext.changeMusic(MainActivity.SCENES_MUSIC);
    }

    @JavascriptInterface
    public void click() {
        VoicesManager.playSoundEffect("click",null);
    }

    @JavascriptInterface
    public void scene(String key){
        // An empty track makes startMusic return early once the old music has stopped, so a scene
        // plays without music; the key is not used.
        mContext.changeMusic("");
    }

    @JavascriptInterface
    public boolean play(String sceneKey, String soundKey){
        // Returns false when either key is unknown, so the page can tell nothing was played. A
        // true result only means playback was requested with the selected voice.
        ScenesManager.Scene scene = ScenesManager.getSceneByKey(sceneKey);
        if (scene==null)
            return false;
        ScenesManager.Sound sound = ScenesManager.getSceneSoundByKey(scene, soundKey);
        if (sound==null)
            return false;
        VoicesManager.playSound(VoicesManager.selectedVoice, scene, sound, null);
        return true;
    }

    @JavascriptInterface
    public void finishActivity() {
        mContext.finish();
    }

    @JavascriptInterface
    public void showInfo() {
        // Stays empty if the package lookup fails, so the title then shows just the app name and a
        // trailing space.
        String versionName = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String message = mContext.getString(R.string.info_message);
        MessageDialog.show(mContext, mContext.getString(R.string.app_name) + " " + versionName, message, true);
    }

    @JavascriptInterface
    public String getImages(String voiceName)
    {
        // A null or empty name returns null rather than an empty array.
        if (voiceName==null || voiceName.equals(""))
            return null;
        String[] res = VoicesManager.getImages(voiceName);
        JSONArray array = new JSONArray();
        // Each file name gets an img/ prefix relative to the page; for example a.png becomes
        // img/a.png.
        for (String file:res)
            array.put("img/" + file);
        return array.toString();
    }
}

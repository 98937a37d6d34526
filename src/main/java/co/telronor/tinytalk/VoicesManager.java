/*
 * Keeps the app-wide list of voices and the user's voice and background-music choices in static
 * fields, and maps each voice, scene and sound to an audio file. Init must run first. It stores
 * the context, finds the app's external files folder, loads the voices bundled in the assets'
 * voices.xml, appends recorded voices from an external voices.xml (creating that file if absent),
 * then restores preferences. Later edits to recorded voices rewrite the external voices.xml from
 * the in-memory list. Playback and recording go through AudioPlayer and AudioRecorder, with
 * bundled voices read as mp3 assets and recorded ones as m4a files under the external folder.
 */
package co.telronor.tinytalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;

import co.telronor.tinytalk.ScenesManager.Scene;
import co.telronor.tinytalk.ScenesManager.Sound;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VoicesManager {

    private static final String PREF_SELECTED_VOICE = "SelectedVoice";
    private static final String PREF_SELECTED_VOICE_DEFAULT = "";
    private static final String PREF_BACKGROUND_MUSIC = "BackgroundMusic";
    private static final boolean PREF_BACKGROUND_MUSIC_DEFAULT = true;

    /**
     * Set by Init; every later method that reaches assets or preferences goes through it.
     */
    private static Context mContext;
    /**
     * Absolute path of the external files folder, ending in a slash so relative paths can be
     * appended directly; stays null until Init gets past the folder check.
     */
    private static String mRootFolderPath;

    private static final String VOICES_DIR = "voices/";
    private static final String VOICES_XML_FILE = "voices.xml";

    private static final String TAG_VOICES = "Voices";
    private static final String TAG_VOICE = "Voice";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_READONLY = "readonly";

    private static final String WWW_DIR = "www/";
    private static final String IMG_DIR = "img";
    private static final String SCENES_DIR = "scenes/";
    private static final String INDEX_SCENE = "index";
    private static final String DIR_SEPERATOR = "/";

    /**
     * Bundled voices come first, then recorded ones in file order; index 0 is the fallback for
     * selection and playback.
     */
    public static ArrayList<Voice> voices;
    public static Voice selectedVoice;
    public static boolean backgroundMusic;

    /**
     * Each failing step sets ready to false with a localized message and returns, so later steps
     * can rely on earlier ones; an unexpected exception is reported with its own message instead.
     */
    public static InitializeResult Init(Context context) {
        InitializeResult result = new InitializeResult();

        try {
            mContext = context;
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                result.ready = false;
                result.errorMessage = mContext.getString(R.string.app_error_external_storage_non_writable);
                return result;
            }

            File folder = context.getExternalFilesDir(null);
            if (folder == null) {
                result.ready = false;
                result.errorMessage = mContext.getString(R.string.app_error_external_dir_unreachable);
                return result;
            }
            mRootFolderPath = folder.getAbsolutePath() + "/";

            // Order matters: loadInternalVoices replaces the list, while loadExternalVoices
            // appends to it or, on first run, writes the external file from it.
            if (!loadInternalVoices()) {
                result.ready = false;
                result.errorMessage = mContext.getString(R.string.app_error_cant_load_internal_voices);
                return result;
            }

            if (!loadExternalVoices()) {
                result.ready = false;
                result.errorMessage = mContext.getString(R.string.app_error_cant_load_external_voices);
                return result;
            }

            // Reached when both loads succeed but neither file listed any Voice element.
            if (voices == null || voices.size() == 0) {
                result.ready = false;
                result.errorMessage = mContext.getString(R.string.app_error_cant_read_voices_file);
                return result;
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The loop has no break, so if several voices share the stored key the last one wins;
            // when none matches, such as on first run or after that voice was deleted, the first
            // voice in the list is used.
            String selectedVoiceKey = sp.getString(PREF_SELECTED_VOICE, PREF_SELECTED_VOICE_DEFAULT);
            selectedVoice = null;
            for (Voice voice : voices) {
                if (voice.key.equals(selectedVoiceKey)) {
                    selectedVoice = voice;
                }
            }
            if (selectedVoice == null) {
                selectedVoice = voices.get(0);
            }
            backgroundMusic = sp.getBoolean(PREF_BACKGROUND_MUSIC, PREF_BACKGROUND_MUSIC_DEFAULT);

            result.ready = true;
        } catch (Exception ex) {
            result.ready = false;
            result.errorMessage = ex.getMessage();
        }
        return result;
    }

    /**
     * Collects every Voice element anywhere in the document, in document order; readonly is true
     * only for the text "true" in any case, so a missing or other value gives false.
     */
    private static ArrayList<Voice> readVoicesXML(Document document, boolean internal) {
        ArrayList<Voice> voiceList = new ArrayList<>();
        NodeList nList = document.getElementsByTagName(TAG_VOICE);
        for (int i = 0; i < nList.getLength(); i++) {
            Element eElement = (Element) nList.item(i);
            Voice voice = new Voice();
            voice.key = eElement.getAttribute(ATTR_KEY);
            voice.name = eElement.getAttribute(ATTR_NAME);
            voice.readonly = Boolean.parseBoolean(eElement.getAttribute(ATTR_READONLY));
            voice.internal = internal;
            voiceList.add(voice);
        }
        return voiceList;
    }

    /**
     * Builds a Voices document holding only recorded voices, since bundled ones are re-read from
     * assets on every Init; returns null if the DOM builder cannot be created.
     */
    private static Document writeVoicesXML() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            Element voicesElement = doc.createElement(TAG_VOICES);
            for (Voice voice : voices) {
                if (voice.internal) {
                    continue;
                }
                Element voiceElement = doc.createElement(TAG_VOICE);
                voiceElement.setAttribute(ATTR_KEY, voice.key);
                voiceElement.setAttribute(ATTR_NAME, voice.name);
                voiceElement.setAttribute(ATTR_READONLY, String.valueOf(voice.readonly));
                voicesElement.appendChild(voiceElement);
            }
            doc.appendChild(voicesElement);
            return doc;
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean loadInternalVoices() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            // The asset stream is closed as soon as parsing ends, before the tree is normalized.
            try (InputStream is = mContext.getAssets().open(VOICES_DIR + VOICES_XML_FILE)) {
                doc = db.parse(is);
            }
            doc.getDocumentElement().normalize();
            // Replaces the whole list, so any voices loaded earlier are dropped.
            voices = readVoicesXML(doc, true);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean loadExternalVoices() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            File configFile = new File(mRootFolderPath + VOICES_DIR + VOICES_XML_FILE);
            // On first run no external file exists, so one is written from the current list; that
            // list then holds only bundled voices, which writeVoicesXML skips, leaving an empty
            // Voices element.
            if (!configFile.exists()) {
                if (!saveExternalVoices()) {
                    return false;
                }
            } else {
                Document doc = db.parse(configFile);
                ArrayList<Voice> externalVoices = readVoicesXML(doc, false);
                // Appended after the bundled voices, so those keep their indices.
                voices.addAll(externalVoices);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Rewrites the external voices.xml from the in-memory list, creating the voices folder if
     * needed, and reports any failure as false.
     */
    private static boolean saveExternalVoices() {
        try {
            Document doc = writeVoicesXML();
            if (doc == null) {
                return false;
            }
            DOMSource src = new DOMSource(doc);
            File folder = new File(mRootFolderPath + VOICES_DIR);
            if (!folder.exists() && !folder.mkdirs()) {
                return false;
            }
            StreamResult str = new StreamResult(new File(mRootFolderPath + VOICES_DIR + VOICES_XML_FILE));
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.transform(src, str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Takes an index into voices as shown to the user; an index outside the list throws. The key
     * is saved with apply, which writes in the background, so Init on the next launch can restore
     * it.
     */
    public static void selectVoice(int selectedVoiceIndex) {
        selectedVoice = voices.get(selectedVoiceIndex);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_SELECTED_VOICE, selectedVoice.key);
        editor.apply();
    }

    public static void toggleBackgroundMusic(boolean newValue) {
        backgroundMusic = newValue;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_BACKGROUND_MUSIC, backgroundMusic);
        editor.apply();
    }

    /**
     * A random UUID becomes both the key and the folder name under voices/; the method returns
     * true once that folder exists and the voice is in the list.
     */
    public static boolean addVoice(String name) {
        if (mRootFolderPath == null) {
            return false;
        }
        String key = UUID.randomUUID().toString();
        File folder = new File(mRootFolderPath + VOICES_DIR + key);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        Voice voice = new Voice();
        voice.name = name;
        voice.key = key;
        voice.readonly = false;
        voice.internal = false;
        voices.add(voice);
        saveExternalVoices();
        return true;
    }

    /**
     * Only recorded, writable voices can be renamed; the name changes in memory first, and the
     * result tells whether the XML was saved.
     */
    public static boolean renameVoice(Voice voice, String name) {
        if (voice.readonly || voice.internal) {
            return false;
        }
        voice.name = name;
        return saveExternalVoices();
    }

    /**
     * Empties dir recursively but leaves dir itself. It keeps going after a failure so as much as
     * possible is removed, then returns false if any entry could not be deleted; a null listing
     * counts as success.
     */
    private static boolean deleteContents(File dir) {
        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    success &= deleteContents(file);
                }
                if (!file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    public static boolean deleteVoice(Voice voice) {
        if (voice.readonly || voice.internal) {
            return false;
        }
        // Files go first; if any deletion fails, the voice stays in the list and the XML is left
        // unchanged.
        File folder = new File(mRootFolderPath + VOICES_DIR + voice.key);
        if (folder.exists()) {
            if (!deleteContents(folder)) {
                return false;
            }
            if (!folder.delete()) {
                return false;
            }
        }
        // Voice does not override equals, so this compares identity. It is checked before removal
        // so the selection can move afterwards: deleting the selected voice at index 3 selects
        // index 0 and stores that voice's key.
        boolean voiceWasSelected = selectedVoice.equals(voice);
        voices.remove(voice);
        if (voiceWasSelected) {
            selectVoice(0);
        }
        return saveExternalVoices();
    }

    /**
     * Bundled voices get an asset-relative path voices/<voice>/<scene>/, recorded voices get an
     * absolute path under the external folder, or null before Init has set that folder.
     */
    private static String getSoundDirectory(Voice voice, Scene scene) {
        return voice.internal ?
                VOICES_DIR + voice.key + DIR_SEPERATOR + scene.key + DIR_SEPERATOR :
                (mRootFolderPath == null ? null : mRootFolderPath + VOICES_DIR + voice.key + DIR_SEPERATOR + scene.key + DIR_SEPERATOR);
    }

    // Internal voices ship as mp3 assets, recorded voices are stored as m4a files
    private static String getSoundPath(Voice voice, Scene scene, Sound sound) {
        return getSoundDirectory(voice, scene) + sound.key + (voice.internal ?  ".mp3" : ".m4a");
    }

    /**
     * Bundled voices count as having every sound, since their assets are not checked.
     */
    public static boolean isVoiceFileExists(Voice currentVoice, Scene scene, Sound sound) {
        return currentVoice.internal || new File(getSoundPath(currentVoice, scene, sound)).exists();
    }

    /**
     * Refuses while another recording runs and for bundled voices; creates the voice/scene folder
     * before handing the m4a path to AudioRecorder.
     */
    public static boolean recordSound(Voice voice, Scene scene, Sound sound) {
        if (AudioRecorder.isRecording() || voice.internal) {
            return false;
        }
        String soundDirectory = getSoundDirectory(voice, scene);
        if (soundDirectory == null) {
            return false;
        }
        File folder = new File(soundDirectory);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        return AudioRecorder.record(getSoundPath(voice, scene, sound));
    }

    /**
     * Returns false when nothing was recording, so callers can tell whether a stop happened.
     */
    public static boolean stopRecordingSound() {
        if (!AudioRecorder.isRecording()) {
            return false;
        }
        AudioRecorder.stop();
        return true;
    }

    public static boolean isRecording() {
        return AudioRecorder.isRecording();
    }

    public static void playSound(Voice currentVoice, Scene scene, Sound sound, MediaPlayer.OnCompletionListener onCompletionListener) {
        String soundPath = getSoundPath(currentVoice, scene, sound);
        if (currentVoice.internal) {
            AudioPlayer.playAsset(mContext, soundPath, onCompletionListener);
        } else {
            if (isVoiceFileExists(currentVoice, scene, sound)) {
                AudioPlayer.playFile(soundPath, onCompletionListener);
            } else {
                // A recorded voice with no file for this sound falls back to the same sound of the
                // first voice in the list, played as an asset.
                AudioPlayer.playAsset(mContext, getSoundPath(voices.get(0), scene, sound), onCompletionListener);
            }
        }
    }

    public static void stopPlayingSound() {
        AudioPlayer.stop();
    }

    public static boolean isPlaying() {
        return AudioPlayer.isPlaying();
    }

    /**
     * Effects are mp3 assets under sfx/, named by key.
     */
    public static void playSoundEffect(String key, MediaPlayer.OnCompletionListener onCompletionListener) {
        AudioPlayer.playAsset(mContext, "sfx/" + key + ".mp3", onCompletionListener);
    }

    /**
     * Returns false for bundled or read-only voices, and when the file is missing or cannot be
     * deleted.
     */
    public static boolean deleteSound(Voice voice, Scene scene, Sound sound) {
        try {
            if (voice.readonly || voice.internal) {
                return false;
            }
            String soundPath = getSoundPath(voice, scene, sound);
            File file = new File(soundPath);
            return file.delete();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The index scene's images sit in www/img, others in www/scenes/<key>/img; returns the asset
     * names in that folder, or null if listing fails.
     */
    public static String[] getImages(String sceneKey) {
        try {
            String sceneFolder = WWW_DIR;
            if (!sceneKey.equals(INDEX_SCENE)) {
                sceneFolder += SCENES_DIR + sceneKey + DIR_SEPERATOR;
            }
            return mContext.getAssets().list(sceneFolder + IMG_DIR );
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The key names the voice's folder and is what preferences store; internal marks voices
     * bundled in assets, and readonly voices cannot be renamed, deleted or have sounds removed.
     */
    public static class Voice {
        public String key;
        public String name;
        public boolean readonly;
        public boolean internal;
    }
}

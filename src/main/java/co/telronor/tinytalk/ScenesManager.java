/*
 * Loads the scene catalogue from an XML asset into the static scenes list, and looks up scenes and
 * their sounds by key. Init runs first. It stores the context that getScenes uses to open the
 * asset, checks that external storage is mounted and has an app directory, and reports failure
 * through an InitializeResult instead of throwing. Scene and Sound are plain holders read by the
 * adapter and the bridge.
 */
package co.telronor.tinytalk;

import android.content.Context;
import android.os.Environment;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScenesManager {
    /**
     * Set by Init and used by getScenes to read assets; if it is still null, getScenes hits an
     * exception and returns null.
     */
    private static Context mContext;
    private static final String SCENES_XML_PATH = "scenes/scenes.xml";

    private static final String TAG_SCENE = "Scene";
    private static final String TAG_SOUNDS = "Sounds";
    private static final String TAG_SOUND = "Sound";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_NAME = "name";

    public static class Sound {
        public String key;
        public String name;
    }

    public static class Scene {
        public String key;
        public String name;
        public ArrayList<Sound> sounds;
    }

    /**
     * Null until Init runs, and still null after Init if parsing failed.
     */
    public static ArrayList<Scene> scenes;

    public static InitializeResult Init(Context context) {
        InitializeResult result = new InitializeResult();
        try {
            mContext = context;
            String state = Environment.getExternalStorageState();
            // Any state other than mounted, including mounted read-only, is reported as an error.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                result.ready = false;
                result.errorMessage = "External storage is not writable!";
                return result;
            }

            // A null app directory also counts as failure.
            if (mContext.getExternalFilesDir(null) == null) {
                result.ready = false;
                result.errorMessage = "Can't find external storage directory!";
                return result;
            }

            scenes = getScenes();
            // An empty catalogue is treated like an unreadable one.
            if (scenes == null || scenes.size() == 0) {
                result.ready = false;
                result.errorMessage = "Can't read scenes file.";
                return result;
            }

            result.ready = true;
        } catch (Exception e) {
            result.ready = false;
            result.errorMessage = e.getMessage();
        }
        return result;
    }

    public static ArrayList<Scene> getScenes() {
        try {
            // Any parse or I/O error makes the whole method return null rather than a partial
            // list.
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document document;
            // try-with-resources closes the stream even when parsing throws.
            try (InputStream inputStream = mContext.getAssets().open(SCENES_XML_PATH)) {
                document = builder.parse(inputStream);
            }

            document.getDocumentElement().normalize();
            ArrayList<Scene> scenes = new ArrayList<>();

            // getElementsByTagName finds Scene elements anywhere in the document, in document
            // order.
            NodeList scenesElems = document.getElementsByTagName(TAG_SCENE);
            for (int i = 0; i < scenesElems.getLength(); i++) {
                Element sceneElem = (Element) scenesElems.item(i);
                Scene scene = new Scene();
                // A missing attribute reads as an empty string, not null.
                scene.key = sceneElem.getAttribute(ATTR_KEY);
                scene.name = sceneElem.getAttribute(ATTR_NAME);
                scene.sounds = new ArrayList<>();
                NodeList soundsElems = sceneElem.getElementsByTagName(TAG_SOUNDS);
                // Only the first Sounds element is used, and a scene without one gets an empty
                // list. For example, a Scene with key a holding Sounds with one Sound with key x
                // yields scene a with the single sound x.
                if (soundsElems.getLength() > 0) {
                    NodeList soundElems = ((Element) soundsElems.item(0)).getElementsByTagName(TAG_SOUND);
                    for (int i2 = 0; i2 < soundElems.getLength(); i2++) {
                        Element soundElem = (Element) soundElems.item(i2);
                        Sound sound = new Sound();
                        sound.key = soundElem.getAttribute(ATTR_KEY);
                        sound.name = soundElem.getAttribute(ATTR_NAME);
                        scene.sounds.add(sound);
                    }
                }
                scenes.add(scene);
            }
            return scenes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A linear search that returns the first match or null. It iterates scenes directly, so Init
     * must have loaded them.
     */
    public static Scene getSceneByKey(String key) {
        for (Scene scene : scenes)
            if (scene.key.equals(key))
                return scene;
        return null;
    }

    /**
     * The same linear search over one scene's sounds; if keys repeat, the first match wins.
     */
    public static Sound getSceneSoundByKey(Scene scene, String key) {
        for (Sound sound : scene.sounds)
            if (sound.key.equals(key))
                return sound;
        return null;
    }
}

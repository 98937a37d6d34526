/*
 * Shows the sound list for one voice and one scene, chosen by the "Voice" and "Scene" indexes in
 * the fragment arguments, and puts both names in the action bar title.
 */
package co.telronor.tinytalk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SoundsFragment extends Fragment {
    private VoicesManager.Voice mVoice;
    private ScenesManager.Scene mScene;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sounds, container, false);

        // Both indexes are looked up in the static VoicesManager and ScenesManager lists, so each
        // must be in range; getInt yields 0 for a missing key.
        int voiceIndex = getArguments().getInt("Voice");
        mVoice = VoicesManager.voices.get(voiceIndex);
        int sceneIndex = getArguments().getInt("Scene");
        mScene = ScenesManager.scenes.get(sceneIndex);

        SoundsDataAdapter soundsDataAdapter = new SoundsDataAdapter(getActivity(), mVoice, mScene);
        ListView lvSounds = view.findViewById(R.id.lvSounds);
        lvSounds.setAdapter(soundsDataAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set again on every resume, so coming back to this screen from the back
        // stack restores it.
        setTitle();
    }

    /**
     * Returns quietly when the fragment has no activity or the activity has no action bar.
     */
    private void setTitle() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(getString(R.string.fragment_sounds, mVoice.name, mScene.name));
    }
}

/*
 * Lists the scenes for one voice, chosen by the index in the Voice argument, and offers menu
 * actions to rename or delete that voice. The voice is looked up in VoicesManager.voices when the
 * view is created, and the title shows its name on each resume. Rename and delete go through
 * dialogs whose callbacks call VoicesManager and show an error dialog when it returns false.
 */
package co.telronor.tinytalk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.telronor.tinytalk.dialogs.ConfirmDialog;
import co.telronor.tinytalk.dialogs.InputDialog;
import co.telronor.tinytalk.dialogs.MessageDialog;

public class ScenesFragment extends Fragment {
    private VoicesManager.Voice mVoice;

    public ScenesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scenes, container, false);
        // If the Voice argument is missing, getInt returns 0 and the first voice is used.
        int voiceIndex = getArguments().getInt("Voice");
        mVoice = VoicesManager.voices.get(voiceIndex);
        ListView lvScenes = rootView.findViewById(R.id.lvScenes);
        ScenesDataAdapter scenesDataAdapter = new ScenesDataAdapter(getActivity(), mVoice);
        lvScenes.setAdapter(scenesDataAdapter);
        // Needed for onCreateOptionsMenu to be called with this fragment's menu items.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();
    }

    /**
     * The rename callback also calls this, so it returns quietly when there is no activity or no
     * action bar.
     */
    private void setTitle() {
        Activity activity = getActivity();
        if (activity==null)
            return;
        ActionBar actionBar = activity.getActionBar();
        if (actionBar==null)
            return;
        actionBar.setTitle(getString(R.string.fragment_scenes, mVoice.name));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_voice_scenes, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_rename_voice) {
            InputDialog.show(getActivity(), getString(R.string.action_rename_voice_title), mVoice.name, false, new InputDialog.OnInputTextHandler() {
                @Override
                public void onInputText(String inputText) {
                    // On success the title is refreshed to show the new name; a false return shows
                    // an error instead.
                    if (VoicesManager.renameVoice(mVoice, inputText)) {
                        setTitle();
                    } else {
                        MessageDialog.show(getActivity(), getString(R.string.error), getString(R.string.action_rename_voice_error));
                    }
                }
            });
            return true;
        } else if (id == R.id.action_delete_voice) {
            // The title is empty; the message names the voice being deleted.
            ConfirmDialog.show(getActivity(), "", getString(R.string.action_delete_voice_message, mVoice.name), new ConfirmDialog.OnConfirmationHandler() {
                @Override
                public void onConfirmation() {
                    if (VoicesManager.deleteVoice(mVoice)) {
                        // After a delete, the fragment pops itself off the back stack and returns
                        // to the previous screen.
                        getFragmentManager().popBackStack();
                    } else {
                        MessageDialog.show(getActivity(), getString(R.string.error), getString(R.string.action_delete_voice_error));
                    }
                }
            });
            return true;
        }
        // Other items, such as Up, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

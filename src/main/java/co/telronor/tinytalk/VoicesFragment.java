/*
 * Lists all voices through a VoicesDataAdapter, sets the action bar title on each resume and adds
 * an options menu. Its add-voice item asks for a name with InputDialog, passes it to
 * VoicesManager.addVoice, then refreshes the list on success or shows an error dialog on failure.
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

import co.telronor.tinytalk.dialogs.InputDialog;
import co.telronor.tinytalk.dialogs.MessageDialog;

public class VoicesFragment extends Fragment {
    /**
     * Kept as a field so the add-voice callback can refresh the list after a voice is added.
     */
    private VoicesDataAdapter mVoicesDataAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voices, container, false);

        mVoicesDataAdapter = new VoicesDataAdapter(getActivity());
        ListView lvVoices = view.findViewById(R.id.lvVoices);
        lvVoices.setAdapter(mVoicesDataAdapter);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(R.string.fragment_voices);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_voices, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add-voice item is handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_add_voice) {
            InputDialog.show(getActivity(), getString(R.string.action_add_voice_title), "", false, new InputDialog.OnInputTextHandler() {
                @Override
                public void onInputText(String newVoiceName) {
                    // A false result from addVoice leaves the list untouched and shows the
                    // add-voice error message.
                    if (VoicesManager.addVoice(newVoiceName)) {
                        mVoicesDataAdapter.notifyDataSetChanged();
                    } else {
                        MessageDialog.show(getActivity(), getString(R.string.error), getString(R.string.action_add_voice_error));
                    }
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the settings screens as fragments in fragment_container. It starts with VoicesFragment
 * when launched with the Voices extra and with SettingsFragment otherwise. Up pops the fragment
 * back stack first and leaves the activity only when the stack is empty.
 */
package co.telronor.tinytalk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the fragment manager restores the existing fragment, so adding
            // another one would stack a duplicate.
            if (savedInstanceState != null) {
                return;
            }
            Bundle extras = getIntent().getExtras();
            String startupFragment = (extras != null) ? extras.getString("StartupFragment", null) : null;
            Fragment frag;
            // Any unrecognised value falls back to SettingsFragment.
            if (startupFragment != null) {
                switch (startupFragment) {
                    case "Voices":
                        frag = new VoicesFragment();
                        break;
                    default:
                        frag = new SettingsFragment();
                        break;
                }
            } else {
                frag = new SettingsFragment();
            }
            getFragmentManager().beginTransaction().add(R.id.fragment_container, frag).commit();
        }
    }

    @Override
    public boolean onNavigateUp() {
        FragmentManager fm = getFragmentManager();
        // With no back stack entries, the default Up handling applies.
        if (fm.getBackStackEntryCount() < 1)
            return super.onNavigateUp();
        fm.popBackStack();
        return true;
    }
}

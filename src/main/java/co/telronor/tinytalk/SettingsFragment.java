package co.telronor.tinytalk;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * General settings: the background-music switch, whose change is handed to VoicesManager so that
 * MainActivity's startMusic honours it.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("BackgroundMusic").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is cast to Boolean, so BackgroundMusic must be a two-state preference.
        // Returning true lets the preference store the new value as well.
        VoicesManager.toggleBackgroundMusic((Boolean) newValue);
        return true;
    }
}

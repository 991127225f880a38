/*
 * Loads the settings screen from XML and turns each change of the video quality list into the "sd"
 * or "hd" string that SettingsUtils keeps under its own key.
 */
package ru.pelvanex.cam.app.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.util.LogUtils;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = LogUtils.makeLogTag(SettingsFragment.class);
    private static final String VIDEO_QUALITY_KEY = "video_quality_key";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        Preference videoQualityPref = findPreference(VIDEO_QUALITY_KEY);
        videoQualityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value's text is parsed as a number: 1 stores "sd" and 2 stores "hd". Any
                // other number writes nothing here, yet returning true still lets the preference
                // save its own value.
                switch (Integer.parseInt(newValue.toString())) {
                    case 1 : {
                        SettingsUtils.setVideoQuality(getActivity(), "sd"); break;
                    }
                    case 2 : {
                        SettingsUtils.setVideoQuality(getActivity(), "hd"); break;
                    }
                }
                return true;
            }
        });
    }
}

/*
 * Launcher activity whose only job is to put StartFragment into its content view on first
 * creation.
 */
package ru.pelvanex.cam.app.ui.start;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher. StartFragment loads the cameras and opens the map.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, so the restored StartFragment keeps its state and is not replaced
        // by a new fragment that would begin its work again.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new StartFragment())
                    .commit();
        }
    }
}

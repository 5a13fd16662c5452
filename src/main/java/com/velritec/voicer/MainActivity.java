/*
 * Hosts the React Native component "voicer" and hands every activity result to FilePickerModule as
 * well.
 */
package com.velritec.voicer;

import android.content.Intent;

import com.facebook.react.ReactActivity;
import com.velritec.filepicker.FilePickerModule;

/**
 * The React Native screen of the app.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "voicer";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code, after the React host has seen the result.
        FilePickerModule.onActivityResult(requestCode, resultCode, data);
    }
}

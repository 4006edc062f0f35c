/*
 * React Native stand-in (the bridge cannot run here): only the members the app calls. When the
 * activity is created, the Application's ReactNativeHost builds its packages' native modules once.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
        Log.i("ReactActivity", "running " + getMainComponentName());
    }
}

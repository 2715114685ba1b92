/*
 * Exposes two calls to JavaScript under the name "DeviceUtils". One passes the device's
 * Settings.Secure ANDROID_ID string to a callback. The other sends the current activity's task to
 * the background without finishing it.
 */
package com.bradarix;

import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class DeviceUtilsModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext context;
    public DeviceUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
        context = reactContext;
    }

    @Override
    public String getName() {
        //Return the name of this native module. We will reference this name later
        // in our JavaScript
        return "DeviceUtils";
    }

    @ReactMethod
    public void getDeviceId(final Callback callback) {
        // Read through the application context's ContentResolver; the value goes to the callback
        // as a plain string.
        String android_id = Settings.Secure.getString(getReactApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        callback.invoke(android_id);
    }

    @ReactMethod
    public void homeApp() {
        // moveTaskToBack(true) moves the whole task back whether or not this activity is the task
        // root, so the app keeps its state.
        getReactApplicationContext().getCurrentActivity().moveTaskToBack(true);
    }
}

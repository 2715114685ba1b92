// Stand-in for React Native's ReactApplicationContext: the application context, with the
// activity that the host hands in as current.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    /**
     * Only keeps the activity; React Native's also calls its lifecycle listeners' onHostResume.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}

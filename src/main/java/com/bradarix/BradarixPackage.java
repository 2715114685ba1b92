/*
 * Hands React Native the four bridge modules of this package, each given the same
 * ReactApplicationContext; every call to createNativeModules builds a new set.
 */
package com.bradarix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

public class BradarixPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new BackgroundTaskModule(reactContext),
                new DeviceUtilsModule(reactContext),
                new FileUtilsModule(reactContext),
                new ExifUtilsModule(reactContext));
    }
}

// Stand-in for React Native's bridge NativeModule: JavaScript finds a module by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}

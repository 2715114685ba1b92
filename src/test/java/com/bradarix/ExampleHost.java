/*
 * Drives the package's modules the way a JavaScript caller would. For each line it finds the
 * @ReactMethod by module and method name through reflection, converts the JSON arguments to the
 * parameter types, and pumps the main looper until the callback or promise answers. One activity,
 * one context and one module set serve every line, so later calls in the file see what earlier
 * ones left behind.
 */
package com.bradarix;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubs.MediaStoreProvider;

/**
 * Does React Native's part (and the device's) for the modules of BradarixPackage, one call a line
 * of the file -Dcalls names: {@code Module.method [JSON array of arguments]}. Each answer prints as
 * the JSON array of the values JavaScript would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // Without -DsyncPort no proxy is set, and the modules' requests go to their own host
        // directly.
        String syncPort = System.getProperty("syncPort");
        if (syncPort != null) {
            // the sync server stand-in on this machine takes the requests for the code's URL
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", syncPort);
        }
        // The provider is registered before any module is built, so MediaStore queries reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A random ID on each run, so getDeviceId answers with a fresh hex value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
        List<NativeModule> modules = new BradarixPackage().createNativeModules(context);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // The call is the text up to the first space and the rest is the argument array; for
            // example, `ExifUtils.getDate ["/a.jpg"]` gives call ExifUtils.getDate and args
            // ["/a.jpg"]. A line with no array leaves an empty string, which JSONArray rejects, so
            // every line needs at least [].
            String call = line.split(" ", 2)[0];
            JSONArray args = new JSONArray(line.substring(call.length()).trim());
            Method method = null;
            NativeModule target = null;
            // Every module and every public method is scanned, and a later match replaces an
            // earlier one, so methods sharing a name can't be told apart here.
            for (NativeModule module : modules) {
                for (Method m : module.getClass().getMethods()) {
                    if (call.equals(module.getName() + "." + m.getName()) && m.isAnnotationPresent(ReactMethod.class)) {
                        method = m;
                        target = module;
                    }
                }
            }
            if (method == null) {
                System.out.println(call + ": no such method");
                continue;
            }
            boolean[] answered = {false};
            Callback answer = values -> {
                // a promise hands a rejection on as its one value (HostTest.promise)
                System.out.println(call + (values.length == 1 && values[0] instanceof Throwable
                        ? " rejected: " + values[0] : " -> " + new JSONArray(Arrays.asList(values))));
                answered[0] = true;
            };
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean waits = false;
            // Parameter i reads args[i], so a Callback or Promise parameter leaves its index
            // unread rather than shifting the rest; for example, (String, double, Callback) with
            // ["a", 2.5] gets "a" and 2.5.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    values[i] = answer;
                    waits = true;
                } else if (types[i] == Promise.class) {
                    values[i] = HostTest.promise(answer);
                    waits = true;
                } else if (types[i] == double.class) {
                    // Only a double parameter is read as a number; org.json's getDouble also
                    // accepts a numeric string such as "2.5".
                    values[i] = args.getDouble(i);
                } else if (types[i] == List.class) {
                    // A List parameter takes a nested JSON array whose items are each read with
                    // getString; for example, ["a","b"] gives the list a, b.
                    JSONArray items = args.getJSONArray(i);
                    List<String> list = new ArrayList<>();
                    for (int j = 0; j < items.length(); j++) {
                        list.add(items.getString(j));
                    }
                    values[i] = list;
                } else {
                    values[i] = args.getString(i);
                }
            }
            method.invoke(target, values);
            // Up to ten seconds of idling the main looper in 20 ms steps lets answers posted to
            // the main thread run. A method with neither a callback nor a promise is not waited
            // for.
            long end = System.currentTimeMillis() + 10_000;
            while (waits && !answered[0] && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
            if (!waits) {
                System.out.println(call + " done");
            } else if (!answered[0]) {
                System.out.println(call + ": no answer");
            }
        }
    }
}

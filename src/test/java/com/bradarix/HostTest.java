/*
 * Base for the module tests. Before each test it builds a Robolectric activity and a
 * ReactApplicationContext with that activity as current. It then gives tests modules by name,
 * promises that feed callbacks, and a helper that pumps the main looper until a callback fires. A
 * resolution and a rejection both arrive as one value, so callers tell them apart by checking for
 * a Throwable.
 */
package com.bradarix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The modules as BradarixPackage creates them, with an activity current as React Native has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Activity activity;
    private ReactApplicationContext context;

    @Before
    public void setUpHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
    }

    @SuppressWarnings("unchecked")
    protected <T extends NativeModule> T module(String name) {
        for (NativeModule module : new BradarixPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        throw new AssertionError("no module " + name);
    }

    /** A promise that hands the callback what it is resolved or rejected with. */
    protected static Promise promise(Callback callback) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                callback.invoke(value);
            }

            @Override
            public void reject(Throwable reason) {
                callback.invoke(reason);
            }
        };
    }

    /** The values that the call hands its callback, once the main looper has run the answer. */
    protected Object[] answer(Consumer<Callback> call) throws InterruptedException {
        AtomicReference<Object[]> values = new AtomicReference<>();
        // The callback stores its whole argument array. A call with no values stores an empty
        // array, which still counts as an answer, since only null means no answer yet.
        call.accept(values::set);
        // At most ten seconds, idling the main looper every 10 ms so answers posted to it can run.
        long end = System.currentTimeMillis() + 10_000;
        while (values.get() == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", values.get());
        return values.get();
    }
}

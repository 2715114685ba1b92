/*
 * Tests the DeviceUtils and FileUtils modules through HostTest, which builds them from
 * BradarixPackage with a Robolectric activity as current. Each test sets up device state or a
 * local HTTP server, calls one module method, then reads the answer or the files in the activity's
 * cache folder.
 */
package com.bradarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class DeviceFileUtilsTest extends HostTest {

    @Test
    public void getDeviceIdGivesAndroidId() throws Exception {
        // The ID is put into Robolectric's settings first, so the answer can be compared with a
        // known value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c1e2d");
        DeviceUtilsModule device = module("DeviceUtils");
        assertArrayEquals(new Object[]{"5f0c1e2d"}, answer(device::getDeviceId));
    }

    @Test
    public void homeAppMovesTaskToBack() {
        DeviceUtilsModule device = module("DeviceUtils");
        device.homeApp();
        // Robolectric's shadow records the activity's moveTaskToBack, so this passes only if
        // homeApp reached the current activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void getFileGivesWhatSaveWrote() throws Exception {
        FileUtilsModule files = module("FileUtils");
        files.save("notes.txt", "hello");
        assertEquals("hello", new String(Files.readAllBytes(new File(activity.getCacheDir(), "notes.txt").toPath())));
        assertArrayEquals(new Object[]{"hello"}, answer(c -> files.getFile("notes.txt", c)));
        // A name with no file in the cache folder is expected to answer null rather than fail.
        assertArrayEquals(new Object[]{null}, answer(c -> files.getFile("nothing.txt", c)));
    }

    @Test
    public void dowloadFileSavesBodyAsTestJsonThenCallsBack() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"a\":1}"));
            FileUtilsModule files = module("FileUtils");
            // An empty array means the callback ran with no values.
            assertArrayEquals(new Object[0],
                    answer(c -> files.dowloadFile(Collections.singletonList(server.url("/a.json").toString()), c)));
            assertEquals("/a.json", server.takeRequest().getPath());
            // The body is expected as test.json in the cache folder, whatever the URL's last
            // segment.
            assertEquals("{\"a\":1}", new String(Files.readAllBytes(new File(activity.getCacheDir(), "test.json").toPath())));
        }
    }
}

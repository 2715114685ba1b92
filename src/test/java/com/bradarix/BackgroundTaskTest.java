package com.bradarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The sync server is reached as the code's URL through the JVM's proxy setting. */
public class BackgroundTaskTest extends HostTest {
    private final MockWebServer server = new MockWebServer();
    private String data;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        data = "{\"pid\":\"7\",\"ptnameId\":\"42\",\"geoLon\":13.4,\"geoLat\":-33.9,\"timestamp\":\"1718000000000\","
                + "\"absolutePath\":\"" + photo.getAbsolutePath() + "\"}";
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    private static String part(String body, String name) {
        Matcher part = Pattern.compile("name=\"" + name + "\"[^\r]*\r\n(?:[^\r]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL)
                .matcher(body);
        assertTrue("no part " + name, part.find());
        return part.group(1);
    }

    @Test
    public void runPostsRecordAsMultipartFormAndResolvesStatus1() throws Exception {
        server.enqueue(new MockResponse().setBody("stored"));
        BackgroundTaskModule task = module("BackgroundTask");
        Object[] resolved = answer(c -> task.run(data, "APP_SYNC_RECORD", promise(c)));
        assertArrayEquals(new Object[]{Map.of("status", 1, "type", "SYNC_RECORD")}, resolved);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST http://sync.example:8089/platform/mo/nabeat//bradarixApi.do?doPushdata HTTP/1.1",
                request.getRequestLine());
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        assertEquals("7", part(body, "pid"));
        assertEquals("42", part(body, "ptnameId"));
        assertEquals("13.4", part(body, "geoLon"));
        assertEquals("-33.9", part(body, "geoLat"));
        assertEquals("1718000000000", part(body, "timestamp"));
        assertEquals("\u00FF\u00D8\u0001\u0002\u0003\u00FF\u00D9", part(body, "imageFile"));
    }

    @Test
    public void runResolvesStatus0WhenServerFails() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        BackgroundTaskModule task = module("BackgroundTask");
        assertArrayEquals(new Object[]{Map.of("status", 0, "type", "SYNC_RECORD")},
                answer(c -> task.run(data, "SYNC_RECORD", promise(c))));
    }

    @Test
    public void runRejectsWhenImageIsMissing() throws Exception {
        BackgroundTaskModule task = module("BackgroundTask");
        Object[] rejected = answer(c -> task.run(data.replace("photo.jpg", "none.jpg"), "SYNC_RECORD", promise(c)));
        assertTrue(rejected[0] instanceof FileNotFoundException);
    }
}

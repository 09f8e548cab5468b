/*
 * Checks VideoPluginManager against a mock server that answers by path: the plugin file, the
 * upgrade query and the video pages, with 404 for any other path. Each test resets the singleton
 * and points the manager's plugin address and HttpApi's base at the server. It then reads the
 * installed plugin's version back from the APK file the manager writes.
 */
package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPluginManagerTest {

    private static final String PLUGIN = "/ggplugin/videotools5.534.apk";
    private static final String UPGRADE = "/box/video/get_plugin_upgrade";

    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher reads this on the server's threads while tests add pages, hence a concurrent
     * map; a test can swap a path's answer before the request comes.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private Application app;
    private VideoPluginManager manager;
    private File pluginFile;
    private byte[] plugin;

    @Before
    public void setUp() throws Exception {
        // The manager is a singleton that keeps the first context: start each test afresh.
        Field instance = VideoPluginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        manager = VideoPluginManager.getInstance(app);
        pluginFile = new File(app.getFilesDir(), "video_plugin/videotools.apk");
        // The bundled plugin from assets is also what the server serves, so a download installs
        // version 5534 as well.
        try (InputStream in = app.getAssets().open("videotools5.534.apk")) {
            plugin = in.readAllBytes();
        }
        answers.put(PLUGIN, new MockResponse().setBody(new Buffer().write(plugin)));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answers.getOrDefault(request.getPath(), new MockResponse().setResponseCode(404));
            }
        });
        server.start();
        manager.pluginUrl = server.url(PLUGIN).toString();
        HttpApi.baseUrl = "http://" + server.getHostName() + ":" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String page(String path, String sources) {
        answers.put(path, new MockResponse().setBody("<html><video>" + sources + "</video></html>"));
        return server.url(path).toString();
    }

    private int installedVersion() {
        // Reads versionCode from the APK on disk through the package manager without installing
        // it; a missing or unreadable file gives null info, and this throws NullPointerException.
        return app.getPackageManager().getPackageArchiveInfo(pluginFile.getPath(), 0).versionCode;
    }

    @Test
    public void getVideoUrlsDownloadsThePluginAndParsesEachPage() throws Exception {
        String first = page("/first", "<source src=\"first-720.mp4\" title=\"720P\">"
                + "<source src=\"first-360.mp4\" title=\"360P\">");
        String second = page("/second", "<source title=\"1080P\" src=\"/media/second.mp4\">");
        String none = page("/none", "");
        assertFalse(manager.isPluginDownloaded());

        Map<String, List<VideoInfo>> links = manager.getVideoUrls(first, second);

        // No plugin is on disk at first, so the first request the server sees is the plugin
        // download, before any page.
        assertEquals(PLUGIN, server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals(5534, installedVersion());
        assertEquals(2, links.get(first).size());
        // Entries keep the page's order, one per title, and a relative src is resolved against the
        // page address, so first-360.mp4 on /first becomes /first-360.mp4.
        assertEquals("360P", links.get(first).get(1).getVideoType());
        assertEquals(List.of(server.url("/first-360.mp4").toString()), links.get(first).get(1).getLinks());
        assertEquals("1080P", links.get(second).get(0).getVideoType());
        assertEquals(List.of(server.url("/media/second.mp4").toString()), links.get(second).get(0).getLinks());
        // A page with no sources gives null, not an empty map.
        assertNull(manager.getVideoUrls(none));
    }

    @Test
    public void copyPluginFromAssetsInstallsTheBundledPlugin() {
        manager.copyPluginFromAssets();
        assertTrue(manager.isPluginDownloaded());
        assertEquals(5534, installedVersion());
    }

    @Test
    public void downloadPluginKeepsNoPartialPlugin() {
        // The plugin answer is cut off mid-body, and the manager must then report no plugin, so a
        // half-written file never counts as downloaded.
        answers.put(PLUGIN, new MockResponse().setBody(new Buffer().write(plugin))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        manager.downloadPlugin();
        assertFalse(manager.isPluginDownloaded());
    }

    @Test
    public void checkPluginUpgradeDownloadsOnlyAnotherVersion() throws Exception {
        manager.copyPluginFromAssets();
        // Reports version 5535 against the installed 5534, along with four timeouts that must land
        // in the "video_plugin" preferences.
        answers.put(UPGRADE, new MockResponse().setBody("{\"rc\":0,\"data\":{\"pluginUpgrade\":{\"verCode\":5535,"
                + "\"timeoutThunder\":11,\"timeoutBilibili\":12,\"timeoutYouku\":13,\"timeoutIqiyi\":14}}}"));
        manager.checkPluginUpgrade();
        assertEquals(UPGRADE, server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals(PLUGIN, server.takeRequest(10, TimeUnit.SECONDS).getPath());
        SharedPreferences prefs = app.getSharedPreferences("video_plugin", 0);
        assertEquals(11, prefs.getInt("timeoutThunder", -1));
        assertEquals(12, prefs.getInt("timeoutBilibili", -1));
        assertEquals(13, prefs.getInt("timeoutYouku", -1));
        assertEquals(14, prefs.getInt("timeoutIqiyi", -1));
        // The download runs in the background, so this waits up to five seconds for the file to
        // reach its full size.
        for (int i = 0; i < 500 && pluginFile.length() != plugin.length; i++) {
            Thread.sleep(10);
        }
        // Still 5534, since the server hands out the same bundled APK.
        assertEquals(5534, installedVersion());

        answers.put(UPGRADE, new MockResponse().setBody("{\"rc\":0,\"data\":{\"pluginUpgrade\":{\"verCode\":5534}}}"));
        manager.checkPluginUpgrade();
        assertEquals(UPGRADE, server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // With the reported version equal to the installed one, no plugin request follows within a
        // second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}

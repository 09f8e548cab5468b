/*
 * Drives the plugin manager and a download task end to end against a local server on port 8089. It
 * points HttpApi and the manager's plugin address at that server, lets the upgrade check fetch the
 * plugin, asks for the video links of one page, and downloads the first link found. Both addresses
 * must be set before the manager makes any request, and the links call needs the plugin in place.
 * Progress is followed by polling fields and getters on a fixed sleep, not through the observer.
 */
package example;

import android.content.Context;

import com.download.DownloadTask;
import com.download.task.DownloadInfo;
import com.ixtatec.assistant.HttpApi;
import com.ixtatec.assistant.StorageUtils;
import com.ixtatec.assistant.VideoInfo;
import com.ixtatec.assistant.VideoPluginManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a calling app does, against stubs/serve: check for a plugin upgrade, get the video links of
 * a page, and download one of them. Run: stubs/serve, then mvn -Pexample test [-Dpage=URL].
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLinksExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String server = "http://127.0.0.1:8089";
        // The page can be overridden with -Dpage; without it, the server's own video page is used.
        String page = System.getProperty("page", server + "/video.html");
        HttpApi.baseUrl = server;
        VideoPluginManager manager = VideoPluginManager.getInstance(context);
        manager.pluginUrl = server + "/ggplugin/videotools5.534.apk";

        // No plugin is installed yet, so the upgrade check downloads it.
        manager.checkPluginUpgrade();
        // Polls at most 50 times at 100 ms, so it stops waiting after about five seconds and
        // carries on either way.
        for (int i = 0; i < 50 && !manager.isPluginDownloaded(); i++) {
            Thread.sleep(100);
        }
        System.out.println("plugin downloaded: " + manager.isPluginDownloaded());

        Map<String, List<VideoInfo>> videos = manager.getVideoUrls(page);
        // getVideoUrls gives null when the page yields no links, as the manager test shows for a
        // page without sources.
        if (videos == null) {
            System.out.println("no video links at " + page);
            return;
        }
        for (VideoInfo video : videos.get(page)) {
            System.out.println(video.getVideoType() + ": " + video.getLinks());
        }

        // Takes the first link of the first quality; the map is keyed by the exact page address
        // passed in.
        String link = videos.get(page).get(0).getLinks().get(0);
        File file = new File(StorageUtils.getDownloadDir(), "video");
        DownloadTask task = new DownloadTask(context,
                new DownloadInfo(link, 0, "video", link, file.getPath(), null),
                (observable, status) -> System.out.println("download status " + status));
        task.start();
        // Keeps waiting until the status has reached 5 or more and the task is no longer running.
        do {
            Thread.sleep(100);
        } while (task.status < 5 || task.isRunning());
        DownloadInfo info = task.getTaskInfo();
        System.out.println("downloaded " + link + ": status " + info.getStatus() + ", "
                + info.getDownloadedSize() + " bytes written"
                + (task.errorMessage == null ? "" : ", error " + task.errorCode + " " + task.errorMessage));
    }
}

/*
 * Fetches a plugin APK into private app storage, loads it with a DexClassLoader and calls its
 * entry method reflectively to turn each requested input into lists of VideoInfo. getVideoUrls
 * first downloads the plugin when the file is absent or empty, then loadVideoUrls runs it;
 * copyPluginFromAssets can seed the same file from a bundled asset instead. checkPluginUpgrade
 * runs on its own thread, compares the server's version code with the one read from the local APK,
 * stores per-source timeouts in SharedPreferences and downloads again on any mismatch. Every path
 * shares pluginPath, so the download, copy, version check and loader all act on one file.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPluginManager {

    private static final String TAG = VideoPluginManager.class.getSimpleName();
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static VideoPluginManager instance;
    /**
     * Source URL for downloadPlugin; it is public and not final, so callers can change it before a
     * download.
     */
    public String pluginUrl = "https://cdn.videoplugin.example/ggplugin/videotools5.534.apk";

    /**
     * Absolute path of the plugin APK; every method that reads, writes, deletes or loads the
     * plugin uses this one path.
     */
    private final String pluginPath;
    /**
     * Relative path passed to HttpApi.request by checkPluginUpgrade.
     */
    public final String upgradePath = "/box/video/get_plugin_upgrade";
    /**
     * Names both the plugin's directory and the SharedPreferences file that holds the timeouts.
     */
    private final String pluginPrefsName = "video_plugin";

    Context context;
    private VideoPluginManager(Context ctx){
        this.context = ctx;
        // Resolves to <filesDir>/video_plugin/videotools.apk, which is inside app-private storage.
        pluginPath = this.context.getFilesDir().getAbsolutePath()+ File.separator+pluginPrefsName+File.separator+"videotools.apk";
    }

    /**
     * Double-checked lazy creation: only the Context from the first call is kept, and the ctx
     * passed on later calls is ignored for the instance's lifetime.
     */
    public static VideoPluginManager getInstance(Context ctx){
        if (instance==null){
            synchronized (VideoPluginManager.class){
                if (instance==null) {
                    instance = new VideoPluginManager(ctx);
                }
            }
        }
        return instance;
    }

    /**
     *  加载插件 ，并且解析视频资源
     */
    private Map<String,List<VideoInfo>> loadVideoUrls(String... urls) {
        Logger.debug(TAG,"parseUrls:");
        Map<String,List<VideoInfo>> videoMap = null;
        // Optimized dex goes in the app-private "dex" directory; the app's class loader is the
        // parent, so the plugin resolves shared types such as Context and VideoInfo through it.
        File dexOptDir = this.context.getDir("dex", Context.MODE_PRIVATE);
        DexClassLoader classLoader = new DexClassLoader(pluginPath, dexOptDir.getAbsolutePath(), null,this.context.
                getClassLoader());
        Class<?> entryClass;
        try {
            // A missing plugin file, class or no-arg constructor throws here; the catch below
            // swallows it and the method returns null.
            entryClass = classLoader.loadClass("com.lantevik.plugin.videotools.VideoToolEntry");
            Object entry = entryClass.getConstructor().newInstance();

            // The entry method must take (Context, String) and return an object whose text is a
            // JSON array.
            Method method = entryClass.getMethod("callEntry", Context.class,String.class);
            method.setAccessible(true);
            Map<String,List<VideoInfo>> parsedMap = new HashMap<>();
            for (String u: urls) {
                Object result=method.invoke(entry, context,u);
                // The result text is parsed here only to test for emptiness, and it is parsed
                // again inside parseVideoList.
                JSONArray json = new JSONArray(result.toString());
                if (json!=null && json.length()!=0){
                    Logger.info(TAG, result.toString());
                    List<VideoInfo> videoInfos=parseVideoList(result.toString());
                    parsedMap.put(u, videoInfos);
                }else{
                    // One empty result aborts the whole call and returns null, which discards the
                    // lists already built for earlier inputs.
                    onParseError("解析错误");
                    return null;
                }
            }
            // The map is assigned only after every input succeeds, so callers get null both for an
            // empty result and for any exception.
            videoMap = parsedMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoMap;
    }

    /**
     * 获取插件版本号
     */
    private int getLocalVersionCode() {
        // -1 means there is no file or an archive the package manager cannot read;
        // checkPluginUpgrade treats it as a mismatch unless the server also reports -1.
        int versionCode = -1;
        if (new File(pluginPath).exists()){
            // Reads the versionCode from the archive without installing it.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(pluginPath, PackageManager.GET_ACTIVITIES);
            if (info!=null)
                versionCode = info.versionCode;
        }
        return versionCode;
    }

    /**
     * 获取资源链接
     */
    public Map<String,List<VideoInfo>> getVideoUrls(String... bvid) {
        // Only existence and non-zero length are checked, not the version; downloadPlugin runs on
        // the calling thread, so this call does network I/O when the plugin is missing.
        if (isPluginDownloaded() == false) {
            downloadPlugin();
        }
        //开始加载插件 ，并且解析视频资源
        return loadVideoUrls(bvid);

    }


    /**
     * 从assets中拷贝插件到插件目录
     */
    public void copyPluginFromAssets() {

        File file = new File(pluginPath);
        // Never overwrites an existing file, so a downloaded plugin takes precedence over the
        // bundled asset.
        if (file.exists() == false) {
            ensureParentDirExists();
            FileOutputStream fos = null;
            BufferedInputStream bis = null;
            try {
                fos = new FileOutputStream(new File(pluginPath));
                AssetManager am = context.getAssets();
                bis = new BufferedInputStream(am.open("videotools5.534.apk"), 32 * 1024);
                int len;
                byte[] read = new byte[32 * 1024];
                // read returns -1 only at end of stream, so the loop copies every byte in chunks
                // of up to 32 KB.
                while ((len = bis.read(read)) > -1) {
                    fos.write(read, 0, len);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }


    }

    /**
     * Only logs the message; loadVideoUrls calls it just before returning null for an empty plugin
     * result.
     */
    public void onParseError(String message) {
        Logger.info(TAG, "parse error: " + message);
    }

    /**
     * Expects an array of objects, each with a videoType string and a link whose text is a JSON
     * array of strings; e.g. [{"videoType":"360P","link":["a","b"]}] yields one VideoInfo with
     * type 360P and links [a, b].
     */
    public List<VideoInfo> parseVideoList(String json) {

        List<VideoInfo> result = new ArrayList<>();
        VideoInfo videoInfo;

        JSONObject sonObject;// object属性
        List<String> list;  // 链接集合属性
        String type; // 类型属性

        try {
            JSONArray array = new JSONArray(json);   // 总对象
            for (int i = 0; i < array.length(); i++) {   //对象集合信息 eg： 360P那一块
                videoInfo = new VideoInfo();
                sonObject = array.getJSONObject(i); // 每一个 eg：360P

                type = sonObject.getString("videoType");
                videoInfo.setVideoType(type);
                Logger.info("========!!!videoType : ", type);

                // getString returns the text of link whether it holds a nested array or a string
                // that contains one, so both forms parse on the next line.
                String link = sonObject.getString("link");          // link 属性

                JSONArray urls = new JSONArray(link);
                String url;
                list = new ArrayList<>();
                for (int j = 0; j < urls.length(); j++) {
                    // Each element is cast to String, so every entry in link must be a JSON
                    // string.
                    url = (String) urls.get(j);
                    // Here j always equals the list's size, so the call appends.
                    list.add(j, url);
                    Logger.info("========!!!url : ",url);
                }

                videoInfo.setLinks(list);

                // Here i always equals the result size, so the call appends in array order.
                result.add(i, videoInfo);
            }

        } catch (JSONException e) {
            // On malformed JSON the entries built before the error are returned and the rest are
            // dropped.
            e.printStackTrace();
        }



        return result;
    }



    // 检查插件是否需要升级
    public void checkPluginUpgrade() {

        // The network and file work run off the calling thread; the method returns at once and
        // reports no outcome.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    String json = HttpApi.request(upgradePath, null);
                    if (json != null && !json.equals("")) {
                        JSONObject jsonObject = new JSONObject(json);

                        // Processing continues only when rc is 0; a missing rc defaults to -1 and
                        // ends the check.
                        int rc = jsonObject.optInt("rc", -1);   //result code
                        if (rc == 0) {
                            //解析 pluginUpgrade
                            JSONObject upgrade = jsonObject.optJSONObject("data").optJSONObject("pluginUpgrade");

                            int verCode = upgrade.optInt("verCode", -1);               // 插件版本号 , 用来比较当前插件,是否需要 更新apk 插件
                            int timeoutThunder = upgrade.optInt("timeoutThunder", -1);
                            int timeoutBilibili = upgrade.optInt("timeoutBilibili", -1); // 哔哩超时时间
                            int timeoutYouku = upgrade.optInt("timeoutYouku", -1);
                            int timeoutIqiyi = upgrade.optInt("timeoutIqiyi", -1);

                            // 比较版本号, 决定是否需要 更新
                            int localVerCode = getLocalVersionCode();
                            // Any difference, older or newer, triggers a download; e.g. local 5
                            // against server 4 still downloads, and a missing local file (-1)
                            // against server 6 downloads.
                            if (localVerCode != verCode) {
                                // 超时时间， 存到新的perference 里
                                SharedPreferences sprf = context.getSharedPreferences(pluginPrefsName, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sprf.edit();
                                editor.putInt("timeoutThunder", timeoutThunder);
                                editor.putInt("timeoutBilibili", timeoutBilibili);
                                editor.putInt("timeoutYouku", timeoutYouku);
                                editor.putInt("timeoutIqiyi", timeoutIqiyi);
                                // commit writes synchronously, which is acceptable because this
                                // runs on the worker thread.
                                editor.commit();

                                // 下载插件
                                downloadPlugin();
                            }
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    public boolean isWifiConnected(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // Returns true only when the Wi-Fi network reports connected; downloadPlugin uses this
            // to decide whether to try the system proxy.
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                return true;
            }
        }

        return false;
    }

    public boolean isPluginDownloaded() {
        File file = new File(pluginPath);

        // A zero-length file counts as absent, so getVideoUrls downloads it again.
        return file.exists() && file.length() != 0;
    }

    /**
     * Returns true only when the directory was missing and mkdirs created it; false covers both an
     * existing directory and a failed creation, and no caller checks the result.
     */
    public boolean ensureParentDirExists() {
        File file = new File(pluginPath);

        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            return parentDir.mkdirs();
        } else {
            return false;
        }
    }

    /**
     * 下载插件
     */
    public void downloadPlugin() {

        // Deleting first means a failed download leaves no plugin at all rather than the previous
        // one.
        ensureParentDirExists();
        File file = new File(pluginPath);
        if (file.exists()) {
            file.delete();
        }

        Logger.info(TAG, "download file  path:" + pluginPath);

        BufferedInputStream inputStream = null;
        RandomAccessFile outputStream = null;
        HttpURLConnection con = null;
        final int BUFFER_SIZE = 32 * 1024; // 32k
        boolean complete = false;
        try {
            URL url = new URL(pluginUrl);

            // The system proxy is used only on Wi-Fi and only when its host has more than one
            // non-blank character; otherwise, or when building the proxy throws, the connection is
            // direct.
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();

            // 需要使用代理
            if (isWifiConnected(context) && proxyHost != null && proxyHost.trim().length() > 1) {

                // 代理设置可能有问题，要拦截异常
                try {
                    java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            new InetSocketAddress(proxyHost, proxyPort));
                    con = (HttpURLConnection) url.openConnection(proxy);
                } catch (Exception e) {
                    con = (HttpURLConnection) url.openConnection();
                }
            } else {
                con = (HttpURLConnection) url.openConnection();
            }

            con.setInstanceFollowRedirects(true);
            // Identity encoding keeps the body uncompressed, so getContentLength matches the bytes
            // written to disk.
            con.setRequestProperty("Accept-Encoding", "identity");
            // Two-second connect and read timeouts; a timeout throws and ends in the catch, and
            // the partial file is then deleted.
            con.setConnectTimeout(2 * 1000);
            con.setReadTimeout(2 * 1000);
            con.connect();

            // Only 200 and 206 responses are written; any other code leaves complete false and the
            // file is removed.
            if (con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
                    || con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int size = con.getContentLength();
                // An unknown length (-1) or an empty body returns here; finally still runs and
                // deletes the file because complete is false.
                if (size < 1) {
                    return;
                }

                // The old file was deleted above, so writing starts from an empty file at offset
                // 0.
                outputStream = new RandomAccessFile(pluginPath, "rw");

                inputStream = new BufferedInputStream(con.getInputStream(), BUFFER_SIZE);
                int len = 0;
                int readSize = 0;
                while (true) {  //获取apk
                    // The buffer is capped at the remaining byte count; e.g. for size 70000, reads
                    // request 32768, 32768, then 4464, and once nothing remains full buffers are
                    // used until read returns -1.
                    len = size - readSize;
                    byte[] buffer = null;

                    if (len > BUFFER_SIZE) {
                        buffer = new byte[BUFFER_SIZE];
                    } else if (len > 0) {
                        buffer = new byte[len];

                    } else {
                        buffer = new byte[BUFFER_SIZE];
                    }

                    // read can fill less than the buffer, so writeLen, not the buffer length,
                    // drives both the write and readSize.
                    int writeLen = inputStream.read(buffer);
                    if (writeLen != -1) {
                        try {
                            outputStream.write(buffer, 0, writeLen);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed write leaves the plugin incomplete.
                            break;
                        }
                        readSize += writeLen;
                    } else {
                        if (outputStream != null) {
                            outputStream.close();
                            outputStream = null;
                        }
                        // A stream that ends short of Content-Length is a dropped connection.
                        complete = readSize >= size;
                        break;
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The file is closed before the possible delete below, so the deletion acts on a
            // released file.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A partial plugin is removed, so isPluginDownloaded is false and it is fetched again.
            if (!complete) {
                // This also runs after any caught exception and after the early return for an
                // unknown length.
                file.delete();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Disconnecting releases the connection whether the download succeeded or failed.
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

}

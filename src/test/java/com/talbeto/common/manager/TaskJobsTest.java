/*
 * Robolectric tests of task upload and download through the page bridge (taskUpload, uploadCancel,
 * taskDown, cancelDownload, login) and of DownloadManager's queue. The Rec shadow records every
 * script the WebView evaluates. Helpers parse notifyUpload progress replies and callback replies
 * out of that list, so a test clears it before any call whose replies it reads. reset nulls the
 * TaskManager and QiniuManager singletons and points qiniu.bucket.dir at cache/b, where stored
 * uploads appear under their key so bytes can be compared. The marker from getTaskUploadFile holds
 * an unfinished upload and must clear once the server accepts its outcome.
 */
package com.talbeto.common.manager;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppHarness;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.DeviceUtils;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.web.FakeWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.*;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Installs Rec as the WebView shadow for every test here, so all evaluated scripts are captured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskJobsTest.Rec.class)
public class TaskJobsTest extends AppHarness {
    /** Keeps every script the page is given, URL-decoded. */
    @Implements(WebView.class)
    public static class Rec extends ShadowWebView {
        /**
         * Copy-on-write so helpers can iterate while scripts are appended, without
         * ConcurrentModificationException.
         */
        static final List<String> JS = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String s, ValueCallback<String> c) {
            // '+' becomes %2B before decoding so literal plus signs survive; URLDecoder would turn
            // them into spaces ("a+b" → "a%2Bb" → "a+b").
            JS.add(URLDecoder.decode(s.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8));
            super.evaluateJavascript(s, c);
        }
    }

    File dir;

    @Before
    public void reset() {
        // Fresh singletons per test so no upload marker, selected video or download state carries
        // over.
        TaskManager.instance = null;
        QiniuManager.instance = null;
        Rec.JS.clear();
        AppConfig.setUid("u1");
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Tests later point this at the a.png file instead of a directory to make storing fail.
        System.setProperty("qiniu.bucket.dir", dir + "/b");
    }

    static List<JSONObject> ups() {
        List<JSONObject> l = new ArrayList<>();
        // Payload runs from the first '(' to the last character;
        // notifyUpload({data:[{progress:5}]}) yields {progress:5}.
        for (String s : Rec.JS) if (s.contains("notifyUpload")) l.add(JSON.parseObject(s.substring(s.indexOf('(') + 1, s.length() - 1)).getJSONArray("data").getJSONObject(0));
        return l;
    }

    static JSONObject last() {
        List<JSONObject> l = ups();
        // An empty object when nothing arrived yet, so getBooleanValue("finish") reads false while
        // waiting.
        return l.isEmpty() ? new JSONObject() : l.get(l.size() - 1);
    }

    /** The data of the last reply to the page's callback cb, or null. */
    static JSONObject cb(String cb) {
        String r = null;
        // Keeps the last matching reply; its JSON sits inside a quoted string argument, between ("
        // and ")).
        for (String s : Rec.JS) if (s.startsWith("try{" + cb + "(")) r = s;
        return r == null ? null : JSON.parseObject(r.substring(r.indexOf("(\"") + 2, r.indexOf("\"))"))).getJSONObject("data");
    }

    static String marker() {
        return TaskManager.getInstance().getTaskUploadFile();
    }

    static boolean screenOn(Activity a) {
        // Uploads set FLAG_KEEP_SCREEN_ON while running; this reads the window flag.
        return (a.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }

    JSONObject upload(Activity w, String req) {
        // Cleared first so last() cannot see the finish of a previous upload.
        Rec.JS.clear();
        call(w, "taskUpload", JSON.parse(req), "cb");
        waitFor(() -> last().getBooleanValue("finish"));
        return last();
    }

    String refused(Activity w, Object req) {
        Rec.JS.clear();
        call(w, "taskUpload", req, "cb");
        waitFor(() -> cb("cb") != null);
        return cb("cb").getString("err");
    }

    String image(int size) throws IOException {
        byte[] b = new byte[size];
        // Seeded with the size, so the same size always writes the same bytes.
        new Random(size).nextBytes(b);
        Files.write(new File(dir, "a.png").toPath(), b);
        return "{type:1,mime:'image/png',path:'" + dir + "/a.png'}";
    }

    /** Waits for c while moving the clock on a second at a time. */
    static void tick(BooleanSupplier c) {
        // Each poll advances the looper by 1 s, so delayed retries on the main thread get to run.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return c.getAsBoolean();
        });
    }

    static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void taskUploadStoresImageAndVideo() throws Exception {
        TrackingHelper.extraMap.clear();
        // Swaps the empty track map in the default red-limit reply for one mapping local event
        // uploadfinish, whose count is checked at the end.
        server.redLimit = server.redLimit.replace("[]", "[{\\\"local\\\":\\\"uploadfinish\\\"}]");
        WebViewActivity w = launch();
        waitFor(() -> TrackingHelper.extraMap.containsKey("uploadfinish"));
        // 10 << 20 = 10 MiB, large enough to produce more than 50 progress replies.
        String req = image(10 << 20);
        call(w, "taskUpload", JSON.parse(req), "cb");
        waitFor(() -> cb("cb") != null);
        // The fake server numbers tasks from 1000; later tests see 1001 and 1002.
        assertEquals(1000L, (long) cb("cb").getLong("tid"));
        assertTrue(marker().endsWith("_1000"));
        assertTrue(screenOn(w));
        waitFor(() -> last().getBooleanValue("finish"));
        List<Integer> ps = new ArrayList<>();
        for (JSONObject o : ups()) if (!o.getBooleanValue("finish")) ps.add(o.getInteger("progress"));
        assertTrue(ps.size() > 50);
        // Deduplicating with LinkedHashSet leaves the list unchanged only if no progress value
        // repeats.
        assertEquals(new ArrayList<>(new LinkedHashSet<>(ps)), ps);
        assertEquals(100, (int) ps.get(ps.size() - 1));
        assertEquals(JSON.parseObject("{finish:true,progress:100,tid:1000}"), last());
        String key = server.tasks.get(1000L).fname;
        assertEquals("ok", server.tasks.get(1000L).status);
        assertTrue(server.qiniuTokens.containsValue(key));
        byte[] img = read(dir + "/a.png");
        assertArrayEquals(img, read(dir + "/b/" + key));
        assertNull(marker());
        // After upload, the file is also fetched into the cache under its CDN URL.
        waitFor(() -> new File(FakeWebServer.getCacheDest("https://cdn.example/" + key)).length() == img.length);
        assertFalse(screenOn(w));
        assertEquals(2, AppConfig.countLocalEvent("uploadfinish"));

        Uri v = Uri.parse("content://media/v1");
        byte[] vid = "video bytes".getBytes();
        shadowOf(w.getContentResolver()).registerInputStreamSupplier(v, () -> new ByteArrayInputStream(vid));
        // A type 0 upload reads the video selected here from the content resolver.
        TaskManager.getInstance().setSelectedVideo(v);
        // Passing tid 1000 reuses the task: no second prepare request, but the task gets a new
        // fname.
        assertNull(upload(w, "{tid:1000,type:0,mime:'video/mp4'}").get("err"));
        assertEquals(1000L, (long) cb("cb").getLong("tid"));
        assertEquals(1, server.requests("task/prepare").size());
        String k2 = server.tasks.get(1000L).fname;
        assertArrayEquals(vid, read(dir + "/b/" + k2));
        waitFor(() -> new File(FakeWebServer.getCacheDest("https://cdn.example/" + k2)).length() == vid.length);
    }

    @Test
    public void taskUploadRefusals() throws Exception {
        WebViewActivity w = launch();
        try (RandomAccessFile r = new RandomAccessFile(new File(dir, "a.png"), "rw")) {
            // (50 << 20) + 1 = 52428801 bytes, one byte over 50 MiB, to hit the size-limit
            // refusal.
            r.setLength((50 << 20) + 1);
        }
        assertEquals("单个文件超过上限，上传失败", refused(w, JSON.parse("{type:1,path:'" + dir + "/a.png'}")));
        // A plain non-JSON string as the request gets the generic exception message.
        assertEquals("发生异常", refused(w, "{no json"));
        // Code -1 and code 500 give different texts; 500 is reported as code plus message.
        server.failCodes.put("task/prepare", -1);
        assertEquals("网络错误", refused(w, JSON.parse("{type:1,path:'x'}")));
        server.failCodes.put("task/prepare", 500);
        assertEquals("500 fail 500", refused(w, JSON.parse("{type:1,path:'x'}")));
        // A stored marker for another task blocks any new upload.
        TaskManager.getInstance().setTaskUploadFile("x", 7L);
        assertEquals("上一个文件还未上传完成", refused(w, JSON.parse("{type:1,path:'x'}")));
    }

    WebViewActivity failedUpload() throws Exception {
        WebViewActivity w = launch();
        // Both the token fetch and the failure report fail, leaving the marker set with one failed
        // report.
        server.failCodes.put("qiniu_token", 500);
        server.failCodes.put("upload_fail", 500);
        assertEquals("网络错误：500, fail 500", upload(w, image(100)).getString("err"));
        waitFor(() -> server.requests("upload_fail").size() == 1);
        return w;
    }

    @Test
    public void uploadFailuresAreReportedUntilAccepted() throws Exception {
        WebViewActivity w = failedUpload();
        // The failure report is retried over looper time, and the marker stays until the server
        // accepts it.
        tick(() -> server.requests("upload_fail").size() == 2);
        assertNotNull(marker());
        server.failCodes.clear();
        tick(() -> marker() == null);
        assertEquals("fail", server.tasks.get(1000L).status);

        // With the bucket path pointing at a file, storing fails and task 1001 ends as fail.
        System.setProperty("qiniu.bucket.dir", dir + "/a.png");
        assertTrue(upload(w, image(100)).getString("err").startsWith("上传失败"));
        waitFor(() -> marker() == null);
        assertEquals("fail", server.tasks.get(1001L).status);

        System.setProperty("qiniu.bucket.dir", dir + "/b");
        // Only the success report fails here, and task 1002 must still end as fail.
        server.failCodes.put("upload_ok", 500);
        assertEquals("上报成功失败", upload(w, image(100)).getString("err"));
        waitFor(() -> marker() == null);
        assertEquals("fail", server.tasks.get(1002L).status);
    }

    @Test
    public void loginReportsLeftoverUpload() throws Exception {
        WebViewActivity w = failedUpload();
        server.failCodes.clear();
        // fetch_limit shows the login was processed; logging in as u2 must not report u1's
        // leftover, while logging back in as u1 does.
        int n = server.requests("fetch_limit").size();
        call(w, "login", JSON.parse("{uid:'u2',token:'t'}"), null);
        waitFor(() -> server.requests("fetch_limit").size() > n);
        assertEquals(1, server.requests("upload_fail").size());
        call(w, "login", JSON.parse("{uid:'u1',token:'t'}"), null);
        waitFor(() -> marker() == null);
        assertEquals("fail", server.tasks.get(1000L).status);
    }

    @Test
    public void uploadCancelStopsUpload() throws Exception {
        WebViewActivity w = launch();
        // The 1 MiB pipe holds the first 200000 bytes, so the upload reads them and then blocks.
        // Writing 9 more bytes after the cancel and closing the pipe lets the blocked read return
        // so the cancel is seen.
        PipedInputStream in = new PipedInputStream(1 << 20);
        PipedOutputStream out = new PipedOutputStream(in);
        out.write(new byte[200000]);
        Uri v = Uri.parse("content://media/v2");
        shadowOf(w.getContentResolver()).registerInputStream(v, in);
        TaskManager.getInstance().setSelectedVideo(v);
        call(w, "taskUpload", JSON.parse("{type:0,mime:'video/mp4'}"), "cb");
        waitFor(() -> !ups().isEmpty());
        call(w, "uploadCancel", null, null);
        out.write(new byte[9]);
        out.close();
        waitFor(() -> last().getBooleanValue("finish"));
        assertTrue(last().getString("err").contains("cancelled"));
    }

    static boolean done(String c) {
        return cb(c) != null && cb(c).getBooleanValue("finish");
    }

    @Test
    public void taskDownMovesFileToDest() throws Exception {
        WebViewActivity w = launch();
        byte[] data = new byte[300000];
        server.files.put("f", data);
        server.files.put("g", data);
        String url = server.url() + "/files/f";
        JSONObject req = new JSONObject().fluentPut("url", url).fluentPut("dest", dir + "/f");
        call(w, "taskDown", req, "d1");
        // The same request while d1 still runs is refused at once.
        call(w, "taskDown", req, "d2");
        assertEquals("上一个下载还未结束", cb("d2").getString("err"));
        waitFor(() -> done("d1"));
        // At least one intermediate reply must report complete false.
        assertTrue(Rec.JS.stream().anyMatch(s -> s.startsWith("try{d1(") && s.contains("complete\":false")));
        assertNull(cb("d1").get("err"));
        assertArrayEquals(data, read(dir + "/f"));
        // The temporary file, named by the MD5 of the URL in external storage, is gone after the
        // move.
        assertFalse(new File(CommonUtils.getExternalStoragePath(), DeviceUtils.toMD5(url)).exists());
        // Repeating a finished download answers with progress 100 at once and makes no second
        // request for /files/f.
        call(w, "taskDown", req, "d3");
        assertEquals(100, cb("d3").getIntValue("progress"));
        assertEquals(1, server.requests("/files/f").size());
        call(w, "taskDown", new JSONObject().fluentPut("url", server.url() + "/files/g").fluentPut("dest", dir + "/g"), "d4");
        // Cancelling d4 means it never replies and g is never created, while d5 queued afterwards
        // still completes.
        call(w, "cancelDownload", null, null);
        call(w, "taskDown", req.fluentPut("dest", dir + "/h"), "d5");
        waitFor(() -> done("d5"));
        assertArrayEquals(data, read(dir + "/h"));
        assertNull(cb("d4"));
        assertFalse(new File(dir, "g").exists());
    }

    @Test
    public void downloadQueueRules() {
        server.files.put("q", new byte[100000]);
        String u = server.url() + "/files/q", x = server.url() + "/files/x";
        List<String> ev = new CopyOnWriteArrayList<>();
        DownloadManager m = DownloadManager.getInstance();
        // This listener throws, and the queue must still run q2 after it.
        m.addTask(new DownloadManager.DownloadTask(u, dir + "/q1", p -> {
            ev.add("1" + p.getFinish());
            throw new RuntimeException();
        }));
        m.addTask(new DownloadManager.DownloadTask(u, dir + "/q2", p -> ev.add("2" + p.getFinish())));
        m.addTask(new DownloadManager.DownloadTask(x, dir + "/x", p -> ev.add(p.getErr())));
        waitFor(() -> ev.contains("2true") && ev.contains("下载失败"));
        String s = ev.toString();
        // The queue runs in order: q1's finish is reported before any q2 event.
        assertTrue(s.indexOf("1true") > 0 && s.indexOf("1true") < s.indexOf("2"));
        assertFalse(new File(dir, "x").exists());
        // Once the file exists on the server, the same URL and destination succeed.
        server.files.put("x", new byte[9]);
        m.addTask(new DownloadManager.DownloadTask(x, dir + "/x", p -> ev.add("x" + p.getFinish())));
        waitFor(() -> ev.contains("xtrue"));
        assertEquals(9, new File(dir, "x").length());
    }
}

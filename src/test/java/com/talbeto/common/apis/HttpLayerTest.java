/*
 * Robolectric tests for the HTTP layer: HttpUtils get, post, upload and download, the HttpService
 * API classes, ApiUtils URL builders and enum lookups. Requests go either to the harness
 * BackendServer, which records each call's method, fields, headers and file by path, or to a JDK
 * HttpServer started per test. That raw server answers every path with the status and body set by
 * rawReply and keeps the last request's headers and body for inspection. Rec captures whichever
 * callback fires, and await blocks until one has.
 */
package com.talbeto.common.apis;

import static com.talbeto.common.manager.ComicEnumType.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.*;
import com.talbeto.common.*;
import com.talbeto.common.apis.entity.*;
import com.talbeto.common.config.*;
import com.talbeto.common.utils.Base64DiyCodeHelper;
import com.talbeto.stub.BackendServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest extends AppHarness {
    /**
     * Rec implements both callback interfaces; calls counts every invocation, so await can detect
     * any reply and tests can assert that exactly one arrived or none did.
     */
    static class Rec implements Response, PlainResponse {
        Integer code; String msg; Object data; int calls;
        public void onSuccess(ResponseResult r) { data = r.getData(); calls++; }
        public void onError(Integer c, String m) { code = c; msg = m; calls++; }
        public void onSuccess(String s) { data = s; calls++; }
        public void onError(String m) { msg = m; calls++; }
    }
    /**
     * Sub adds fields to the request: the get test shows x="1" sent as a field and the null n left
     * out.
     */
    static class Sub extends TaskUploadReq { String x = "1"; String n; }

    /**
     * These fields are written on the HttpServer's handler thread and read on the test thread,
     * hence volatile; hits rises only after the reply has been written.
     */
    HttpServer raw; String rawUrl; volatile int st, hits; volatile String reply, body; volatile Headers hdr;
    File file;

    @Before
    public void startRaw() throws Exception {
        // Port 0 lets the OS pick a free port, and rawUrl is built from the port actually bound.
        raw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        raw.createContext("/", ex -> {
            hdr = ex.getRequestHeaders();
            body = new String(ex.getRequestBody().readAllBytes());
            byte[] b = reply.getBytes();
            ex.sendResponseHeaders(st, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            hits++;
        });
        raw.start();
        rawUrl = "http://127.0.0.1:" + raw.getAddress().getPort() + "/r";
        // The 7-byte "PNGDATA" file is the payload for the multipart and upload tests.
        file = new File(AppApplication.getInstance().getCacheDir(), "up.png");
        Files.write(file.toPath(), "PNGDATA".getBytes());
    }

    @After
    public void stopRaw() { raw.stop(0); }

    static Rec await(Rec r) { waitFor(() -> r.calls > 0); return r; }
    static Rec send(HttpService api) { Rec r = new Rec(); api.sendRequest(r); return await(r); }
    Rec rawReply(int status, String text) { st = status; reply = text; return new Rec(); }
    String api(String p) { return server.url() + "/api/v1/" + p; }
    /**
     * Joins the token header and then channel, appver, gtype, benc and user-agent,
     * space-separated; a missing header prints as "null".
     */
    static String hs(BackendServer.Request q) {
        StringBuilder b = new StringBuilder(q.headers.get("a-token-header"));
        for (String k : new String[]{"channel", "appver", "gtype", "benc", "user-agent"}) b.append(" ").append(q.headers.get(k));
        return b.toString();
    }

    @Test
    public void apiHeadersAndServerError() {
        AppConfig.setToken("t1");
        send(new QiniuTokenApi("/a/b", "png"));
        // API classes send benc "both" alongside the stored token and the default channel and
        // version.
        assertEquals("t1 official 1.0.0 comic both comic/android v1.0.0", hs(server.requests("qiniu_token").get(0)));
        // A server-side failure reaches onError with the status code 404 and the server's message.
        Rec e = send(new TaskUploadFailApi(99L));
        assertEquals(404 + " no such task", e.code + " " + e.msg);
    }

    @Test
    public void get() throws Exception {
        AppConfig.setToken("t1");
        Sub s = new Sub();
        s.setUid("u");
        s.setTid(5L);
        Rec r = new Rec();
        // GET sends the request object's fields as query fields (x from Sub, uid and tid, with
        // null n omitted) and no benc header.
        HttpUtils.get(s, Long.class, api("comic/task/prepare"), r);
        assertTrue(await(r).data instanceof Long);
        BackendServer.Request g = server.requests("prepare").get(0);
        assertEquals("GET", g.method);
        assertEquals(Map.of("x", "1", "uid", "u", "tid", "5"), g.fields);
        assertEquals("t1 official 1.0.0 comic null comic/android v1.0.0", hs(g));
        // An empty token drops the token header altogether, and the forced 403 comes back as
        // onError(403, "fail 403").
        AppConfig.setToken("");
        server.failCodes.put("prepare", 403);
        HttpUtils.get(s, Long.class, api("comic/task/prepare"), r = new Rec());
        assertEquals(403 + " fail 403", await(r).code + " " + r.msg);
        assertFalse(server.requests("prepare").get(1).headers.containsKey("a-token-header"));
        // A body code other than 200 with no message gives 未知错误. With a null class, a JSON array
        // result comes back as an org.json JSONArray.
        HttpUtils.get(s, null, rawUrl, r = rawReply(200, "{\"code\":500}"));
        assertEquals(500 + " 未知错误", await(r).code + " " + r.msg);
        HttpUtils.get(s, null, rawUrl, r = rawReply(200, "{\"code\":200,\"result\":[1,\"a\"]}"));
        assertEquals(new org.json.JSONArray("[1,\"a\"]").toString(), ((org.json.JSONArray) await(r).data).toString());
        // Code 200 without a result for Long yields no callback at all; the test waits until the
        // raw server has its third hit and 800 ms have passed before checking calls is 0.
        HttpUtils.get(s, Long.class, rawUrl, r = rawReply(200, "{\"code\":200}"));
        long end = System.currentTimeMillis() + 800;
        waitFor(() -> hits == 3 && System.currentTimeMillis() > end);
        assertEquals(0, r.calls);
        int port;
        // Closing the ServerSocket frees a port with nothing listening, and the refused connection
        // ends in onError with a null code and some message.
        try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
        HttpUtils.get(s, Long.class, "http://127.0.0.1:" + port + "/", r = new Rec());
        assertTrue(await(r).code == null && r.msg != null);
    }

    @Test
    public void post() {
        // A reply encoded by Base64DiyCodeHelper is accepted by post: one success with null data
        // and no error code.
        Rec r = rawReply(200, Base64DiyCodeHelper.encode("{\"code\":200}"));
        HttpUtils.post(new TaskUploadReq(), Long.class, rawUrl, r);
        assertTrue(await(r).calls == 1 && r.data == null && r.code == null);
        // A non-2xx status gives onError with a null code and the raw body text as the message.
        HttpUtils.post(new TaskUploadReq(), Long.class, rawUrl, r = rawReply(502, "gateway down"));
        assertEquals("null gateway down", await(r).code + " " + r.msg);
        TaskUploadReq o = new TaskUploadReq();
        o.setUid("u9");
        // With a file path, post sends the fields and the file in one request and omits the benc
        // header.
        HttpUtils.post(o, Long.class, api("comic/task/prepare"), file.getPath(), r = new Rec());
        assertTrue(await(r).data instanceof Long);
        BackendServer.Request p = server.requests("prepare").get(0);
        assertEquals(Map.of("uid", "u9"), p.fields);
        assertEquals("PNGDATA", new String(p.file));
        assertFalse(p.headers.containsKey("benc"));
    }

    @Test
    public void mapPost() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("a", "1");
        m.put("b", "漫");
        Rec r = new Rec();
        // The header map overrides channel with c2 while benc stays "both"; with no file the fake
        // reports 0 image bytes, and the reply arrives as a raw JSON string.
        HttpUtils.post(m, Map.of("channel", "c2"), api("comicapp/img_rec"), null, r);
        assertEquals("image 0 bytes", JSON.parseObject((String) await(r).data).get("result"));
        BackendServer.Request p = server.requests("img_rec").get(0);
        assertEquals(Map.of("a", "1", "b", "漫"), p.fields);
        assertEquals("c2 both", p.headers.get("channel") + " " + p.headers.get("benc"));
    }

    /**
     * Checks the raw multipart body: no benc header, each named part after the previous one, and
     * PNGDATA after the file part.
     */
    void assertPartsInOrder(String... names) {
        assertNull(hdr.getFirst("benc"));
        int at = 0;
        for (String n : names) {
            // The test requires more than 0 because the body opens with its boundary line, so a
            // part name found at index 0 counts as a failure.
            assertTrue(n, (at = body.indexOf("name=\"" + n + "\"", at)) > 0);
        }
        assertTrue(body.indexOf("PNGDATA", body.indexOf("name=\"file\"", at)) > 0);
    }

    @Test
    public void upload() {
        TaskUploadOkReq o = new TaskUploadOkReq();
        o.setUid("u");
        o.setFname("f");
        Rec r = rawReply(200, "{\"code\":200,\"result\":\"pre\"}");
        HttpUtils.upload(o, String.class, rawUrl, file.getPath(), 30000, r);
        assertEquals("pre", await(r).data);
        assertPartsInOrder("uid", "fname");
        // With a null request object only the file is sent, and the fake counts its 7 bytes.
        HttpUtils.upload(null, String.class, api("comicapp/img_rec"), file.getPath(), 30 * 1000, r = new Rec());
        assertEquals("image 7 bytes", await(r).data);
    }

    @Test
    public void download() throws Exception {
        // 400000 bytes from a fixed seed give repeatable data. The final event must be "true 100
        // video/mp4 null", with the MIME taken from the server's type; the one before it must be
        // "false 100", and all earlier ones "false" with 1- or 2-digit progress.
        byte[] data = new byte[400000];
        new Random(1).nextBytes(data);
        server.files.put("v.bin", data);
        server.fileTypes.put("v.bin", "video/mp4");
        File out = new File(file.getParent(), "v.mp4");
        List<String> seen = new ArrayList<>();
        String url = server.url() + "/files/";
        com.talbeto.common.db.DbHelper.OpComplete<DownloadProgressDTO> cb = p -> seen.add(p.getFinish() + " " + p.getProgress() + " " + p.getMime() + " " + p.getErr());
        HttpUtils.downloadFile(url + "v.bin", out.getPath(), cb);
        waitFor(() -> seen.size() > 0 && seen.get(seen.size() - 1).startsWith("true"));
        assertEquals("true 100 video/mp4 null", seen.remove(seen.size() - 1));
        assertTrue(seen.remove(seen.size() - 1).startsWith("false 100 "));
        seen.forEach(s -> assertTrue(s, s.matches("false \\d\\d? .*")));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        seen.clear();
        // A separate output path leaves the finished file alone. Cancelling right after the start
        // ends with finish true, progress 0, null MIME and the message 取消下载.
        HttpUtils.downloadFile(url + "v.bin", out.getPath() + "3", cb).cancel();
        waitFor(() -> seen.size() > 0 && seen.get(seen.size() - 1).startsWith("true"));
        assertEquals("true 0 null 取消下载", seen.remove(seen.size() - 1));
        seen.forEach(s -> assertTrue(s, s.startsWith("false ")));
    }

    @Test
    public void apiUtilsUrls() {
        AppConfig.setUid("u1");
        AppConfig.setToken("t1");
        RuntimeConfig c = AppApplication.runtimeConfig;
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Login and boot URLs get uid, token, bar heights, syncContact, channel and a timestamp;
        // the login URL already has "?a=1" so they follow "&", and the boot URL starts them with
        // "?".
        String env = "uid=u1&token=t1&statusBarH=\\d+&bottomBarH=\\d+&syncContact=true&appchannel=official&tm=\\d+";
        c.setLoginHostRelease("http://w/l?a=1");
        c.setBootHostRelease("http://w/b");
        assertTrue(ApiUtils.getLoginUrl(null, a).matches("http://w/l\\?a=1.*&" + env));
        assertTrue(ApiUtils.getBootPageUrl(a).matches("http://w/b\\?" + env));
        assertEquals(server.url() + "/api/v1/comic/task/upload_ok", ApiUtils.getTaskUploadOkUrl());
        String wss = "/websock_m/comicapp?uid=u1&token=t1&gtype=comic&ver=1.0.0&channel=official";
        assertEquals("wss://mapi.comicapp.example" + wss, ApiUtils.getWssUrl());
        // With debug on, the debug API host, the debug web host (whose trailing slash is followed
        // directly by "?uid=") and the testmapi socket host replace the release ones.
        c.setDebug(true);
        c.setApiHostDebug("http://d");
        c.setWebHostDebug("http://dw/");
        assertEquals("http://d/api/v1/comic/task/upload_ok", ApiUtils.getTaskUploadOkUrl());
        assertTrue(ApiUtils.getMainUrl(null, a).startsWith("http://dw/?uid=u1&"));
        assertEquals("wss://testmapi.comicapp.example" + wss, ApiUtils.getWssUrl());
    }

    @Test
    public void enumLookups() {
        // Each lookup returns null when nothing matches. TaskStatus names match only in lower
        // case, and DiamondLogTransType matches by its short code, so a display label like 退还
        // finds nothing.
        assertEquals(Resolution.P720, Resolution.getResolution(720));
        assertNull(Resolution.getResolution(1080));
        assertEquals(TaskStatus.Delete, TaskStatus.getStatusFromName("delete"));
        assertEquals(TaskStatus.UploadOk, TaskStatus.getStatusFromName("uploadok"));
        assertNull(TaskStatus.getStatusFromName("UploadOk"));
        assertEquals(DiamondLogTransType.FailBack, DiamondLogTransType.getStatus("FBK"));
        assertNull(DiamondLogTransType.getStatus("退还"));
    }
}

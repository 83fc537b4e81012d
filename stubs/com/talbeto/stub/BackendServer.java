// Stand-in for the app's own backend (the api host's /api/v1/... endpoints and its file
// downloads), which can't be had. A run or a test starts it on 127.0.0.1 at an ephemeral port and
// points the configured api host at url(). Requests are read as HttpUtils sends them: fields in one
// "data" parameter (Base64DiyCodeHelper over JSON), plain params, or multipart parts.
package com.talbeto.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talbeto.common.utils.Base64DiyCodeHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** One received request: header names are lowercased; fields are the decoded "data" JSON when sent, else the plain params and multipart text parts. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final Map<String, String> fields;
        public final byte[] file;
        public final String fileName;

        Request(String method, String path, Map<String, String> headers, Map<String, String> fields, byte[] file, String fileName) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.fields = fields;
            this.file = file;
            this.fileName = fileName;
        }
    }

    /** A task made by comic/task/prepare; status is "prepared", then "ok" or "fail". */
    public static class Task {
        public final long tid;
        public final Map<String, String> fields;
        public volatile String status = "prepared";
        public volatile String fname;

        Task(long tid, Map<String, String> fields) {
            this.tid = tid;
            this.fields = fields;
        }
    }

    public volatile String sysConfig = "{\"position\":{"
            + "\"Pos_Red_Banner\":{\"name\":\"Pos_Red_Banner\",\"adconfig\":[{\"code\":\"b1\",\"sub_type\":\"TopOn_Banner\"}]},"
            + "\"Pos_Red_Info\":{\"name\":\"Pos_Red_Info\",\"adconfig\":[{\"code\":\"n1\",\"sub_type\":\"TopOn_Native\",\"style\":\"{\\\"w\\\":300,\\\"h\\\":200}\"}]},"
            + "\"reward\":{\"name\":\"reward\",\"adconfig\":[{\"code\":\"r1\",\"sub_type\":\"TopOn_Inspire\",\"startIndex\":0}]}}}";
    public volatile String redLimit = "{\"first_cpm\":\"\",\"active_count\":0,\"login_count\":5,\"reg_count\":2,\"key_count\":10,"
            + "\"pay_limit\":\"6\",\"dictionary\":false,\"young_game_prompt\":null,\"track_map\":\"[]\"}";

    /** Path suffix (e.g. "comic/task/upload_fail") -> code to fail that endpoint with. */
    public final Map<String, Integer> failCodes = new ConcurrentHashMap<>();
    /** Served by GET /files/<name>; fileTypes gives a Content-Type, else it is guessed from the name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    /** Upload token -> the key it was issued for. */
    public final Map<String, String> qiniuTokens = new ConcurrentHashMap<>();
    public final Map<Long, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicLong nextTid = new AtomicLong(1000);

    private HttpServer server;
    private ExecutorService executor;

    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<Request> requests(String pathSuffix) {
        List<Request> out = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.endsWith(pathSuffix)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            byte[] body = readAll(ex.getRequestBody());

            Map<String, String> params = new LinkedHashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
            String ctype = headers.getOrDefault("content-type", "");
            byte[] file = null;
            String fileName = null;
            if (ctype.startsWith("multipart/")) {
                for (Part p : parseMultipart(body, ctype)) {
                    if (p.fileName != null) {
                        file = p.data;
                        fileName = p.fileName;
                    } else {
                        params.put(p.name, new String(p.data, StandardCharsets.UTF_8));
                    }
                }
            } else if (body.length > 0) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
            }

            Map<String, String> fields = params;
            if (params.containsKey("data")) {
                fields = new LinkedHashMap<>();
                JSONObject obj = JSON.parseObject(Base64DiyCodeHelper.decode(params.get("data")));
                for (Map.Entry<String, Object> e : obj.entrySet()) {
                    if (e.getValue() != null) {
                        fields.put(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
            }
            requests.add(new Request(ex.getRequestMethod(), path, headers, fields, file, fileName));

            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }

            String reply = JSON.toJSONString(answer(path, fields, file), SerializerFeature.WriteMapNullValue);
            if (headers.containsKey("benc")) {
                reply = Base64DiyCodeHelper.encode(reply);
            }
            send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, Map<String, String> f, byte[] file) {
        for (Map.Entry<String, Integer> e : failCodes.entrySet()) {
            if (path.endsWith(e.getKey())) {
                return fail(e.getValue(), "fail " + e.getValue());
            }
        }
        if (path.endsWith("/multigames/sys_config")) {
            return ok(JSON.parse(sysConfig));
        } else if (path.endsWith("/red/fetch_limit")) {
            return ok(JSON.parse(redLimit));
        } else if (path.endsWith("/multigames/event")) {
            events.add(f);
            return ok(true);
        } else if (path.endsWith("/user/real_auth")) {
            Integer age = ageOf(f.get("idcard"));
            return age == null ? fail(400, "身份信息错误") : ok(new JSONObject().fluentPut("age", age));
        } else if (path.endsWith("/comic/qiniu_token")) {
            String inputkey = f.getOrDefault("inputkey", "");
            while (inputkey.startsWith("/")) {
                inputkey = inputkey.substring(1);
            }
            String key = f.get("uid") + "/" + inputkey + "." + f.get("ext");
            String token = UUID.randomUUID().toString().replace("-", "");
            qiniuTokens.put(token, key);
            return ok(new JSONObject().fluentPut("key", key).fluentPut("token", token));
        } else if (path.endsWith("/comic/task/prepare")) {
            long tid = nextTid.getAndIncrement();
            tasks.put(tid, new Task(tid, f));
            return ok(tid);
        } else if (path.endsWith("/comic/task/upload_ok") || path.endsWith("/comic/task/upload_fail")) {
            Task t = f.get("tid") == null ? null : tasks.get(Long.valueOf(f.get("tid")));
            if (t == null) {
                return fail(404, "no such task");
            }
            t.status = path.endsWith("upload_ok") ? "ok" : "fail";
            t.fname = f.get("fname");
            return ok(true);
        } else if (path.endsWith("/comicapp/img_rec")) {
            return ok("image " + (file == null ? 0 : file.length) + " bytes");
        }
        return fail(404, "no such api " + path);
    }

    /** Age in whole years from an 18-char ID's birth date (chars 6..14, yyyyMMdd), or null when it is not one. */
    private static Integer ageOf(String id) {
        if (id == null || id.length() != 18) {
            return null;
        }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.ofPattern("uuuuMMdd")
                    .withResolverStyle(ResolverStyle.STRICT));
            LocalDate today = LocalDate.now();
            return birth.isAfter(today) ? null : Period.between(birth, today).getYears();
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject ok(Object result) {
        return new JSONObject().fluentPut("code", 200).fluentPut("result", result);
    }

    private static JSONObject fail(int code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("codemsg", msg);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data = files.get(name);
        if (data == null) {
            send(ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = fileTypes.get(name);
        if (type == null) {
            type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        }
        send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static class Part {
        String name;
        String fileName;
        byte[] data;
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);

    /** Splits a multipart body on its boundary; each part's headers are read as text, its content kept as bytes. */
    private static List<Part> parseMultipart(byte[] body, String ctype) {
        List<Part> parts = new ArrayList<>();
        int b = ctype.indexOf("boundary=");
        String boundary = ctype.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2; // CRLF after the boundary line
            int end = indexOf(body, next, start);
            int he = indexOf(body, headEnd, start);
            if (end < 0 || he < 0 || he > end) {
                break;
            }
            String head = new String(body, start, he - start, StandardCharsets.UTF_8);
            Part p = new Part();
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    String disp = line.substring(line.indexOf(':') + 1);
                    Matcher m = NAME.matcher(disp);
                    p.name = m.find() ? m.group(1) : null;
                    m = FILENAME.matcher(disp);
                    p.fileName = m.find() ? m.group(1) : null;
                }
            }
            p.data = Arrays.copyOfRange(body, he + headEnd.length, end);
            parts.add(p);
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

// Stand-in for DSBridge's JS<->Java protocol (the JS bridge library is not on Maven); shared by
// wendu.dsbridge.DWebView and wendu.x5dsbridge.DWebView.
package wendu.dsbridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The bridge protocol. The web view exposes this object to the page as {@code window._dsbridge}.
 *
 * <p>Page to Java: {@code _dsbridge.call(method, argStr)}; method is "name" (default namespace)
 * or "namespace.name"; argStr is {@code {"data": <arg>, "_dscbstub": "<callback name>"}} with
 * "_dscbstub" only for async calls. The Java method is a public @JavascriptInterface method of
 * the object registered under the namespace: {@code m(Object arg, CompletionHandler h)} (async,
 * used when "_dscbstub" is present or when only this form exists) or {@code m(Object arg)}.
 * arg is the fastjson-parsed value of "data" (null if absent). call returns
 * {@code {"code":0,"data":<return value as JSON>}} (data is null for async methods), or
 * {@code {"code":-1,"data":""}} when the method is unknown or throws.
 *
 * <p>Async results, evaluated on the main thread ({@code <enc>} is
 * {@code encodeURIComponent}-compatible UTF-8 encoding of the JSON):
 * <pre>
 * complete(v):        try{CB(JSON.parse(decodeURIComponent("<enc {"code":0,"data":v,"complete":true}>")).data);delete window.CB;}catch(e){};
 * setProgressData(v): try{CB(JSON.parse(decodeURIComponent("<enc {"code":0,"data":v,"complete":false}>")).data);}catch(e){};
 * </pre>
 * With no "_dscbstub" the results are dropped.
 *
 * <p>Java to page, evaluated on the main thread:
 * {@code window._handleMessageFromNative({"method":"<method>","data":[<args as JSON>]})}.
 */
public class BridgeCore {
    private static final String TAG = "dsbridge";

    /** What the core needs of its web view. */
    public interface Evaluator {
        void evaluate(String script);
    }

    private final Evaluator evaluator;
    private final Map<String, Object> objects = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeCore(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    public void addJavascriptObject(Object obj, String namespace) {
        objects.put(namespace == null ? "" : namespace, obj);
    }

    @JavascriptInterface
    public String call(String method, String argStr) {
        try {
            int dot = method.lastIndexOf('.');
            String namespace = dot < 0 ? "" : method.substring(0, dot);
            String name = method.substring(dot + 1);
            Object obj = objects.get(namespace);
            if (obj != null) {
                JSONObject args = JSON.parseObject(argStr);
                Object data = args == null ? null : args.get("data");
                String cb = args == null ? null : args.getString("_dscbstub");
                Method async = find(obj, name, Object.class, CompletionHandler.class);
                Method sync = find(obj, name, Object.class);
                if (async != null && (cb != null || sync == null)) {
                    async.invoke(obj, data, new PageCallback(cb));
                    return result(0, null);
                }
                if (sync != null) {
                    return result(0, sync.invoke(obj, data));
                }
            }
            Log.e(TAG, "no @JavascriptInterface method for " + method);
        } catch (Exception e) {
            Log.e(TAG, "call " + method + " failed", e);
        }
        return "{\"code\":-1,\"data\":\"\"}";
    }

    public void callHandler(String method, Object[] args) {
        String json = "{\"method\":" + JSON.toJSONString(method) + ",\"data\":" + JSON.toJSONString(args) + "}";
        evaluateOnMain("window._handleMessageFromNative(" + json + ")");
    }

    private void evaluateOnMain(String script) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluator.evaluate(script);
        } else {
            mainHandler.post(() -> evaluator.evaluate(script));
        }
    }

    private static Method find(Object obj, String name, Class<?>... types) {
        try {
            Method m = obj.getClass().getMethod(name, types);
            if (!m.isAnnotationPresent(JavascriptInterface.class)) {
                return null;
            }
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static String result(int code, Object data) {
        return "{\"code\":" + code + ",\"data\":" + JSON.toJSONString(data) + "}";
    }

    /** The handler given to async methods; cb is the page's callback name, or null. */
    private class PageCallback implements CompletionHandler<Object> {
        private final String cb;

        PageCallback(String cb) {
            this.cb = cb;
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void complete() {
            complete(null);
        }

        @Override
        public void setProgressData(Object value) {
            send(value, false);
        }

        private void send(Object value, boolean complete) {
            if (cb == null) {
                return;
            }
            String json = "{\"code\":0,\"data\":" + JSON.toJSONString(value) + ",\"complete\":" + complete + "}";
            String enc;
            try {
                enc = URLEncoder.encode(json, "UTF-8").replace("+", "%20");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            evaluateOnMain("try{" + cb + "(JSON.parse(decodeURIComponent(\"" + enc + "\")).data);"
                    + (complete ? "delete window." + cb + ";" : "") + "}catch(e){};");
        }
    }
}

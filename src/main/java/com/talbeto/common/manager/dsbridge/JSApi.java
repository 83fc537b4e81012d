/*
 * Receives calls from the page's JavaScript through the dsbridge library, turns each argument into
 * a JSONObject or PhotoParam and passes the fields to a DWebCallback, or acts directly by starting
 * activities, running transfers through TaskManager and QiniuManager, or showing a
 * GroupVideoPlayer. Calls that answer the page later pass along the page's CompletionHandler.
 * share keeps that handler in a static field so that finishShare can complete it. setWebView must
 * run before taskUpload, which hands the view on. The holder of this object reads canBack through
 * isCanBack after the page sets it with setCanBack.
 */
package com.talbeto.common.manager.dsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.comic.R;
import com.talbeto.common.activity.Video2Activity;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.manager.GroupVideoPlayer;
import com.talbeto.common.manager.QiniuManager;
import com.talbeto.common.manager.TaskManager;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.PhotoParam;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.view.HddWebView;

import wendu.dsbridge.CompletionHandler;

/**
 * The object the page reaches through the bridge. Each @JavascriptInterface method is one of the
 * page's jobs; the ones that need the activity go through DWebCallback. After setClose() nothing
 * more reaches the callback.
 */
public class JSApi {
    /**
     * Log tag; share uses it.
     */
    private static final String TAG = "JSApi";

    /**
     * Methods that take a CompletionHandler answer the page only when the implementation completes
     * that handler.
     */
    public interface DWebCallback {
        void onUidToken(String uid, String token, Runnable after);

        void onRefresh();

        void onRealAuthFinish();

        void onQuit(CompletionHandler jshandler);

        void onGoMainWeb();

        void onClose();

        void onExitApp();

        void onLoadOk();

        void onDisplayAd(String pos);

        void onBannerControl(boolean show, boolean bottom);

        void onShowSplash();

        void onInfoAdControl(Object adConfig);

        JSONObject getScreenParam();

        void onSetLightStatusBar(boolean dark);

        void onNewUrl(String url, String title, Boolean hasad, Boolean weixin, Boolean bar, Boolean x5);

        boolean isUsingX5();

        void onRegisterWeixinReceiver();

        void save2Album(String rpath, Integer canSaveToAlbum, boolean delOnFinish);

        void onOcr(Boolean camera, CompletionHandler<JSONObject> webhandler);

        void onTakePhoto(PhotoParam param, CompletionHandler<JSONObject> webhandler);

        void onSelectVideo(CompletionHandler<JSONObject> webhandler);

        void onSelectPhoto(PhotoParam param, CompletionHandler<JSONObject> webhandler);
    }

    /**
     * The share waiting for the app to come back; finishShare completes it once.
     */
    private static CompletionHandler<Boolean> shareHandler;

    private final Context context;
    /**
     * Not final because setClose clears it, so each bridge call that needs it checks for null
     * first.
     */
    private DWebCallback callback;
    /**
     * Null until setWebView is called; taskUpload passes it to TaskManager as it stands.
     */
    private HddWebView webView;
    /**
     * False until the page calls setCanBack with true.
     */
    private boolean canBack = false;
    /**
     * Created lazily on the first groupVideo call, inside the UI-thread task.
     */
    private GroupVideoPlayer groupVideoPlayer;

    public JSApi(Context context, DWebCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setWebView(HddWebView webView) {
        this.webView = webView;
    }

    public boolean isCanBack() {
        return canBack;
    }

    /**
     * Later bridge calls that check the callback do nothing. pay and setCanBack do not use the
     * callback, so they still take effect.
     */
    public void setClose() {
        callback = null;
    }

    /**
     * The field is cleared before complete, so each pending share is answered only once. For
     * example, finishShare(true) followed by finishShare(false) gives the page true only. With no
     * share pending, this does nothing.
     */
    public static void finishShare(boolean ok) {
        if (shareHandler != null) {
            CompletionHandler<Boolean> handler = shareHandler;
            shareHandler = null;
            handler.complete(ok);
        }
    }

    /**
     * Null gives an empty object, so later getString calls return null and getBooleanValue calls
     * return false. A JSONObject is used as it is. Anything else is parsed from its text, so the
     * string {"show":true} is parsed the same way.
     */
    private static JSONObject obj(Object arg) {
        if (arg == null) {
            return new JSONObject();
        }
        return arg instanceof JSONObject ? (JSONObject) arg : JSON.parseObject(arg.toString());
    }

    /**
     * Null gives a default PhotoParam; otherwise the JSON text is mapped onto PhotoParam by field
     * name.
     */
    private static PhotoParam photoParam(Object arg) {
        return arg == null ? new PhotoParam() : JSON.parseObject(arg.toString(), PhotoParam.class);
    }

    @JavascriptInterface
    public void login(Object arg) {
        JSONObject o = obj(arg);
        // A missing uid or token reaches the callback as null, and no follow-up Runnable is given.
        if (callback != null) callback.onUidToken(o.getString("uid"), o.getString("token"), null);
    }

    @JavascriptInterface
    public void quit(Object arg, CompletionHandler handler) {
        if (callback != null) callback.onQuit(handler);
    }

    @JavascriptInterface
    public void refresh(Object arg) {
        if (callback != null) callback.onRefresh();
    }

    @JavascriptInterface
    public void realAuthFinish(Object arg) {
        if (callback != null) callback.onRealAuthFinish();
    }

    @JavascriptInterface
    public void goMainWeb(Object arg) {
        if (callback != null) callback.onGoMainWeb();
    }

    @JavascriptInterface
    public void close(Object arg) {
        if (callback != null) callback.onClose();
    }

    @JavascriptInterface
    public void exitApp(Object arg) {
        if (callback != null) callback.onExitApp();
    }

    @JavascriptInterface
    public void loadOk(Object arg) {
        if (callback != null) callback.onLoadOk();
    }

    @JavascriptInterface
    public void displayAd(Object pos) {
        // String.valueOf turns a null position into the text "null".
        if (callback != null) callback.onDisplayAd(String.valueOf(pos));
    }

    @JavascriptInterface
    public void bannerControl(Object arg) {
        JSONObject o = obj(arg);
        // A missing key reads as false, so {"show":true} gives show=true, bottom=false.
        if (callback != null) callback.onBannerControl(o.getBooleanValue("show"), o.getBooleanValue("bottom"));
    }

    @JavascriptInterface
    public void showSplash(Object arg) {
        if (callback != null) callback.onShowSplash();
    }

    @JavascriptInterface
    public void infoAdControl(Object arg) {
        if (callback != null) callback.onInfoAdControl(arg);
    }

    @JavascriptInterface
    public Object getScreenParam(Object arg) {
        // After setClose the page gets null.
        return callback == null ? null : callback.getScreenParam();
    }

    @JavascriptInterface
    public void setLightStatusBar(Object dark) {
        // Only a real Boolean true counts; the string "true" or the number 1 gives false.
        if (callback != null) callback.onSetLightStatusBar(Boolean.TRUE.equals(dark));
    }

    @JavascriptInterface
    public void newUrl(Object arg) {
        JSONObject o = obj(arg);
        // Unlike bannerControl, getBoolean yields null for a missing flag, so the callback must
        // handle null as well as true and false.
        if (callback != null) callback.onNewUrl(o.getString("url"), o.getString("title"), o.getBoolean("hasad"),
                o.getBoolean("weixin"), o.getBoolean("bar"), o.getBoolean("x5"));
    }

    @JavascriptInterface
    public Object isUsingX5(Object arg) {
        // Returned boxed to the page; false after setClose.
        return callback != null && callback.isUsingX5();
    }

    @JavascriptInterface
    public void registerWeixinReceiver(Object arg) {
        if (callback != null) callback.onRegisterWeixinReceiver();
    }

    @JavascriptInterface
    public void save2Album(Object arg) {
        JSONObject o = obj(arg);
        // A missing type arrives as null, a missing del as false.
        if (callback != null) callback.save2Album(o.getString("path"), o.getInteger("type"), o.getBooleanValue("del"));
    }

    @JavascriptInterface
    public void ocr(Object arg, CompletionHandler<JSONObject> handler) {
        if (callback != null) callback.onOcr(obj(arg).getBooleanValue("camera"), handler);
    }

    @JavascriptInterface
    public void takePhoto(Object arg, CompletionHandler<JSONObject> handler) {
        if (callback != null) callback.onTakePhoto(photoParam(arg), handler);
    }

    @JavascriptInterface
    public void selectPhoto(Object arg, CompletionHandler<JSONObject> handler) {
        if (callback != null) callback.onSelectPhoto(photoParam(arg), handler);
    }

    @JavascriptInterface
    public void selectVideo(Object arg, CompletionHandler<JSONObject> handler) {
        // The argument is ignored.
        if (callback != null) callback.onSelectVideo(handler);
    }

    /**
     * Whether the page handles back itself; when it can't, back on the main view asks to quit.
     */
    @JavascriptInterface
    public void setCanBack(Object arg) {
        // Any value other than Boolean true, including null, sets canBack back to false.
        canBack = Boolean.TRUE.equals(arg);
    }

    @JavascriptInterface
    public void keepScreenOn(Object on) {
        // Goes through the static WebViewActivity.instance and is skipped when there is none.
        if (callback != null && WebViewActivity.instance != null) {
            WebViewActivity.instance.keepScreenOn(Boolean.TRUE.equals(on));
        }
    }

    @JavascriptInterface
    public void taskUpload(Object arg, CompletionHandler<JSONObject> handler) {
        // The screen is kept on before the upload starts. The argument is sent as
        // String.valueOf(arg), so null becomes "null". The upload result completes the page's
        // call.
        if (callback == null) return;
        if (WebViewActivity.instance != null) {
            WebViewActivity.instance.keepScreenOn(true);
        }
        TaskManager.getInstance().taskUpload(String.valueOf(arg), webView, handler::complete);
    }

    @JavascriptInterface
    public void uploadCancel(Object arg) {
        if (callback != null) QiniuManager.getInstance().uploadCancel();
    }

    /**
     * Progress goes to the page as intermediate data; the finished result completes the call.
     */
    @JavascriptInterface
    public void taskDown(Object arg, CompletionHandler<JSONObject> handler) {
        // Each update DTO is converted with JSON.toJSON. Only getFinish() equal to Boolean true
        // ends the call; false or null is sent as progress, and the page's call stays open for
        // more updates.
        if (callback == null) return;
        JSONObject o = obj(arg);
        TaskManager.getInstance().taskDown(o.getString("url"), o.getString("dest"), dto -> {
            JSONObject data = (JSONObject) JSON.toJSON(dto);
            if (Boolean.TRUE.equals(dto.getFinish())) {
                handler.complete(data);
            } else {
                handler.setProgressData(data);
            }
        });
    }

    @JavascriptInterface
    public void cancelDownload(Object arg) {
        if (callback != null) TaskManager.getInstance().cancelDownload();
    }

    @JavascriptInterface
    public void playVideo(Object arg) {
        // The url becomes the intent data and thumb an extra; context must be able to start
        // activities.
        if (callback == null) return;
        JSONObject o = obj(arg);
        Intent intent = new Intent(context, Video2Activity.class);
        intent.setData(Uri.parse(o.getString("url")));
        intent.putExtra(Video2Activity.EXTRA_THUMB, o.getString("thumb"));
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void groupVideo(Object show) {
        // Bridge methods run off the UI thread, so view work is posted to it. context must be an
        // Activity whose layout contains R.id.activity_main.
        if (callback == null) return;
        ((Activity) context).runOnUiThread(() -> {
            if (groupVideoPlayer == null) {
                groupVideoPlayer = new GroupVideoPlayer(context, (ViewGroup) ((Activity) context).findViewById(R.id.activity_main));
            }
            if (Boolean.TRUE.equals(show)) {
                // Showing also moves to the next video; hiding keeps the player for reuse.
                groupVideoPlayer.show();
                groupVideoPlayer.swipeNext();
            } else {
                groupVideoPlayer.hide();
            }
        });
    }

    /**
     * The payment itself runs in the payment service, whose result comes back as PAY_RESULT; here
     * only what it is for is kept, for the tracking of a successful payment.
     */
    @JavascriptInterface
    public void pay(Object arg) {
        // The callback is not checked here. {"id":3,"amount":"9.90"} stores lastPayId 3 and
        // lastPayAmount "9.90"; missing keys store null.
        JSONObject o = obj(arg);
        TrackingHelper.lastPayId = o.getInteger("id");
        TrackingHelper.lastPayAmount = o.getString("amount");
    }

    @JavascriptInterface
    public void share(Object arg, CompletionHandler<Boolean> handler) {
        if (callback == null) return;
        JSONObject o = obj(arg);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, o.getString("title"));
        send.putExtra(Intent.EXTRA_TEXT, o.getString("text"));
        // Stored before the chooser opens; this call does not complete the handler, only
        // finishShare does. A newer share replaces a handler that has not been answered yet.
        shareHandler = handler;
        // The title serves as both the subject and the chooser heading.
        context.startActivity(Intent.createChooser(send, o.getString("title")));
        Logger.trace(TAG, "share sheet opened");
    }
}

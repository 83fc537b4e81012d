/*
 * Hosts a JavaScript-bridged web page and connects it to native features: photo, camera, crop and
 * video picking, OCR, saving to the album, ads, a WeChat auth-code receiver and lifecycle
 * notifications. A subclass assigns the web view field chosen by WEBVIEW_X5 and sets url, then
 * calls init, which runs initWeb to build JSApi, configure the view and load the page, and then
 * initAd. Most bridge callbacks post to handler so that view work runs on the main thread. Their
 * answers go back through mWebView.callHandler or a CompletionHandler. Media requests keep their
 * pending handler, photoParam and tempFile in fields and resume in onActivityResult by request
 * code. Temporary files gather in toDelete until clearFile runs.
 */
package com.talbeto.common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.alibaba.fastjson.JSONObject;
import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeDislikeListener;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.ATNativePrepareExInfo;
import com.anythink.nativead.api.NativeAd;
import com.talbeto.comic.R;
import com.talbeto.common.AppApplication;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.apis.EventApi;
import com.talbeto.common.apis.entity.SystemConfigResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.dialog.PermissionDialog;
import com.talbeto.common.dialog.WaittingDialog;
import com.talbeto.common.manager.AdInfo;
import com.talbeto.common.manager.ComicEnumType;
import com.talbeto.common.manager.TaskManager;
import com.talbeto.common.manager.VideoAdManager;
import com.talbeto.common.manager.dsbridge.JSApi;
import com.talbeto.common.manager.vo.AdParams;
import com.talbeto.common.manager.vo.Pos;
import com.talbeto.common.utils.BitmapInfo;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.FileUtils;
import com.talbeto.common.utils.ForegroundCallbacks;
import com.talbeto.common.utils.ImageUtil;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.MyAndroidBug5497Workaround;
import com.talbeto.common.utils.PhotoParam;
import com.talbeto.common.utils.RedLimitHelper;
import com.talbeto.common.utils.SaveUtils;
import com.talbeto.common.utils.ScreenUtil;
import com.talbeto.common.utils.StatusBarUtil;
import com.talbeto.common.utils.ThirdPartySDKHelper;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.utils.baidu.BaiduHelper;
import com.talbeto.common.view.HddWebView;
import com.talbeto.common.web.FakeWebServer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

/**
 * Implements LifecycleOwner through its own LifecycleRegistry, because a plain Activity has none,
 * and implements VideoAdInterface so that VideoAdManager reports each video ad outcome back
 * through adResult.
 */
public class BaseActivity extends Activity implements LifecycleOwner, VideoAdManager.VideoAdInterface {
    private static final String TAG = "BaseActivity";
    /**
     * Request codes are all matched by the single if/else chain in onActivityResult, so each must
     * stay distinct, including from REQUEST_PERMISSON_CODE, or one result would be routed to the
     * wrong branch.
     */
    protected static final int FILECHOOSER_RESULTCODE = 1;
    protected static final int CHILDWEBVIEW_RESULTCODE = 2;
    public static final int CAMERA_REQUEST_CODE = 7;
    /**
     * Used for picks from the gallery; the picked image is copied into a local file before it is
     * cropped or decoded.
     */
    public static final int DICM_REQUEST_CODE = 6;
    public static final int VIDEO_REQUEST_CODE = 10;
    /**
     * Both crop codes read their result from tempFile, which cropPhoto points at the crop output
     * file; the returned Intent data is not used.
     */
    public static final int CROP_SELECT_PHOTO_REQUEST_CODE = 8;
    public static final int CROP_TAKE_PHOTO_REQUEST_CODE = 9;
    public static final int REQUEST_PERMISSON_CODE = 2222;
    // 扩展 ValueCallback 以在 L 以下的系统上使用
    protected ValueCallback<Uri> mUploadMessage;
    /**
     * Single-Uri upload callback for the X5 view, set by MyX5ChromeViewClient.openFileChooser and
     * passed the chosen Uri, or null, exactly once in onActivityResult.
     */
    protected com.tencent.smtt.sdk.ValueCallback<Uri> mUploadMessage_x5;
    // 在 L 以上的系统上使用
    protected ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Multi-Uri callback for the X5 view, set by onShowFileChooser; onActivityResultAboveL
     * delivers to it and then nulls it so the next chooser starts fresh.
     */
    protected com.tencent.smtt.sdk.ValueCallback<Uri[]> mUploadCallbackAboveL_x5;
    /**
     * Alias for whichever concrete view initWeb selected; every message to the page, such as
     * notification, onBack or adresult, goes through it and is skipped while it is still null.
     */
    protected HddWebView mWebView;
    /**
     * The subclass must assign this field, or mWebView_nox5 when WEBVIEW_X5 is false, before
     * calling init, because init and the matching init*Web method dereference it at once.
     */
    protected wendu.x5dsbridge.DWebView mWebView_x5;
    protected DWebView mWebView_nox5;

    protected Context mContext;
    protected boolean isDarkStatusBar = false;
    protected boolean needAd = true;
    /**
     * Picks the engine, and it is read again in init, initWeb and onActivityResult, so it must be
     * settled before init and not change afterwards, or file-chooser results would look at the
     * wrong callback fields.
     */
    protected boolean WEBVIEW_X5 = true;
    /**
     * Created when the activity is constructed, so its posts run on the main looper; bridge
     * callbacks post through it so that view and activity calls run there.
     */
    protected Handler handler = new Handler();
    /**
     * Reported to the page through DWebCallback.isUsingX5 and written by whichever init*Web method
     * ran.
     */
    protected boolean isUsingX5 = false;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means none yet, so
     * the first press always shows the hint.
     */
    protected Long lastBackQuitAlert = 0L;
    protected ATBannerView mBannerView;
    /**
     * True while the page wants the native info ad; checkForShow keeps polling only while it is
     * true, and an impression that arrives after it was cleared removes the view.
     */
    protected boolean infoAdSwitch = false;
    /**
     * Counts consecutive native ad load failures; it is reset on a successful load and when
     * showInfoAd finds no ad, and retries stop once it reaches 10.
     */
    private int infoAdRetry = 0;
    /**
     * Info ad height in pixels, from the style config or a 284 dp default; 0 until createInfoAd
     * runs. It is sent to the page by getScreenParam and used to center the ad in getBottomMargin.
     */
    private int infoAdHeight = 0;
    private ATNative atNatives;
    private NativeAd loadedNativeAd = null;
    private ATNativeAdView atNativeAdView;
    private Pos infoPos;
    private AdParams infoAd;
    private LifecycleRegistry mLifecycleRegistry;
    /**
     * Holds key_width and key_height in pixels; it is handed to ATNative as local extras and read
     * again to size the ad view in showInfoAd.
     */
    private Map<String, Object> localMap = new HashMap<>();
    protected JSApi jsApi;
    /**
     * Page to load at first; onProgressChanged overwrites it with the view's current URL, so a
     * later doLoadUrl reloads the page last shown rather than the starting one.
     */
    protected String url;
    /**
     * URL of the last page that failed in the legacy onReceivedError; onRefresh reloads it after
     * the bundled 404 page is shown.
     */
    protected String failUrl;
    private WaittingDialog mWaiting;
    private WxBroadcastReceiver mWxReceiver;
    private ForegroundCallbacks.Listener foregroundCallbacksListener;
    /**
     * Pending answer for a video pick; a new pick replaces it without completing the old one, and
     * it is nulled after one delivery.
     */
    private CompletionHandler<JSONObject> videoHandler = null;
    /**
     * Pending receiver for a photo request; like videoHandler it holds one request at a time and
     * is cleared after it is called.
     */
    private DbHelper.OpComplete<Bitmap> photoHandler = null;
    /**
     * Options of the current photo request (crop, crop size, compress size, quality, format), read
     * later by cropPhoto and getOutputByte, so a request must set it before any result arrives.
     */
    private PhotoParam photoParam;
    /**
     * File the camera writes to, the local copy of a gallery pick, or the crop output;
     * onActivityResult reads whichever was set last.
     */
    private File tempFile = null;
    /**
     * Absolute paths to delete after a photo result is delivered; clearFile empties it.
     */
    private List<String> toDelete = new ArrayList<>();

    @Override
    protected void onStart() {
        super.onStart();
        // Relies on onCreate having created mLifecycleRegistry; observers see STARTED only after
        // the platform onStart has run.
        mLifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    /**
     * Window features are requested before super.onCreate and before any content view exists,
     * which requestWindowFeature requires.
     */
    protected void onCreate(Bundle savedInstanceState) {
        initWindows();
        super.onCreate(savedInstanceState);
        mContext = this;
        // Launches SplashActivity over this one when no splash has been shown yet; false leaves
        // out EXTRA_ONLY_SHOW.
        if(!SplashActivity.splashShowed){
            showSplash(false);
        }
        mLifecycleRegistry = new LifecycleRegistry(this);
        mLifecycleRegistry.markState(Lifecycle.State.CREATED);
        // The reduced SDK setup always runs; the full ThirdPartySDKHelper.init runs only once this
        // app version has been marked as entered, which onDestroy of the main web view class does,
        // so the very first launch of a version skips it.
        ThirdPartySDKHelper.initNoPrivacy(AppApplication.getInstance());
        TrackingHelper.checkSdkInit(this, RedLimitHelper.redLimitResult, AppConfig.getVideoCount());
        if (!AppConfig.isFirstEnterApp(CommonUtils.getSoftwareVersionName(this))) {
            ThirdPartySDKHelper.init(AppApplication.getInstance());
        }
        // 设置屏幕方向
        setRequestedOrientation(AppApplication.runtimeConfig.getScreenPortrait() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        fitAndroidP();
        StatusBarUtil.transparencyBar(this);
        changeStatusBarColor(true);
        // Kept in a field and installed into AppApplication on each resume, so the activity
        // resumed last is the one that gets foreground events.
        this.foregroundCallbacksListener = new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground() {
                Logger.trace(TAG, "onBecameForeground");
                //返回前台大于10秒才执行播放恢复回调
                if (ForegroundCallbacks.lastBackground != null && System.currentTimeMillis() - ForegroundCallbacks.lastBackground > 10 * 1000) {
                    Logger.trace(TAG, "notification:playBackAd");
                    if (mWebView != null) {
                        mWebView.callHandler("notification", new Object[]{"playBackAd"});
                    }
                }
            }

            @Override
            public void onBecameBackground() {
                Logger.trace(TAG, "onBecameBackground");
            }
        };
    }

    private void initWindows() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen is applied only when the runtime config asks for it; the title bar is always
        // removed.
        if (AppApplication.runtimeConfig.getFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.trace(TAG, "notification:DidBecomeActive");
        if (mWebView != null) {
            mWebView.callHandler("notification", new Object[]{"DidBecomeActive"});
        }
        // Replaces any listener set by another activity, so foreground events follow the activity
        // resumed last.
        AppApplication.foregroundCallbacksListener = this.foregroundCallbacksListener;
        TrackingHelper.tenjinOnResume(this);
        JSApi.finishShare(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.trace(TAG, "notification:WillResignActive");
        if (mWebView != null) {
            mWebView.callHandler("notification", new Object[]{"WillResignActive"});
        }
    }

    /**
     * Marks the app version as entered only for the main web view class, which lets later onCreate
     * calls do the full SDK init. Only the system view is destroyed here, and the WeChat receiver
     * is unregistered only if it was ever registered.
     */
    protected void onDestroy() {
        Logger.error(TAG, "onDestry()");
        super.onDestroy();
        if (CommonConsts.WebViewClass.isInstance(this)) {
            AppConfig.setEnteredApp(CommonUtils.getSoftwareVersionName(this));
        }
        if (jsApi != null)
            jsApi.setClose();
        if (mWebView_nox5 != null) {
            mWebView_nox5.destroy();
        }
        if (mWxReceiver != null) {
            unregisterReceiver(this.mWxReceiver);
            mWxReceiver = null;
        }
    }

    /**
     * Sets or clears only FLAG_TRANSLUCENT_STATUS and leaves every other window flag as it was.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * On API 28 and above, content is drawn under a display cutout on the short edges and the
     * status bar is made translucent so the page can fill the screen.
     */
    private void fitAndroidP() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }
    }

    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing while a dialog is already showing; after hiddenWaittingDialog nulls the field,
     * the next call builds a new dialog.
     */
    protected void showWaittingDialog() {
        if (mWaiting == null) {
            mWaiting = new WaittingDialog(this.mContext, true);
            mWaiting.show();
        }
    }

    protected void hiddenWaittingDialog() {
        if (mWaiting != null) {
            mWaiting.cancel();
            mWaiting = null;
        }
    }

    /**
     * Double-press exit applies only to a class named WebViewActivity while the page reports it
     * cannot go back. With presses at t and t+1500 ms the second is under 2000 ms and the activity
     * closes; at t+2500 ms the hint shows again. In every other case the press goes to the page as
     * onBack and the default back action is not run.
     */
    @Override
    public void onBackPressed() {
        Logger.trace(TAG, "onBack, " + jsApi.isCanBack() + " lastBackQuitAlert:" + lastBackQuitAlert);
        if (this.getClass().getSimpleName().equals("WebViewActivity") && !jsApi.isCanBack()) {
            if (System.currentTimeMillis() - lastBackQuitAlert < 2000) {
                super.onBackPressed();
                return;
            } else {
                lastBackQuitAlert = System.currentTimeMillis();
                Toast.makeText(mContext, "2秒内再操作一次退出", Toast.LENGTH_SHORT).show();
            }
        }
        if (mWebView != null) {
            mWebView.callHandler("onBack", new Object[]{});
        }
    }

    /**
     * Registers at most once; onDestroy unregisters it and nulls the field.
     */
    private void registerWeixinReceiver() {
        if (mWxReceiver == null) {
            mWxReceiver = new WxBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(CommonConsts.WX_CODE);
            Logger.trace(TAG, "registerWeixinReceiver");
            registerReceiver(mWxReceiver, intentFilter);
        }
    }

    /**
     * Order matters: window format and resize mode first, then the keyboard-resize helper on the
     * chosen view, then initWeb, which loads the page, and then initAd, which reads needAd set
     * just before.
     */
    protected void init(Boolean needAD) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (WEBVIEW_X5) {
            MyAndroidBug5497Workaround.assistActivity(mWebView_x5);
        } else {
            MyAndroidBug5497Workaround.assistActivity(mWebView_nox5);
        }
        this.needAd = needAD;
        initWeb();
        initAd();
    }

    /**
     * Remembers the choice so refreshStatusBarColor can apply it again later.
     */
    public void changeStatusBarColor(boolean dark) {
        StatusBarUtil.setLightStatusBar(this, dark);
        this.isDarkStatusBar = dark;
    }

    /**
     * Configures the system view; initX5Web does the same set-up for the X5 view, and only the
     * engine classes differ.
     */
    protected void initNoneX5Web(JSApi jsApi) {
        if (AppApplication.runtimeConfig.getDebug()) {
            DWebView.setWebContentsDebuggingEnabled(true);
        }
        // Fixed at 100 percent so the system font scale does not resize the page.
        mWebView_nox5.getSettings().setTextZoom(100);
        String ua = mWebView_nox5.getSettings().getUserAgentString(); //获取原有的UA
        mWebView_nox5.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Appends the app identity to the existing agent, for example "<original>; <gtype>/android
        // v2.3.1", so the page can tell it runs inside this app.
        mWebView_nox5.getSettings().setUserAgentString(ua + "; " + AppApplication.runtimeConfig.getGtype() + "/android v" + CommonUtils.getSoftwareVersionName(this));
        // Registers jsApi under the bridge's default namespace, which makes its methods callable
        // from page script.
        mWebView_nox5.addJavascriptObject(jsApi, null);
        mWebView_nox5.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        mWebView_nox5.setVerticalScrollBarEnabled(false);
        mWebView_nox5.setScrollContainer(false);
        mWebView_nox5.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //处理非http协议跳转
                if (url != null && !url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        // 防止没有安装的情况
                    }
                    return true;
                }
                //处理apk下载
                if (url.endsWith(".apk")) {
                    Uri content_url = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, content_url);
                    startActivity(i);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Every request goes through FakeWebServer.filterWithFakeWeb; false asks for the
            // system WebView response type, hence the cast.
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return (WebResourceResponse) FakeWebServer.filterWithFakeWeb(mContext, url, false);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Logger.error(TAG, "onReceivedError1:" + failingUrl);
                super.onReceivedError(webView, errorCode, description, failingUrl);
                failUrl = failingUrl;
                mWebView_nox5.loadUrl("file:///android_asset/go404.html");
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                Logger.error(TAG, "onReceivedError2:" + webResourceRequest.getUrl());
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                Logger.error(TAG, "onReceivedHttpError:" + webResourceRequest.getUrl());
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            }
        });

        //设置H5的alert及文件选择
        mWebView_nox5.setWebChromeClient(new MyChromeViewClient());
        isUsingX5 = true;
        Logger.trace(TAG, "force use system webview");
    }

    /**
     * Mirrors initNoneX5Web on the X5 view; only the engine classes and how isUsingX5 is decided
     * differ.
     */
    public void initX5Web(JSApi jsApi) {
        if (AppApplication.runtimeConfig.getDebug()) {
            wendu.x5dsbridge.DWebView.setWebContentsDebuggingEnabled(true);
        }
        mWebView_x5.getSettings().setTextZoom(100);
        String ua = mWebView_x5.getSettings().getUserAgentString(); //获取原有的UA
        mWebView_x5.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView_x5.getSettings().setUserAgentString(ua + "; " + AppApplication.runtimeConfig.getGtype() + "/android v" + CommonUtils.getSoftwareVersionName(this));
        mWebView_x5.addJavascriptObject(jsApi, null);
        mWebView_x5.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        mWebView_x5.setVerticalScrollBarEnabled(false);
        mWebView_x5.setScrollContainer(false);
        mWebView_x5.setWebViewClient(new com.tencent.smtt.sdk.WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, String url) {
                //处理非http协议跳转
                if (url != null && !url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        // 防止没有安装的情况
                    }
                    return true;
                }
                //处理apk下载
                if (url.endsWith(".apk")) {
                    Uri content_url = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, content_url);
                    startActivity(i);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            public com.tencent.smtt.export.external.interfaces.WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView view, String url) {
                return (com.tencent.smtt.export.external.interfaces.WebResourceResponse) FakeWebServer.filterWithFakeWeb(mContext, url, true);
            }

            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView webView, int errorCode, String description, String failingUrl) {
                Logger.error(TAG, "onReceivedError1:" + failingUrl);
                super.onReceivedError(webView, errorCode, description, failingUrl);
                failUrl = failingUrl;
                mWebView_x5.loadUrl("file:///android_asset/go404.html");
            }

            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest webResourceRequest, com.tencent.smtt.export.external.interfaces.WebResourceError webResourceError) {
                Logger.error(TAG, "onReceivedError2:" + webResourceRequest.getUrl());
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            @Override
            public void onReceivedHttpError(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest webResourceRequest, com.tencent.smtt.export.external.interfaces.WebResourceResponse webResourceResponse) {
                Logger.error(TAG, "onReceivedHttpError:" + webResourceRequest.getUrl());
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            }
        });

        //设置H5的alert及文件选择
        mWebView_x5.setWebChromeClient(new MyX5ChromeViewClient());
        // The X5 extension is null when the view is running on the system engine rather than the
        // X5 core, so this records which core is actually in use.
        isUsingX5 = mWebView_x5.getX5WebViewExtension() != null;
        if (isUsingX5)
            Logger.trace(TAG, "using x5 kernel");
    }

    /**
     * Builds the bridge callbacks the page drives. Those that touch views or activities post to
     * handler, mostly with a 1 ms delay, so the work runs on the main looper after the bridge call
     * returns.
     */
    protected void initWeb() {
        jsApi = new JSApi(this.mContext, new JSApi.DWebCallback() {
            @Override
            public void onUidToken(String uid, String token, Runnable after) {
                AppConfig.setToken(token);
                AppConfig.setUid(uid);
                FakeWebServer.putInnerDirMap("/fileserver", CommonUtils.getFileServerForUser(AppApplication.getInstance()));
                FakeWebServer.addCacheUrl("https://static-cdn.example/");//新增一个静态资源
                TaskManager.getInstance().checkUploadFail(AppConfig.getUid());
                // A 0 ms post still defers the fetch until after this callback has returned.
                handler.postDelayed(() -> {
                    RedLimitHelper.fetchRedLimit();
                }, 0);
            }
            @Override
            public void onRefresh() {
                // Reloads the URL that last failed, the counterpart of the 404 page loaded in
                // onReceivedError.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mWebView.loadUrl(failUrl);
                    }
                }, 1);
            }

            @Override
            public void onRealAuthFinish() {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        doLoadUrl();
                    }
                }, 1);
            }

            @Override
            public void onQuit(CompletionHandler jshandler) {
                handler.postDelayed(() -> {
                    doQuit((res) -> {
                        if (jshandler != null) {
                            jshandler.complete();
                        }
                    });
                }, 1);
            }

            @Override
            public void onGoMainWeb() {
                Intent intent = new Intent(mContext, CommonConsts.WebViewClass);
                intent.putExtra(WebViewActivity.MAIN_URL, ApiUtils.getMainUrl(null, (Activity) mContext));
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
            }

            @Override
            public void onClose() {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        doClose();
                    }
                }, 1);
            }

            @Override
            public void onExitApp() {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        exitApp();
                    }
                }, 1);
            }

            @Override
            public void onLoadOk() {
                doLoadOk();
            }

            @Override
            public void onDisplayAd(String pos) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        doDisplayAd(pos);
                    }
                }, 1);
            }

            @Override
            public void onBannerControl(boolean show, boolean bottom) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        bannerControl(show, bottom);
                    }
                }, 1);
            }

            @Override
            public void onShowSplash() {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        showSplash(true);
                    }
                }, 1);
            }

            @Override
            public void onInfoAdControl(Object adConfig) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        infoAdControl(adConfig);
                    }
                }, 1);
            }

            @Override
            public JSONObject getScreenParam() {
                JSONObject data = new JSONObject();
                data.put("screenHeight", ScreenUtil.getScreenHeight(mContext));
                data.put("infoAdHeight", infoAdHeight);
                return data;
            }

            @Override
            public void onSetLightStatusBar(boolean dark) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        changeStatusBarColor(dark);
                    }
                }, 1);
            }

            @Override
            public void onNewUrl(String url, String title, Boolean hasad, Boolean weixin, Boolean bar, Boolean x5) {
                Intent intent = new Intent(mContext, CommonConsts.NewWebClass);
                intent.putExtra("url", url);
                if (hasad != null)
                    intent.putExtra("needad", hasad);
                if (weixin != null)
                    intent.putExtra("need_weixin", weixin);
                if (bar != null)
                    intent.putExtra("bar", bar);
                if (x5 != null)
                    intent.putExtra("x5", x5);
                startActivityForResult(intent, CHILDWEBVIEW_RESULTCODE);
                overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
            }

            @Override
            public boolean isUsingX5() {
                return isUsingX5;
            }

            @Override
            public void onRegisterWeixinReceiver() {
                registerWeixinReceiver();
            }

            @Override
            public void save2Album(String rpath, Integer canSaveToAlbum, boolean delOnFinish) {
                handler.post(() -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        PermissionDialog.goWithPermission(BaseActivity.this, () -> {
                            doSave2Album(rpath, canSaveToAlbum, delOnFinish);
                        }, () -> {
                            doSave2Album(rpath, canSaveToAlbum, delOnFinish);
                        }, () -> {
                        }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    } else {
                        doSave2Album(rpath, canSaveToAlbum, delOnFinish);
                    }
                });
            }

            @Override
            public void onOcr(Boolean camera, CompletionHandler<JSONObject> webhandler) {
                DbHelper.OpComplete<Bitmap> complete = (bitmap) -> {
                    callWebOcrHandler(bitmap, webhandler);
                };
                PhotoParam param = new PhotoParam();
                param.setCrop(false);
                param.setCompressSize(1024);
                handler.post(() -> {
                    if (camera) {
                        PermissionDialog.goWithPermission(BaseActivity.this, () -> {
                            doTakePhoto(param, complete);
                        }, () -> {
                            doTakePhoto(param, complete);
                        }, () -> {
                            webhandler.complete(null);
                        }, new String[]{Manifest.permission.CAMERA});
                    } else {
                        doSelectPhoto(param, complete);
                    }
                });
            }

            @Override
            public void onTakePhoto(PhotoParam param, CompletionHandler<JSONObject> webhandler) {
                handler.post(() -> {
                    PermissionDialog.goWithPermission(BaseActivity.this, () -> {
                        doTakePhoto(param, (bitmap) -> {
                            callWebPhotoHandler(bitmap, webhandler);
                        });
                    }, () -> {
                        doTakePhoto(param, (bitmap) -> {
                            callWebPhotoHandler(bitmap, webhandler);
                        });
                    }, () -> {
                        if (webhandler != null) {
                            webhandler.complete(null);
                        }
                    }, new String[]{Manifest.permission.CAMERA});
                });
            }

            @Override
            public void onSelectVideo(CompletionHandler<JSONObject> webhandler) {
                handler.post(() -> {
                    doSelectVideo(webhandler);
                });
            }

            @Override
            public void onSelectPhoto(PhotoParam param, CompletionHandler<JSONObject> webhandler) {
                handler.post(() -> {
                    doSelectPhoto(param, (bitmap) -> {
                        callWebPhotoHandler(bitmap, webhandler);
                    });
                });
            }
        });
        // mWebView is aliased before the engine set-up so later calls can address the page without
        // knowing which engine is in use.
        if (WEBVIEW_X5) {
            mWebView = mWebView_x5;
            initX5Web(jsApi);
        } else {
            mWebView = mWebView_nox5;
            initNoneX5Web(jsApi);
        }
        Logger.trace(TAG, "loading url:" + url);
        // The bridge is bound to the view before the first load so that calls made by the page
        // during loading can be answered.
        jsApi.setWebView(mWebView);
        doLoadUrl();
    }

    /**
     * Loads the current url, which after any page progress is the last page shown rather than the
     * starting one.
     */
    public void doLoadUrl() {
        mWebView.loadUrl(url);
    }

    public void doQuit(DbHelper.OpComplete jshandler) {
        CommonUtils.logout(jshandler);
    }

    /**
     * System.exit ends the whole process after finishing, so every other activity of the app goes
     * too.
     */
    protected void exitApp() {
        finish();
        System.exit(0);
    }

    /**
     * Hook for subclasses when the page asks to close; nothing happens by default.
     */
    protected void doClose() {

    }

    /**
     * Hook for subclasses when the page reports it has loaded; nothing happens by default.
     */
    protected void doLoadOk() {

    }

    /**
     * With action true the splash gets EXTRA_ONLY_SHOW; onCreate passes false for the first
     * splash.
     */
    protected void showSplash(boolean action) {
        Intent intent = new Intent(this, SplashActivity.class);
        Logger.trace(TAG, "show splash");
        if (action)
            intent.putExtra(SplashActivity.EXTRA_ONLY_SHOW, true);
        startActivity(intent);
        overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
    }

    public void refreshStatusBarColor() {
        StatusBarUtil.setLightStatusBar(this, isDarkStatusBar);
    }

    /**
     * Forwards a non-empty code from a WX_CODE broadcast to the page as weixinAuthCode; empty
     * codes and other actions are dropped, and nothing is sent before the view exists.
     */
    public class WxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.trace(TAG, "onReceive:" + intent.getAction());
            if (TextUtils.equals(action, CommonConsts.WX_CODE)) {
                String code = intent.getStringExtra(CommonConsts.WX_CODE);
                if (!TextUtils.isEmpty(code)) {
                    Logger.trace(TAG, "weixinAuthCode received");
                    if (mWebView != null) {
                        mWebView.callHandler("weixinAuthCode", new Object[]{code});
                    }
                }
            }
        }
    }

    // 处理js alert 提示框及文件选择
    class MyChromeViewClient extends WebChromeClient {
        /**
         * Shows the alert text as a short Toast and confirms at once, so page script carries on
         * without a blocking dialog.
         */
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // 这里我只是简单的让alert 的str显示了，,可以自己重新编辑，看自己需求了
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            url = view.getUrl();
        }

        /**
         * The openFileChooser overloads are hidden callbacks of older WebViews; this one allows
         * any type, the other two only images, and all report back under FILECHOOSER_RESULTCODE
         * into mUploadMessage.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            mUploadMessage = valueCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            BaseActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            mUploadMessage = valueCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            BaseActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);

        }

        /**
         * Ignores the page's accept types and always offers images; returning true tells the view
         * that the callback will be called, which onActivityResultAboveL does even on cancel.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            mUploadCallbackAboveL = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(
                    Intent.createChooser(intent, "File Browser"),
                    FILECHOOSER_RESULTCODE);
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            mUploadMessage = uploadFile;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            BaseActivity.this.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);

        }
    }

    // 处理js alert 提示框及文件选择
    class MyX5ChromeViewClient extends com.tencent.smtt.sdk.WebChromeClient {
        /**
         * Same handling as the system client, but it stores the X5 callback types that
         * onActivityResult reads when WEBVIEW_X5 is true.
         */
        public boolean onJsAlert(com.tencent.smtt.sdk.WebView view, String url, String message, com.tencent.smtt.export.external.interfaces.JsResult result) {
            // 这里我只是简单的让alert 的str显示了，,可以自己重新编辑，看自己需求了
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(com.tencent.smtt.sdk.WebView view, int newProgress) {
            // Keeps url current for doLoadUrl, as in the system client.
            url = view.getUrl();
        }

        /**
         * Legacy X5 chooser with any file type; the result goes to mUploadMessage_x5.
         */
        public void openFileChooser(com.tencent.smtt.sdk.ValueCallback<Uri> valueCallback) {
            mUploadMessage_x5 = valueCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            BaseActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

        }

        public void openFileChooser(com.tencent.smtt.sdk.ValueCallback<Uri> valueCallback, String acceptType) {
            mUploadMessage_x5 = valueCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            BaseActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);

        }

        /**
         * Always offers images and stores the X5 multi-Uri callback for onActivityResultAboveL.
         */
        @Override
        public boolean onShowFileChooser(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.ValueCallback<Uri[]> filePathCallback,
                                         com.tencent.smtt.sdk.WebChromeClient.FileChooserParams fileChooserParams) {
            mUploadCallbackAboveL_x5 = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(
                    Intent.createChooser(intent, "File Browser"),
                    FILECHOOSER_RESULTCODE);
            return true;
        }

        public void openFileChooser(com.tencent.smtt.sdk.ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            mUploadMessage_x5 = uploadFile;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            BaseActivity.this.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);

        }
    }

    /**
     * Sends the image to the system crop activity; the source path is scheduled for deletion, and
     * the crop output goes to a new file that becomes tempFile.
     */
    private void cropPhoto(Uri uri) {
        toDelete.add(uri.getPath());
        Intent intent = new Intent("com.android.camera.action.CROP");//打开系统自带的裁剪图片的intent
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");//设置允许裁剪
        // A positive crop size fixes both the frame ratio and the output size: with cropSize 300,
        // outputX and outputY are 300. Devices from the two manufacturers matched by name get a
        // different aspect pair from 1:1.
        if (this.photoParam != null && this.photoParam.getCropSize() != null && this.photoParam.getCropSize() > 0) {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer != null && (manufacturer.toLowerCase().contains("huawei") || manufacturer.toLowerCase().contains("honor"))) {
                intent.putExtra("aspectX", 9999);
                intent.putExtra("aspectY", 9998);
            } else {
                intent.putExtra("aspectX", 1);// 裁剪框比例
                intent.putExtra("aspectY", 1);
            }
            intent.putExtra("outputX", this.photoParam.getCropSize());//输出图片大小
            intent.putExtra("outputY", this.photoParam.getCropSize());
        }
        intent.putExtra("scale", true);//去黑边
        intent.putExtra("scaleUpIfNeeded", true);//去黑边
        intent.putExtra("noFaceDetection", true);//不做人脸检测
        intent.putExtra("return-data", false);//不直接返回数据，结果写入输出文件
        // A fresh timestamped name in the app's DCIM directory keeps earlier outputs from being
        // reused; it is added to toDelete so clearFile removes it after delivery.
        File sdDir = this.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File destFile = new File(sdDir, System.currentTimeMillis() + "_crop_temp.png");
        tempFile = destFile;
        toDelete.add(tempFile.getAbsolutePath());
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        Uri uriForFile = FileProvider.getUriForFile(this, "com.talbeto.comic.fileprovider", destFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        grantPermissionFix(intent, uriForFile);
        // Whatever the source was, the crop result comes back as CROP_TAKE_PHOTO_REQUEST_CODE and
        // is read from tempFile.
        startActivityForResult(intent, CROP_TAKE_PHOTO_REQUEST_CODE);//设置裁剪完成之后回到当前Activity
    }

    /**
     * Only the first resolved activity is granted access and made the explicit target, and the
     * action is then cleared. When nothing resolves, the grant uses the action string as a package
     * name and the action is still cleared.
     */
    private void grantPermissionFix(Intent intent, Uri uri) {
        //把uri的读写权限授予处理该intent的第一个应用，并直接指定其组件
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(null);
            ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
            intent.setComponent(componentName);
            return;
        }
        grantUriPermission("com.android.camera.action.CROP", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(null);
    }

    /**
     * Each non-empty path is deleted on its own, so a failure on one file does not stop the rest;
     * the list is emptied afterwards whatever happened.
     */
    private void clearFile() {
        if (this.toDelete != null && this.toDelete.size() != 0) {
            try {
                for (int i = 0; i < toDelete.size(); i++) {
                    if (!TextUtils.isEmpty(toDelete.get(i))) {
                        try {
                            File file = new File(toDelete.get(i));
                            file.delete();
                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.toDelete.clear();
        }
    }

    /**
     * A null bitmap is ignored, so callers can pass a failed decode straight in.
     */
    private void releaseBitMap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Writes the compressed image to msc/ocr.<format>, for example msc/ocr.png, replacing the last
     * one, then starts OCR on that file. The page gets path, text and size, or null when the text
     * is empty; the bitmap is recycled once OCR has been started.
     */
    private void callWebOcrHandler(Bitmap bitmap, CompletionHandler<JSONObject> _handler) {
        if (bitmap != null) {
            String dirPath = mContext.getExternalFilesDir("msc").getAbsolutePath();
            String ocrPath = dirPath + "/ocr." + photoParam.getFormat();
            File file = new File(ocrPath);
            try {
                if (file.exists()) { //先删除之前的ocr文件
                    file.delete();
                }
            } catch (Exception e2) {
                Logger.trace(TAG, "remove old ocr file error");
            }
            BitmapInfo bitmapInfo = getOutputByte(bitmap);
            if (bitmapInfo != null) {
                CommonUtils.saveStream2File(bitmapInfo.getByteArray(), ocrPath);
            }
            BaiduHelper.ocr(ocrPath, (result) -> {
                if (_handler != null && !TextUtils.isEmpty(result)) {
                    JSONObject info = new JSONObject();
                    info.put("path", ocrPath);
                    info.put("result", result);
                    if (bitmapInfo != null) {
                        info.put("height", bitmapInfo.getHeight());
                        info.put("width", bitmapInfo.getWidth());
                    }
                    _handler.complete(info);
                } else if (_handler != null) {
                    _handler.complete(null);
                }
            });
            releaseBitMap(bitmap);
        } else {
            _handler.complete(null);
        }
        clearFile();
    }

    /**
     * Shrinks the short side to compressSize when it is set, then encodes as JPEG only for format
     * "jpg" and PNG otherwise, with quality 100 unless given. For example, "jpg" with quality 80
     * gives JPEG at 80. Width and height are those of the shrunk bitmap; a null bitmap or an error
     * gives null.
     */
    private BitmapInfo getOutputByte(Bitmap bitmap) {
        if (bitmap != null) {
            BitmapInfo bitmapInfo = new BitmapInfo();
            try {
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    if (photoParam.getCompressSize() != null) {
                        bitmap = CommonUtils.bitmapThumbnailByShort(bitmap, photoParam.getCompressSize());
                    }
                    int quality = photoParam.getCompressQuality() != null ? photoParam.getCompressQuality() : 100;
                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
                    if ("jpg".equals(photoParam.getFormat())) {
                        compressFormat = Bitmap.CompressFormat.JPEG;
                    }
                    bitmap.compress(compressFormat, quality, byteArrayOutputStream);
                    bitmapInfo.setByteArray(byteArrayOutputStream.toByteArray());
                    bitmapInfo.setWidth(bitmap.getWidth());
                    bitmapInfo.setHeight(bitmap.getHeight());
                }
                return bitmapInfo;
            } catch (Exception err) {
                Logger.trace(TAG, "getOutputByte error:" + err.getMessage());
            }
        }
        return null;
    }

    /**
     * Always completes the handler: with base64 and path keys when encoding worked, or with an
     * empty object when there was no image. The file lands at msc/ocr.png or msc/ocr.jpg, the
     * names clearTempSelectFile removes on the next pick.
     */
    private void callWebPhotoHandler(Bitmap bitmap, CompletionHandler<JSONObject> _handler) {
        JSONObject data = new JSONObject();
        if (bitmap != null) {
            BitmapInfo bitmapInfo = getOutputByte(bitmap);
            if (bitmapInfo != null) {
                String ext = "png";
                if ("jpg".equals(photoParam.getFormat()))
                    ext = "jpg";
                data.put("base64", new String(Base64.encode(bitmapInfo.getByteArray())));
                String dirPath = mContext.getExternalFilesDir("msc").getAbsolutePath();
                String ocrPath = dirPath + "/ocr." + ext;
                CommonUtils.saveStream2File(bitmapInfo.getByteArray(), ocrPath);
                data.put("path", ocrPath);
            }
        }
        releaseBitMap(bitmap);
        if (_handler != null) {
            _handler.complete(data);
        }
        clearFile();
    }

    /**
     * Deletes the temporary files first, then calls the pending receiver once and clears it, so a
     * late second result is dropped.
     */
    private void callPhotoHandler(Bitmap bitmap) {
        clearFile();
        if (this.photoHandler != null) {
            photoHandler.complete(bitmap);
            photoHandler = null;
        }
    }

    /**
     * Records the chosen video with TaskManager even when it is null, then builds duration,
     * thumbnail, base64 and MIME type; a cancel completes the handler with null.
     */
    private void callVideoHandler(Uri uri) {
        TaskManager.getInstance().setSelectedVideo(uri);
        JSONObject data = null;
        if (uri != null) {
            data = new JSONObject();
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(this.mContext, uri);
                Bitmap thumb = media.getFrameAtTime();
                if (thumb != null) {
                    Logger.trace(TAG, "获取视频缩略图成功");
                } else {
                    Logger.trace(TAG, "获取视频缩略图失败");
                }
                // A missing duration makes Long.valueOf throw, which lands in the catch below.
                // Adding 499 before dividing rounds to the nearest second with halves going down:
                // 61501 ms gives 62000/1000 = 62 s, and 2500 ms gives 2 s.
                long duration = Long.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                duration = (duration + 499) / 1000;
                Logger.trace(TAG, "视频时长:" + duration);
                String mime = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                String dirPath = mContext.getExternalFilesDir("msc").getAbsolutePath();
                String thumbPath = dirPath + "/ocr.jpg";
                // The thumbnail is shrunk to a 300 px short side and saved as msc/ocr.jpg, the
                // same name that clearTempSelectFile deletes before the next pick.
                Bitmap shrink = CommonUtils.bitmapThumbnailByShort(thumb, 300);
                CommonUtils.saveBitmap2file(shrink, Bitmap.CompressFormat.JPEG, thumbPath);
                data.put("duration", duration);
                data.put("thumb", thumbPath);
                data.put("base64", new String(Base64.encode(CommonUtils.bmpToByteArray(shrink, true))));
                data.put("mime", mime);
            } catch (Exception ex) {
                Logger.error(TAG, "error select photo:" + ex);
                // On any failure the partial fields are dropped, so the page sees only an err key.
                data.clear();
                data.put("err", "错误:" + ex.getMessage());
            } finally {
                // release is always called and its own errors are ignored, so the retriever is
                // freed even after an exception.
                try { media.release(); } catch (Exception e) {}
            }
        }
        if (this.videoHandler != null) {
            videoHandler.complete(data);
            videoHandler = null;
        }
    }

    /**
     * Opens the Uri twice because decoding uses up the first stream and the EXIF orientation needs
     * a fresh one; a non-zero angle such as 90 rotates the bitmap before delivery. A decode error
     * leaves the bitmap null and the receiver still gets called.
     */
    private void callPhotoHandler(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            toDelete.add(uri.getPath());
            try (InputStream inputStream = mContext.getContentResolver().openInputStream(uri);
                 InputStream exifInput = mContext.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                int degree = ImageUtil.readPictureDegree(exifInput);
                Logger.trace(TAG, "degree:" + degree);
                if (degree != 0) {
                    bitmap = ImageUtil.rotaingImageView(degree, bitmap);
                }
            } catch (Exception ex) {
                Logger.trace(TAG, "callPhotoHandler by uri error:" + ex.getMessage());
            }
        }
        callPhotoHandler(bitmap);
    }

    /**
     * Decodes a plain file path, used for crop output; an empty path or a failed read delivers
     * null.
     */
    private void callPhotoHandler(String imagePath) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(imagePath)) {
            toDelete.add(imagePath);
            try (FileInputStream inputStream = new FileInputStream(imagePath)) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception ex) {
                Logger.trace(TAG, "callPhotoHandler by path error:" + ex.getMessage());
            }
        }
        callPhotoHandler(bitmap);
    }

    /**
     * Permission and share results are handled before routing, so those helpers see every result;
     * each media branch then answers its pending handler, with null on cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionDialog.removeGoSetting();
        if (requestCode == REQUEST_PERMISSON_CODE) {
            PermissionDialog.onActivityResult();
        }
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Reads the X5 or system callback fields according to WEBVIEW_X5 and prefers the multi-Uri
        // callback; with neither set, the result is ignored.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (WEBVIEW_X5) {
                if (null == mUploadMessage_x5 && null == mUploadCallbackAboveL_x5) return;
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if (mUploadCallbackAboveL_x5 != null) {
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (mUploadMessage_x5 != null) {
                    mUploadMessage_x5.onReceiveValue(result);
                    mUploadMessage_x5 = null;
                }
            } else {
                if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if (mUploadCallbackAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        } else if (requestCode == CHILDWEBVIEW_RESULTCODE) {
            Logger.trace(TAG, "childViewClose:");
            if (mWebView != null) {
                mWebView.callHandler("childViewClose", new Object[]{});
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            Logger.trace(TAG, "CAMERA_REQUEST_CODE:");
            if (resultCode == RESULT_OK) {
                Uri uri = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(this, "com.talbeto.comic.fileprovider", tempFile);
                    } else {
                        uri = Uri.fromFile(tempFile);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.error(TAG, "activity result CAMERA_REQUEST_CODE error" + ex.getMessage());
                }
                if (uri == null) {
                    callPhotoHandler((Bitmap) null);
                    return;
                }
                // Crops only when the request asked for it; the crop then comes back under
                // CROP_TAKE_PHOTO_REQUEST_CODE.
                if (Boolean.TRUE.equals(this.photoParam.getCrop())) { //需要单击裁剪操作
                    cropPhoto(uri);
                } else {
                    callPhotoHandler(uri);
                }
            } else {
                callPhotoHandler((Bitmap) null);
            }
        } else if (requestCode == DICM_REQUEST_CODE) { //compatible for some phone
            Logger.trace(TAG, "DICM_REQUEST_CODE:");
            if (resultCode == RESULT_OK && data != null) {
                tempFile = new File(this.getExternalFilesDir("msc"), System.currentTimeMillis() + ".png");
                FileUtils.copyStream(data.getData(), tempFile);
                toDelete.add(tempFile.getAbsolutePath());
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(this, "com.talbeto.comic.fileprovider", tempFile);
                } else {
                    uri = Uri.fromFile(tempFile);
                }
                if (Boolean.TRUE.equals(this.photoParam.getCrop())) { //需要单击裁剪操作
                    cropPhoto(uri);
                } else {
                    callPhotoHandler(uri);
                }
            } else {
                callPhotoHandler((Bitmap) null);
            }
        } else if (requestCode == CROP_SELECT_PHOTO_REQUEST_CODE) {
            Logger.trace(TAG, "CROP_SELECT_PHOTO_REQUEST_CODE:");
            if (resultCode == RESULT_OK && tempFile != null) {
                Logger.trace(TAG, "-----------try to read:" + tempFile.getAbsolutePath());
                callPhotoHandler(tempFile.getAbsolutePath());
            } else {
                callPhotoHandler((Bitmap) null);
            }
        } else if (requestCode == CROP_TAKE_PHOTO_REQUEST_CODE) {
            Logger.trace(TAG, "CROP_TAKE_PHOTO_REQUEST_CODE:");
            if (resultCode == RESULT_OK && tempFile != null) {
                Logger.trace(TAG, "-----------try to read:" + tempFile.getAbsolutePath());
                callPhotoHandler(tempFile.getAbsolutePath());
            } else {
                callPhotoHandler((Bitmap) null);
            }
        } else if (requestCode == VIDEO_REQUEST_CODE) {
            Logger.trace(TAG, "VIDEO_REQUEST_CODE:");
            if (resultCode == RESULT_OK) {
                callVideoHandler(data.getData());
            } else {
                callVideoHandler(null);
            }
        }

    }

    //文件选择结果回传给网页，支持多张图片
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CHILDWEBVIEW_RESULTCODE) {
            Logger.trace(TAG, "childViewClose:");
            if (mWebView != null) {
                mWebView.callHandler("childViewClose", new Object[]{});
            }
            return;
        }
        // Leaves when the callback for the active engine is missing, so a repeated result cannot
        // complete the same chooser twice.
        if (requestCode != FILECHOOSER_RESULTCODE || (!WEBVIEW_X5 && mUploadCallbackAboveL == null) || (WEBVIEW_X5 && mUploadCallbackAboveL_x5 == null))
            return;
        Uri[] results = null;
        //Check if response is positive
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        if (WEBVIEW_X5) {
            mUploadCallbackAboveL_x5.onReceiveValue(results);
            mUploadCallbackAboveL_x5 = null;
        } else {
            mUploadCallbackAboveL.onReceiveValue(results);
            mUploadCallbackAboveL = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Marks a video as in progress with VideoAdManager, which adResult ends. When no config can
     * show, or lookup throws, the page is told at once that nothing played; with needAd false it
     * returns before either call.
     */
    protected void doDisplayAd(String pos) {
        if (!this.needAd) {
            return;
        }
        VideoAdManager.shared().beginDisplayVideo();
        try {
            SystemConfigResult sysConfig = AppConfig.getSystemConfig();
            Pos targetPos = sysConfig.getPos(pos);
            if (!targetPos.doAdShow(new Pos.AdShowHandler() {
                @Override
                public boolean show(Pos pos, AdParams adConfig) {
                    // Each attempt is handed to VideoAdManager with this activity as the receiver
                    // of its result.
                    return VideoAdManager.shared().displayVideoAd(BaseActivity.this, pos, adConfig, BaseActivity.this);
                }
            })) {
                Logger.trace(TAG, "not find a video ad for play");
                adResult(targetPos.getName(), false, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, "displayAD:" + e.getStackTrace());
            adResult(pos, false, null);
        }
    }

    /**
     * Builds a new banner for the given config on every call; a failed load retries every 5 s with
     * no limit, and a close by the user hides the banner through bannerControl.
     */
    protected boolean loadBannerAd(Pos pos, AdParams adConfig) {
        if (!this.needAd) {
            return false;
        }
        mBannerView = new ATBannerView(this);
        mBannerView.setPlacementId(adConfig.getCode());
        mBannerView.setVisibility(View.VISIBLE);
        mBannerView.setBannerAdListener(new ATBannerListener() {
            @Override
            public void onBannerLoaded() {
                Logger.trace(TAG, "onBannerLoaded");
            }

            @Override
            public void onBannerFailed(AdError adError) {
                Logger.error(TAG, "onBannerFailed:" + (adError == null ? "" : adError.toString()));
                //5秒后重试加载banner广告
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBannerView.loadAd();
                    }
                }, 5000);
            }

            @Override
            public void onBannerClicked(ATAdInfo entity) {
                Logger.trace(TAG, "onBannerClicked");
                EventApi.triggerEvent(pos, adConfig, Pos.AdAction.Click);
            }

            @Override
            public void onBannerShow(ATAdInfo entity) {
                Logger.trace(TAG, "onBannerShow");
                EventApi.triggerEvent(pos, adConfig, Pos.AdAction.Show);
            }

            @Override
            public void onBannerClose(ATAdInfo entity) {
                Logger.trace(TAG, "onBannerClose");
                handler.postDelayed(new Runnable() {
                    public void run() {
                        bannerControl(false, false);
                    }
                }, 1);
            }

            @Override
            public void onBannerAutoRefreshed(ATAdInfo entity) {
                Logger.trace(TAG, "onBannerAutoRefreshed");
            }

            @Override
            public void onBannerAutoRefreshFail(AdError adError) {
                Logger.error(TAG, "onBannerAutoRefreshFail");
            }
        });
        mBannerView.loadAd();
        return true;
    }

    /**
     * The first show loads the banner from the first config of Pos_Red_Banner; height is width
     * divided by the banner ratio, so 1080 px at 6.4 gives 168 px. The view is removed before
     * being re-added to activity_main, which the subclass layout must provide; hiding keeps
     * mBannerView for reuse.
     */
    protected void bannerControl(boolean show, boolean bottom) {
        if (!needAd) {
            return;
        }
        if (show) {
            if (mBannerView == null) {
                SystemConfigResult sysConfig = AppConfig.getSystemConfig();
                if (sysConfig == null) {
                    Logger.error(TAG, "no sysconfig for banner ad");
                    return;
                }
                Pos textConfig = sysConfig.getPos(CommonConsts.AdPosition.Pos_Red_Banner.getKey());
                if (textConfig == null ||
                        textConfig.getAdconfig() == null ||
                        textConfig.getAdconfig().size() == 0) {
                    return;
                }
                loadBannerAd(textConfig, textConfig.getAdconfig().get(0));
            }
            if (mBannerView != null) {
                //显示banner广告
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int realWidth = dm.widthPixels;
                int realHeight = (int) (realWidth / AppApplication.runtimeConfig.getBannerRation());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(realWidth, realHeight);
                if (bottom) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.bottomMargin = AppApplication.runtimeConfig.getBannerBottomMargin();
                } else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.topMargin = AppApplication.runtimeConfig.getBannerTopMargin();
                }
                if (mBannerView.getParent() != null) {
                    RelativeLayout viewGroup = findViewById(R.id.activity_main);
                    viewGroup.removeView(mBannerView);
                }
                RelativeLayout viewGroup = findViewById(R.id.activity_main);
                viewGroup.addView(mBannerView, lp);
                mBannerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mBannerView != null) {
                mBannerView.setVisibility(View.INVISIBLE);
                RelativeLayout viewGroup = findViewById(R.id.activity_main);
                viewGroup.removeView(mBannerView);
            }
        }
    }

    /**
     * Runs once, since a non-null atNatives returns at once, and uses only the first config of
     * Pos_Red_Info. A failure raises infoAdRetry before the delay is worked out, so retries wait
     * 4000, 6000 and so on up to 22000 ms, and the eleventh failure stops them.
     */
    private void createInfoAd() {
        if (atNatives != null) return;
        SystemConfigResult sysConfig = AppConfig.getSystemConfig();
        if (sysConfig != null) {
            Pos curPos = sysConfig.getPos(CommonConsts.AdPosition.Pos_Red_Info.getKey());
            if (curPos == null ||
                    curPos.getAdconfig() == null ||
                    curPos.getAdconfig().size() == 0) {
                return;
            }
            infoPos = curPos;
            infoAd = curPos.getAdconfig().get(0);
            atNatives = new ATNative(mContext, infoAd.getCode(), new ATNativeNetworkListener() {
                @Override
                public void onNativeAdLoaded() {
                    Logger.trace(TAG, "onNativeAdLoaded");
                    infoAdRetry = 0;
                }

                @Override
                public void onNativeAdLoadFail(AdError adError) {
                    Logger.error(TAG, "onNativeAdLoadFail" + (adError == null ? "" : adError.toString()));
                    if (infoAdRetry++ < 10) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                prepareInfoAd();
                            }
                        }, 2000 + infoAdRetry * 2000);
                    }
                }
            });
            localMap.clear();
            // The style is JSON with w and h in dp, converted to pixels; a bad string or a missing
            // key throws before either is stored, leaving the map empty, and the 375×284 dp
            // default below applies.
            if (!TextUtils.isEmpty(infoAd.getStyle())) {
                try {
                    JSONObject objStyle = JSONObject.parseObject(infoAd.getStyle());
                    if (objStyle != null) {
                        int w = objStyle.getInteger("w");
                        int h = objStyle.getInteger("h");
                        localMap.put("key_width", ScreenUtil.dp2px(mContext, w));
                        localMap.put("key_height", ScreenUtil.dp2px(mContext, h));
                    }
                } catch (Exception ex) {
                }
            }
            if (localMap.size() == 0) {
                localMap.put("key_width", ScreenUtil.dp2px(mContext, 375));
                localMap.put("key_height", ScreenUtil.dp2px(mContext, 284));
            }
            // Both branches put key_height, so the cast always has a value.
            infoAdHeight = (int) localMap.get("key_height");
            // 在调访问网络的接口之前先设置本地信息
            atNatives.setLocalExtra(localMap);
            prepareInfoAd();
            Logger.trace(TAG, "make native ad request");
        }
    }

    /**
     * Does nothing when no ad view is attached; otherwise it detaches the view and drops the ad so
     * showInfoAd starts clean.
     */
    protected void removeInfoAd() {
        if (atNativeAdView != null) {
            RelativeLayout viewGroup = findViewById(R.id.activity_main);
            viewGroup.removeView(atNativeAdView);
            loadedNativeAd = null;
            atNativeAdView = null;
        }
    }

    /**
     * An explicit bottomH in dp wins. Otherwise percentH puts the ad's center at that share of
     * screen height from the top: height 2000, percentH 70 and infoAdHeight 600 give 2000 − 1400 −
     * 300 = 300 px. With neither set the margin is 0.
     */
    private int getBottomMargin(Integer bottomH, Integer percentH) {
        int result = 0;
        if (bottomH != null) {
            result = ScreenUtil.dp2px(mContext, bottomH);
        } else if (percentH != null) {
            int h = ScreenUtil.getScreenHeight(mContext);
            result = h - percentH * h / 100 - infoAdHeight / 2;
        }
        Logger.trace(TAG, "info bottom margin:" + result);
        return result;
    }

    /**
     * Asks for an ad only when none is ready or loading, so repeated calls from retries and
     * impressions do not stack requests.
     */
    protected void prepareInfoAd() {
        if (atNatives != null) {
            ATAdStatusInfo adInfo = atNatives.checkAdStatus();
            if ((adInfo != null && !adInfo.isReady() && !adInfo.isLoading())) {
                atNatives.makeAdRequest();
            }
        }
    }

    /**
     * Polls every 300 ms until an ad is ready, but only while infoAdSwitch is on and the native
     * loader exists; turning the switch off ends the loop.
     */
    protected void checkForShow(final Integer bottomH, final Integer percentH) {
        if (this.infoAdSwitch) {
            if (atNatives != null) {
                ATAdStatusInfo adInfo = atNatives.checkAdStatus();
                if (adInfo != null && adInfo.isReady()) {
                    showInfoAd(bottomH, percentH);
                } else {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            checkForShow(bottomH, percentH);
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * Removes any ad view first, so at most one info ad is attached; with no loaded ad it resets
     * the retry count, asks for one and polls through checkForShow.
     */
    protected void showInfoAd(Integer bottomH, Integer percentH) {
        if (atNatives != null) {
            removeInfoAd();
            atNativeAdView = new ATNativeAdView(mContext);
            loadedNativeAd = atNatives.getNativeAd();
            if (loadedNativeAd != null) {
                loadedNativeAd.setDislikeCallbackListener(new ATNativeDislikeListener() {
                    @Override
                    public void onAdCloseButtonClick(ATNativeAdView view, ATAdInfo adInfo) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                removeInfoAd();
                            }
                        }, 1);
                    }
                });
                loadedNativeAd.setNativeEventListener(new ATNativeEventListener() {
                    @Override
                    public void onAdImpressed(ATNativeAdView view, ATAdInfo entity) {
                        Logger.trace(TAG, "native ad onAdImpressed--------\n" + entity.toString());
                        // The page may have turned the ad off while it was rendering; the
                        // impression then removes the view on the next loop.
                        if (!infoAdSwitch) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    removeInfoAd();
                                }
                            }, 1);
                        }
                        // Requests the next ad right after an impression so one is ready for the
                        // next show.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                prepareInfoAd();
                            }
                        }, 2);
                        String advalue = null;
                        AdInfo adInfo = null;
                        // Price data is sent only for a positive eCPM; otherwise the event goes
                        // out with null advalue and adInfo.
                        if (entity != null && entity.getEcpm() > 0) {
                            JSONObject priceObj = new JSONObject();
                            priceObj.put("cpm", String.valueOf(entity.getEcpm()));
                            advalue = priceObj.toJSONString();
                            adInfo = new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId());
                        }
                        EventApi.triggerEvent(infoPos, infoAd, Pos.AdAction.Show, advalue);
                        TrackingHelper.triggerEvent("event_1");
                        TrackingHelper.triggerSpecialEvent(adInfo);
                    }

                    @Override
                    public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
                        Logger.trace(TAG, "native ad onAdClicked--------\n" + entity.toString());
                        EventApi.triggerEvent(infoPos, infoAd, Pos.AdAction.Click);
                    }

                    @Override
                    public void onAdVideoStart(ATNativeAdView view) {
                        Logger.trace(TAG, "native ad onAdVideoStart--------");
                    }

                    @Override
                    public void onAdVideoEnd(ATNativeAdView view) {
                        Logger.trace(TAG, "native ad onAdVideoEnd--------");
                    }

                    @Override
                    public void onAdVideoProgress(ATNativeAdView view, int i) {
                        Logger.trace(TAG, "native ad onAdVideoProgress--------:" + i);
                    }
                });
                // WRAP_CONTENT is kept only if the map lacks the sizes.
                int width = ViewGroup.LayoutParams.WRAP_CONTENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                try {
                    width = (int) localMap.get("key_width");
                    height = (int) localMap.get("key_height");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                lp.bottomMargin = getBottomMargin(bottomH, percentH);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                RelativeLayout viewGroup = findViewById(R.id.activity_main);
                viewGroup.addView(atNativeAdView, lp);
                // Express ads render into the container before prepare; a render error is ignored
                // and prepare still runs.
                ATNativePrepareExInfo nativePrepareExInfo = null;
                try {
                    nativePrepareExInfo = new ATNativePrepareExInfo();
                    if (loadedNativeAd.isNativeExpress()) {
                        loadedNativeAd.renderAdContainer(atNativeAdView, null); //render展示效果
                    }
                } catch (Exception ex2) {
                }
                atNativeAdView.setVisibility(View.VISIBLE);
                loadedNativeAd.prepare(atNativeAdView, nativePrepareExInfo);
            } else {
                Logger.error(TAG, "---native ad is not prepare ok");
                infoAdRetry = 0;
                prepareInfoAd();
                checkForShow(bottomH, percentH);
            }
        }
    }

    /**
     * Expects JSON like {"enable":true,"bottomH":40} or with percentH; a missing enable fails
     * unboxing, is caught and logged, and leaves the ad state unchanged.
     */
    protected void infoAdControl(Object adConfig) {
        if (!needAd) {
            return;
        }
        try {
            JSONObject obj = JSONObject.parseObject(adConfig.toString());
            boolean enable = obj.getBoolean("enable");
            if (enable) {
                Integer bottomH = obj.getInteger("bottomH");
                Integer percentH = obj.getInteger("percentH");
                this.infoAdSwitch = true;
                showInfoAd(bottomH, percentH);
            } else {
                this.infoAdSwitch = false;
                removeInfoAd();
            }
        } catch (Exception ex) {
            Logger.error(TAG, "infoAdControl error:" + ex.getMessage());
        }
    }

    /**
     * Sets up the info ad, then preloads every rewarded and full-screen video config of the four
     * TopOn and CSJMsdk subtypes in all positions. Each code's saved group is restored before
     * prepareAd; with none saved, startIndex is used, or 0, so startIndex 2 gives pending group 2.
     */
    protected void initAd() {
        if (!needAd) {
            return;
        }
        createInfoAd();
        VideoAdManager.shared().setContext(this);
        SystemConfigResult sysConfig = AppConfig.getSystemConfig();
        if (sysConfig != null && sysConfig.getPosition() != null && sysConfig.getPosition().size() > 0) {
            Collection<Pos> poses = sysConfig.getPosition().values();
            for (Pos onePos : poses) {
                if (onePos.getAdconfig() == null || onePos.getAdconfig().size() == 0) {
                    continue;
                }
                for (AdParams oneConfig : onePos.getAdconfig()) {
                    if (Pos.AdSubType.TopOn_Inspire.getKey().equals(oneConfig.getSub_type()) ||
                            Pos.AdSubType.TopOn_FullVideo.getKey().equals(oneConfig.getSub_type()) ||
                            Pos.AdSubType.CSJMsdk_FullVideo.getKey().equals(oneConfig.getSub_type()) ||
                            Pos.AdSubType.CSJMsdk_Inspire.getKey().equals(oneConfig.getSub_type())) {
                        //加载广告的时候，要先从历史上次保存值中得到是第几组才可以配置下次触发的展示分组
                        String oldGroup = AppConfig.getAdgruop(oneConfig.getCode());
                        if (TextUtils.isEmpty(oldGroup)) {
                            if (oneConfig.getStartIndex() != null)
                                oldGroup = "" + oneConfig.getStartIndex();
                            else
                                oldGroup = "0";
                        }
                        VideoAdManager.shared().setPendingGroup(oneConfig.getCode(), Integer.parseInt(oldGroup));
                        VideoAdManager.shared().prepareAd(oneConfig.getCode(), oneConfig.getSub_type(), onePos, oneConfig, null);
                    }
                }
            }
        }
    }

    @Override
    public void adResult(String pos, boolean display, Object result) {
        //指定渠道在该开关打开时直接按展示成功返回
        if ("90137".equals(CommonUtils.getChannel())) {
            if (RedLimitHelper.redLimitResult != null && RedLimitHelper.redLimitResult.getDictionary() != null) {
                if (RedLimitHelper.redLimitResult.getDictionary()) {
                    display = true;
                }
            }
        }
        JSONObject dataObj = new JSONObject();
        dataObj.put("name", pos);
        dataObj.put("display", display);
        dataObj.put("result", result);
        Logger.trace(TAG, "adresult:"+dataObj.toJSONString());
        if(!display) {//观看广告失败
            try {
                Map<String, String> map = new HashMap<>();
                map.put("pos", pos);
                MobclickAgent.onEvent(mContext, "videoerror", map);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if (mWebView != null) {
            mWebView.callHandler("adresult", new Object[]{dataObj});
        }
        VideoAdManager.shared().endDisplayVideo();
    }

    /**
     * From Android S on, BLUETOOTH_CONNECT replaces BLUETOOTH and BLUETOOTH_ADMIN; the three
     * callbacks go straight to PermissionDialog.
     */
    public void goWithPermission(Runnable doIt, Runnable canGotoSetting, Runnable cantGotoSetting){
        List<String> permList=new ArrayList<>();
        permList.add(Manifest.permission.RECORD_AUDIO);
        permList.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permList.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permList.add(Manifest.permission.BLUETOOTH);
            permList.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        PermissionDialog.goWithPermission(this, doIt, canGotoSetting, cantGotoSetting, permList.toArray(new String[]{}));
    }

    /**
     * Saves as an image only when the type equals the Image key and as a video otherwise; the
     * source file is deleted only after a successful save with delOnFinish set.
     */
    private void doSave2Album(String rpath, Integer canSaveToAlbum, boolean delOnFinish) {
        boolean ret = false;
        try {
            if (canSaveToAlbum.intValue() == ComicEnumType.TaskType.Image.getKey()) {
                ret = SaveUtils.saveImgFileToAlbum(mContext, rpath);
            } else {
                ret = SaveUtils.saveVideoToAlbum(mContext, rpath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(TAG, "save2Album:" + ex.getStackTrace());
        }
        Toast.makeText(mContext, ret ? "保存成功" : "保存失败", Toast.LENGTH_SHORT).show();
        if (delOnFinish && ret) {
            CommonUtils.deleteFile(rpath);
        }
    }

    /**
     * Removes the msc/ocr.jpg and msc/ocr.png left by an earlier pick; errors are ignored, so a
     * missing directory just skips the cleanup.
     */
    private void clearTempSelectFile() {
        try {
            String tmpPicPath = mContext.getExternalFilesDir("msc").getAbsolutePath() + "/ocr.jpg";
            File file = new File(tmpPicPath);
            if (file.exists()) {
                file.delete();
            }
            tmpPicPath = mContext.getExternalFilesDir("msc").getAbsolutePath() + "/ocr.png";
            file = new File(tmpPicPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Replaces any pending video handler; the result comes back under VIDEO_REQUEST_CODE.
     */
    private void doSelectVideo(CompletionHandler<JSONObject> webhandler) {
        this.videoHandler = webhandler;
        clearTempSelectFile();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(intent, VIDEO_REQUEST_CODE);
    }

    /**
     * Stores the receiver and options, marks the request as not from the camera and opens the
     * gallery; the result comes back under DICM_REQUEST_CODE.
     */
    private void doSelectPhoto(PhotoParam param, DbHelper.OpComplete<Bitmap> webhandler) {
        this.photoHandler = webhandler;
        this.photoParam = param;
        this.photoParam.setCamera(false);
        clearTempSelectFile();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, DICM_REQUEST_CODE);
    }

    /**
     * Sets a fresh timestamped file in the app's DCIM directory as tempFile and schedules it for
     * deletion. The camera writes there through a FileProvider Uri with write permission on N and
     * above, or a plain file Uri below; the result comes back under CAMERA_REQUEST_CODE.
     */
    private void doTakePhoto(PhotoParam param, DbHelper.OpComplete<Bitmap> webhandler) {
        this.photoHandler = webhandler;
        this.photoParam = param;
        this.photoParam.setCamera(true);
        clearTempSelectFile();
        File sdDir = this.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File destFile = new File(sdDir, System.currentTimeMillis() + ".png");
        tempFile = destFile;
        toDelete.add(destFile.getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(this, "com.talbeto.comic.fileprovider", destFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        }
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }
}

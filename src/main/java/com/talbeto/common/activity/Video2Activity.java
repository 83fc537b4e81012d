/*
 * Plays one video full screen, taken from the launching intent's data URI, on a SurfaceView with a
 * tap-toggled control bar. An http-prefixed URI is first cached by FakeWebServer and then played
 * from the local file; any other URI goes straight to MediaPlayer. onCreate wires views, surface
 * and player, then prepareAsync leads to onPrepared, which calls play() to start playback. A
 * main-thread Handler drives two timed jobs: a progress refresh loop and auto-hiding of the
 * control bar. An optional thumbnail covers the screen until playback first starts, and doClose
 * releases the player and clears all pending messages.
 */
package com.talbeto.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbeto.comic.R;
import com.talbeto.common.AppApplication;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.RedLimitHelper;
import com.talbeto.common.utils.ScreenUtil;
import com.talbeto.common.utils.StatusBarUtil;
import com.talbeto.common.utils.ThirdPartySDKHelper;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.web.FakeWebServer;

import java.io.File;
import java.util.HashMap;

/**
 * Implements every player, surface, view and seek-bar callback itself, so initPlayer,
 * initSurfaceView and initEvent all register this one instance and the callbacks share its fields.
 */
public class Video2Activity extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        View.OnClickListener,
        View.OnTouchListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Message codes handled by mHandler: UPDATE_TIME refreshes position text and seek bar,
     * HIDE_CONTROL slides the control bar away.
     */
    public static final int UPDATE_TIME = 1;
    public static final int HIDE_CONTROL = 2;
    private final static String TAG = "Video2Activity";
    protected Context mContext;
    protected boolean isDarkStatusBar = false;
    private ImageView playOrPauseIv, closeBtn;
    private TextView startTime, endTime;
    private SeekBar mSeekBar;
    private RelativeLayout rootViewRl;
    private LinearLayout controlLl;
    private MediaPlayer mPlayer;
    private Uri path;
    /**
     * Starts false, so the first tap on the root only reveals the control bar; a tap while it
     * counts as shown toggles playback instead.
     */
    private boolean isShow = false;
    private SurfaceView videoSuf;

    /**
     * Set only by onVideoSizeChanged; if the orientation changes before that, 1x1 makes
     * adjustVideoSize fit the surface as a square of the shorter screen side.
     */
    private int videoWidth = 1, videoHeight = 1;
    private ImageView thumbImage = null;
    /**
     * Null until the thumbnail bitmap arrives; adjustThumbSize returns early while they are null,
     * and both are set together in the load callback.
     */
    private Integer thumbImageWidth = null, thumbImageHeight = null;

    /**
     * Set in onPrepared; until then play() returns at once, so taps during loading do nothing.
     */
    private boolean prepared = false;
    public static final String EXTRA_THUMB = "thumb";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView because requestWindowFeature must be
        // called before any content is added to the window.
        initWindows();
        super.onCreate(savedInstanceState);
        Logger.trace(TAG, "oncreate");
        mContext = this;
        setContentView(R.layout.activity_video2);
        ThirdPartySDKHelper.initNoPrivacy(AppApplication.getInstance());
        // Runs the tracking check on every launch, but the fuller SDK init only when
        // isFirstEnterApp reports false for the current version name.
        TrackingHelper.checkSdkInit(this, RedLimitHelper.redLimitResult, AppConfig.getVideoCount());
        if (!AppConfig.isFirstEnterApp(CommonUtils.getSoftwareVersionName(this)))
            ThirdPartySDKHelper.init(AppApplication.getInstance());
        // On API 28 and above, lays the window out into the display cutout area with a translucent
        // status bar.
        fitAndroidP();
        StatusBarUtil.transparencyBar(this);
        changeStatusBarColor(false);
        initViews();
        initData();
        initSurfaceView();
        initPlayer();
        initEvent();
        initThumb();
    }

    private void initWindows() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (AppApplication.runtimeConfig.getFullScreen())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void changeStatusBarColor(boolean isDark) {
        StatusBarUtil.setLightStatusBar(this, isDark);
        isDarkStatusBar = isDark;
    }

    private void fitAndroidP() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

    private void initThumb() {
        // Without the EXTRA_THUMB extra, no thumbnail is loaded and the view stays as the layout
        // defines it.
        final String thumbUrl = getIntent().getStringExtra(EXTRA_THUMB);
        if (!TextUtils.isEmpty(thumbUrl)) {
            CommonUtils.loadBitmapFromUrl(thumbUrl, bitmap -> {
                if (bitmap != null) {
                    thumbImage.setImageBitmap(bitmap);
                    thumbImageWidth = bitmap.getWidth();
                    thumbImageHeight = bitmap.getHeight();
                    adjustThumbSize();
                    // firstFrameShowed guards against the bitmap arriving after playback began,
                    // which would otherwise cover the running video.
                    if (!firstFrameShowed)
                        thumbImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void initData() {
        path = getIntent().getData();
    }

    private void initEvent() {
        playOrPauseIv.setOnClickListener(this);
        rootViewRl.setOnClickListener(this);
        rootViewRl.setOnTouchListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        closeBtn.setOnClickListener(this);
    }

    /**
     * Created during activity construction with no Looper argument, so it binds to the main
     * thread's looper and handleMessage runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TIME:
                    updateTime();
                    // Reschedules itself every 500 ms. The loop stops only when UPDATE_TIME is
                    // removed, which happens on pause, in hideControl and on close.
                    mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 500);
                    break;
                case HIDE_CONTROL:
                    hideControl();
                    break;
            }
        }
    };

    private void initSurfaceView() {
        videoSuf = findViewById(R.id.surfaceView);
        videoSuf.setZOrderOnTop(false);
        videoSuf.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // surfaceCreated hands the holder to the player; without this callback the video would
        // have no display to draw on.
        videoSuf.getHolder().addCallback(this);
    }

    private void initPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        try {
            if (path != null) {
                String pathStr = path.toString();
                Logger.trace(TAG, "path:" + pathStr);
                // Matches both http and https. On a false cache result, or once doClose has nulled
                // mPlayer, no data source is set and onPrepared never runs, so the loading spinner
                // keeps turning.
                if (pathStr.startsWith("http")) {
                    FakeWebServer.makeCache(pathStr, 3600 * 1000L, res -> {
                        Logger.trace(TAG, "got cache result:" + res);
                        if (!res || mPlayer == null)
                            return;
                        final String cachePath = FakeWebServer.getCacheDest(pathStr);
                        Logger.trace(TAG, "using local cache for video:" + pathStr);
                        // setDataSource and prepareAsync are posted through a new Handler on the
                        // thread that runs the cache callback rather than called inline.
                        new Handler().post(() -> {
                            try {
                                mPlayer.setDataSource(Video2Activity.this, Uri.fromFile(new File(cachePath)), new HashMap<>());
                                mPlayer.prepareAsync();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    });
                } else {
                    // Local and content URIs are prepared directly; a null path prepares nothing.
                    mPlayer.setDataSource(this, path, new HashMap<>());
                    mPlayer.prepareAsync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        playOrPauseIv = findViewById(R.id.playOrPause);
        startTime = findViewById(R.id.tv_start_time);
        endTime = findViewById(R.id.tv_end_time);
        mSeekBar = findViewById(R.id.tv_progess);
        rootViewRl = findViewById(R.id.root_rl);
        controlLl = findViewById(R.id.control_ll);
        thumbImage = findViewById(R.id.thumb);
        closeBtn = findViewById(R.id.close);
        // The spinner reuses the play/pause icon view and stays until onPrepared calls
        // hideLoading.
        showLoading();
    }

    private void showLoading() {
        playOrPauseIv.clearAnimation();
        // Pivots at half the view's own width and height so the icon spins in place: one turn per
        // 2000 ms, repeated without end.
        RotateAnimation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);// 设置重复次数
        animation.setFillAfter(true);
        playOrPauseIv.setVisibility(View.VISIBLE);
        playOrPauseIv.setImageResource(R.drawable.loading);
        playOrPauseIv.startAnimation(animation);
    }

    private void hideLoading() {
        playOrPauseIv.clearAnimation();
        // Leaves the view visible with the play icon; play(), called right after in onPrepared,
        // then hides it once playback starts.
        playOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // surfaceChanged and surfaceDestroyed below are left empty, so the display is bound only
        // here.
        mPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.trace(TAG, "onPrepared");
        startTime.setText(formatTime(mp.getCurrentPosition()));
        endTime.setText(formatTime(mp.getDuration()));
        // The seek bar's max is the duration in milliseconds, so its progress is in milliseconds
        // too and onProgressChanged can pass it straight to seekTo.
        mSeekBar.setMax(mp.getDuration());
        mSeekBar.setProgress(mp.getCurrentPosition());
        hideLoading();
        // Must be set before play(), which otherwise returns early; since the player is not yet
        // playing, play() starts it.
        prepared = true;
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.trace(TAG, "onCompletion");
        if (mPlayer != null) {
            // Loops the video: after seekTo(0), onSeekComplete also calls start and resets the
            // control auto-hide.
            mPlayer.seekTo(0);
            mPlayer.start();// 完成后重新播放
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer go on to call onCompletion after an error.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Toggles between paused and playing. Pausing stops the progress loop and auto-hide, drops
     * keep-screen-on and shows the play icon. Starting hides the thumbnail for good, keeps the
     * screen on, starts the progress loop after 500 ms and hides the controls after 2000 ms.
     */
    private void play() {
        if (mPlayer == null || !prepared)
            return;

        Logger.trace(TAG, "playing status now:" + mPlayer.isPlaying());
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mHandler.removeMessages(UPDATE_TIME);
            mHandler.removeMessages(HIDE_CONTROL);
            playOrPauseIv.setVisibility(View.VISIBLE);
            playOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
        } else {
            // Never reset, so once playback has started a late thumbnail load will not show the
            // thumbnail again.
            firstFrameShowed = true;
            if (thumbImage != null) {
                thumbImage.setVisibility(View.INVISIBLE);
            }
            mPlayer.start();
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
            mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 500);
            mHandler.sendEmptyMessageDelayed(HIDE_CONTROL, 2000);
            playOrPauseIv.setVisibility(View.INVISIBLE);
            playOrPauseIv.setImageResource(android.R.drawable.ic_media_pause);
        }
    }


    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.trace(TAG, "onSeekComplete");
        if (mPlayer == null)
            return;

        mHandler.removeMessages(HIDE_CONTROL);
        mHandler.sendEmptyMessageDelayed(HIDE_CONTROL, 2000);
        mPlayer.start();
        playOrPauseIv.setVisibility(View.INVISIBLE);
        playOrPauseIv.setImageResource(android.R.drawable.ic_media_pause);
    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        adjustVideoSize();
    }

    /**
     * Volatile because the thumbnail load callback reads it and play() writes it.
     */
    public volatile boolean firstFrameShowed = false;


    /**
     * Fits the bitmap inside the screen keeping its aspect ratio, comparing cross products so no
     * floating-point division is needed. Example: a 1280x720 image on a 1080x1920 screen gives
     * 1920*1280 = 2,457,600, not less than 1080*720 = 777,600, so the width is 1080 and the height
     * is 1080*720/1280 = 607.
     */
    private void adjustThumbSize() {
        if (thumbImage == null || thumbImageWidth == null)
            return;

        int screenWidth = ScreenUtil.getScreenWidth(mContext);
        int screenHeight = ScreenUtil.getScreenHeight(mContext);
        int layoutWidth, layoutHeight;
        if (screenHeight * thumbImageWidth < screenWidth * thumbImageHeight) {
            layoutHeight = screenHeight;
            layoutWidth = screenHeight * thumbImageWidth / thumbImageHeight;
        } else {
            layoutWidth = screenWidth;
            layoutHeight = screenWidth * thumbImageHeight / thumbImageWidth;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                layoutWidth,
                layoutHeight
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        thumbImage.setLayoutParams(layoutParams);
    }

    private void adjustVideoSize() {
        // A 0x0 size (no video track, or not known yet) leaves the layout as it is.
        if (videoWidth == 0 || videoHeight == 0)
            return;
        int screenWidth = ScreenUtil.getScreenWidth(mContext);
        int screenHeight = ScreenUtil.getScreenHeight(mContext);
        int layoutWidth, layoutHeight;
        // Same fit-inside rule as the thumbnail. Example: a 1080x2400 video on a 1080x1920 screen
        // gives 1920*1080 = 2,073,600 < 1080*2400 = 2,592,000, so the height is 1920 and the width
        // is 1920*1080/2400 = 864, centred with side bars.
        if (screenHeight * videoWidth < screenWidth * videoHeight) {
            layoutHeight = screenHeight;
            layoutWidth = screenHeight * videoWidth / videoHeight;
        } else {
            layoutWidth = screenWidth;
            layoutHeight = screenWidth * videoHeight / videoWidth;
        }
        Logger.trace(TAG, String.format("width:%s  height:%s", videoWidth, videoHeight));
        Logger.trace(TAG, String.format("Screenwidth:%s  ScreenHeight:%s", screenWidth, screenHeight));
        Logger.trace(TAG, String.format("layoutWidth:%s  layoutHeight:%s", layoutWidth, layoutHeight));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                layoutWidth,
                layoutHeight
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoSuf.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                // finish() later triggers onDestroy, whose second doClose finds mPlayer null and
                // skips the release.
                doClose();
                finish();
                break;
            case R.id.playOrPause:
                Logger.trace(TAG, "click:playOrPause");
                play();
                break;
            case R.id.root_rl:
                Logger.trace(TAG, "click:root_rl");
                // The control bar is the only target here; whether this tap also toggles playback
                // depends on isShow.
                showControl();
                break;
        }
    }

    /**
     * 更新播放时间
     */
    private void updateTime() {
        if (mPlayer == null)
            return;

        // Called from the UPDATE_TIME loop; setProgress here is not from the user, so
        // onProgressChanged does not seek back.
        startTime.setText(formatTime(mPlayer.getCurrentPosition()));
        mSeekBar.setProgress(mPlayer.getCurrentPosition());
    }

    /**
     * 隐藏控制栏
     */
    private void hideControl() {
        isShow = false;
        mHandler.removeMessages(UPDATE_TIME);
        // Slides the bar down by its own height over 300 ms; it stays laid out, only translated
        // off its position.
        controlLl.animate().setDuration(300).translationY(controlLl.getHeight());
    }

    /**
     * 显示控制栏
     */
    private void showControl() {
        // Tapping while the bar is shown toggles playback first, and the timers below are then
        // re-sent, so the bar still hides 2500 ms later even when paused.
        if (isShow)
            play();

        isShow = true;
        mHandler.removeMessages(HIDE_CONTROL);
        // Restarts the progress loop that hideControl stopped.
        mHandler.sendEmptyMessage(UPDATE_TIME);
        mHandler.sendEmptyMessageDelayed(HIDE_CONTROL, 2500);
        controlLl.animate().setDuration(300).translationY(0);
    }


    /**
     * 快进
     */
    private void forward() {
        // 获取当前正在播放的时间
        if (mPlayer != null) {
            // Seeks 10,000 ms past the current position; onSeekComplete then resumes playback.
            int currentPosition = mPlayer.getCurrentPosition();
            int step = 10 * 1000;
            mPlayer.seekTo(currentPosition + step);
        }
    }


    /**
     * 快退
     */
    public void backward() {
        if (mPlayer != null) {
            // 获取当前正在播放的时间
            int currentPosition = mPlayer.getCurrentPosition();
            // Clamps at zero: from 25,000 ms it seeks to 15,000 ms, and from 7,000 ms to 0.
            currentPosition = currentPosition > 10 * 1000 ? (currentPosition - 10 * 1000) : 0;
            mPlayer.seekTo(currentPosition);
        }
    }

    //================进度条监听事件==========================

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The fromUser check keeps the progress updates from updateTime from turning into seeks.
        // Each drag step issues its own seekTo, in milliseconds.
        if (mPlayer != null && fromUser) {
            mPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger.trace(TAG, "onStartTrackingTouch");
        // Cancels auto-hide while the user drags; onStopTrackingTouch re-arms it for 2500 ms after
        // release.
        mHandler.removeMessages(HIDE_CONTROL);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.trace(TAG, "onStopTrackingTouch");
        mHandler.removeMessages(HIDE_CONTROL);
        mHandler.sendEmptyMessageDelayed(HIDE_CONTROL, 2500);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.root_rl:
                int[] location = new int[2];
                mSeekBar.getLocationOnScreen(location);
                // Builds the seek bar's bounds in screen coordinates and tests them against the
                // touch point. A hit returns false so the seek bar's own handling is not consumed
                // by the root.
                Rect rect = new Rect(location[0], location[1], location[0]
                        + mSeekBar.getWidth(), location[1] + mSeekBar.getHeight());
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                if (rect.contains(x, y)) {// 如果手点到SeekBar
                    return false;
                }
        }
        // For every other touch, the result of Activity.onTouchEvent decides whether the root's
        // click listener still gets the event.
        return super.onTouchEvent(motionEvent);
    }


    // 页面的生命周期管理
    @Override
    protected void onResume() {
        super.onResume();
        Logger.trace(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.trace(TAG, "onPause");
        // Pauses through the play() toggle only when actually playing; onResume does not restart
        // playback, so the user resumes by tapping.
        if (mPlayer != null && mPlayer.isPlaying())
            play();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.trace(TAG, "onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.trace(TAG, "当前屏幕为横屏");
        } else {
            Logger.trace(TAG, "当前屏幕为竖屏");
        }
        // Both sizes are recomputed from ScreenUtil's current screen width and height, since the
        // fit depends on which side is longer.
        adjustVideoSize();
        adjustThumbSize();
    }

    /**
     * 格式化时间
     */
    private static String formatTime(long t) {
        // Adding 500 rounds milliseconds to the nearest second. Example: 3,725,600 ms becomes 3726
        // s, giving h = 1, m = 2, s = 6 and "01:02:06"; 65,400 ms becomes 65 s and "01:05".
        t = (t + 500) / 1000;
        long h = t / 3600;
        long m = (t - 3600 * h) / 60;
        long s = t % 60;
        if (h > 0) {
            return String.format("%02d:%02d:%02d", h, m, s);
        } else {
            return String.format("%02d:%02d", m, s);
        }
    }

    /**
     * Nulling mPlayer after release makes later callbacks and a second call from onDestroy return
     * early. Both UPDATE_TIME and HIDE_CONTROL are removed here.
     */
    public void doClose() {
        // Errors from stop or release are caught and only printed, so closing continues to
        // finish() even when the player is in an unusable state.
        try {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Calls doClose after super.onDestroy, so a close-button exit and a system teardown end in
        // the same released state.
        super.onDestroy();
        doClose();
    }
}

/*
 * Plays three clips in turn on a rounded SurfaceView that it inflates and places inside a given
 * parent layout. The constructor builds the URI list, hooks up the surface callback and creates
 * one MediaPlayer whose listeners are this object. swipeNext loads the next clip and prepares it
 * asynchronously, onPrepared starts it, and onCompletion calls swipeNext again, so playback loops
 * through the list. The player is released only when the hosting Activity is finishing.
 */
package com.talbeto.common.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

import com.talbeto.comic.R;
import com.talbeto.common.utils.Logger;

import java.util.HashMap;

public class GroupVideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, SurfaceHolder.Callback {
    private static final String TAG = GroupVideoPlayer.class.getSimpleName();
    private View view;
    private SurfaceView videoSuf;
    private MediaPlayer mPlayer;
    private Context context;
    /**
     * Clip URIs, chosen in turn by index modulo the array length.
     */
    private Uri[] paths = new Uri[3];
    private int index = 0;
    private ViewGroup root;

    public GroupVideoPlayer(Context c, ViewGroup root) {
        context = c;
        this.root = root;
        view = ViewGroup.inflate(c, R.layout.video_group_player, null);
        // Entry i-1 repeats i three times in its file name, so entry 0 ends in 111.mp4 and entry 2
        // ends in 333.mp4.
        for (int i = 1; i <= paths.length; ++i) {
            paths[i - 1] = Uri.parse(String.format("https://media.example/%s%s%s.mp4", i, i, i));
        }
        initSurfaceView();
        initPlayer();
    }

    private void initSurfaceView() {
        videoSuf = view.findViewById(R.id.surfaceView);
        videoSuf.setZOrderOnTop(false);
        videoSuf.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        videoSuf.getHolder().addCallback(this);
        videoSuf.setClipToOutline(true);
        videoSuf.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // The outline starts at the view's origin and spans its visible width and height,
                // with 20 px corners.
                Rect selfRect = new Rect(0, 0, rect.right - rect.left, rect.bottom - rect.top);
                outline.setRoundRect(selfRect, 20);
            }
        });
    }

    private void initPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnPreparedListener(this);
    }

    public void show() {
        // Leaves 100 px on each side: on a 1080 px wide screen the view is 880 px wide and 700 px
        // tall, and sits 100 px below the top.
        int width = context.getResources().getDisplayMetrics().widthPixels - 200;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, 700);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.topMargin = 100;
        params.leftMargin = 100;
        // addView rejects a child that already has a parent, so a repeated show() detaches the
        // view first.
        if (view.getParent() != null) {
            root.removeView(view);
        }
        root.addView(view, params);
        view.setVisibility(View.VISIBLE);
    }

    public void swipeNext() {
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        try {
            // reset puts the player back in the idle state, which setDataSource needs after an
            // earlier clip.
            mPlayer.reset();
            mPlayer.setDataSource(context, paths[this.index % paths.length], new HashMap<String, String>());
            mPlayer.prepareAsync();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Advances even when loading failed, so the next call moves on: indexes 0, 1, 2 and 3 load
        // entries 0, 1, 2 and 0.
        ++this.index;
    }

    public void hide() {
        // show() starts the next clip again through swipeNext.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.swipeNext();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.trace(TAG, "onPrepared:");
        mp.start();
    }

    /**
     * Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion, which
     * moves on to the next clip.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.trace(TAG, "surfaceCreated");
        mPlayer.setDisplay(holder);
        holder.setFixedSize(100, 1000);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The screen is closing: nothing shows this player again.
        if (((Activity) context).isFinishing()) {
            mPlayer.release();
        }
    }
}

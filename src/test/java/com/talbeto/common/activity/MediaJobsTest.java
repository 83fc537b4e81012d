/*
 * Drives each media feature the page can ask for through the bridge and checks what comes back.
 * Each test launches the main web activity and calls a bridge method with a named callback. It
 * then acts as the camera, gallery, crop or chooser app by taking the activity started for result
 * and delivering a result. Last, it waits for the JavaScript the page receives and reads its data.
 * Playback goes through ShadowMediaPlayer, which gives every player a 10 s duration and a 5 s
 * preparation, so tests idle 5000 ms before expecting playback.
 */
package com.talbeto.common.activity;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.comic.R;
import com.talbeto.common.AppHarness;
import com.talbeto.common.manager.TaskManager;
import com.talbeto.common.web.FakeWebServer;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends AppHarness {
    BaseActivity web;
    List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void up() {
        // Singletons outlive a single test in the same process. The TaskManager instance is
        // dropped and FileProvider's static cache of path roots is cleared, so content URIs handed
        // out now resolve against this test's directories.
        TaskManager.instance = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // MediaInfo(10000, 5000) gives every data source a 10,000 ms duration and a 5,000 ms
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 5000));
        // Records each player the app creates, so a test can take the newest one.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        web = launch();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits until the activity has started another one for a result and removes it from the queue,
     * so the next call sees the following request.
     */
    ShadowActivity.IntentForResult host() {
        waitFor(() -> shadowOf(web).peekNextStartedActivityForResult() != null);
        return shadowOf(web).getNextStartedActivityForResult();
    }

    void answer(ShadowActivity.IntentForResult r, int code, Intent data) {
        shadowOf(web).receiveResult(r.intent, code, data);
    }

    /**
     * Waits for a call of the named callback in the URL-decoded script and cuts out the quoted
     * JSON passed to it. It returns that JSON's data object, which is null when the reply carries
     * no data.
     */
    JSONObject page(String cb) {
        waitFor(() -> lastJs(web).startsWith("try{" + cb + "("));
        String s = lastJs(web);
        return JSON.parseObject(s.substring(s.indexOf("(\"") + 2, s.indexOf("\"))"))).getJSONObject("data");
    }

    /**
     * A blank bitmap compressed the same way gives the same bytes every time, so a test can
     * compare the app's output byte for byte with img of the expected size.
     */
    static byte[] img(int w, int h, Bitmap.CompressFormat f) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(f, 80, o);
        return o.toByteArray();
    }

    /**
     * Writes into the external msc folder, the same folder the app puts its results in.
     */
    File file(String name, byte[] b) throws IOException {
        File f = new File(web.getExternalFilesDir("msc"), name);
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * Writes into a URI the app handed to another app, as that app would.
     */
    void put(Uri u, byte[] b) throws IOException {
        try (OutputStream o = web.getContentResolver().openOutputStream(u)) {
            o.write(b);
        }
    }

    static Bitmap bmp(JSONObject d) {
        byte[] b = Base64.decode(d.getString("base64"));
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    void grant(boolean on) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (on) app.grantPermissions(Manifest.permission.CAMERA);
        else app.denyPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void takePhotoAsksCameraRotatesAndCompresses() throws Exception {
        // Denied first, so the call has to request the permission.
        grant(false);
        call(web, "takePhoto", JSON.parse("{compressSize:10,compressQuality:80,format:'jpg'}"), "cb");
        waitFor(() -> shadowOf(web).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest req = shadowOf(web).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, req.requestedPermissions[0]);
        grant(true);
        // 0 is PERMISSION_GRANTED, and grant(true) just before makes the shadow agree with that
        // answer.
        web.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        ShadowActivity.IntentForResult cam = host();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        File raw = file("raw.jpg", img(40, 20, Bitmap.CompressFormat.JPEG));
        ExifInterface exif = new ExifInterface(raw.getPath());
        // Orientation 6 is ORIENTATION_ROTATE_90, so the 40×20 photo turns to 20×40. compressSize
        // 10 then brings it to 10×20, which the last assertion compares with a freshly made 10×20
        // JPEG.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        put(cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Files.readAllBytes(raw.toPath()));
        answer(cam, RESULT_OK, null);
        JSONObject d = page("cb");
        assertTrue(d.getString("path").endsWith("msc/ocr.jpg"));
        byte[] b = Base64.decode(d.getString("base64"));
        // The base64 sent to the page must equal the file saved at the returned path.
        assertArrayEquals(b, Files.readAllBytes(new File(d.getString("path")).toPath()));
        assertArrayEquals(img(10, 20, Bitmap.CompressFormat.JPEG), b);
    }

    @Test
    public void takePhotoRefusedOrCancelled() {
        grant(false);
        call(web, "takePhoto", null, "no");
        waitFor(() -> shadowOf(web).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest req = shadowOf(web).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED. The app then shows a dialog, and cancelling it must answer the
        // callback with no data.
        web.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{-1});
        ShadowDialog.getLatestDialog().cancel();
        assertNull(page("no"));
        grant(true);
        call(web, "takePhoto", null, "cancel");
        // With the permission already held, no request appears and the camera opens at once. A
        // cancelled capture answers with an empty data object, not null.
        answer(host(), RESULT_CANCELED, null);
        assertEquals(0, page("cancel").size());
    }

    @Test
    public void selectPhotoCopiesAndCrops() throws Exception {
        byte[] src = img(30, 30, Bitmap.CompressFormat.PNG);
        // No format is given, so the png default applies and the result file is ocr.png.
        call(web, "selectPhoto", JSON.parse("{crop:true,cropSize:8}"), "cb");
        ShadowActivity.IntentForResult pick = host();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        answer(pick, RESULT_OK, new Intent().setData(Uri.fromFile(file("g.png", src))));
        ShadowActivity.IntentForResult crop = host();
        // The crop request must carry cropSize as outputX and take a copy of the picked image as
        // its input.
        assertEquals(8, crop.intent.getIntExtra("outputX", 0));
        try (InputStream in = web.getContentResolver().openInputStream(crop.intent.getData())) {
            assertArrayEquals(src, in.readAllBytes());
        }
        put(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), img(8, 8, Bitmap.CompressFormat.PNG));
        answer(crop, RESULT_OK, null);
        JSONObject d = page("cb");
        assertTrue(d.getString("path").endsWith("msc/ocr.png"));
        assertEquals(8, bmp(d).getWidth());
    }

    @Test
    public void ocrSendsImageAndGivesResult() throws Exception {
        grant(true);
        call(web, "ocr", JSON.parse("{camera:true}"), "cb");
        ShadowActivity.IntentForResult cam = host();
        put(cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), img(40, 20, Bitmap.CompressFormat.PNG));
        answer(cam, RESULT_OK, null);
        JSONObject d = page("cb");
        // The backend records the uploaded file, which must be the same bytes as the image saved
        // locally. The page's result must report the uploaded byte count.
        byte[] sent = server.requests("comicapp/img_rec").get(0).file;
        assertArrayEquals(Files.readAllBytes(new File(d.getString("path")).toPath()), sent);
        assertTrue(d.getString("path").endsWith("msc/ocr.png"));
        assertEquals("image " + sent.length + " bytes", d.getString("result"));
        // A PNG carries no EXIF rotation, so the size stays 40×20.
        assertEquals(40, (int) d.getInteger("width"));
        assertEquals(20, (int) d.getInteger("height"));
        // With the endpoint failing, the gallery path (camera false) must answer null and leave
        // the activity open.
        server.failCodes.put("comicapp/img_rec", 500);
        call(web, "ocr", JSON.parse("{camera:false}"), "fail");
        answer(host(), RESULT_OK, new Intent().setData(Uri.fromFile(file("g.png", img(5, 5, Bitmap.CompressFormat.PNG)))));
        assertNull(page("fail"));
        assertFalse(web.isFinishing());
    }

    @Test
    public void selectVideoGivesDurationThumbAndMime() {
        Uri v = Uri.parse("content://media/external/video/media/7");
        DataSource ds = DataSource.toDataSource(web, v);
        // The 2600 ms duration must reach the page as 3 seconds, and the 600×400 frame as a
        // thumbnail 300 pixels high. The chosen URI must also be kept in TaskManager.
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "2600");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addFrame(ds, 1, Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        call(web, "selectVideo", null, "cb");
        answer(host(), RESULT_OK, new Intent().setData(v));
        JSONObject d = page("cb");
        assertEquals(3, (int) d.getInteger("duration"));
        assertEquals("video/mp4", d.getString("mime"));
        assertTrue(new File(d.getString("thumb")).isFile());
        assertEquals(300, bmp(d).getHeight());
        assertEquals(v, TaskManager.getInstance().getSelectedVideo());
        call(web, "selectVideo", null, "bad");
        // A URI with no registered metadata must give an err text with the error prefix.
        answer(host(), RESULT_OK, new Intent().setData(Uri.parse("content://media/x/8")));
        assertTrue(page("bad").getString("err").startsWith("错误"));
    }

    @Test
    public void save2AlbumSavesImageOrVideo() throws Exception {
        File a = file("a.png", img(4, 4, Bitmap.CompressFormat.PNG)), b = file("b.mp4", new byte[]{1, 2});
        ShadowContentResolver cr = shadowOf(web.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow resolver numbers inserted rows from 1, so the image insert gets .../1 and its
        // bytes land in saved.
        cr.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        byte[] src = Files.readAllBytes(a.toPath());
        // del removes the source after saving. The video call has no del, so b.mp4 stays.
        call(web, "save2Album", JSON.parse("{path:'" + a + "',type:1,del:true}"), null);
        call(web, "save2Album", JSON.parse("{path:'" + b + "',type:2}"), null);
        // Runs the posted work, including the toast.
        idle(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cr.getInsertStatements().get(0).getUri());
        assertEquals("video/mp4", cr.getInsertStatements().get(1).getContentValues().get("mime_type"));
        assertArrayEquals(src, saved.toByteArray());
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The first save deleted a, so this save must fail and show the other toast.
        call(web, "save2Album", JSON.parse("{path:'" + a + "',type:1}"), null);
        idle(0);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserGivesPickedUris() {
        Uri a = Uri.parse("content://g/1"), b = Uri.parse("content://g/2");
        Uri[][] got = new Uri[1][];
        WebView wv = webView(web);
        // A single pick comes back in data and a double pick in clip data. Both must reach the
        // chooser callback as an array, in order.
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, u -> got[0] = u, null);
        answer(host(), RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, got[0]);
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, u -> got[0] = u, null);
        Intent two = new Intent();
        two.setClipData(ClipData.newRawUri("", a));
        two.getClipData().addItem(new ClipData.Item(b));
        answer(host(), RESULT_OK, two);
        assertArrayEquals(new Uri[]{a, b}, got[0]);
        // The same chooser in a NewWebViewActivity opened with x5 off must pass null when the pick
        // is cancelled.
        call(web, "newUrl", JSON.parse("{url:'" + server.url() + "/web/',x5:false}"), null);
        web = start(NewWebViewActivity.class, host().intent).get();
        WebView nx = web.findViewById(R.id.webview);
        shadowOf(nx).getWebChromeClient().onShowFileChooser(nx, u -> got[0] = u, null);
        answer(host(), RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void playVideoLocalFileWithThumbAndControls() throws Exception {
        File f = file("a.mp4", new byte[]{1}), t = file("t.png", img(30, 20, Bitmap.CompressFormat.PNG));
        call(web, "playVideo", JSON.parse("{url:'" + Uri.fromFile(f) + "',thumb:'" + t + "'}"), null);
        Video2Activity v = start(Video2Activity.class, shadowOf(web).getNextStartedActivity()).get();
        MediaPlayer p = players.get(players.size() - 1);
        // A file URL must be played straight from that file.
        assertEquals(DataSource.toDataSource(v, Uri.fromFile(f), new HashMap<>()), shadowOf(p).getDataSource());
        View thumb = v.findViewById(R.id.thumb), root = v.findViewById(R.id.root_rl), bar = v.findViewById(R.id.control_ll);
        // The thumbnail shows while the player prepares and is hidden once the 5 s preparation
        // ends.
        waitFor(() -> thumb.getVisibility() == View.VISIBLE);
        idle(5000);
        assertTrue(p.isPlaying());
        assertNotEquals(View.VISIBLE, thumb.getVisibility());
        // The first tap leaves playback running, the second pauses and shows the play button, and
        // the third resumes.
        root.performClick();
        assertTrue(p.isPlaying());
        root.performClick();
        assertFalse(p.isPlaying());
        assertEquals(View.VISIBLE, v.findViewById(R.id.playOrPause).getVisibility());
        root.performClick();
        assertTrue(p.isPlaying());
        // After 3 s idle the control bar slides down out of view. A tap keeps playback going and
        // brings the bar back within 400 ms.
        idle(3000);
        assertTrue(bar.getTranslationY() > 0);
        root.performClick();
        assertTrue(p.isPlaying());
        idle(400);
        assertEquals(0, bar.getTranslationY(), 0);
        // A user move of the progress bar to 6000 ms must seek the player there, within 100 ms.
        v.onProgressChanged(v.findViewById(R.id.tv_progess), 6000, true);
        idle(0);
        assertEquals(6000, p.getCurrentPosition(), 100);
        // A zero video size must not break the activity.
        v.onVideoSizeChanged(p, 0, 0);
        // Closing must release the player and finish the activity. It must also drop pending
        // UPDATE_TIME messages, so no update runs after the close.
        v.findViewById(R.id.close).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertTrue(v.isFinishing());
        assertFalse(((android.os.Handler) ReflectionHelpers.getField(v, "mHandler")).hasMessages(Video2Activity.UPDATE_TIME));
    }

    @Test
    public void playVideoFromHttpPlaysTheCache() throws Exception {
        // The backend serves these three bytes, so the played file can be compared exactly.
        server.files.put("v.mp4", new byte[]{7, 8, 9});
        String url = server.url() + "/files/v.mp4";
        call(web, "playVideo", JSON.parse("{url:'" + url + "'}"), null);
        ActivityController<Video2Activity> c = start(Video2Activity.class, shadowOf(web).getNextStartedActivity());
        Video2Activity v = c.get();
        MediaPlayer p = players.get(players.size() - 1);
        Configuration land = new Configuration(v.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A rotation while the download runs must not stop the player from getting its source.
        c.configurationChange(land);
        File cache = new File(FakeWebServer.getCacheDest(url));
        // The source is set only after the download finishes, and it is the cache file
        // FakeWebServer keys on the URL.
        waitFor(() -> shadowOf(p).getDataSource() != null);
        assertEquals(DataSource.toDataSource(v, Uri.fromFile(cache), new HashMap<>()), shadowOf(p).getDataSource());
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(cache.toPath()));
        idle(5000);
        assertTrue(p.isPlaying());
    }

    @Test
    public void groupVideoPlaysThreeClipsInTurn() {
        // groupVideo true must show the surface view and start the first clip.
        call(web, "groupVideo", true, null);
        idle(0);
        View sv = ((View) web.findViewById(R.id.activity_main)).findViewById(R.id.surfaceView);
        assertEquals(View.VISIBLE, sv.getVisibility());
        MediaPlayer p = players.get(players.size() - 1);
        // Each 10 s clip is checked, prepared for 5 s and played to its end, and then the next one
        // starts. After the third clip the first comes back, so the clips loop.
        for (int i : new int[]{1, 2, 3, 1}) {
            assertEquals(DataSource.toDataSource(web, Uri.parse("https://media.example/" + i + i + i + ".mp4"), new HashMap<>()),
                    shadowOf(p).getDataSource());
            idle(5000);
            assertTrue(p.isPlaying());
            idle(10000);
        }
        idle(5000);
        // false must hide the surface view and stop playback.
        call(web, "groupVideo", false, null);
        idle(0);
        assertFalse(sv.isShown());
        assertFalse(p.isPlaying());
    }
}

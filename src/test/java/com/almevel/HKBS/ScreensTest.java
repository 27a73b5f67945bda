/*
 * Drives Elips, and the screens it stacks, through ElipsPort the way the engine would. It checks
 * the calls recorded in Engine.calls together with what Android sees: activities started and
 * finished, orientation and full-screen flags, the options menu, the back key, lifecycle
 * callbacks, video playback, image storage from gallery and camera, and screen capture to BMP.
 * setUp starts a fresh Elips through StartedApp, which clears Engine.calls, so each assertion sees
 * only the calls made in its own test. Screens after the first are separate
 * ElipsScreenViewActivity instances that pushScreen starts by hand from the requested intent,
 * because Robolectric does not launch started activities itself.
 */
package com.almevel.HKBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.misatec.ElipsLayout;
import com.misatec.ElipsPort;
import com.misatec.ElipsScreenStackManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    private ActivityController<Elips> controller;
    private Elips elips;
    private ElipsPort port;
    /**
     * Controller of the activity in front; it starts as the Elips controller and moves to each
     * pushed screen, so the one underneath can be paused before the next comes up.
     */
    private ActivityController<? extends Activity> top;

    @Before
    public void setUp() throws Exception {
        controller = StartedApp.start();
        elips = controller.get();
        port = ElipsPort.getInstance();
        top = controller;
    }

    private ActivityController<ElipsScreenViewActivity> pushScreen(int index) {
        // Going to a screen makes the front activity request an ElipsScreenViewActivity, so the
        // intent is read from ElipsScreenStackManager.currentActivity; the second createWidget
        // argument differs per screen, e.g. 302 for screen 2.
        port.screenStackGoToScreen((ElipsLayout) port.createWidget(index, 300 + index), index);
        Intent intent = shadowOf(ElipsScreenStackManager.currentActivity).getNextStartedActivity();
        // The front activity is paused before the new one is set up, in the order a device uses,
        // so its onPause runs before the next screen is created.
        top.pause();
        ActivityController<ElipsScreenViewActivity> screen = Robolectric.buildActivity(ElipsScreenViewActivity.class, intent).setup();
        // Runs posted main-looper work so that the engine calls triggered by the new screen are
        // recorded before the caller asserts.
        StartedApp.idle();
        top = screen;
        return screen;
    }

    @Test
    public void screenStackGoesToScreensAndBack() {
        // Creates the stack and puts screen 0 on the Elips activity itself; only the later screens
        // start new activities.
        port.createScreenStack(0, 1);
        port.screenStackGoToScreen((ElipsLayout) port.createWidget(0, 300), 0);
        assertTrue(Engine.calls.contains("screenStackAdd(0)"));
        ActivityController<ElipsScreenViewActivity> second = pushScreen(1);
        assertTrue(Engine.calls.contains("screenStackAdd(1)"));
        assertTrue(Engine.calls.contains("screenStackEnterScreenView(1)"));
        // The size arguments depend on layout, so only the prefix is matched.
        assertTrue(Engine.received("screenStackSetSize(1, "));
        assertEquals(second.get(), ElipsScreenStackManager.currentActivity);
        ActivityController<ElipsScreenViewActivity> third = pushScreen(2);

        // Rotation and full-screen settings must reach every activity in the stack, not only the
        // front one: 1 must request landscape and 0 must leave FLAG_FULLSCREEN clear, as the loop
        // checks.
        port.setRotation(1);
        port.setFullScreen(0);
        for (Activity screen : new Activity[] { elips, second.get(), third.get() }) {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
            assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Going back to screen 0 must finish each screen above it. Robolectric does not run the
        // lifecycle, so each screen is torn down by hand in device order: the top is destroyed,
        // the next one resumes and is found finishing as well, and then Elips resumes.
        port.screenStackGoBackToScreen(0);
        assertTrue(third.get().isFinishing());
        third.pause().stop().destroy();
        second.resume();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        controller.resume();
        // Returning to Elips must not look to the engine like the app going into the background.
        assertFalse(Engine.received("applicationDeactivateCallback"));
        assertTrue(Engine.calls.contains("screenStackExitScreenView(2)"));
        assertTrue(Engine.calls.contains("screenStackRemove(2)"));
        assertTrue(Engine.calls.contains("screenStackRemove(1)"));
        assertTrue(Engine.calls.contains("screenStackEnterScreenView(0)"));
        assertEquals(elips, ElipsScreenStackManager.currentActivity);
        // Only Elips remains in the manager's list once both screens are destroyed.
        assertEquals(1, ElipsScreenStackManager.activityList.size());
        assertFalse(elips.isFinishing());
    }

    @Test
    public void menuKeyOpensTheEngineMenuAndReportsTheChoice() {
        // Two titles, each with a null second value, make up the engine's menu.
        Engine.setMenu(new String[] { "Today", "Settings" }, new String[] { null, null });
        View window = elips.getWindow().getDecorView();
        // A full down and up pair of KEYCODE_MENU (82). The exact call list shows that the engine
        // receives both key events and is asked for its menu between them.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        StartedApp.idle();
        assertEquals("[dispatchKeyEvent(82, 0, 0), applicationGetMenu(), dispatchKeyEvent(82, 1, 0)]", Engine.calls.toString());
        // The menu opens in a window of its own, so the most recently added window is searched for
        // the Settings entry.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(elips.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ArrayList<View> settings = new ArrayList<View>();
        windows.get(windows.size() - 1).findViewsWithText(settings, "Settings", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, settings.size());
        settings.get(0).performClick();
        // Clicking the second entry reports index 1 to the engine.
        assertTrue(Engine.calls.contains("applicationCallMenuItem(1)"));
    }

    @Test
    public void backLeavesAndTheNextStartCreatesANewEngine() {
        // Back acts on release: the activity must still be running after the down event and
        // finishing after the up event, which the engine also receives as dispatchKeyEvent(4, 1,
        // 0).
        elips.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(elips.isFinishing());
        elips.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Engine.calls.contains("dispatchKeyEvent(4, 1, 0)"));
        assertTrue(elips.isFinishing());
        // Destroying the activity must destroy the engine as well.
        controller.pause().stop().destroy();
        assertTrue(Engine.calls.contains("destroy()"));

        // Cleared so the checks below see only the calls from the second start.
        Engine.calls.clear();
        // A new Elips must initialise and create an engine again rather than reuse the destroyed
        // one.
        View window = Robolectric.buildActivity(Elips.class).setup().get().getWindow().getDecorView();
        StartedApp.idle();
        assertTrue(Engine.received("init("));
        assertTrue(Engine.calls.contains("create()"));
        // Drawing the decor view into an offscreen bitmap must ask the engine to draw; only the
        // prefix is matched because the later arguments vary.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(Engine.received("doNeedDisplay(0, "));
    }

    @Test
    public void pauseResumeAndLowMemoryReachTheEngine() {
        // Pause and resume must map to the deactivate and activate callbacks, and low memory to
        // memoryFull, and none of them may destroy the engine.
        controller.pause();
        assertTrue(Engine.calls.contains("applicationDeactivateCallback()"));
        controller.resume();
        assertTrue(Engine.calls.contains("applicationActivateCallback()"));
        elips.onLowMemory();
        assertTrue(Engine.calls.contains("memoryFull()"));
        assertFalse(Engine.received("destroy"));
    }

    @Test
    public void videoPlaysAndItsEndReachesTheEngine() {
        // The video plays in an ElipsVideoViewActivity that is started for a result; the test
        // starts it from the recorded intent.
        port.playVideo("file:///sdcard/movie.mp4");
        Intent intent = shadowOf(elips).getNextStartedActivityForResult().intent;
        ActivityController<ElipsVideoViewActivity> video = Robolectric.buildActivity(ElipsVideoViewActivity.class, intent).setup();
        VideoView view = video.get().findViewById(R.id.VideoView);
        assertEquals("file:///sdcard/movie.mp4", shadowOf(view).getVideoPath());
        // Completion is simulated with a null player. The activity must then finish, and its
        // result, passed back to Elips, must raise playVideoEndCallback.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(video.get().isFinishing());
        shadowOf(elips).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(Engine.calls.contains("playVideoEndCallback()"));
    }

    /** The device's media provider, as far as the camera intent's file needs it: a scan gives a content URI. */
    public static class MediaScanner extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers any call with the same content URI under EXTRA_STREAM, whatever the method name;
         * every other operation returns null or 0.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryImageIsStoredAndCancelledCameraAborts() throws Exception {
        // Registered under MediaStore.AUTHORITY so that media-store calls reach MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked image is three bytes long, so a stored length of 3 shows the whole stream was
        // copied.
        shadowOf(elips.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        port.storeImageFromGallery("photos/day.jpg");
        Intent gallery = shadowOf(elips).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(elips).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // A relative name is stored under workingDir/AppStorage.
        File stored = new File(ElipsPort.workingDir + "/AppStorage/photos/day.jpg");
        assertEquals(3, stored.length());
        assertTrue(Engine.calls.contains("storeImageDoneCallback()"));

        port.storeImageFromCamera("shot.jpg");
        Intent camera = shadowOf(elips).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled camera must report the abort and leave no file behind.
        shadowOf(elips).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(Engine.calls.contains("storeImageAbortedCallback()"));
        assertFalse(new File(ElipsPort.workingDir + "/AppStorage/shot.jpg").exists());

        // The camera result is read from the file elipstmp in external storage; writing two bytes
        // there first lets a successful capture be checked by the stored length of 2.
        FileOutputStream photo = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "elipstmp"));
        photo.write(new byte[] { 9, 8 });
        photo.close();
        port.storeImageFromCamera("shot.jpg");
        shadowOf(elips).receiveResult(shadowOf(elips).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(2, new File(ElipsPort.workingDir + "/AppStorage/shot.jpg").length());
    }

    @Test
    public void screenCaptureWritesA24BitBmpOfTheArea() throws Exception {
        // Captures a 3 by 2 area at (10, 20) into workingDir/captures/screen.bmp.
        port.getScreenCapture("captures/screen.bmp", 10, 20, 3, 2);
        byte[] file = Files.readAllBytes(new File(ElipsPort.workingDir + "/captures/screen.bmp").toPath());
        // BMP header fields are little-endian: the signature is at 0, the file size at 2, the
        // width and height at 18 and 22, and the bits per pixel at 28.
        ByteBuffer bmp = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('B', bmp.get(0));
        assertEquals('M', bmp.get(1));
        assertEquals(file.length, bmp.getInt(2));
        assertEquals(3, bmp.getInt(18));
        assertEquals(2, bmp.getInt(22));
        assertEquals(24, bmp.getShort(28));
        // A 24-bit row of 3 pixels is 9 bytes, padded to a multiple of 4, which makes 12; two rows
        // after the 54-byte header give 78 bytes.
        assertEquals(54 + 2 * 12, file.length);
        // Pixel data starts at offset 54 in blue, green, red order, so the low byte of the colour
        // comes first; the captured area shows the surface drawn in colourOf(0).
        int colour = Engine.colourOf(0);
        assertEquals((byte) colour, bmp.get(54));
        assertEquals((byte) (colour >> 8), bmp.get(55));
        assertEquals((byte) (colour >> 16), bmp.get(56));
    }
}

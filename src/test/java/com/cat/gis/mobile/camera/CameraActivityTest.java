/*
 * Robolectric tests drive the camera capture screen that a plug-in request opens. They check that
 * button labels follow the request's language, that the live preview comes back after pause and
 * resume, and that capture then use or retake works. They also check that saved state stays small,
 * and that a busy camera or an unwritable output shows an error dialog. Before each test, setUp
 * grants permissions, runs the plug-in action and fixes the picture size, and tests then start
 * screens from the intent that action produced. The preview only reaches the started camera once
 * showPreview has replayed the surface callbacks.
 */
package com.cat.gis.mobile.camera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cat.gis.mobile.catused.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * Rebuilt before every test; tests reuse the intent it records in started to start further
     * screens or change extras.
     */
    private CameraExample.App app;

    /** The plug-in asks for the capture screen, and the camera gives 40x20 pictures. */
    @Before
    public void setUp() throws Exception {
        app = new CameraExample.App();
        // Permissions are granted before the action runs.
        app.grant(CAMERA, WRITE_EXTERNAL_STORAGE);
        app.execute("takePicture", 1, 0, "en");
        pictureSize(40, 20);
    }

    /**
     * Opening and then releasing the camera leaves it free for the screen; a camera still held
     * elsewhere makes the screen report it as busy, as the busy-camera test shows.
     */
    private static void pictureSize(int width, int height) {
        Camera camera = Camera.open();
        camera.getParameters().setPictureSize(width, height);
        camera.release();
    }

    private static String label(Activity screen, int id) {
        return ((Button) screen.findViewById(id)).getText().toString();
    }

    private static void assertLabels(Activity screen, String capture, String cancel) {
        assertEquals(capture, label(screen, R.id.button_capture));
        assertEquals(cancel, label(screen, R.id.button_cancel));
    }

    /**
     * Returns the same screen so calls can be chained, as in shownPicture(capture(...)).
     */
    private static CameraActivity capture(CameraActivity screen) {
        screen.findViewById(R.id.button_capture).performClick();
        // Runs whatever the click posted to the main looper, so the captured picture and new
        // labels are in place before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Bitmap shownPicture(Activity screen) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.camera_image_view)).getDrawable()).getBitmap();
    }

    private static PluginCameraPreview preview(Activity screen) {
        // The preview view is the first child of the camera_preview frame, and pausing empties
        // that frame, so call this only while the screen is resumed.
        return (PluginCameraPreview) ((FrameLayout) screen.findViewById(R.id.camera_preview)).getChildAt(0);
    }

    /** Runs the preview's surface callbacks as Android does when its surface is ready. */
    private static PluginCameraPreview showPreview(Activity screen) {
        PluginCameraPreview preview = preview(screen);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // As on a device, surfaceCreated reaches every registered callback before surfaceChanged
        // is sent with format 0 and a 640x480 size.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 640, 480);
        return preview;
    }

    @Test
    public void labelsFollowTheLanguageExtra() {
        // The first screen is paused so that it releases the camera before the second screen opens
        // it.
        assertLabels(app.startCameraActivity().pause().get(), "Capture", "Cancel");
        // This overrides the "en" passed to execute, so the next screen shows the Spanish labels.
        app.started.intent.putExtra("LANGUAGE", "es");
        assertLabels(app.startCameraActivity().get(), "Capturar", "Cancelar");
    }

    @Test
    public void previewShowsTheCameraUprightForTheDisplayAndComesBackAfterPauseAndResume() {
        // The rotation is set before the screen starts, so the screen sees ROTATION_90 when it
        // sets up the camera.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ActivityController<CameraActivity> controller = app.startCameraActivity();
        Camera first = ShadowCameraDevice.holder();
        PluginCameraPreview preview = showPreview(controller.get());
        assertTrue(shadowOf(first).isPreviewing());
        assertEquals(0, shadowOf(first).getDisplayOrientation());
        assertEquals(Surface.ROTATION_90, preview.rotation);

        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        // Pausing drops the preview view as well as the camera, so resume must build new ones.
        assertEquals(0, ((FrameLayout) controller.get().findViewById(R.id.camera_preview)).getChildCount());
        controller.resume();
        Camera second = ShadowCameraDevice.holder();
        assertNotSame(first, second);
        assertNotSame(preview, showPreview(controller.get()));
        assertTrue(shadowOf(second).isPreviewing());

        // Turned by 0 degrees for ROTATION_90
        assertEquals(40, shownPicture(capture(controller.get())).getWidth());
    }

    @Test
    public void captureShowsThePictureUprightAndUseSavesIt() {
        CameraActivity screen = capture(app.startCameraActivity().get());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_image_view).getVisibility());
        assertEquals(View.INVISIBLE, preview(screen).getVisibility());
        // The 40x20 camera picture is shown 20 wide and 40 tall, turned a quarter turn for the
        // default display rotation.
        assertEquals(20, shownPicture(screen).getWidth());
        assertEquals(40, shownPicture(screen).getHeight());
        // Taking the picture leaves the camera's preview stopped while the picture is under
        // review.
        assertFalse(shadowOf(ShadowCameraDevice.holder()).isPreviewing());
        assertLabels(screen, "Use", "Retake");

        // The capture button now reads Use, so this second click saves the picture.
        screen.findViewById(R.id.button_capture).performClick();
        // The file is written to the EXTRA_OUTPUT Uri in the intent the plug-in started with.
        File saved = new File(((Uri) app.started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(20, picture.getWidth());
        assertEquals(40, picture.getHeight());
        Intent scan = shadowOf(screen.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void retakeReturnsToTheLivePreview() {
        CameraActivity screen = capture(app.startCameraActivity().get());
        // After capture the cancel button reads Retake, so this click returns to the live preview
        // instead of finishing.
        screen.findViewById(R.id.button_cancel).performClick();
        assertLabels(screen, "Capture", "Cancel");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.camera_image_view).getVisibility());
        assertEquals(View.VISIBLE, showPreview(screen).getVisibility());
        assertTrue(shadowOf(ShadowCameraDevice.holder()).isPreviewing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void cancelWhileCapturingFinishesCancelled() {
        // Nothing was captured yet, so cancel ends the screen.
        CameraActivity screen = app.startCameraActivity().get();
        screen.findViewById(R.id.button_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void recreationAndPauseKeepThePictureUnderReview() {
        // A larger size is set before the screen starts, so the captured picture is 1280x960.
        pictureSize(1280, 960);
        ActivityController<CameraActivity> controller = app.startCameraActivity();
        capture(controller.get());
        // The saved state goes through a binder transaction, which a real picture's megabytes
        // would overflow: it stays small whatever the picture (this one is some 20 KB as JPEG)
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() < 10000);
        CameraActivity recreated = controller.recreate().get();
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.camera_image_view).getVisibility());
        // The 1280x960 picture is turned, so the recreated screen shows it 960 wide.
        assertEquals(960, shownPicture(recreated).getWidth());
        assertLabels(recreated, "Use", "Retake");

        // Pause and resume keep the review state, and the preview stays hidden instead of
        // restarting.
        controller.pause().resume();
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.camera_image_view).getVisibility());
        assertEquals(View.INVISIBLE, preview(recreated).getVisibility());
        assertLabels(recreated, "Use", "Retake");
    }

    @Test
    public void busyCameraShowsAnErrorWhoseOkFinishesCancelled() {
        ActivityController<CameraActivity> controller = app.startCameraActivity();
        // Pausing frees the camera, so the open below can take it and make the resume find it
        // busy.
        controller.pause();
        Camera other = Camera.open();
        controller.resume();
        showPreview(controller.get());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(controller.get().isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's OK handler may post work, so the looper is run before checking that the
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());

        // Busy from the start: the screen finishes cancelled at once
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, app.started.intent).create().get();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The second handle opened above is let go.
        other.release();
    }

    @Test
    public void unwritableOutputShowsTheSavingErrorAndKeepsThePictureUnderReview() {
        // A missing folder, then a full storage
        for (String path : new String[] {"/no/such/folder/picture.jpg", "/dev/full"}) {
            app.started.intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
            CameraActivity screen = capture(app.startCameraActivity().get());
            screen.findViewById(R.id.button_capture).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String message = shadowOf(dialog).getMessage().toString();
            // The message is passed as the assertion text, so a failure shows what the dialog
            // said.
            assertTrue(message, message.startsWith("Saving Picture File - "));
            assertTrue(dialog.isShowing());
            assertFalse(screen.isFinishing());
            assertLabels(screen, "Use", "Retake");
            // Clearing the dialogs stops the next round's getLatestAlertDialog from returning this
            // one. The camera shadow is reset as well, because this screen is never paused and so
            // is still open.
            ShadowAlertDialog.reset();
            ShadowCameraDevice.reset();
        }
    }
}

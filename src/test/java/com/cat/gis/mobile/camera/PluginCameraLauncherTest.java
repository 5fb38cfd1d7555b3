/*
 * Checks how PluginCameraLauncher answers execute and later activity and permission results,
 * driving it through CameraExample.App, which records each PluginResult sent to the callback and
 * the next activity started for a result. Tests cover the camera source starting CameraActivity
 * with a file path, library sources opening a chooser for each media type, permission requests and
 * a denial, cancelled and unfinished results, and an action it does not handle.
 */
package com.cat.gis.mobile.camera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginCameraLauncherTest {

    /**
     * Both permissions granted up front, so execute starts the source without a permission
     * request.
     */
    private static CameraExample.App grantedApp() {
        CameraExample.App app = new CameraExample.App();
        app.grant(CAMERA, WRITE_EXTERNAL_STORAGE);
        return app;
    }

    @Test
    public void cameraSourceStartsCameraActivityAndReturnsThePicturePath() throws Exception {
        CameraExample.App app = grantedApp();
        assertTrue(app.execute("takePicture", 1, 0, "es"));

        // NO_RESULT with keepCallback holds the JavaScript callback open for the picture result
        // that comes later.
        PluginResult open = app.sent.get(0);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), open.getStatus());
        assertTrue(open.getKeepCallback());
        Intent intent = app.started.intent;
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, app.started.requestCode);
        assertEquals("es", intent.getStringExtra("LANGUAGE"));
        String path = ((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // The file name is cat_pic_, today's date as yyyyMMdd and six further digits, under a
        // Pictures folder.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(path, path.matches(".*/Pictures/cat_pic_" + today + "\\d{6}\\.jpg"));

        // A null result intent is enough: the plug-in sends back the EXTRA_OUTPUT path it chose,
        // not data from the result.
        app.cordova.onActivityResult(app.started.requestCode, Activity.RESULT_OK, null);
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
        assertEquals(path, app.lastMessage());
    }

    @Test
    public void librarySourcesOpenTheChooserForTheMediaType() throws Exception {
        // Each row is source type, media type, expected MIME type, chooser title and request code.
        Object[][] cases = {
                {0, 0, "image/*", "Get Picture", 17},
                {2, 1, "video/*", "Get Video", 49},
                {0, 2, "*/*", "Get All", 17},
        };
        for (Object[] c : cases) {
            CameraExample.App app = grantedApp();
            app.execute("takePicture", (int) c[0], (int) c[1], "en");

            Intent chooser = app.started.intent;
            Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
            assertEquals(c[2], content.getType());
            assertEquals(c[3], chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            assertEquals(c[4], app.started.requestCode);

            // For the library sources the message is the result intent's data URI as a string.
            app.cordova.onActivityResult(app.started.requestCode, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            assertEquals("content://media/external/images/media/7", app.lastMessage());
        }
    }

    @Test
    public void missingPermissionsAreRequestedAndTheSourceStartsWhenAllAreGranted() throws Exception {
        CameraExample.App app = new CameraExample.App();
        // With nothing granted, the activity App records is the system permission request.
        app.execute("takePicture", 1, 0, "en");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, app.started.intent.getAction());
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE},
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
        // Granting both in that order starts CameraActivity.
        app.answerPermissions(PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(CameraActivity.class.getName(), app.started.intent.getComponent().getClassName());

        // Each pair is the permission granted, then the one denied; only the missing one is
        // requested, whichever it is.
        String[][] grantedThenAsked = {{CAMERA, WRITE_EXTERNAL_STORAGE}, {WRITE_EXTERNAL_STORAGE, CAMERA}};
        for (String[] permissions : grantedThenAsked) {
            app = new CameraExample.App();
            app.grant(permissions[0]);
            shadowOf(app.activity.getApplication()).denyPermissions(permissions[1]);
            app.execute("takePicture", 1, 0, "en");
            assertArrayEquals(new String[]{permissions[1]},
                    shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
        }
    }

    @Test
    public void oneDeniedPermissionSendsError20() throws Exception {
        CameraExample.App app = new CameraExample.App();
        app.execute("takePicture", 1, 0, "en");
        // One denial out of two is enough: no activity starts and the error message is 20.
        app.answerPermissions(PERMISSION_GRANTED, PERMISSION_DENIED);

        assertNull(app.started);
        PluginResult last = app.last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), last.getStatus());
        assertEquals("20", last.getMessage());
    }

    @Test
    public void cancelledAndOtherResultsFail() throws Exception {
        CameraExample.App app = grantedApp();
        app.execute("takePicture", 1, 0, "en");
        // The same App and request code 1 are used again for the second execute.
        app.cordova.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("Camera cancelled.", app.lastMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());

        app.execute("takePicture", 1, 0, "en");
        // A code that is neither OK nor cancelled gives "Did not complete!".
        app.cordova.onActivityResult(1, Activity.RESULT_FIRST_USER, null);
        assertEquals("Did not complete!", app.lastMessage());
    }

    @Test
    public void otherActionsAreNotHandled() throws Exception {
        CameraExample.App app = grantedApp();
        // An unknown action returns false, sends no result and starts no activity.
        assertFalse(app.execute("getPicture", 1, 0, "en"));
        assertTrue(app.sent.isEmpty());
        assertNull(app.started);
    }
}

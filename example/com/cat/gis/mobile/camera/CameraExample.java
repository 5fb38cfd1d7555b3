package com.cat.gis.mobile.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.cat.gis.mobile.catused.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does a Cordova app's part for the plug-in, with Robolectric standing in for Android
 * and ShadowCameraDevice for the camera. Run it with: mvn test -Dtest=CameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    /** A Cordova app: its activity in Cordova's interface, the plug-in and a JavaScript callback. */
    public static class App {
        public final Activity activity = Robolectric.setupActivity(Activity.class);
        public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        public final PluginCameraLauncher plugin = new PluginCameraLauncher();
        // What the plug-in sent to JavaScript, in order
        public final List<PluginResult> sent = new ArrayList<>();
        public final CallbackContext callback = new CallbackContext("Camera1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                sent.add(result);
            }
        };
        public ShadowActivity.IntentForResult started;

        public App() {
            ShadowCameraDevice.reset();
            plugin.privateInitialize("Camera", cordova, null, new CordovaPreferences());
        }

        /** Calls the plug-in as a Cordova app does: source type at 2, media type at 6, language at 12. */
        public boolean execute(String action, int srcType, int mediaType, String language) throws JSONException {
            JSONArray args = new JSONArray(Arrays.asList(50, 0, srcType, 0, 0, 0, mediaType, false, false, false, -1, true, language));
            boolean handled = plugin.execute(action, args, callback);
            started = shadowOf(activity).getNextStartedActivityForResult();
            return handled;
        }

        public void grant(String... permissions) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }

        /** Answers the plug-in's permission request with one result for each permission it asked for. */
        public void answerPermissions(int... results) throws JSONException {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
            started = shadowOf(activity).getNextStartedActivityForResult();
        }

        /** Android starts the capture screen that the plug-in asked for. */
        public ActivityController<CameraActivity> startCameraActivity() {
            return Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        }

        /** Hands a finished activity's result back to the plug-in, as the app's activity does. */
        public void returnResult(Activity finished) {
            cordova.onActivityResult(started.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }

        public PluginResult last() {
            return sent.get(sent.size() - 1);
        }

        public String lastMessage() {
            return last().getStrMessage();
        }
    }

    @Test
    public void run() throws Exception {
        App app = new App();
        app.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.execute("takePicture", 1, 0, "en");

        CameraActivity screen = app.startCameraActivity().get();
        screen.findViewById(R.id.button_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the camera focuses and takes the picture
        screen.findViewById(R.id.button_capture).performClick();
        app.returnResult(screen);

        String path = app.lastMessage();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        System.out.println("The plug-in returned: " + path);
        System.out.println("Saved picture: " + new File(path).length() + " bytes, " + size.outWidth + "x" + size.outHeight + " pixels");
    }
}

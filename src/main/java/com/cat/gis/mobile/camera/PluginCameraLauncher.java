package com.cat.gis.mobile.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.CameraLauncher;
import org.json.JSONArray;
import org.json.JSONException;

public class PluginCameraLauncher extends CameraLauncher {

    public String callbackId;

    private int destType;        // Obtain the type of return value

    private int mediaType;       // What type of media can be selected

    private int srcType;

    private Uri imageUri;

    private File photo;

    private String language;


    // Source types, media types and request code
    private static final int CAMERA = 1;

    /**
     * VIDEO and CAMERA share the value 1 but are compared against different fields (mediaType and
     * srcType).
     */
    private static final int VIDEO = 1;

    private static final int PICTURE = 0;

    private static final int SAVEDPHOTOALBUM = 2;

    private static final int PHOTOLIBRARY = 0;

    private static final int ALLMEDIA = 2;

    // Permissions
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    private static final String PERMISSION_WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // Gallery chooser
    private static final String GET_PICTURE = "Get Picture";
    private static final String GET_VIDEO = "Get Video";
    private static final String GET_All = "Get All";


    /**
     * destType is set only here, so it is always 0 in this class.
     */
    public PluginCameraLauncher() {

        //Initialize variables
        this.destType = 0;
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;

        if (action.equals("takePicture")) {
            language = "en";
            mediaType = PICTURE;
            // Argument positions follow the Cordova camera call: 2 is the source type, 6 the media
            // type, 12 the language passed on to CameraActivity.
            this.srcType = args.getInt(2);
            mediaType = args.getInt(6);
            language = args.getString(12);

            boolean takePicturePermission = PermissionHelper.hasPermission(this, PERMISSION_CAMERA);
            boolean saveAlbumPermission = PermissionHelper.hasPermission(this, PERMISSION_WRITE);

            if (takePicturePermission && saveAlbumPermission) {
                return startCamera();
            } else if (!takePicturePermission && !saveAlbumPermission) {
                // CAMERA doubles as the permission request code; onRequestPermissionResult does
                // not check it.
                PermissionHelper.requestPermissions(this, CAMERA, new String[]{PERMISSION_CAMERA, PERMISSION_WRITE});
            } else if (!takePicturePermission) {
                PermissionHelper.requestPermission(this, CAMERA, PERMISSION_CAMERA);
            } else {
                PermissionHelper.requestPermission(this, CAMERA, PERMISSION_WRITE);
            }

            // NO_RESULT with keepCallback holds the JavaScript callback open until the permission
            // or activity result arrives.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
            return true;
        }
        return false;
    }

    public boolean startCamera() {

        // A source type other than CAMERA, PHOTOLIBRARY or SAVEDPHOTOALBUM starts nothing and only
        // sends NO_RESULT.
        if (srcType == CAMERA) {
            takePicture();
        } else if ((srcType == PHOTOLIBRARY) || (srcType == SAVEDPHOTOALBUM)) {
            getImage(this.srcType, this.destType);
        }

        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);
        return true;
    }


    /**
     * Calls intent to take picture using CameraActivity
     */
    public void takePicture() {
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), CameraActivity.class);
        // The file and its Uri are kept in fields because onActivityResult returns imageUri's
        // path, not data from the result intent.
        photo = createCaptureFile();
        imageUri = Uri.fromFile(photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("LANGUAGE", language);
        this.cordova.startActivityForResult(this, intent, CAMERA);
    }

    /**
     * Create a chooser intent to select a file of the current media type from the device.
     *
     * @param srcType The source to get the image from, used in the request code.
     * @param destType The destination type, used in the request code.
     */
    public void getImage(int srcType, int destType) {
        Intent intent = new Intent();
        String title = GET_PICTURE;

        // An unknown media type leaves the intent without a MIME type while still using the
        // picture title.
        if (this.mediaType == PICTURE) {
            intent.setType("image/*");
            title = GET_PICTURE;
        } else if (this.mediaType == VIDEO) {
            intent.setType("video/*");
            title = GET_VIDEO;
        } else if (this.mediaType == ALLMEDIA) {
            intent.setType("*/*");
            title = GET_All;
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // See if cordova is available
        if (this.cordova != null) {
            // With destType always 0 the request code is (srcType + 1) * 16 + 1: PHOTOLIBRARY
            // gives 17, SAVEDPHOTOALBUM gives 49. Both differ from CAMERA (1), which
            // onActivityResult relies on.
            this.cordova.startActivityForResult(this,
                    Intent.createChooser(intent, title), (srcType + 1) * 16
                            + destType + 1);
        }
    }

    // Create a file to insert the photo when capturing
    private File createCaptureFile() {
        // Create a unique file name
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The name has one-second resolution, so two captures within the same second get the same
        // file name.
        String date = dateFormat.format(new Date());
        // Declare the path where will be saved the file
        String photoFile = "/cat_pic_" + date + ".jpg";
        String filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + photoFile;
        return new File(filename);

    }

    /**
     * This method retrieves uri file with its path
     *
     * @param requestCode The code to define the type/source of the image
     * @param resultCode  The result code
     * @param intent      The values return from the intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK) {
            // A camera result returns the file path chosen in takePicture; a chooser result
            // returns the picked content Uri as a string.
            if (requestCode == CAMERA) {
                callbackContext.success(imageUri.getPath());
            } else {
                callbackContext.success(intent.getData().toString());
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            this.failPicture("Camera cancelled.");
        } else {
            this.failPicture("Did not complete!");
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        PluginResult result;
        //check for permission denied while asking it
        for (int r : grantResults) {
            // One denied permission fails the whole request with PERMISSION_DENIED_ERROR; the
            // camera starts only when all were granted.
            if (r == PackageManager.PERMISSION_DENIED) {
                result = new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR);
                this.callbackContext.sendPluginResult(result);
                return;
            }
        }

        startCamera();
    }
}

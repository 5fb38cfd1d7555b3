/*
 * Runs a full-screen camera capture: it shows a live preview, takes a JPEG after autofocus, shows
 * the rotated picture for review, and then either writes it to the file named by the intent's
 * EXTRA_OUTPUT and returns RESULT_OK, or goes back to capturing. The isTaking flag chooses between
 * capture mode and review mode and decides what both buttons do, while pressed blocks a second
 * capture until the user retakes, cancels or uses the picture. The camera is opened in onCreate
 * and again in onResume, released in onPause, and the preview view is rebuilt with each new
 * camera. While a picture is under review, its raw bytes and rotation survive activity recreation
 * through a cache file and the saved bundle.
 */
package com.cat.gis.mobile.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cat.gis.mobile.catused.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class CameraActivity extends Activity {


    private FrameLayout mFrameLayout;
    private PluginCameraPreview mPreview;
    private Camera mCamera;
    /**
     * Saved-state keys; CAMERA_DATA is also the name of the cache file that holds the picture
     * bytes.
     */
    private final String KEY_CAPTURE = "IS_CAPTURING";
    private final String CAMERA_DATA = "CAMERA_DATA";
    private final String ORIG_ROTATION = "ORIG_ROTATION";
    /**
     * True means capture mode (live preview, Capture and Cancel buttons); false means review mode
     * (still picture, Use and Retake buttons).
     */
    private boolean isTaking = true;
    /**
     * Unrotated JPEG bytes from the camera, kept so the picture can be rebuilt after recreation.
     */
    private byte[] mCameraData;
    private Bitmap mImageBitmap;
    private ImageView mImagePreview;
    /**
     * Degrees applied to the raw bytes, 0, 90 or 180 as set by getMatrixRotation; saved so a
     * restored picture gets the same turn.
     */
    private int mOriginalRotation;

    private Button captureButton;
    private Button cancelButton;

    /**
     * Set when a capture starts so further taps during autofocus and takePicture start nothing. It
     * is cleared on cancel, on retake and after a successful save.
     */
    private boolean pressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Reads the starting intent's extras without a null check, so the activity must be started
        // with extras. When LANGUAGE is present, it overrides the locale for the labels.
        String defaultLang = (String) this.getIntent().getExtras().get("LANGUAGE");

        if (defaultLang != null) {
            Locale locale = new Locale(defaultLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // The resources are updated before setContentView, so the layout and the later button
            // texts load in the chosen language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        if (savedInstanceState != null) {
            this.isTaking = savedInstanceState.getBoolean(this.KEY_CAPTURE);
            this.mOriginalRotation = savedInstanceState.getInt(this.ORIG_ROTATION);
            if (!this.isTaking) {
                // The picture under review comes back from the cache file onSaveInstanceState wrote
                File dataFile = new File(getCacheDir(), this.CAMERA_DATA);
                // The buffer is sized from the file length. A missing file gives length 0, and
                // FileInputStream then throws, which lands in the catch below.
                this.mCameraData = new byte[(int) dataFile.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(dataFile))) {
                    in.readFully(this.mCameraData);
                } catch (IOException e) {
                    // The picture is lost, so the screen starts capturing again
                    e.printStackTrace();
                    this.isTaking = true;
                }
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameraplugin);

        // Do not continue if the camera is null
        mCamera = getCameraInstance();
        // getCameraInstance has already shown its error dialog here; the activity ends with
        // RESULT_CANCELED.
        if (mCamera == null) {
            pressed = false;
            this.setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mImagePreview = findViewById(R.id.camera_image_view);
        captureButton = findViewById(R.id.button_capture);
        cancelButton = findViewById(R.id.button_cancel);
        // Create our Preview view and add it to the frame layout.
        mPreview = new PluginCameraPreview(this, mCamera);
        mFrameLayout = findViewById(R.id.camera_preview);
        mFrameLayout.addView(mPreview);

        // Restored review mode: the picture is rebuilt from the raw bytes with the saved rotation,
        // and the buttons get the Use and Retake labels.
        if (isTaking == false) {

            Matrix matrix = new Matrix();
            matrix.postRotate(mOriginalRotation);

            Bitmap bitmap = BitmapFactory.decodeByteArray(mCameraData, 0, mCameraData.length);
            // Rotando la imagen
            mImageBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            mImagePreview.setImageBitmap(mImageBitmap);

            // Manage GUI visibilities
            mImagePreview.setVisibility(View.VISIBLE);
            if (this.mPreview != null) {
                this.mPreview.setVisibility(View.INVISIBLE);
                this.mCamera.stopPreview();
            }
            captureButton.setText(R.string.lblUse);
            cancelButton.setText(R.string.lblRetake);
            isTaking = false;

        } else {
            // Restore GUI visibilities to start capture button
            mImagePreview.setVisibility(View.INVISIBLE);
            mPreview.setVisibility(View.VISIBLE);
            isTaking = true;
        }

        // Add a listener to the Capture button
        captureButton = findViewById(R.id.button_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get an image from the camera
                if (isTaking) {
                    if (pressed){
                        return;
                    }
                    pressed = true;
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // The picture is taken whatever the success flag says, so a failed
                            // focus still captures.
                            mCamera.takePicture(null, null, mPicture);
                        }
                    });

                } else {
                    PictureOk();
                }
            }
        });

        // Cancel button
        cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In capture mode the click leaves the activity. In review mode it drops the shown
                // picture and brings the preview view back with the Capture and Cancel labels.
                if (isTaking) {
                    // Cancel button exit
                    pressed = false;
                    CameraActivity.this.setResult(RESULT_CANCELED);
                    CameraActivity.this.finish();
                } else {
                    // Return to image capturing
                    isTaking = true;
                    captureButton.setText(R.string.lblCapturar);
                    cancelButton.setText(R.string.lblCancelar);
                    // Manage GUI visibilities
                    if (mImagePreview != null) {
                        mImagePreview.setVisibility(View.INVISIBLE);
                    }
                    if (mPreview != null) {
                        mPreview.setVisibility(View.VISIBLE);
                    }
                    pressed = false;
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        Log.d("BEFORE", "before: " + isTaking);
        // The picture bytes and rotation are stored only while reviewing a taken picture; in
        // capture mode there is nothing to keep. The bytes would overflow the binder transaction
        // that carries the saved state, so they go to a file in the cache folder.
        savedInstanceState.putBoolean(KEY_CAPTURE, isTaking);
        if (!isTaking) {
            // The same cache file is overwritten each time, so only one picture is kept.
            try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), CAMERA_DATA))) {
                out.write(this.mCameraData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The rotation is saved only with the bytes; onCreate reads it back together with
            // them.
            savedInstanceState.putInt(ORIG_ROTATION, this.mOriginalRotation);
        }
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected void onPause() {

        if (mCamera != null) {
            // The camera is released on every pause, and the preview view built around it is
            // removed; onResume opens a new camera and builds a new view.
            mCamera.release();
            if (mFrameLayout != null && mPreview != null)
                mFrameLayout.removeView(mPreview);
            mCamera = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        // After onCreate the camera is already open, so this branch runs only after a pause. That
        // keeps a single preview view in the frame.
        if (mCamera == null) {
            mCamera = getCameraInstance();   // Open the Camera
            mPreview = new PluginCameraPreview(this, mCamera);   // Recreate the view
            mFrameLayout.addView(mPreview);
            // A picture under review stays on screen; retake shows the live preview again
            if (!isTaking) {
                mPreview.setVisibility(View.INVISIBLE);
            }
        }
        super.onResume();
    }

    /* Open the camera and set the picture quality */
    public Camera getCameraInstance() {
        // Stays null when opening fails, which callers check.
        Camera c = null;
        try {
            // Attempt to get a Camera instance
            c = Camera.open(); // attempt to get a Camera instance
            // Camera.open returns null when there is no back-facing camera; the thrown exception
            // routes that case to the same error dialog as an open failure.
            if (c != null) {
                try {
                    // Set your picture quality
                    Camera.Parameters params = c.getParameters();
                    // Quality 90 matches the quality PictureOk uses when it compresses the rotated
                    // bitmap.
                    params.setJpegQuality(90);
                    params.setPictureFormat(ImageFormat.JPEG);
                    c.setParameters(params);
                } catch (Exception e) {
                    // A failure to show this dialog falls through to the open error below
                    AlertDialog.Builder dialog = new AlertDialog.Builder(CameraActivity.this);
                    dialog.setTitle("Error");
                    dialog.setMessage("Setting Picture Quality/Jpeg - " + e.getMessage());
                    dialog.create().show();
                }
            } else {
                // no camera available
                throw new Exception();
            }
        } catch (Exception e2) {
            // The OK button ends the activity with RESULT_CANCELED and clears pressed.
            AlertDialog.Builder dialog = new AlertDialog.Builder(CameraActivity.this);
            dialog.setTitle("Error");
            dialog.setMessage("An error has occurred trying to open the camera device, probably is being used by another application. Please verify it and try again.");

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    CameraActivity.this.setResult(RESULT_CANCELED);
                    pressed = false;
                    CameraActivity.this.finish();
                }
            });
            dialog.create().show();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Receives the JPEG from takePicture, keeps the raw bytes, builds a rotated bitmap for display
     * and saving, and switches to review mode. pressed stays true until retake or use.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            mCameraData = data;

            Bitmap bitmap = BitmapFactory.decodeByteArray(mCameraData, 0, mCameraData.length);

            // Rotando la imagen y viendola correctamente
            mImageBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), getMatrixRotation(), true);
            mImagePreview.setImageBitmap(mImageBitmap);

            // Manage GUI visibilities
            mImagePreview.setVisibility(View.VISIBLE);
            mPreview.setVisibility(View.INVISIBLE);
            // The preview is stopped while the still picture is on screen.
            mCamera.stopPreview();
            captureButton.setText(R.string.lblUse);
            cancelButton.setText(R.string.lblRetake);
            isTaking = false;
        }
    };

    /**
     * Writes the rotated bitmap, not the raw bytes, as a JPEG at quality 90 to the path of the
     * EXTRA_OUTPUT Uri. Only the Uri's path is used, so it must point to a file.
     */
    private void PictureOk() {

        Bundle extras = this.getIntent().getExtras();
        Uri output = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
        File pictureFile = new File(output.getPath());

        try {
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                // compress answers false when writing fails, for example on a full storage
                if (!mImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                    throw new IOException("the picture could not be written");
                }
                fos.flush();
            }
            // The broadcast lets the media scanner index the new file.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile));
            this.sendBroadcast(mediaScanIntent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Error");
            dialog.setMessage("Saving Picture File - " + e.getMessage());
            dialog.create().show();
            return;
        } catch (IOException e) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Error");
            dialog.setMessage("Saving Picture File - " + e.getMessage());
            dialog.create().show();
            e.printStackTrace();
            return;
        }
        // Picture was saved; after a saving error the picture stays under review
        this.setResult(RESULT_OK);
        pressed = false;
        this.finish();
    }

    // Regresa la matriz para rotar la imagen correctamente.
    private Matrix getMatrixRotation() {

        // Maps the preview's rotation to a picture turn: ROTATION_90 gives 0, ROTATION_270 gives
        // 180, and any other value gives 90. For example, with ROTATION_0 a 4000x3000 capture is
        // turned 90 degrees into 3000x4000.
        int rotation = mPreview.rotation;
        Matrix matrix = new Matrix();

        switch (rotation) {
            case Surface.ROTATION_90:
                rotation = 0;
                break;
            case Surface.ROTATION_270:
                rotation = 180;
                break;
            default:
                rotation = 90;
                break;
        }
        // Recorded so onSaveInstanceState can store it and a restored picture is turned the same
        // way.
        mOriginalRotation = rotation;
        matrix.postRotate(rotation);

        return matrix;
    }

}

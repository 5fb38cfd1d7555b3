package com.cat.gis.mobile.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Live camera preview of CameraActivity. The camera belongs to the activity, which releases it in
 * onPause and passes a new one (or null when opening failed) to a new preview in onResume.
 */
public class PluginCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;

    // Display rotation (a Surface.ROTATION_* value) the preview was laid out for; CameraActivity
    // reads it to turn the taken picture upright.
    public int rotation;

    public PluginCameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview restarts on the new surface size, upright for the current display rotation
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Same angles as CameraActivity.getMatrixRotation uses for the picture
        switch (rotation) {
            case Surface.ROTATION_90:
                mCamera.setDisplayOrientation(0);
                break;
            case Surface.ROTATION_270:
                mCamera.setDisplayOrientation(180);
                break;
            default:
                mCamera.setDisplayOrientation(90);
                break;
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity stops and releases the camera in onPause
    }

    private void startPreview(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d("PluginCameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }
}

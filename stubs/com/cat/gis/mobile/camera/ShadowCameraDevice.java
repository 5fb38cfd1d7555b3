package com.cat.gis.mobile.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera device, which these machines lack: Robolectric's camera shadow, with a
 * camera that one holder has at a time (open fails until it is released), a focus that ends on the
 * main looper, and pictures that are real JPEGs of the picture size in the camera's parameters.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    // The camera that holds the device, null while nobody does
    private static Camera holder;

    @RealObject
    private Camera mCamera;

    public static Camera holder() {
        return holder;
    }

    @Implementation
    protected static Camera open() {
        if (holder != null) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        holder = ShadowCamera.open();
        return holder;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (holder == mCamera) {
            holder = null;
        }
    }

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(() -> invokeAutoFocusCallback(true, mCamera));
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Parameters params = getParameters();
        Camera.Size size = params.getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, params.getJpegQuality(), out);
        jpeg.onPictureTaken(out.toByteArray(), mCamera);
    }

    /** A new device for each test: nobody holds it, and its parameters are the defaults again. */
    public static void reset() {
        holder = null;
        ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
    }
}

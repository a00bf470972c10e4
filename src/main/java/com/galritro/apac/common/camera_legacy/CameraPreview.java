package com.galritro.apac.common.camera_legacy;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the live camera preview on its own surface. The camera itself is opened and released by
 * CameraActivity; a null camera shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = "CameraPreview";
    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        // Registers for surface events, so the preview starts once the surface exists.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        refreshView();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a surface or a camera there is no preview to restart.
        if (holder.getSurface() == null || camera == null)
            return;
        try {
            // The preview is stopped before the display is set again for the new size or format.
            camera.stopPreview();
        } catch (Exception e) {
            // The preview was not running.
        }
        refreshView();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // CameraActivity releases the camera in onPause.
    }

    /**
     * Restarts the preview on this surface, e.g. after takePicture has stopped it.
     */
    public void refreshView() {
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // Failures are only logged; the view then stays blank.
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }
}

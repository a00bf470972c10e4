/*
 * Runs a camera screen on the legacy android.hardware.Camera API: it opens the camera on a worker
 * thread, shows a live preview, captures JPEG photos up to a caller-set limit, stores each one in
 * app-private files and shows it as a thumbnail in a scrolling strip. onCreate reads the limit,
 * JPEG quality and resolution from intent extras. onResume starts CameraLoadTask, which calls
 * getCameraInstance to open and configure the camera. The capture button leads to onPictureTaken,
 * then addPhoto and createPreview. The photos and newPhotos lists are shared by adding, deleting
 * and the final result. onPause cancels the loader and releases the camera, and the notes, accept
 * and cancel buttons end the activity through finishWithResult.
 */
package com.galritro.apac.common.camera_legacy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import com.galritro.apac.common.R;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.device.Utils.IMAGE_SIZE;
import com.galritro.apac.common.ui.TNDialogKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is its own JPEG picture callback, click listener for the header buttons, and delete
 * listener for every deletable thumbnail.
 */
public class CameraActivity extends AppCompatActivity implements Camera.PictureCallback, Camera.ShutterCallback, View.OnClickListener, TTImagePreview.OnDeleteRequestListener {
    public static final String LOG_TAG = "CameraActivity";

    /**
     * Carries a file name inside getFilesDir(), taken from Photo.name, not a full URI.
     */
    public static final String EXTRA_PHOTO_URI = "attachment.uri";
    public static final String EXTRA_ATTACHMENT_PHOTO_NOTES = "attachment.photo.notes"; // comma delimited array.
    public static final String EXTRA_ATTACHMENT_PHOTO_NAMES = "attachment.photo.names"; // comma delimited array.
    /**
     * Sent as a String, and set to photos.size() just like EXTRA_ATTACHMENT_PHOTO_INDEX.
     */
    public static final String EXTRA_ATTACHMENT_PHOTO_COUNT = "attachment.photo.current.count"; // current photo count.
    public static final String EXTRA_ATTACHMENT_PHOTO_INDEX = "attachment.photo.current.index"; // current photo index.
    /**
     * Must be sent as a String extra, because onCreate parses it with Integer.parseInt.
     */
    public static final String EXTRA_ATTACHMENT_PHOTO_MAX_COUNT = "attachment.photo.max.count"; // current photo max count.
    public static final String EXTRA_PHOTO_SIZE = "attachment.size";
    public static final String EXTRA_PHOTO_CONTENT = "attachment.photos";
    public static final String EXTRA_EXTERNAL_ID = "attachment.external.id";
    public static final String PHOTO_BROADCAST_ACTION_ACCEPT = "attachment.photo.accept";
    public static final String PHOTO_BROADCAST_ACTION_CANCEL = "attachment.photo.cancel";
    /**
     * Read with getIntExtra, so it must be sent as an int.
     */
    public static final String EXTRA_PHOTO_QUALITY = "attachment.photos.quality";
    /**
     * Accepts "W,H", "WxH" or an IMAGE_SIZE constant name; see getSelectedImageSize.
     */
    public static final String EXTRA_PHOTO_RESOLUTION = "attachment.photos.res";


    // Result codes returned by this activity.
    public static final int PHOTO_RESULT_BACK = -1;
    public static final int PHOTO_RESULT_ACCEPT = 1;
    /**
     * 0 is also the value of Activity.RESULT_CANCELED, which the system reports when the activity
     * ends without setResult.
     */
    public static final int PHOTO_RESULT_NOTES = 0;

    /**
     * Return values of getScreenSize.
     */
    public static final int SCREEN_SIZE_SMALL = 4;
    public static final int SCREEN_SIZE_LARGE = 7;

    /**
     * Read once in onCreate and used for both the preview display rotation and the rotation baked
     * into saved photos.
     */
    private int orientation;
    /**
     * Echoed back unchanged in the accept result; it stays -1 when the caller sends none.
     */
    private long externalId = - 1;
    private Camera mCamera;
    /**
     * A new task is created on every onResume and cancelled in onPause.
     */
    private AsyncTask<Void, Void, Camera> cameraLoadTask;
    private CameraPreview mPreview;

    /**
     * Handed to the camera as the JPEG quality; getCameraInstance uses 65 instead when the value
     * falls outside 1 to 100.
     */
    protected int photoQuality = 65;
    protected String photoRes = "MEDIUM";

    private LinearLayout imagePreviewContainer;
    private ScrollView imageScrollView;
    private HorizontalScrollView imageHorizontalScrollView;
    /**
     * Holds every photo shown in the strip, both captured ones and ones added through the
     * protected addPhoto overloads.
     */
    protected List<PhotoHolder> photos;
    /**
     * Holds only photos captured in this session, because only addPhoto(byte[]) adds to it.
     */
    protected List<PhotoHolder> newPhotos;
    /**
     * Upper bound on photos.size(), checked both at the capture button and in addPhoto(byte[]).
     */
    protected int maxNumber = 1;

    private Handler handler;
    protected Button btnCapture;
    /**
     * Assigned in CameraLoadTask.onPostExecute, not in onCreate.
     */
    private ProgressBar cameraProgressBar;

    /**
     * Set to the index of the first back-facing camera found by getCameraInstance.
     */
    private int cameraId = - 1;

    /**
     * Becomes true when a capture starts and goes false only 1500 ms after onPictureTaken, so taps
     * in between are ignored.
     */
    private boolean cameraInProgress = false;

    protected TextView header;
    protected ImageButton btnCancel;
    protected ImageButton btnNotes;
    public Group btnNotesGroup;
    protected ImageButton btnAccept;
    /**
     * Hidden while photos is empty; see toggleAcceptBtnVisibility.
     */
    private Group btnAcceptGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);

        // Taken before any camera work, because getCameraInstance runs later on a worker thread
        // and reads this field.
        orientation = getResources().getConfiguration().orientation;

        externalId = getIntent().getLongExtra(EXTRA_EXTERNAL_ID, - 1);

        // A non-numeric string throws NumberFormatException here. An int extra also fails, because
        // getStringExtra then returns null.
        if (getIntent().hasExtra(EXTRA_ATTACHMENT_PHOTO_MAX_COUNT)) {
            maxNumber = Integer.parseInt(getIntent().getStringExtra(EXTRA_ATTACHMENT_PHOTO_MAX_COUNT));
        }

        if (getIntent().hasExtra(EXTRA_PHOTO_QUALITY))
            photoQuality = getIntent().getIntExtra(EXTRA_PHOTO_QUALITY, photoQuality);

        if (getIntent().hasExtra(EXTRA_PHOTO_RESOLUTION))
            photoRes = getIntent().getStringExtra(EXTRA_PHOTO_RESOLUTION);

        // maxNumber is only the initial capacity; the lists can still grow past it through the
        // protected addPhoto overloads.
        photos = new ArrayList<PhotoHolder>(maxNumber);
        newPhotos = new ArrayList<PhotoHolder>(maxNumber);

        imagePreviewContainer = findViewById(R.id.imagePreviewContainer);

        // The layout may supply a vertical or a horizontal scroller, so only one of these two
        // fields is set; onPictureTaken checks which one is non-null.
        View previewScrollerView = findViewById(R.id.previewScroller);
        if (previewScrollerView instanceof ScrollView)
            imageScrollView = (ScrollView) previewScrollerView;
        else if (previewScrollerView instanceof HorizontalScrollView)
            imageHorizontalScrollView = (HorizontalScrollView) previewScrollerView;

        header = findViewById(R.id.header_title);
        btnCancel = findViewById(R.id.header_btn_back);
        btnNotes = findViewById(R.id.header_btn_notes);
        btnNotesGroup = findViewById(R.id.header_btn_group_notes);
        btnAccept = findViewById(R.id.header_btn_accept);
        btnAcceptGroup = findViewById(R.id.header_btn_group_accept);
        btnCancel.setOnClickListener(this);
        btnNotes.setOnClickListener(this);
        btnAccept.setOnClickListener(this);

        // photos is still empty here, so this hides the accept group.
        toggleAcceptBtnVisibility();

        btnCapture = findViewById(R.id.captureButton);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get an image from the camera
                if (photos.size() >= maxNumber)
                    showErrorMsg(getString(R.string.photo_limit_reached), getString(R.string.photo_limit_reached_message));
                else if (cameraInProgress) {
                    // To avoid accidental tapping several times.
                } else {
                    // The flag, the hidden button and the visible spinner all undo together in the
                    // delayed runnable that onPictureTaken posts.
                    cameraInProgress = true;
                    btnCapture.setVisibility(View.INVISIBLE);
                    cameraProgressBar.setVisibility(View.VISIBLE);
                    // Only the JPEG callback is supplied; the shutter and raw callbacks are passed
                    // as null.
                    mCamera.takePicture(null, null, CameraActivity.this);
                }
            }
        });

        // The no-argument Handler binds to the main looper, because onCreate runs there;
        // onPictureTaken uses it for the delayed reset.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened again on each resume, because onPause releases it.
        cameraLoadTask = new CameraLoadTask().execute();

        toggleAcceptBtnVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A camera that is still opening is released by the task's onCancelled.
        cameraLoadTask.cancel(false);

        if (mCamera != null) {
            // mCamera is nulled after release so a later pause does not release it twice.
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * doInBackground opens the camera on a worker thread. onPostExecute runs on the UI thread,
     * keeps the camera in mCamera and builds the preview around it.
     */
    class CameraLoadTask extends AsyncTask<Void, Void, Camera> {
        /**
         * Shown in onPreExecute and hidden in either onCancelled or onPostExecute, whichever runs.
         */
        private Dialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = TNDialogKt.showLoadingDialog(
                    CameraActivity.this,
                    getString(R.string.loading_camera_service_message)
            );
        }

        @Override
        protected Camera doInBackground(Void... params) {
            // Runs on the worker thread; the error paths inside getCameraInstance reach the UI
            // through runOnUiThread.
            return getCameraInstance();
        }

        @Override
        protected void onCancelled(Camera result) {
            // Releases a camera that finished opening after the task was cancelled, so it is not
            // left held.
            if (result != null) result.release();
            TNDialogKt.hideLoadingDialog(loadingDialog);
        }

        @Override
        protected void onPostExecute(Camera result) {
            super.onPostExecute(result);
            // result is null when getCameraInstance failed; by then it has already asked for a
            // finishing error dialog.
            mCamera = result;

            mPreview = new CameraPreview(getApplicationContext(), mCamera);

            cameraProgressBar = findViewById(R.id.cameraProgress);

            FrameLayout preview = findViewById(R.id.cameraPreview);
            // Clearing first keeps a second resume from stacking a new preview on top of the old
            // one.
            preview.removeAllViews();
            preview.addView(mPreview);

            TNDialogKt.hideLoadingDialog(loadingDialog);
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    public Camera getCameraInstance() {
        Camera c = null;

        try {
            // The size comes from photoRes before the camera is opened, so a bad resolution string
            // falls back to MEDIUM instead of failing the open.
            int[] selectedSize = getSelectedImageSize();
            int quality = photoQuality;
            if (quality < 1 || quality > 100)
                quality = 65;

            // Camera.open() with no id opens the first back-facing camera and returns null when
            // there is none. Later callbacks go to the main looper, because this worker thread has
            // no looper.
            c = Camera.open();

            if (c != null) {
                // The same rotation is applied again to the saved bitmap in addPhoto.
                c.setDisplayOrientation(CameraActivity.getCameraRotation(this, orientation));
                Camera.Parameters parameters = initParameters(c, quality);

                // Takes the first listed size whose width is at most the requested width, so the
                // result depends on the order the driver lists sizes in. For example, a request of
                // 1280x720 against [1920x1080, 1280x960, 640x480] gives 1280x960. If no size
                // qualifies, the requested size is kept unchanged.
                List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
                for (Camera.Size size : sizes) {
                    if (size.width <= selectedSize[0]) {
                        selectedSize[0] = size.width;
                        selectedSize[1] = size.height;
                        break;
                    }
                }

                parameters.setPictureSize(selectedSize[0], selectedSize[1]);
                try {
                    // Bad picture sizes are rejected here, in setParameters, not in
                    // setPictureSize.
                    c.setParameters(parameters);
                } catch (Exception e) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                    if (e.getMessage().contains("setParameters failed")) {
                        try {
                            // The fallback is the last size in the supported list, whatever its
                            // dimensions.
                            parameters.setPictureSize(sizes.get(sizes.size() - 1).width, sizes.get(sizes.size() - 1).height);
                            c.setParameters(parameters);
                        } catch (Exception ex) {
                            showErrorNFinish(getString(R.string.error), getString(R.string.camera_service_error_message) + ex.getMessage());
                        }
                    } else {
                        showErrorNFinish(getString(R.string.error), getString(R.string.camera_service_error_message) + e.getMessage());
                    }

                }
                Log.i(LOG_TAG, "Image quality set to " + photoQuality + ", resolution " + photoRes);

                // Identify the back-facing camera id.
                int num = Camera.getNumberOfCameras();
                for (int camNo = 0; camNo < num; camNo++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(camNo, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraId = camNo;
                        break;
                    }
                }
            } else {
                // A null camera means there is no back-facing camera, so the screen shows an error
                // and finishes.
                showErrorNFinish(getString(R.string.camera_error), getString(R.string.camera_error_message));
            }
        } catch (Exception e) { // Camera is not available (in use or does not exist)
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            showErrorNFinish(getString(R.string.error), getString(R.string.camera_service_error_message) + e.getMessage());
        }

        // After any exception a finishing error dialog has already been queued, so the caller only
        // has to handle the returned value.
        return c; // returns null if camera is unavailable
    }

    private Camera.Parameters initParameters(Camera c, int quality) {
        // Each auto mode below is set only when the driver reports it supported, because
        // unsupported values make setParameters fail.
        Camera.Parameters parameters = c.getParameters();

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes != null &&
                supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }

        List<String> supportedSceneModes = parameters.getSupportedSceneModes();
        if (supportedSceneModes != null &&
                supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        }

        List<String> supportedWhites = parameters.getSupportedWhiteBalance();
        if (supportedWhites != null &&
                supportedWhites.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        List<String> supportedFocus = parameters.getSupportedFocusModes();
        if (supportedFocus != null &&
                supportedFocus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // 0 means no exposure bias.
        parameters.setExposureCompensation(0);

        parameters.setPictureFormat(ImageFormat.JPEG);
        // quality has already been limited to 1 to 100 by the caller.
        parameters.setJpegQuality(quality);


        return parameters;
    }

    private int[] getSelectedImageSize() {
        int[] dim;
        try {
            // Commas are checked before "x", so "1280,720" and "1280x720" both give {1280, 720}. A
            // non-numeric part or a missing second part, such as "1280x", throws and falls back to
            // MEDIUM.
            if (photoRes != null && photoRes.contains(",")) {
                String[] res = photoRes.split(",");
                dim = new int[]{Integer.valueOf(res[0]), Integer.valueOf(res[1])};
            } else if (photoRes != null && photoRes.contains("x")) {
                String[] res = photoRes.split("x");
                dim = new int[]{Integer.valueOf(res[0]), Integer.valueOf(res[1])};
            } else
                dim = IMAGE_SIZE.MEDIUM.getDimensions(IMAGE_SIZE.valueOf(photoRes));
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            dim = IMAGE_SIZE.MEDIUM.getDimensions(IMAGE_SIZE.MEDIUM);
        }

        return dim;
    }

    /**
     * Returns null without saving anything when the limit is already reached.
     */
    private PhotoHolder addPhoto(byte[] data) throws Exception {
        if (photos.size() >= maxNumber) {
            return null;
        }

        Bitmap photo = null;
        int rotation = CameraActivity.getCameraRotation(this, orientation);
        PhotoHolder holder;
        photo = BitmapFactory.decodeByteArray(data, 0, data.length);

        Matrix matrix = new Matrix();

        // Rotates the pixels by the same angle used for the preview, so the saved image is upright
        // as displayed.
        matrix.postRotate(rotation);
        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

        // The name uses the capture time in milliseconds and doubles as the file name in
        // getFilesDir() that removePhoto deletes.
        String photoName = "camera_" + (new Date()).getTime() + ".jpg";

        FileOutputStream fos = getApplicationContext().openFileOutput(photoName, Context.MODE_PRIVATE);

        // Re-encodes at quality 100, so photoQuality affects only the camera's own JPEG and not
        // the stored file.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();

        // The bitmap is encoded a second time into memory; these re-encoded bytes, not the camera
        // data, become the Photo contents and size.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        holder = new PhotoHolder();
        holder.photo = new Photo(photoName, null, rotation, byteArray.length, byteArray);
        holder.preview = createPreview(photoName, byteArray);
        photos.add(holder);
        // Only captured photos join newPhotos.
        newPhotos.add(holder);
        return holder;

    }

    /**
     * Used for photos supplied from elsewhere. Nothing is written to disk, newPhotos is left alone
     * and maxNumber is not checked.
     */
    protected Photo addPhoto(String photoName, String notes, int rotation, byte[] byteArray) throws Exception {
        PhotoHolder holder = new PhotoHolder();
        holder.photo = new Photo(photoName, notes, rotation, byteArray.length, byteArray);
        holder.preview = createPreview(photoName, byteArray);
        photos.add(holder);
        return holder.photo;
    }

    /**
     * Same as the overload above, except that isDeletable decides whether the thumbnail offers
     * deletion.
     */
    protected Photo addPhoto(String photoName, String notes, int rotation, byte[] byteArray, boolean isDeletable) throws Exception {
        PhotoHolder holder = new PhotoHolder();
        holder.photo = new Photo(photoName, notes, rotation, byteArray.length, byteArray);
        holder.preview = createPreview(photoName, byteArray, isDeletable);
        photos.add(holder);
        return holder.photo;
    }

    private TTImagePreview createPreview(String name, byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each side shrinks by 8, so a 4000x3000 photo gives a 500x375 thumbnail.
        options.inSampleSize = 8; // decode a downsampled thumbnail.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        TTImagePreview parentView = (TTImagePreview) getLayoutInflater().inflate(R.layout.camera_image_preview, null);
        // The tag holds the photo name, which onDeleteRequested reads to know what to remove.
        parentView.setTag(name);
        parentView.setImageBitmap(bitmap);
        parentView.setOnDeleteRequestListener(this);
        // The full-size decode is kept on the view alongside the thumbnail.
        parentView.setFullSizedImage(BitmapFactory.decodeByteArray(data, 0, data.length));
        imagePreviewContainer.addView(parentView);
        return parentView;
    }

    private TTImagePreview createPreview(String name, byte[] data, boolean allowDelete) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8; // decode a downsampled thumbnail.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        TTImagePreview parentView = (TTImagePreview) getLayoutInflater().inflate(R.layout.camera_image_preview, null);
        parentView.setTag(name);
        parentView.setImageBitmap(bitmap);
        // Without the listener the view has no link back to removePhoto, and setDeletable(false)
        // is applied as well.
        if (allowDelete)
            parentView.setOnDeleteRequestListener(this);
        else
            parentView.setDeletable(false);
        parentView.setFullSizedImage(BitmapFactory.decodeByteArray(data, 0, data.length));
        imagePreviewContainer.addView(parentView);
        return parentView;
    }


    protected List<Photo> getPhotos() {
        // Returns a new list in strip order holding the same Photo objects, so edits to them reach
        // the held photos.
        List<Photo> outphotos = new ArrayList<Photo>(photos.size());
        for (PhotoHolder holder : photos) {
            outphotos.add(holder.photo);
        }
        return outphotos;
    }

    protected List<Photo> getNewPhotos() {
        List<Photo> outphotos = new ArrayList<Photo>(newPhotos.size());
        for (PhotoHolder holder : newPhotos) {
            outphotos.add(holder.photo);
        }
        return outphotos;
    }

    /**
     * Removes every entry with this name, deleting its file from getFilesDir() when present and
     * dropping its thumbnail from the strip.
     */
    protected boolean removePhoto(String name) {

        if (name == null) {
            throw new IllegalArgumentException("FileName cannot be null!");
        }

        Iterator<PhotoHolder> iterator = photos.iterator();
        while (iterator.hasNext()) {
            PhotoHolder holder = iterator.next();
            if (holder.photo.name.equals(name)) {
                File file = new File(getFilesDir() + File.separator + holder.photo.name);
                if (file.exists()) {
                    file.delete();
                }

                imagePreviewContainer.removeView(holder.preview);
                iterator.remove();
            }
        }

        // newPhotos holds the same holders, so matching entries leave it too.
        Iterator<PhotoHolder> newIter = newPhotos.iterator();
        while (newIter.hasNext()) {
            PhotoHolder holder = newIter.next();
            if (holder.photo.name.equals(name)) {
                newIter.remove();
            }
        }

        // Returns true even when nothing matched.
        return true;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            Log.i(LOG_TAG, "PHOTO: onPictureTaken() picture data size = " + data.length + " bytes");

            // No file should be bigger than 1.5MB.
            if (data.length > 1.5 * 1000 * 1000) {
                showErrorMsg(getString(R.string.photo_too_big), getString(R.string.photo_too_big_message));
                throw new Exception("Photo too big");
            }

            PhotoHolder holder = addPhoto(data);

            if (holder != null) {
                // Scroll to the newest preview once layout has run.
                if (imageHorizontalScrollView != null) {
                    imageHorizontalScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                    });
                } else if (imageScrollView != null) {
                    imageScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }

        // Runs after success and failure alike.
        mPreview.refreshView();

        // The capture button and flag come back only after this delay, which limits captures to
        // one per 1.5 seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnCapture.setVisibility(View.VISIBLE);
                cameraProgressBar.setVisibility(View.GONE);
                cameraInProgress = false;
            }
        }, 1500);
        toggleAcceptBtnVisibility();
    }

    private void toggleAcceptBtnVisibility() {
        if (photos.size() == 0)
            btnAcceptGroup.setVisibility(View.GONE);
        else
            btnAcceptGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShutter() {
        AudioManager mgr = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    @Override
    public void onClick(View view) {
        if (view == btnCancel) {
            // Returns PHOTO_RESULT_BACK together with an intent whose action is the cancel
            // constant.
            finishWithResult(PHOTO_RESULT_BACK, new Intent(PHOTO_BROADCAST_ACTION_CANCEL));
        } else if (view == btnNotes) {
            if (photos.size() == 0) {
                showErrorMsg(getString(R.string.warning), getString(R.string.no_photo_taken));
                return;
            }

            // notes and names are in the same order as photos, with null fields encoded as empty
            // strings. Both are comma-joined, so a comma inside a name or note changes how the
            // values split.
            ArrayList<String> notes = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            for (CameraActivity.PhotoHolder entry : photos) {
                names.add(entry.photo.name != null ? entry.photo.name : "");
                notes.add(entry.photo.notes != null ? entry.photo.notes : "");
            }

            Intent intent = new Intent();
            // With three photos, count and index both become "3".
            intent.putExtra(EXTRA_ATTACHMENT_PHOTO_NOTES, encodeStringArray(notes));
            intent.putExtra(EXTRA_ATTACHMENT_PHOTO_NAMES, encodeStringArray(names));
            intent.putExtra(EXTRA_ATTACHMENT_PHOTO_COUNT, String.valueOf(photos.size()));
            intent.putExtra(EXTRA_ATTACHMENT_PHOTO_INDEX, String.valueOf(photos.size()));
            finishWithResult(PHOTO_RESULT_NOTES, intent);
        } else if (view == btnAccept) {
            if (photos.size() == 0) {
                showErrorMsg(getString(R.string.error), getString(R.string.need_at_least_1_photo));
                return;
            }

            try {
                // Only the first photo is returned on accept, even when maxNumber allows more.
                PhotoHolder holder = photos.get(0);

                Intent intent = new Intent(PHOTO_BROADCAST_ACTION_ACCEPT);
                intent.putExtra(EXTRA_PHOTO_URI, holder.photo.name);
                // size is the byte length of the re-encoded JPEG stored in the Photo.
                intent.putExtra(EXTRA_PHOTO_SIZE, holder.photo.size);
                intent.putExtra(CameraActivity.EXTRA_EXTERNAL_ID, externalId);

                finishWithResult(PHOTO_RESULT_ACCEPT, intent);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Failed to finish with accept", e);
            }
        } else
            Log.e(LOG_TAG, "Unknown view!!");
    }

    @Override
    public void onDeleteRequested(TTImagePreview view) {
        // The tag was set to the photo name in createPreview; an empty tag is ignored.
        final String fileName = view.getTag().toString();

        if (fileName.length() == 0)
            return;

        showConfirmationDialog(
                getString(R.string.delete_photo_confirm), new Runnable() {
                    @Override
                    public void run() {
                        // Removal happens only in the confirming action; the other choice does
                        // nothing.
                        if (removePhoto(fileName)) {
                            // Enabling the button is harmless when it is already enabled; the
                            // limit itself is checked again on each tap.
                            btnCapture.setEnabled(true);
                            toggleAcceptBtnVisibility();
                        }
                    }
                }, null);
    }

    /**
     * Posts to the UI thread so it can be called from the camera worker thread as well as from
     * callbacks.
     */
    public void showErrorMsg(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TNDialogKt.showMsgDialog(
                        CameraActivity.this,
                        title,
                        msg,
                        getString(R.string.ok)
                );
            }
        });
    }


    /**
     * The activity finishes only when the dialog's OK action runs, not while the dialog is still
     * showing.
     */
    public void showErrorNFinish(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Runnable finishRunnable = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };

                TNDialogKt.showMsgDialog(
                        CameraActivity.this,
                        title,
                        msg,
                        getString(R.string.ok),
                        finishRunnable
                );
            }
        });
    }

    /**
     * Shows a yes/no dialog with the alert icon; posAction and negAction are passed through, and
     * either may be null.
     */
    public void showConfirmationDialog(String message, Runnable posAction, Runnable negAction) {
        TNDialogKt.showConfirmDialog(
                this,
                getString(R.string.confirmation),
                message,
                getString(R.string._yes),
                getString(R.string._no),
                negAction,
                posAction,
                null,
                android.R.drawable.ic_dialog_alert
        );
    }


    // *************************************************
    // ****** INNER HELPER CLASSES ******
    // *************************************************
    protected class PhotoHolder {
        public Photo photo;
        /**
         * The thumbnail view in imagePreviewContainer; removePhoto detaches it through this
         * reference.
         */
        TTImagePreview preview;
    }

    protected void finishWithResult(int resultCode, Intent resultData) {
        // setResult must come before finish for the result to reach the caller.
        setResult(resultCode, resultData);
        finish();
    }

    public static int getCameraRotation(Context context, int orientation) {
        /* Device-specific clockwise rotation of the camera preview display in degrees,
        adjusted by 90 degrees when in landscape orientation.*/
        int cameraDetectedWrongRotation = 90;

        // Some listed models get 270 or 0 instead of the default 90.
        String phoneDevice = new Utils(context).deviceModel();
        if (phoneDevice.equalsIgnoreCase("cn51")) {
            cameraDetectedWrongRotation = 270;
        } else if (phoneDevice.equalsIgnoreCase("catalina") || phoneDevice.equalsIgnoreCase(Utils.getMODEL_N635())) {
            cameraDetectedWrongRotation = 270;
        } else if (phoneDevice.equalsIgnoreCase("tc55")) {
            cameraDetectedWrongRotation = 90;
        } else if (phoneDevice.equalsIgnoreCase(Utils.getMODEL_GT3())) {
            cameraDetectedWrongRotation = 0;
        } else if (phoneDevice.equalsIgnoreCase(Utils.getMODEL_HUAWEI())) {
            cameraDetectedWrongRotation = 0;
        } else if (phoneDevice.equalsIgnoreCase(Utils.getMODEL_GT1())) {
            cameraDetectedWrongRotation = 0;
        }

        int rotation = cameraDetectedWrongRotation;
        // Landscape subtracts 90 and wraps into 0 to 359, so 90 becomes 0, 270 becomes 180, and 0
        // becomes -90, then 270.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rotation = rotation - 90;
            if (rotation < 0) rotation = rotation + 360;
        }

        return rotation;
    }

    public static int getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Compares the default display's width in pixels to 1000, so 1080 gives SCREEN_SIZE_LARGE
        // and 720 gives SCREEN_SIZE_SMALL.
        return (display.getWidth() > 1000) ? SCREEN_SIZE_LARGE : SCREEN_SIZE_SMALL;
    }

    /**
     * This joins the entries with commas; for example, {"a", "b"} gives "a,b". An empty array
     * gives "". A comma goes before every entry but the first, so empty entries keep their
     * places: {"", "b"} gives ",b".
     */
    public static String encodeStringArray(String[] values) {
        return TextUtils.join(",", values);
    }

    /**
     * List form of the method above, with the same joining rules; onClick uses it after turning
     * null names and notes into empty strings.
     */
    public static String encodeStringArray(ArrayList<String> values) {
        return TextUtils.join(",", values);
    }
}

/*
 * Robolectric tests of the legacy camera screen as another app drives it. The intent carries an
 * external id and a photo limit; each capture lands as a file in filesDir with a thumbnail, and
 * the header buttons return accept, notes or back results. The camera opens in the background, so
 * the helpers wait for the preview before tapping. The last test holds that background work back
 * to see what happens when the screen pauses mid-open.
 */
package com.galritro.apac.common.camera_legacy

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.galritro.apac.common.R
import com.galritro.apac.testutil.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    /**
     * Runs before each test and gives Robolectric's camera one back-facing camera at index 0 for
     * the activity to open.
     */
    @Before fun backCamera() = ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })

    /** Started as another app starts it, then waits until the camera is open and its preview shown. */
    private fun open(maxCount: String = "1"): CameraActivity {
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent(maxCount)).setup().get()
        // setup() returns before the background open has finished, so the test polls until a
        // CameraPreview is the first child of the preview frame.
        waitFor { activity.findViewById<FrameLayout>(R.id.cameraPreview).getChildAt(0) is CameraPreview }
        return activity
    }

    /**
     * The limit is passed as a String extra (for example "3" in the notes test), and 42 is
     * expected back in the accept result.
     */
    private fun intent(maxCount: String = "1") = Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java)
        .putExtra(CameraActivity.EXTRA_EXTERNAL_ID, 42L)
        .putExtra(CameraActivity.EXTRA_ATTACHMENT_PHOTO_MAX_COUNT, maxCount)

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun lastMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    /**
     * Each thumbnail's tag is its photo's file name inside filesDir.
     */
    private fun Activity.thumbs() = findViewById<LinearLayout>(R.id.imagePreviewContainer)

    @Test
    fun capturedPhotoShowsAsThumbnailAndAcceptReturnsIt() {
        val activity = open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.header_btn_accept).visibility)
        activity.tap(R.id.captureButton)
        assertEquals(1, activity.thumbs().childCount)
        val name = activity.thumbs().getChildAt(0).tag as String
        assertTrue(File(activity.filesDir, name).length() > 0)
        // The accept button is shown asynchronously after the capture, so the test waits for it.
        waitFor { activity.findViewById<View>(R.id.header_btn_accept).visibility == View.VISIBLE }

        activity.tap(R.id.header_btn_accept)
        val result = shadowOf(activity).resultIntent
        assertEquals(CameraActivity.PHOTO_RESULT_ACCEPT, shadowOf(activity).resultCode)
        assertEquals(CameraActivity.PHOTO_BROADCAST_ACTION_ACCEPT, result.action)
        assertEquals(name, result.getStringExtra(CameraActivity.EXTRA_PHOTO_URI))
        // The size extra is the byte length of the first photo's data, which is checked to be
        // non-zero below.
        assertEquals(activity.getPhotos()[0].size, result.getIntExtra(CameraActivity.EXTRA_PHOTO_SIZE, 0))
        assertTrue(activity.getPhotos()[0].size > 0)
        assertEquals(42L, result.getLongExtra(CameraActivity.EXTRA_EXTERNAL_ID, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun limitsShowTheirMessagesAndAThumbnailTapDeletesThePhoto() {
        val activity = open()
        activity.tap(R.id.header_btn_accept)
        assertEquals(activity.getString(R.string.need_at_least_1_photo), lastMessage())
        activity.tap(R.id.captureButton)
        activity.tap(R.id.captureButton)
        // With the limit "1", the second capture is refused with the limit message and adds no
        // thumbnail.
        assertEquals(activity.getString(R.string.photo_limit_reached_message), lastMessage())
        // A 1,600,000-byte picture fed straight to the callback shows the too-big message even
        // though the limit is already reached, and no thumbnail is added.
        activity.onPictureTaken(ByteArray(1_600_000), null)
        assertEquals(activity.getString(R.string.photo_too_big_message), lastMessage())
        assertEquals(1, activity.thumbs().childCount)

        val name = activity.thumbs().getChildAt(0).tag as String
        activity.thumbs().getChildAt(0).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.delete_photo_confirm), shadowOf(confirm).message.toString())
        // Confirming the dialog deletes the photo's file and its thumbnail and hides accept again,
        // while the activity stays open.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.thumbs().childCount == 0 }
        assertFalse(File(activity.filesDir, name).exists())
        waitFor { activity.findViewById<View>(R.id.header_btn_accept).visibility == View.GONE }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun notesReturnEveryPhotoNameAndBackCancels() {
        val activity = open("3")
        activity.tap(R.id.header_btn_notes)
        assertEquals(activity.getString(R.string.no_photo_taken), lastMessage())
        activity.tap(R.id.captureButton)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)) // the button's pause after a shot
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.captureButton).visibility)
        activity.tap(R.id.captureButton)
        assertEquals(2, activity.thumbs().childCount)
        // addPhoto's second argument becomes the third photo's note; the two captured photos have
        // no note.
        activity.addPhoto("kept.jpg", "dent on door", 0, activity.getPhotos()[0].data) // an earlier photo with notes
        activity.tap(R.id.header_btn_notes)
        val notes = shadowOf(activity).resultIntent
        assertEquals(CameraActivity.PHOTO_RESULT_NOTES, shadowOf(activity).resultCode)
        // Names and notes are both comma-joined in photo order, so the notes string holds two
        // empty entries before the added note.
        assertEquals(activity.getPhotos().joinToString(",") { it.name }, notes.getStringExtra(CameraActivity.EXTRA_ATTACHMENT_PHOTO_NAMES))
        assertEquals(",,dent on door", notes.getStringExtra(CameraActivity.EXTRA_ATTACHMENT_PHOTO_NOTES)) // one entry per photo
        // The count extra is "3", which here is both the number of photos and the limit the screen
        // was opened with.
        assertEquals("3", notes.getStringExtra(CameraActivity.EXTRA_ATTACHMENT_PHOTO_COUNT))

        // A second screen opened with the default limit answers back with PHOTO_RESULT_BACK and
        // the cancel action.
        val other = open()
        other.tap(R.id.header_btn_back)
        assertEquals(CameraActivity.PHOTO_RESULT_BACK, shadowOf(other).resultCode)
        assertEquals(CameraActivity.PHOTO_BROADCAST_ACTION_CANCEL, shadowOf(other).resultIntent.action)
    }

    @Test
    fun aCameraStillOpeningWhenTheScreenPausesIsNotKeptAndResumingOpensItAgain() {
        val held = ArrayList<Runnable>()
        // Every AsyncTask the activity starts is held in the list instead of running, so the test
        // decides when the background camera open happens.
        ShadowPausedAsyncTask.overrideExecutor { held += it }
        fun runHeld() {
            // Runs a snapshot of the held tasks, so tasks added meanwhile don't disturb the loop.
            // It then idles the main looper so that results the tasks posted are delivered.
            held.toList().forEach { it.run() }
            held.clear()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // mCamera is private, so it is read by reflection to see which camera, if any, the
        // activity kept.
        val camera = CameraActivity::class.java.getDeclaredField("mCamera").apply { isAccessible = true }
        val controller = Robolectric.buildActivity(CameraActivity::class.java, intent()).setup()
        controller.pause()
        runHeld()
        // The open started by setup finished only after pause, and its camera was not kept.
        assertNull(camera.get(controller.get()))
        controller.resume()
        runHeld()
        // After resume a new open completes; the camera it keeps is unreleased and its preview is
        // in place.
        assertFalse(shadowOf(camera.get(controller.get()) as Camera).isReleased)
        assertTrue(controller.get().findViewById<FrameLayout>(R.id.cameraPreview).getChildAt(0) is CameraPreview)
    }
}

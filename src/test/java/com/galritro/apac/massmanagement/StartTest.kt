/*
 * Starts the program the way the launcher does, through the real MassApplication. Before each
 * test, comms are reset with freshComms and a Backend is started; after each test they are ended,
 * in reverse order. The test waits for the sync with the Backend to settle and then checks the
 * header, the no-vehicle message and the login prompt. When a system property is set, it also
 * prints the texts shown on screen and renders a PNG of the activity with its dialogs on top.
 */
package com.galritro.apac.massmanagement

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galritro.apac.common.device.Utils
import com.galritro.apac.massmanagement.ui.ActivityMain
import com.galritro.apac.testutil.endComms
import com.galritro.apac.testutil.freshComms
import com.galritro.apac.testutil.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Backend
import java.io.File

/**
 * The program's start: the launcher activity through the real MassApplication, against the broker
 * and the back-end stand-in. Run with -Dstart.print=true (stubs/start.sh) it prints what the screen
 * shows and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
class StartTest {
    /**
     * The cast throws at once if the manifest declares a different Application class.
     */
    private val app = RuntimeEnvironment.getApplication() as MassApplication
    private lateinit var backend: Backend

    @Before fun setUp() {
        app.freshComms()
        backend = Backend.start()
    }

    @After fun tearDown() {
        app.endComms()
        backend.stop()
    }

    @Test
    fun launcherShowsHeaderLoginPromptAndNoVehicleSelectedAfterSync() {
        // The `!!` throws if no launcher intent is declared. The next line checks that the intent
        // points to ActivityMain.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ActivityMain::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(ActivityMain::class.java, launch).setup().get()
        // The Backend records received messages per device, and this value is the key used to look
        // them up.
        val device = Utils(app).deviceImei()

        // The comms settle: the stand-in has answered the manifest and both its types are stored.
        waitFor(60) { backend.received("VT-MFT", device).isNotEmpty() }
        waitFor(60) { activity.massViewModel.vehicleTypesList.size == 2 }
        val noVehicle = activity.findViewById<TextView>(R.id.no_vehicle_selected)
        // isShown needs the view and all of its ancestors to be visible and attached, not just its
        // own visibility.
        waitFor { noVehicle.isShown && noVehicle.text == app.getString(R.string.no_vehicle_selected) }
        assertEquals(app.getString(R.string.mass_management_header), activity.findViewById<TextView>(R.id.txt_mass_header).text)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        assertEquals(app.getString(R.string.login_required), shadowTitle(prompt))

        if (System.getProperty("start.print") == "true") printScreen(activity)
    }

    /**
     * AlertDialog has no public title getter, so the title is read through its Robolectric shadow.
     */
    private fun shadowTitle(d: AlertDialog) = org.robolectric.Shadows.shadowOf(d).title.toString()

    private fun printScreen(activity: ActivityMain) {
        // Dialogs that were shown and later dismissed stay in the shadow's list, so they are
        // filtered out here.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }
        println("=== Screen: ${activity.javaClass.simpleName} ===")
        texts(activity.window.decorView).forEach { println("  $it") }
        dialogs.forEach { d ->
            println("=== Dialog ===")
            texts(d.window!!.decorView).forEach { println("  $it") }
        }
        val root = activity.window.decorView
        try {
            // createBitmap throws if the decor view has zero width or height. The catch below
            // turns that into a printed line.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            dialogs.forEach { d ->
                val v = d.window!!.decorView
                canvas.save()
                // Each dialog is centred on the screen by shifting half the size difference. For
                // example, an 800-wide root and a 600-wide dialog give an x offset of 100.
                canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
            // The path is relative to the working directory of the test run.
            val png = File("target/start-screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $png")
        } catch (e: Throwable) {
            println("No screenshot (native graphics unavailable here: $e)")
        }
    }

    /** The texts of the shown TextViews (buttons included) under [v], in layout order. */
    private fun texts(v: View): List<String> = when {
        // A hidden view hides its whole subtree. Blank texts are dropped, and groups are walked
        // depth-first in child order.
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

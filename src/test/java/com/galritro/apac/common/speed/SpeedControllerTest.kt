package com.galritro.apac.common.speed

import android.location.Location
import android.os.Looper
import com.galritro.apac.common.gps.GpsData
import com.galritro.apac.common.speed.SpeedController.Status
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpeedControllerTest {
    /** Records what the controller reports, as "event:km/h" (the fix's speed shown in km/h). */
    private val heard = mutableListOf<String>()
    private val listener = object : SpeedChangeListener {
        override fun onSpeedUnavailable() { heard += "unavailable" }
        override fun onSpeedUnderLimit(event: SpeedEvent) { heard += "under:${kmh(event)}" }
        override fun onOverSpeed(event: SpeedEvent) { heard += "over:${kmh(event)}" }
        override fun onOverSpeedTimeExceed(event: SpeedEvent) { heard += "exceeded:${kmh(event)}:${event.origin}" }
    }

    /**
     * m/s × 3.6, truncated toward zero: 31 m/s is 111.6 and gives 111; 32 m/s is 115.2 and gives
     * 115.
     */
    private fun kmh(e: SpeedEvent) = (e.gpsData.speed * 3.6f).toInt()

    /** A fix at [ms] m/s, or no fix at all when null; then the posted callbacks run. */
    private fun SpeedController.fix(ms: Float?): Status {
        onGPS(GpsData(ms?.let { Location("gps").apply { speed = it } }, 8, 1f))
        // Listener calls are posted to the main looper, so they run only after this idle; reading
        // heard without it would miss them.
        shadowOf(Looper.getMainLooper()).idle()
        return status
    }

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun gpsFixesReportUnderOverAndTimeExceededThenUnavailable() {
        // Limit 100 km/h, offset 10, time frame 10 000 ms. Under 100 is NORMAL, 100 to 110 is
        // OVERSPEED, over 110 starts the timer.
        val c = SpeedController(100f, 10f, 10_000, listener, "ROAD")
        assertEquals(Status.NORMAL, c.fix(25f))          // 90 km/h
        assertEquals(Status.OVERSPEED, c.fix(29f))       // 104 km/h: over the limit, under limit + offset
        assertEquals(Status.OVER_OFFSET_SPEED, c.fix(31f)) // 111 km/h: timer starts
        later(8_000)
        assertEquals(Status.OVER_OFFSET_SPEED, c.fix(31f))
        later(1_500)                                     // the timer fires one second early (9 s)
        assertEquals(Status.ALARM, c.status)
        assertEquals(Status.ALARM, c.fix(32f))
        // The listener hears "unavailable", yet the status stays ALARM.
        assertEquals(Status.ALARM, c.fix(null))          // maintainStatus keeps the alarm
        assertEquals(115, c.speed)            // the last valid fix's speed
        // The timer only sets ALARM; the "exceeded" event arrives with the next fix, so it carries
        // that fix's 115 km/h. Every fix reports an event, so the repeated 111 appears twice.
        assertEquals(listOf("under:90", "over:104", "over:111", "over:111", "exceeded:115:ROAD", "unavailable"), heard)
    }

    @Test
    fun statusTransitionsFollowOffsetTimeFrameAndClampRules() {
        // A drop under the threshold before the time frame ends cancels the alarm.
        val c = SpeedController(100f, 10f, 5_000, listener, false, true, "ROAD")
        assertEquals(Status.OVER_OFFSET_SPEED, c.fix(31f))
        assertEquals(Status.OVERSPEED, c.fix(29f))
        // Ten seconds pass with no alarm, so dropping to OVERSPEED dropped the pending timer.
        later(10_000)
        assertEquals(Status.OVERSPEED, c.status)
        // Without an offset, the limit itself is the threshold; a zero time frame alarms at once.
        c.setSpeedLimitOffset(0f)
        c.setOverSpeedTimeFrame(0)
        assertEquals(Status.UNKNOWN, c.status)           // a changed frame refreshes the status
        // About 100.04 km/h, just over the limit; with no offset and a zero frame this alarms on
        // this fix.
        assertEquals(Status.ALARM, c.fix(100f / 3.6f + 0.01f))
        assertEquals(Status.UNKNOWN, c.fix(null))        // without maintainStatus, no fix clears it
        // With an offset, the limit itself is still normal.
        c.setSpeedLimitOffset(10f)
        assertEquals(Status.NORMAL, c.fix(100f / 3.6f))
        // The limit is clamped to the fixed maximum; no limit at all is always normal.
        c.setFixedMaxLimit(80)
        c.setSpeedLimit(120f, null)
        assertEquals(80f, c.getSpeedLimit())
        // 24 m/s is 86.4 km/h, over the clamped 80 but under 80 + 10.
        assertEquals(Status.OVERSPEED, c.fix(24f))       // 86.4 km/h against 80 + 10
        c.setSpeedLimit(0f)
        assertEquals("", c.speedLimitOrigin)
        // 60 m/s is 216 km/h, still NORMAL with a zero limit.
        assertEquals(Status.NORMAL, c.fix(60f))
        // heard holds over:111, then over:104, then this entry. It reads 100, not 100.04, because
        // kmh truncates.
        assertEquals("exceeded:100:ROAD", heard[2])
    }

    @Test
    fun aNewLimitWhileOverTheOffsetRestartsTheTimeFrame() {
        val c = SpeedController(100f, 10f, 10_000, listener, false, false, "ROAD")
        assertEquals(Status.OVER_OFFSET_SPEED, c.fix(31f)) // 111 km/h: alarm due at 9 s
        later(5_000)
        c.setSpeedLimit(90f)                             // a new limit resets the status
        assertEquals(Status.OVER_OFFSET_SPEED, c.fix(31f)) // the time frame starts again: 14 s
        later(5_000)
        // At 10 s in, the first timer (due at 9 s) would have fired; it was dropped.
        assertEquals(Status.OVER_OFFSET_SPEED, c.status)
        // The restart was at 5 s, so the alarm is due at 14 s; 14.5 s have passed.
        later(4_500)
        assertEquals(Status.ALARM, c.status)
    }
}

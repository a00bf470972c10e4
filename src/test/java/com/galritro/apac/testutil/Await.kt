package com.galritro.apac.testutil

import android.os.Looper
import androidx.lifecycle.LiveData
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: Room and the app post their results from other threads. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // Runs the work posted to the main looper before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        Thread.sleep(20)
    }
}

/** The first value of this LiveData that satisfies [until], observed as the app's observers would. */
fun <T> LiveData<T>.await(until: (T) -> Boolean = { true }): T {
    // The observer is never removed; it keeps the LiveData active so its query runs.
    observeForever { }
    waitFor { value?.let(until) == true }
    return value!!
}

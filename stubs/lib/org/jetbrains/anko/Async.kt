// Small stand-in for the Anko library (org.jetbrains.anko doAsync/uiThread), written from its
// callers; no registry serves it.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class AnkoAsyncContext<T>(val receiver: T)

private val executor = Executors.newCachedThreadPool()

/**
 * Runs task on a worker thread; a Throwable it throws is printed, as Anko's default handler does.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    executor.execute {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/**
 * Runs f on the main thread with the doAsync receiver.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    // The receiver is held strongly here, while Anko holds it weakly.
    Handler(Looper.getMainLooper()).post { f(receiver) }
}

// Stand-in for Anko's doAsync / uiThread (Anko is not served by Maven Central):
// doAsync runs its block on a background thread and logs what it throws; uiThread runs
// its block on the main looper.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.concurrent.thread

/**
 * This returns nothing, while Anko's doAsync returns a Future.
 */
fun doAsync(task: () -> Unit) {
    thread(isDaemon = true) {
        try {
            task()
        } catch (e: Throwable) {
            Log.e("doAsync", "background task failed", e)
        }
    }
}

fun uiThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

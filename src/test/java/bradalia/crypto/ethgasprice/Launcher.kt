/*
 * start launches MainActivity through Robolectric, waits with awaitCosts, then walks the content
 * view and prints each leaf by its resource entry name. awaitCosts also serves MainActivityTest.
 * It polls one cost view while alternating real sleeps with advances of the paused main looper, so
 * background threads get wall-clock time and the UI callbacks they post actually run.
 */
package bradalia.crypto.ethgasprice

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part that Android does on a device: launches MainActivity, runs the main
 * looper until FirstFragment's costs are filled or 10 s pass, and prints each view. With
 * -Dcurrency=<code> it then picks that item of MainActivity's menu and prints the screen again.
 * Not in the default test run; README tells how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitCosts(activity)
        printViews(activity.findViewById(android.R.id.content))
        // Without the property the run ends after the first print.
        val currency = System.getProperty("currency") ?: return
        val menu = shadowOf(activity).optionsMenu
        // The title must equal the code exactly; if no item matches, first throws
        // NoSuchElementException and the run fails.
        menu.performIdentifierAction((0 until menu.size()).map(menu::getItem).first { it.title == currency }.itemId, 0)
        println("-- $currency picked")
        awaitCosts(activity)
        printViews(activity.findViewById(android.R.id.content))
    }

    private fun printViews(view: View) {
        // Groups are only walked, never printed. Every leaf needs a resource id, since
        // getResourceEntryName throws for a view without one. With the stub's light-grey banner
        // the else branch prints #FFCCCCCC.
        when (view) {
            is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i))
            is TextView -> println(view.resources.getResourceEntryName(view.id) + ": " + view.text)
            else -> println(view.resources.getResourceEntryName(view.id) + ": banner " +
                    ((view.background as? ColorDrawable)?.let { "#%08X".format(it.color) } ?: "empty"))
        }
    }
}

/** Runs the main looper until the last cost is filled or [millis] pass. */
fun awaitCosts(activity: MainActivity, millis: Long = 10000) {
    val cost = activity.findViewById<TextView>(R.id.txtAvgPrice)
    val end = System.currentTimeMillis() + millis
    // Only txtAvgPrice is checked. The loop ends once its text leaves Loading..., and returns
    // silently on timeout.
    while (cost.text.toString() == "Loading..." && System.currentTimeMillis() < end) {
        // The real sleep lets background threads run. idleFor then advances the looper's clock by
        // the same 20 ms and runs what they posted.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

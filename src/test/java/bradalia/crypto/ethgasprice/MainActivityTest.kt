package bradalia.crypto.ethgasprice

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsFirstFragmentUnderTheBanner() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.supportFragmentManager.fragments.single() is FirstFragment)
        assertEquals("Loading...", activity.findViewById<TextView>(R.id.txtFastPrice).text.toString())
        assertTrue(activity.findViewById<AdView>(R.id.adView).background is ColorDrawable)
    }
}

/*
 * Runs MainActivity against a MockWebServer whose dispatcher sends a fixed gas body for /json/
 * paths and a fixed price body for every other path. Each response uses the status held in a field
 * the test may change first. Both server URLs go into system properties before any activity
 * starts. The tests poll with awaitCosts and then compare view texts.
 */
package bradalia.crypto.ethgasprice

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.google.android.gms.ads.AdView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    /**
     * The dispatcher reads these on every request, so a test can set them before starting the
     * activity.
     */
    private var gasStatus = 200
    private var priceStatus = 200

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path.startsWith("/json/")) MockResponse().setResponseCode(gasStatus)
                    .setBody("""{"fast":200,"fastest":250,"safeLow":100,"average":150,"safeLowWait":10,"avgWait":3,"fastWait":1,"fastestWait":0.5}""")
                else MockResponse().setResponseCode(priceStatus)
                    .setBody("""{"USD":1800,"EUR":1500,"CNY":12000,"JPY":190000,"GBP":1300}""")
        }
        server.start()
        System.setProperty("ethgas.url", server.url("/json/").toString())
        System.setProperty("ethprice.url", server.url("/data/").toString())
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * setup() drives the lifecycle through resume and visible, so the fragment's views exist when
     * this returns.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    @Test
    fun startShowsFirstFragmentUnderTheBanner() {
        val activity = start()

        val adView = activity.findViewById<AdView>(R.id.adView)
        assertSame((activity.supportFragmentManager.fragments.single() as FirstFragment).view, adView.parent)
        // The stub's loadAd sets a ColorDrawable background, so this shows the banner was loaded.
        assertTrue(adView.background is ColorDrawable)
    }

    @Test
    fun startShowsGasWaitsAndCostsInEur() {
        val activity = start()
        awaitCosts(activity)

        // Gas figures are the raw values divided by ten, so fast 200 gives 20.0.
        assertEquals(listOf("20.0", "25.0", "10.0", "15.0"),
            activity.texts(R.id.txtFast, R.id.txtFastest, R.id.txtSafelow, R.id.txtAverage))
        // Waits are shown unscaled: fastWait 1 gives (<1.0 min) and fastestWait 0.5 gives (<0.5
        // min).
        assertEquals(listOf("(<1.0 min)", "(<0.5 min)", "(<10.0 min)", "(<3.0 min)"),
            activity.texts(R.id.txtFastWait, R.id.txtFastestWait, R.id.txtSafeWait, R.id.txtAvgWait))
        // Costs start in EUR and scale with raw gas times price: fast 200 at 1500 gives 6.00, so
        // fastest 250 gives 7.50.
        assertEquals(listOf("6.00 EUR", "7.50 EUR", "3.00 EUR", "4.50 EUR"),
            activity.texts(R.id.txtFastPrice, R.id.txtFastestPrice, R.id.txtSafePrice, R.id.txtAvgPrice))
        // takeRequest returns requests in arrival order, so the gas call must come first and the
        // price call asks for all five currencies at once.
        assertEquals("/json/ethgasAPI.json", server.takeRequest().path)
        assertEquals("/data/price?fsym=ETH&tsyms=USD,EUR,CNY,JPY,GBP", server.takeRequest().path)
    }

    @Test
    fun apiErrorLeavesTheScreenUnfilled() {
        // A gas error leaves every view unfilled, a price error the costs.
        for ((statuses, fast) in listOf(Pair(500, 200) to "Loading...", Pair(200, 500) to "20.0")) {
            gasStatus = statuses.first
            priceStatus = statuses.second
            val activity = start()
            // This blocks until the activity has made its gas request. The one-second limit is
            // enough because the costs never fill here.
            server.takeRequest()
            awaitCosts(activity, 1000)
            assertEquals(listOf(fast, "Loading..."), activity.texts(R.id.txtFast, R.id.txtFastPrice))
            // An HTTP error must not finish the activity.
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun pickingUsdReloadsTheCostsInUsd() {
        val activity = start()
        awaitCosts(activity)
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.usd, 0)

        // Just after the pick, the gas views read ... and the waits and costs read Loading...,
        // showing the screen was reset for the reload.
        assertEquals(listOf("...", "Loading...", "Loading..."), activity.texts(R.id.txtFast, R.id.txtFastWait, R.id.txtFastPrice))
        awaitCosts(activity)
        // Same gas at USD 1800: 6.00 × 1800 / 1500 = 7.20.
        assertEquals(listOf("7.20 USD", "9.00 USD", "3.60 USD", "5.40 USD"),
            activity.texts(R.id.txtFastPrice, R.id.txtFastestPrice, R.id.txtSafePrice, R.id.txtAvgPrice))
    }
}

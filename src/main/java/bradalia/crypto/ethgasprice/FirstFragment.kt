/*
 * Fetches Ethereum gas data and an ETH price from two HTTP JSON services, then shows gas prices,
 * wait times and an estimated fee in a chosen fiat currency, with a banner ad at the bottom.
 * onCreateView inflates the layout, starts the ad, registers a refresh listener with MainActivity
 * and starts the first load in EUR. getEthgas fetches on a background thread and fills the gas and
 * wait views on the UI thread, then calls getEthprice. The fee step needs the gas response it is
 * handed, so the two requests always run in that order. A refresh first puts placeholder text in
 * every view, then repeats the same chain with the new currency.
 */
package bradalia.crypto.ethgasprice

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.gson.annotations.SerializedName
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * A simple [Fragment] subclass.
 */
class FirstFragment : Fragment() {
    /**
     * Set in onCreateView; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var mAdView: AdView

    /**
     * Builds a new Retrofit and OkHttp client on every call, so nothing is shared between
     * requests; the BODY level logs full request and response bodies.
     */
    fun getRetrofitEthgas(): Retrofit {
        val httpLoggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
        val okClient = OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor)

        // The base URL can be overridden by the ethgas.url system property; the relative paths in
        // APIService are resolved against it, so it must end with a slash.
        return Retrofit.Builder()
                .baseUrl(System.getProperty("ethgas.url", "https://ethgasstation.info/json/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient.build())
                .build()
    }

    /**
     * Runs the gas request off the main thread and fills the gas and wait views from it;
     * currencystr is only passed on to getEthprice.
     */
    private fun getEthgas(root: View, currencystr: String) {
        Log.d("yeyeyey", "getEthgas!")

        doAsync {// Call first async task
            // Both services share one APIService interface, and here only getEthgas is called,
            // against the gas base URL.
            val ethgasService = getRetrofitEthgas().create(APIService::class.java)
            // execute() blocks until the response arrives, which is why it sits inside doAsync; a
            // network error is thrown here, on the background thread.
            val ethgas: Response<EthgasResponse> = ethgasService.getEthgas().execute()
            // For a non-2xx response Retrofit's body() is null, so !! throws on the
            // background thread and the UI is never updated.
            val ethgasResponse: EthgasResponse = ethgas.body()!!
            // View changes must happen on the main thread, so every view update is placed inside
            // uiThread.
            uiThread {
                Log.d("yeyeyey", ethgasResponse.toString())
                Log.d("yeyeyey", ethgasResponse.fast.toString())

                val txtFast = root.findViewById<TextView>(R.id.txtFast)
                val txtFastest = root.findViewById<TextView>(R.id.txtFastest)
                val txtSafelow = root.findViewById<TextView>(R.id.txtSafelow)
                val txtAverage = root.findViewById<TextView>(R.id.txtAverage)
                // Each raw value is divided by 10 before display; for example a fast value of 235
                // shows as "23.5".
                txtFast.text = (ethgasResponse.fast / 10f).toString()
                txtFastest.text = (ethgasResponse.fastest / 10f).toString()
                txtSafelow.text = (ethgasResponse.safeLow / 10f).toString()
                txtAverage.text = (ethgasResponse.average / 10f).toString()

                val txtFastWait = root.findViewById<TextView>(R.id.txtFastWait)
                val txtFastestWait = root.findViewById<TextView>(R.id.txtFastestWait)
                val txtSafeWait = root.findViewById<TextView>(R.id.txtSafeWait)
                val txtAvgWait = root.findViewById<TextView>(R.id.txtAvgWait)
                // A wait of 0.5 shows as "(<0.5 min)".
                txtFastWait.text = "(<" + ethgasResponse.fastWait.toString() + " min)"
                txtFastestWait.text = "(<" + ethgasResponse.fastestWait.toString() + " min)"
                txtSafeWait.text = "(<" + ethgasResponse.safeLowWait.toString() + " min)"
                txtAvgWait.text = "(<" + ethgasResponse.avgWait.toString() + " min)"

                // Hands over the same response, so the fee shown matches the gas prices just
                // shown; getEthprice starts its own background task.
                getEthprice(root, ethgasResponse, currencystr)
            }
        }
    }

    /**
     * Same setup as getRetrofitEthgas, but the base URL comes from the ethprice.url system
     * property.
     */
    fun getRetrofitEthprice(): Retrofit {
        val httpLoggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
        val okClient = OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor)

        return Retrofit.Builder()
                .baseUrl(System.getProperty("ethprice.url", "https://min-api.cryptocompare.com/data/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient.build())
                .build()
    }

    /**
     * Fetches the ETH price in five currencies and turns each of the four gas prices into a fee in
     * currencystr.
     */
    fun getEthprice(root: View, ethgasresponse:EthgasResponse, currencystr: String) {
        Log.d("yeyeyey", "getEthgas!")
        doAsync {
            val ethpriceService = getRetrofitEthprice().create(APIService::class.java)
            // The request path fixes the currency list to USD, EUR, CNY, JPY and GBP, the same
            // five keys that EthpriceResponse maps.
            val ethprice: Response<EthpriceResponse> = ethpriceService.getEthprice().execute()
            val ethpriceResponse: EthpriceResponse = ethprice.body()!!
            uiThread {
                // Fixed multiplier applied to each per-unit gas price in the fee formula below.
                val c = 200000
                val ethpriceV:Float
                // Picks the rate that matches currencystr; any other string takes the GBP rate.
                when(currencystr) {
                    "EUR" -> {
                        ethpriceV = ethpriceResponse.EUR
                    }
                    "USD" -> {
                        ethpriceV = ethpriceResponse.USD
                    }
                    "CNY" -> {
                        ethpriceV = ethpriceResponse.CNY
                    }
                    "JPY" -> {
                        ethpriceV = ethpriceResponse.JPY
                    }
                    "GBP" -> {
                        ethpriceV = ethpriceResponse.GBP
                    }
                    else -> {
                        ethpriceV = ethpriceResponse.GBP
                    }
                }


                val txtFastPrice = root.findViewById<TextView>(R.id.txtFastPrice)
                val txtFastestPrice = root.findViewById<TextView>(R.id.txtFastestPrice)
                val txtSafePrice = root.findViewById<TextView>(R.id.txtSafePrice)
                val txtAvgPrice = root.findViewById<TextView>(R.id.txtAvgPrice)
                // Example: fast = 200 gives 20 Gwei, then 20 * 200000 * 1e-9 = 0.004 ETH, and at an
                // ethpriceV of 1500 that shows 6.00. The same formula is used for all four speeds.
                txtFastPrice.text = "%.2f".format(((ethgasresponse.fast / 10f) * c * (1f/1000000000f)) * ethpriceV) + " " + currencystr
                txtFastestPrice.text = "%.2f".format(((ethgasresponse.fastest / 10f) * c * (1f/1000000000f)) * ethpriceV) + " " + currencystr
                txtSafePrice.text = "%.2f".format(((ethgasresponse.safeLow / 10f) * c * (1f/1000000000f)) * ethpriceV) + " " + currencystr
                txtAvgPrice.text = "%.2f".format(((ethgasresponse.average / 10f) * c * (1f/1000000000f)) * ethpriceV) + " " + currencystr
            }

        }
    }

    /**
     * Inflates the layout, starts the ad, wires the refresh listener and starts the first load;
     * the same root view is captured by the listener and both fetch methods.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_first, container, false)

        mAdView = root.findViewById(R.id.adView)
        // No callbacks are overridden, so ad load events have no effect here.
        mAdView.adListener = object : AdListener() {
        }
        val request = AdRequest.Builder().build()
        mAdView.loadAd(request)

        // The host must be a MainActivity: a different activity type makes the cast throw, and a
        // null activity makes !! throw.
        val activity = activity as MainActivity?
        activity!!.setFragmentRefreshListener(object :MainActivity.FragmentRefreshListener{
            // Called by MainActivity with the selected currency code; it clears every value to a
            // placeholder so old numbers are not shown while the new ones load.
            override fun onRefresh(currency:String) {
                val txtFast = root.findViewById<TextView>(R.id.txtFast)
                val txtFastest = root.findViewById<TextView>(R.id.txtFastest)
                val txtSafelow = root.findViewById<TextView>(R.id.txtSafelow)
                val txtAverage = root.findViewById<TextView>(R.id.txtAverage)
                val txtFastWait = root.findViewById<TextView>(R.id.txtFastWait)
                val txtFastestWait = root.findViewById<TextView>(R.id.txtFastestWait)
                val txtSafeWait = root.findViewById<TextView>(R.id.txtSafeWait)
                val txtAvgWait = root.findViewById<TextView>(R.id.txtAvgWait)
                val txtFastPrice = root.findViewById<TextView>(R.id.txtFastPrice)
                val txtFastestPrice = root.findViewById<TextView>(R.id.txtFastestPrice)
                val txtSafePrice = root.findViewById<TextView>(R.id.txtSafePrice)
                val txtAvgPrice = root.findViewById<TextView>(R.id.txtAvgPrice)

                txtFast.text = "..."
                txtFastest.text = "..."
                txtSafelow.text = "..."
                txtAverage.text = "..."
                txtFastWait.text = "Loading..."
                txtFastestWait.text = "Loading..."
                txtSafeWait.text = "Loading..."
                txtAvgWait.text = "Loading..."
                txtFastPrice.text = "Loading..."
                txtFastestPrice.text = "Loading..."
                txtSafePrice.text = "Loading..."
                txtAvgPrice.text = "Loading..."

                // Starts the full chain again: gas first, then price and fees.
                getEthgas(root, currency)
            }
        })
        // The first load always uses EUR, before the user chooses a currency.
        getEthgas(root, "EUR")
        return root
    }

    /**
     * Adds nothing beyond the base behavior; all setup happens in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Retrofit interface used with both base URLs; each method's relative path only makes sense
     * against its own service.
     */
    interface APIService {
        @GET("ethgasAPI.json")
        fun getEthgas(): Call<EthgasResponse>

        @GET("price?fsym=ETH&tsyms=USD,EUR,CNY,JPY,GBP")
        fun getEthprice(): Call<EthpriceResponse>
    }

    /**
     * Each field name matches a JSON key in the price response; the value is the price of one ETH
     * in that currency.
     */
    data class EthpriceResponse(
            @SerializedName("USD") var USD: Float,
            @SerializedName("EUR") var EUR: Float,
            @SerializedName("CNY") var CNY: Float,
            @SerializedName("JPY") var JPY: Float,
            @SerializedName("GBP") var GBP: Float
    )

    /**
     * Maps the gas JSON keys; the four price fields are divided by 10 wherever they are shown or
     * used, and the wait fields are shown in minutes.
     */
    data class EthgasResponse(
            @SerializedName("fast") var fast: Float,
            @SerializedName("fastest") var fastest: Float,
            @SerializedName("safeLow") var safeLow: Float,
            @SerializedName("average") var average: Float,
            @SerializedName("block_time") var block_time: Float,
            @SerializedName("blockNum") var blockNum: Int,
            @SerializedName("speed") var speed: Float,
            @SerializedName("safeLowWait") var safeLowWait: Float,
            @SerializedName("avgWait") var avgWait: Float,
            @SerializedName("fastWait") var fastWait: Float,
            @SerializedName("fastestWait") var fastestWait: Float
    )
}

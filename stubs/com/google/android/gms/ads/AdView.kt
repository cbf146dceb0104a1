// Stand-in for Google Mobile Ads' AdView, AdRequest and AdListener (not served by Maven
// Central; an ad service is not rebuilt): loadAd shows a plain grey placeholder banner
// and fetches nothing.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

abstract class AdListener

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * This is never called here, while the real AdView reports load events to it.
     */
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.LTGRAY)
    }
}

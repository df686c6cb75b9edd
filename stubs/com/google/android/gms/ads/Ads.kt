// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps what the app
// gives it, shows no ad and makes no network call.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val LARGE_BANNER = AdSize(320, 100)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var loadedRequest: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        loadedRequest = request
    }
}

object MobileAds {
    var initialized = false

    /**
     * The listener gets no status argument, unlike the real SDK's.
     */
    fun initialize(context: Context, listener: () -> Unit) {
        initialized = true
        listener()
    }
}

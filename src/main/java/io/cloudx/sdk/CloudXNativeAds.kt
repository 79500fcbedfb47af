package io.cloudx.sdk

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Hears of a native ad unit's loads and of what each loaded ad does. */
interface CloudXNativeAdListener : CloudXAdListener

/** Loads the native ads of one ad unit into the app's [CloudXNativeAdView]. */
interface CloudXNativeAdLoader : CloudXDestroyable {
    fun setListener(listener: CloudXNativeAdListener?)
    fun setRevenueListener(listener: CloudXAdRevenueListener?)
    fun setPlacement(placement: String?)
    fun setCustomData(customData: String?)
    fun setExtraParameter(key: String, value: Any?)
    fun loadAd(nativeAdView: CloudXNativeAdView)
}

/** The view a native ad is drawn in: its title, body and call to action. */
open class CloudXNativeAdView(context: Context) : LinearLayout(context) {
    val titleView = TextView(context)
    val bodyView = TextView(context)
    val callToActionView = Button(context)

    init {
        orientation = VERTICAL
        addView(titleView)
        addView(bodyView)
        addView(callToActionView)
    }
}

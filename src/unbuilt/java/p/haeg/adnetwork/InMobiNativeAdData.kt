/*
 * Supplies the InMobi native pieces cached for a session: an event listener that pairs a handler
 * with a native listener, and an ad view object chosen by mediator. For AdMob and GAM it reuses or
 * builds an InMobiNative, and for MAX it first applies the session's first ad set. Any other
 * mediator gets the session view as it is, and no holder is ever created.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.inmobi.ads.InMobiNative
import java.lang.ref.WeakReference

internal class InMobiNativeAdData(private val adNetworkParams: AdSession) : AdObjectCache<AdSession, Any>() {
    override fun createListener(): AdEventListener {
        // The holder gets only a weak reference to the ad, and its inner native holder is handed
        // to the listener built below.
        val nativeHolder = InMobiNativeHolder(createParams())
        nativeHolder.setAdReference(WeakReference(getAdReference()))
        return AdEventListener(
            InMobiNativeHandler(),
            InMobiNativeListener(
                getAdReference(), createParams().mediatorExtraData, nativeHolder.getNativeHolder()
            )
        )
    }

    override fun createAdView(): Any? {
        return when (createParams().mediatorExtraData.mediatorSdk) {
            AdSdk.ADMOB, AdSdk.GAM -> {
                getInMobiNativeAd()
            }

            AdSdk.MAX -> {
                getMaxAd()
            }

            else -> {
                createParams().adView
            }
        }
    }

    override fun createParams(): AdSession = adNetworkParams

    override fun createHolder(): Nothing? = null

    private fun getInMobiNativeConfig(): InMobiNativeConfig? = AdSdkRegistry.getInstance().getConfig(
        AdSdk.INMOBI, AdFormat.NATIVE
    ) as? InMobiNativeConfig

    private fun getInMobiNativeAd(): Any? {
        // This is guarded by a class-name check, and when the check fails the method returns null
        // instead of touching the InMobi type.
        return if (AdUtils.isClassAvailable("com.inmobi.ads.InMobiNative")) {
            // A view that is already an InMobiNative is reused. Otherwise one is built by
            // reflection from the view and the config's md value, which is 0 when there is no
            // config or no value.
            if (createParams().adView is InMobiNative) createParams().adView
            else ReflectionUtils.createInstance(
                ReflectionId.INMOBI_NATIVE_AD_OBJECT,
                InMobiNative::class.java,
                createParams().adView,
                getInMobiNativeConfig()?.details?.md ?: 0
            )
        } else null
    }

    private fun getMaxAd(): Any? {
        // The session's first ad set is applied before the session view is returned unchanged.
        AdSetParser.applyFirstAdSet(createParams())
        return createParams().adView
    }
}

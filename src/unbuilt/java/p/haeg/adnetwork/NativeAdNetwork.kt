/*
 * Sets up native ads. Under MAX, AdMob, GAM, AdMost or Gravite mediation, it looks up the myTarget
 * ad object inside the mediated ad by reflection; otherwise it uses the given object. No holder is
 * made. The listener pairs an event handler with a data collector whose metadata resolver uses a
 * lazily created native config.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.my.target.common.BaseAd

class NativeAdNetwork(override val adParams: AdNetworkParams) : AdNetworkTypeBase() {

    override fun createAdView(): Any? {
        return when (adParams.mediatorExtraData.mediatorSdk) {
            AdSdk.MAX, AdSdk.ADMOB, AdSdk.GAM, AdSdk.ADMOST, AdSdk.GRAVITE -> findMyTargetAd()
            else -> adParams.adObject
        }
    }

    /**
     * Created once on first use and shared by findMyTargetAd and the listener's resolver.
     */
    private val configHolder: NativeMetaConfig by lazy(NativeMetaFactory)

    override fun createHolder(): Nothing? {
        return null
    }

    override fun createListener(): NativeAdListener {
        val format = AdFormat.NATIVE
        return NativeAdListener(
            NativeAdEventHandler(),
            NativeAdDataCollector(
                adId(),
                null,
                format,
                adParams.mediatorExtraData,
                NativeAdMdResolver(format, nativeConfig()),
                adParams.adSession
            )
        )
    }

    fun nativeConfig(): NativeMetaConfig {
        return configHolder
    }

    fun findMyTargetAd(): Any? {
        // Returns null when the myTarget BaseAd class is not on the classpath, so the reflective
        // search never runs.
        return if (ReflectionHelper.isClassAvailable("com.my.target.common.BaseAd")) {
            ObjectFinder.findObject(
                ReflectionKey.MYTARGET_NATIVE_AD_OBJECT,
                BaseAd::class.java,
                adParams.adObject,
                nativeConfig().configDetails().getMd()
            )
        } else null
    }

    object NativeMetaFactory : () -> NativeMetaConfig {
        override fun invoke(): NativeMetaConfig = NativeMetaConfig()
    }

}

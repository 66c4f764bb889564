/*
 * Controls a banner ad from a custom network and reports it to that network's ad-quality protocol.
 * The feature settings are built in the companion because superclass constructor arguments cannot
 * use instance members; they fix the format to banner, with no data extractor and no activity
 * names. After the ad is bound at construction, activity start, activity stop and ad destruction
 * each send a blocked-ad notice. A loaded ad hands the properties' web view to the blocker.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.adapter.AdQualityAdNetworkProtocol
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal abstract class CustomAdQualityAdapter(
    private val properties: AdQualityAdNetworkProperties?,
    customAdNetwork: AdSdk,
    adNetworkParams: AdNetworkParams,
    isNativeAdNetworkView: Boolean,
) : BaseAdController(
    adNetworkParams,
    createParams(adNetworkParams, customAdNetwork),
    isNativeAdNetworkView
) {

    companion object Factory {
        private fun createParams(adNetworkParams: AdNetworkParams, customAdNetwork: AdSdk) =
            FeatureManager(
                AdConfigParams(
                    eventBus = adNetworkParams.eventBus,
                    adNetwork = customAdNetwork,
                    adFormat = AdFormat.BANNER,
                    adDataExtractor = null,
                    resourceHandle = adNetworkParams.resourceHandle,
                    activityClassNames = emptyList(),
                    mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
                    mediatorAdUnitId = adNetworkParams.mediatorData.mediatorAdUnitId,
                )
            )
    }

    init {
        bindAd(
            adView = adNetworkParams.adView,
            mediatorData = adNetworkParams.mediatorData
        )
    }

    override fun onActivityStarted(activity: Activity?) {
        super.onActivityStarted(activity)
        notifyAdBlocked()
    }

    override fun onActivityStopped(activity: Activity?) {
        super.onActivityStopped(activity)
        notifyAdBlocked()
    }

    fun getProperties(): AdQualityAdNetworkProperties? {
        return properties
    }

    /**
     * Exits quietly when no ad instance is tracked, no properties were given, or no protocol is
     * registered for properties.adNetwork. Otherwise it passes the unit ids, the creative id and
     * the ad instance to onAdBlockedCleanCache, always as a banner.
     */
    fun notifyAdBlocked() {
        val adInstance = analysisTracker.adObjectData.adInstance ?: return
        properties ?: return
        val protocol =
            AdQualityRegistry.getProtocols()[properties.adNetwork] as AdQualityAdNetworkProtocol?
                ?: return
        protocol.onAdBlockedCleanCache(
            /* mediationUnitId = */
            properties.mediationAdUnitId,
            /* adFormat = */
            AdFormat.BANNER,
            /* originalAdObject = */
            adInstance,
            /* adNetworkAdUnitId = */
            properties.adNetworkUnitId,
            /* creativeId = */
            properties.creativeId
        )
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // Skipped when properties or its web view reference is null.
        properties?.webViewRef?.let {
            blocker.setWebView(it)
        }
    }

    override fun onAdDestroyed() {
        notifyAdBlocked()
    }
}

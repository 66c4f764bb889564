/*
 * Prebid banner controller that forwards both player config and general config to a
 * PrebidConfigProvider built from the same params, and reloads that provider whenever tracking
 * stops. When an ad loads and the config has reflection details, it searches the loaded view for a
 * WebView and attaches what it finds to the blocker. attachAd wraps the holder's in-app bidding
 * object, so adContext becomes null when there is none.
 */
package p.haeg.adnetwork

import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class PrebidWebViewAdapter(
    adNetworkParams: AdNetworkParams,
    val reflectionIdParams: PrebidRefIdParams
) : BaseAdController(
    adNetworkParams,
    createFeatureManager(adNetworkParams),
    false
), PlayerConfigProvider {

    /**
     * getPlayerConfig and getConfig both read from this delegate, and stopTracking reloads it.
     */
    val delegate = PrebidConfigProvider(adNetworkParams)

    init {
        bindAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, EmptyAdSettings())
    }

    override fun getPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner
    ): RefPlayerConfigBase? {
        return delegate.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun stopTracking() {
        super.stopTracking()
        // The base class stops tracking before the delegate reloads.
        reloadDelegate()
    }

    override fun getConfig(): PrebidConfig {
        return delegate.getConfig()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // Without reflection details no search happens. The blocker is captured in a local first,
        // so the callback uses the blocker that was current when the search began.
        getConfig().reflectionDetails?.also { config ->
            val currentBlocker = blocker
            ReflectionUtils.searchInstance(
                reflectionIdParams.getWebView(),
                WebView::class.java,
                adNetworkView,
                config.md
            ) { instance ->
                currentBlocker.attachWebView(instance as WebView?)
            }
        }
    }

    override fun attachAd(adView: Any?, mediatorExtraData: AdMediatorData?) {
        adContext = holder.inAppBidding?.let {
            PrebidAdView(
                adView = it,
                activity = null,
                adInfo = PrebidResponseIdResolver(holder),
                adUnitId = mediatorExtraData,
                templateType = null,
                eventTracker = getEventTracker()
            )
        }
    }

    fun reloadDelegate() {
        delegate.reload()
    }

    companion object {
        private fun createFeatureManager(adParams: AdNetworkParams): AbstractAdFeature {
            return AbstractAdFeature(
                AdRequestParams(
                    eventBus = adParams.eventTracker,
                    adInfo = adParams.adInfo,
                    adSdk = AdSdk.PREBID,
                    additionalClasses = listOf(),
                    adFormat = AdFormat.BANNER,
                    mediatedAdSdk = adParams.mediatorExtraData.mediatorSdk,
                    mediatedAdSdkVersion = adParams.mediatorExtraData.mediatorVersion,
                    playerConfigProvider = AdEventTracker()
                )
            )
        }
    }
}

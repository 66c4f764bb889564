/*
 * Adapts a Prebid banner ad to the shared adapter base. The feature manager is set up for the
 * Prebid SDK and the banner format, using the mediator's SDK and version. Network and player
 * config both come from a PrebidConfigProvider built from the same params. On construction it
 * prepares the ad view and copies the ad instance's data into the container. When the ad loads,
 * the Prebid object is fetched through the bridge and passed to the base. If generic config
 * details exist, a WebView is searched for inside that object asynchronously and reported to the
 * listener. Destroy also reloads the config provider.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class PrebidBannerAdNetwork(
    adNetworkParams: AdNetworkParams
) : AbstractAdapter(
    adNetworkParams = adNetworkParams,
    featureManager = FeatureManager(
        AdConfigParams(
            eventBus = adNetworkParams.eventBus,
            resourceHandle = adNetworkParams.resourceHandle,
            sdk = AdSdk.PREBID,
            ref = emptyList(),
            format = AdFormat.BANNER,
            mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
            mediatorVersion = adNetworkParams.mediatorExtraData.mediatorVersion,
            eventTracker = AdEventTracker()
        )
    ),
    false
), AdNetworkConfigProvider {
    private val adNetworkHelper = PrebidConfigProvider(adNetworkParams)

    init {
        initAdView(
            adNetworkParams.adView,
            adNetworkParams.mediatorExtraData,
            null
        )
        adContainer.setAdData(adNetworkParams.adInstance?.getAdData())
    }

    override fun verificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun getAdNetworkConfig(): AdNetworkConfig {
        return adNetworkHelper.getAdNetworkConfig()
    }

    override fun prepareAdView(adView: Any?, mediatorExtraData: AdMediatorData?) {
        // The Prebid view is built only when bidding data is present; otherwise prebidAdView
        // becomes null. The ad instance must be a non-null PrebidMetaDataExtractor for the cast to
        // succeed.
        prebidAdView = getAdNetworkParams().bidding?.let {
            PrebidAdView(
                it,
                null,
                getAdNetworkParams().adInstance as PrebidMetaDataExtractor,
                mediatorExtraData,
                AdTemplate.NATIVE_BANNER_AD,
                getEventBus()
            )
        }
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        val prebidAd = PrebidBridge.getPrebidObject(getAdNetworkParams())
        // The adNetworkView argument is ignored. The object from the bridge is passed on instead
        // and is also the root for the WebView search.
        super.onAdLoaded(prebidAd)

        getAdNetworkConfig().getGenericDetails()?.let { configDetails: RefGenericConfigAdNetworksDetails ->
            val webViewListener = adListenerRef
            // The listener reference is read once, at load time, and the async callback reports
            // the found WebView, or null, to it.
            ReflectionUtils.findInstanceAsync(
                networkType = AdNetworkType.PREBID_GAM_BANNER_VAST_WEBVIEW,
                targetClass = WebView::class.java,
                sourceObject = prebidAd,
                config = configDetails.vastMD
            ) { view ->
                webViewListener.onWebViewFound(view as WebView?)
            }
        }
    }

    override fun destroy() {
        super.destroy()
        reloadHelper()
    }

    fun reloadHelper() {
        adNetworkHelper.reload()
    }

    override fun onActivityChanged(activity: Activity?) {
        // no-op
    }

    override fun getPlayerConfig(adDataType: AdDataType, playerConfigOwner: PlayerConfigOwner): RefPlayerConfigBase? {
        return adNetworkHelper.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun attachView(view: Any?) {
        // no-op
    }
}

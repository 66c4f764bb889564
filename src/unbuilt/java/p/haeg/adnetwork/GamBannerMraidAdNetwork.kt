/*
 * Google Ad Manager MRAID banner handler. On load, it searches the ad view for its WebView
 * asynchronously, then attaches the WebView to the tracker from a coroutine in the ad's scope. The
 * GAM banner config is loaded on first use and reloaded after each refresh, and the data collector
 * is built with it. Incoming tags go through TaskRunner, first to the collector and then to the
 * tag loader.
 */
package p.haeg.adnetwork

import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdView
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GamBannerMraidAdNetwork(adNetworkParams: AdNetworkParams) :
    BannerAdNetworkBase(adNetworkParams, buildRequest(adNetworkParams), false) {

    companion object {
        private fun buildRequest(adNetworkParams: AdNetworkParams): AdNetworkSetup {
            return AdNetworkSetup(
                AdNetworkSetupParams(
                    adNetworkParams.adSession,
                    adNetworkParams.coroutineScope,
                    AdSdk.GAM,
                    emptyList(),
                    AdFormat.BANNER,
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    adNetworkParams.mediatorExtraData.mediatorVersion,
                    AdSetupOptions(),
                    null
                )
            )
        }
    }

    private var gamConfig: GamBannerConfig? = null
    private val loader: TagEnrichingLoader by lazy(HolderFactory)

    init {
        setUpAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, tagLoader())
    }

    override fun refresh() {
        super.refresh()
        // Reloads after the base refresh, so later lookups see the provider's current config.
        loadGamConfig()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        val gamConfigDetails = resolveGamConfig()?.adNetworksDetails()
        // md stays null when there is no config or detail. It is handed as is to the WebView
        // search.
        val md = gamConfigDetails?.getActualMd(dataCollector.configKey(), AdFormat.BANNER)
        val onWebViewFound: (WebView?) -> Unit = { wv ->
            adNetworkParams.coroutineScope.launch {
                // Skips rendering if the scope was cancelled before the coroutine ran.
                if (isActive) {
                    renderInView(wv, adNetworkView)
                }
            }
        }
        // With no ad view there is nothing to search, so the tracker is given a null WebView
        // through the same coroutine path.
        if (adNetworkView == null) {
            onWebViewFound(null)
        } else {
            ObjectFinder.findAsync(ReflectionKey.GAM_BANNER_WEBVIEW, WebView::class.java, adNetworkView, md, onWebViewFound)
        }
    }

    fun resolveGamConfig(): GamBannerConfig? {
        // Loads on first use. If the provider yields no GamBannerConfig, the field stays null and
        // every call retries the load.
        if (gamConfig == null) {
            loadGamConfig()
        }
        return gamConfig
    }

    fun tagLoader(): TagEnrichingLoader {
        return loader
    }


    fun loadGamConfig() {
        // The safe cast leaves null when the provider returns null or a different config type.
        gamConfig = AdNetworkConfigProvider.getInstance().getConfig(AdSdk.GAM, AdFormat.BANNER) as? GamBannerConfig
    }

    override fun createAdHandler(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        try {
            dataCollector = GamBannerDataCollector(
                adView,
                mediatorExtraData,
                resolveGamConfig(),
                adNetworkParams.metaDataExtractor as AdMetaDataExtractor<Any>,
                adNetworkParams.trackingEnabled
            )
        } catch (e: Exception) {
            // Failures here, such as a null extractor failing the cast, are only logged, and the
            // previous dataCollector stays in place.
            ExceptionLogger.log(e)
        }
    }

    private fun renderInView(wv: WebView?, adNetworkView: Any?) {
        if (wv == null) {
            webViewTracker.attachWebView(null)
            return
        }

        // For a mediated creative inside an AdManagerAdView, the report's SDK becomes ARITY and
        // the tracker is reset before the new WebView is attached.
        if (dataCollector.isMediatedCreative() && adNetworkView is AdManagerAdView) {
            bannerReport?.reportParams()?.setAdSdk(AdSdk.ARITY)
            webViewTracker.reset()
        }
        webViewTracker.attachWebView(wv)
    }

    /**
     * Supplies the lazy initialiser for loader, so one TagEnrichingLoader is made per instance on
     * first use.
     */
    object HolderFactory : () -> TagEnrichingLoader {
        override fun invoke(): TagEnrichingLoader {
            return TagEnrichingLoader()
        }
    }

    override fun onTagReceived(tag: String?) {
        super.onTagReceived(tag)
        // The collector is told about the new tag before the loader enriches it.
        TaskRunner.run {
            (dataCollector as? GamBannerDataCollector)?.onNewTag()
            tagLoader().enrich(tag)
        }
    }

    override fun cleanup() {
        super.cleanup()
    }

}

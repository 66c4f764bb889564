/*
 * Turns an ad session into the adapter object that tracks one mediated ad network for one ad
 * format. createAdapter is the entry point. When the session's mediator data names no network, it
 * resolves one from the mediator, bidding flag, session id and loaded configuration, then falls
 * back to matching adapter names of registered protocols. The chosen SDK is written back into
 * mediatorData.adNetworkSdk, which createAdapterForFormat and every per-format builder read, so
 * that write must come before dispatch. Builders for banner, interstitial, rewarded and native
 * first try a registry listener for bidding sessions, then a fixed per-SDK table, and failures are
 * sent to FailureReporter.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.uan.UANFailureReason
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

internal object AdNetworkFactory {

    /**
     * Returns null when no SDK can be resolved or no adapter exists for the SDK and format. It
     * also mutates adNetworkParams.mediatorData.adNetworkSdk as a side effect.
     */
    fun createAdapter(adNetworkParams: AdSession): AdObjectCache? {
        // A network SDK already set on the session skips resolution entirely and is used as is,
        // even if it is unavailable or ignored by configuration.
        val mediatedAdNetwork = if (adNetworkParams.mediatorData.adNetworkSdk == AdSdk.NONE) {
            val mediationProviderSdk = adNetworkParams.mediatorData.mediatorSdk
            val adUnitId = adNetworkParams.mediatorData.adUnitId
            val isBidding = adNetworkParams.mediatorData.isBidding
            val adNetworkDesc = adNetworkParams.sessionId
            val adFormat = adNetworkParams.mediatorData.adFormat
            resolveSdk(mediationProviderSdk, adUnitId, isBidding, adNetworkDesc, adFormat)
        } else {
            adNetworkParams.mediatorData.adNetworkSdk
        }
        if (mediatedAdNetwork == null || mediatedAdNetwork == AdSdk.NONE) {
            // The adapter-name fallback runs only when protocols are registered; with none, an
            // unresolved network ends here with null and no failure report beyond any sent by
            // resolveSdk.
            if (AdQualityRegistry.protocols.isNotEmpty()) {
                val adapterByName = findSdkByAdapterName(
                    adNetworkAdapterName = adNetworkParams.sessionId,
                    adFormat = adNetworkParams.mediatorData.adFormat
                )
                return if (adapterByName != null) {
                    // Must be set before createAdapterForFormat, because that method and the
                    // builders dispatch on this field rather than on a parameter.
                    adNetworkParams.mediatorData.adNetworkSdk = adapterByName
                    createAdapterForFormat(adNetworkParams)
                } else {
                    null
                }
            } else {
                return null
            }
        } else {
            // Same ordering rule as the name-based path: the field is the only channel to the
            // per-format builders.
            adNetworkParams.mediatorData.adNetworkSdk = mediatedAdNetwork
            return createAdapterForFormat(adNetworkParams)
        }
    }

    private fun isIgnored(adSdk: AdSdk, adFormat: AdFormat): Boolean {
        // With no configuration loaded this returns false. Otherwise it is true only for an SDK
        // listed in the configuration that has no entry for this format.
        return AdQualityRegistry.configuration?.let {
            isInConfiguration(adSdk) && !isConfiguredFor(
                adSdk,
                adFormat
            )
        } ?: false
    }

    /**
     * Picks an inner adapter by the runtime type of adView. All three templates share the object
     * and custom-object keys, and only the JSON key differs. The result is wrapped with a
     * NativeRequestAdapter inside a NativeProviderAdapter.
     */
    private fun createNativeAdMobAdapter(adNetworkParams: AdSession): AdObjectCache {
        val ad = adNetworkParams.adView
        val wrapper = adNetworkParams.mediatorData
        val adsdk = wrapper.adNetworkSdk
        val template = when (ad) {
            is NativeAd -> {
                val unifiedNativeTemplate = NativeAdTemplate(
                    AdDataKey.ADMOB_GAM_UNIFIED_NATIVE_JSON,
                    AdDataKey.ADMOB_GAM_UNIFIED_NATIVE_OBJECT, AdDataKey.ADMOB_GAM_UNIFIED_NATIVE_CUSTOM_OBJECT
                )
                NativeAdMobAdapter(adsdk, wrapper, unifiedNativeTemplate)
            }
            is NativeCustomFormatAd -> {
                val customFormatTemplate = NativeAdTemplate(
                    AdDataKey.ADMOB_GAM_UNIFIED_CUSTOM_FORMAT_NATIVE_JSON,
                    AdDataKey.ADMOB_GAM_UNIFIED_NATIVE_OBJECT, AdDataKey.ADMOB_GAM_UNIFIED_NATIVE_CUSTOM_OBJECT
                )
                NativeCustomFormatAdapter(
                    adsdk,
                    wrapper,
                    customFormatTemplate
                )
            }
            else -> {
                // Also taken when adView is null or of any other type.
                val fallbackTemplate = NativeAdTemplate(
                    AdDataKey.ADMOB_GAM_UNIFIED_NATIVE_JSON_2,
                    AdDataKey.ADMOB_GAM_UNIFIED_NATIVE_OBJECT, AdDataKey.ADMOB_GAM_UNIFIED_NATIVE_CUSTOM_OBJECT
                )
                NativeAdMobAdapter(adsdk, wrapper, fallbackTemplate)
            }
        }
        return NativeProviderAdapter(
            adNetworkParams,
            AdEventListener(NativeRequestAdapter(), template)
        )
    }

    /**
     * For bidding sessions a registry listener wins; if the registry finds none, control falls
     * through to the per-SDK table. An SDK missing from the table yields null, which
     * createAdapterForFormat reports as an unsupported network.
     */
    private fun createInterstitialAdapter(adNetworkParams: AdSession): AdObjectCache? {
        if (adNetworkParams.hasBidding()) {
            val listener = AdapterRegistry.findAdListener(AdFormat.INTERSTITIAL, adNetworkParams)
            if (listener != null) {
                return AdapterWrapper(listener)
            }
        }
        return when (adNetworkParams.mediatorData.adNetworkSdk) {
            AdSdk.ADCOLONY -> AdapterWrapper(AdColonyInterstitialAdapter(adNetworkParams))
            AdSdk.ADMOB -> AdMobInterstitialAdapter(adNetworkParams)
            AdSdk.APPLOVIN -> AppLovinInterstitialAdapter(adNetworkParams)
            AdSdk.CHARTBOOST -> ChartboostInterstitialAdapter(adNetworkParams)
            AdSdk.FACEBOOK -> FacebookInterstitialAdapter(adNetworkParams)
            AdSdk.FYBER -> AdapterWrapper(FyberInterstitialLoader().create(adNetworkParams))
            AdSdk.GAM -> GamInterstitialAdapter(adNetworkParams)
            AdSdk.IRONSOURCE -> IronSourceInterstitialAdapter(adNetworkParams)
            AdSdk.INMOBI -> InMobiInterstitialAdapter(adNetworkParams)
            AdSdk.MINTEGRAL -> MintegralInterstitialAdapter(adNetworkParams)
            AdSdk.PREBID -> AdapterWrapper(PrebidInterstitialLoader().create(adNetworkParams))
            AdSdk.VUNGLE -> VungleInterstitialAdapter(adNetworkParams)
            AdSdk.PANGLE -> PangleInterstitialAdapter(adNetworkParams)
            AdSdk.BIGO_ADS -> BigoInterstitialAdapter(adNetworkParams)
            AdSdk.YANDEX -> YandexInterstitialAdapter(adNetworkParams)
            AdSdk.MYTARGET -> MyTargetInterstitialAdapter(adNetworkParams)
            AdSdk.BID_MACHINE -> BidMachineInterstitialAdapter(adNetworkParams)
            // Both SDK values map to the same Pubmatic adapter class.
            AdSdk.OPEN_WRAP_DFP, AdSdk.PUBMATIC -> PubmaticInterstitialAdapter(adNetworkParams)
            AdSdk.UNITY -> UnityInterstitialAdapter(adNetworkParams)
            AdSdk.MOLOCO -> MolocoInterstitialAdapter(adNetworkParams)
            else -> null
        }
    }

    /**
     * Bidding sessions use a registry listener when one is found; otherwise the adapter is chosen
     * by the SDK's enum ordinal. Unlisted ordinals return null.
     */
    private fun createNativeAdapter(adNetworkParams: AdSession): AdObjectCache? {
        if (adNetworkParams.hasBidding()) {
            val nativeAdapter = findNativeAdapter(adNetworkParams)
            if (nativeAdapter != null) {
                return NativeProviderAdapter(adNetworkParams, nativeAdapter)
            }
        }
        val mediationNativeAdObject = adNetworkParams.adView
        val wrapper = adNetworkParams.mediatorData
        // branches on the ordinal of the ad network SDK
        return when (wrapper.adNetworkSdk.ordinal) {
            // Because routing uses ordinals, adding or reordering AdSdk constants silently changes
            // which adapter each SDK gets; keep these numbers in step with the enum. Ordinals 3
            // and 32 share the AdMob-style builder.
            3, 32 -> createNativeAdMobAdapter(adNetworkParams)
            // When adView is null the binder argument is null rather than the branch failing.
            6 -> NativeProviderAdapter(
                adNetworkParams,
                AdEventListener(
                    NativeEventHandler(),
                    mediationNativeAdObject?.let { NativeAdEventBinder(it, wrapper) })
            )
            28 -> NativeProviderAdapter(
                adNetworkParams,
                AdEventListener(
                    NativeEventSource(),
                    NativeAdWrapper(wrapper)
                )
            )
            39 -> InMobiNativeAdData(adNetworkParams)
            // Unlike ordinal 6, the possibly null ad object is passed to the binder directly.
            51 -> NativeProviderAdapter(
                adNetworkParams,
                AdEventListener(
                    NativeEventTracker(),
                    NativeAdViewBinder(mediationNativeAdObject, wrapper)
                )
            )
            55 -> NativeAdNetwork(adNetworkParams)
            14 -> NativeDefaultAdapter(adNetworkParams)
            86 -> NativeSimpleAdapter(adNetworkParams)
            54 -> NativeHybridAdapter(adNetworkParams)
            89 -> NativeUnityAdapter(adNetworkParams)
            63 -> NativeMyTargetAdapter(adNetworkParams)
            15 -> NativePubmaticAdapter(adNetworkParams)
            else -> null
        }
    }

    /**
     * The session id is passed as the network id, and the lookup is scoped to the native ad
     * container together with the bidding response.
     */
    private fun findNativeAdapter(adNetworkParams: AdSession): AdEventListener? {
        return AdapterRegistry.findNativeListener(
            adNetworkManagerData = adNetworkParams.mediatorData,
            adView = adNetworkParams.adView,
            bidResponse = adNetworkParams.bidding,
            adNetworkId = adNetworkParams.sessionId,
            container = AdContainer.NATIVE_AD
        )
    }

    /**
     * Follows the same order as the interstitial builder: registry listener for bidding sessions,
     * then the per-SDK table, with null meaning unsupported.
     */
    private fun createRewardedAdapter(adNetworkParams: AdSession): AdObjectCache? {
        if (adNetworkParams.hasBidding()) {
            val listener = AdapterRegistry.findAdListener(AdFormat.REWARDED, adNetworkParams)
            if (listener != null) {
                return AdapterWrapper(listener)
            }
        }
        return when (adNetworkParams.mediatorData.adNetworkSdk) {
            AdSdk.ADCOLONY -> AdapterWrapper(AdColonyRewardedAdapter(adNetworkParams))
            AdSdk.ADMOB -> RewardedAdNetwork(adNetworkParams)
            AdSdk.APPLOVIN -> AppLovinRewardedAdapter(adNetworkParams)
            AdSdk.CHARTBOOST -> ChartboostRewardedAdapter(adNetworkParams)
            AdSdk.FACEBOOK -> FacebookRewardedAdapter(adNetworkParams)
            AdSdk.FYBER -> FyberRewardedAdNetwork(adNetworkParams)
            AdSdk.GAM -> GamRewardedAdapter(adNetworkParams)
            AdSdk.IRONSOURCE -> IronSourceRewardedAdapter(adNetworkParams)
            AdSdk.INMOBI -> InMobiRewardedAdapter(adNetworkParams)
            AdSdk.MINTEGRAL -> MintegralRewardedAdapter(adNetworkParams)
            AdSdk.PREBID -> AdapterWrapper(PrebidRewardedLoader(adNetworkParams))
            AdSdk.VUNGLE -> VungleRewardedAdapter(adNetworkParams)
            AdSdk.PANGLE -> PangleRewardedAdapter(adNetworkParams)
            AdSdk.BIGO_ADS -> BigoRewardedAdapter(adNetworkParams)
            AdSdk.YANDEX -> YandexRewardedAdapter3(adNetworkParams)
            AdSdk.MYTARGET -> MyTargetRewardedAdapter(adNetworkParams)
            AdSdk.BID_MACHINE -> RewardedAdNetworkAdapter(adNetworkParams)
            AdSdk.OPEN_WRAP_DFP, AdSdk.PUBMATIC -> PubmaticRewardedAdapter(adNetworkParams)
            AdSdk.UNITY -> LevelPlayAdapter(adNetworkParams)
            AdSdk.MOLOCO -> MolocoRewardedAdapter(adNetworkParams)
            else -> null
        }
    }

    /**
     * Unlike the other formats there is no bidding lookup, and only ADMOB and GAM are handled.
     */
    private fun createRewardedInterstitialAdapter(adNetworkParams: AdSession): AdObjectCache? {
        return when (adNetworkParams.mediatorData.adNetworkSdk) {
            AdSdk.ADMOB -> AdapterWrapper(RewardedInterstitialAdapter(adNetworkParams))
            AdSdk.GAM -> AdapterWrapper(GamRewardedInterstitialAdapter(adNetworkParams))
            else -> null
        }
    }

    /**
     * Two distinct failures are reported. A format AdFormat rejects is reported as unsupported
     * before any builder runs, while a builder returning null is reported as an unsupported
     * network with the format id. A supported format outside the five handled here returns null
     * with no report, since that branch exits the method. Any exception, including from adapter
     * constructors, is logged and turned into null.
     */
    private fun createAdapterForFormat(adNetworkParams: AdSession): AdObjectCache? {
        return try {
            if (!AdFormat.isSupported(adNetworkParams.mediatorData.adFormat)) {
                val failureReason = UANFailureReason.UNSUPPORTED_ADFORMAT
                FailureReporter.report(
                    reason = failureReason, description = failureReason.getDescription(
                        adNetworkParams.mediatorData.adFormat.toString()
                    ),
                    mediationProvider = adNetworkParams.mediatorData.mediatorSdk.id,
                    adNetwork = adNetworkParams.mediatorData.adNetworkSdk.id
                )
                return null
            }
            when (adNetworkParams.mediatorData.adFormat) {
                AdFormat.BANNER -> createBannerAdapter(adNetworkParams)
                AdFormat.INTERSTITIAL -> createInterstitialAdapter(adNetworkParams)
                AdFormat.REWARDED -> createRewardedAdapter(adNetworkParams)
                AdFormat.REWARDED_INTERSTITIAL -> createRewardedInterstitialAdapter(adNetworkParams)
                AdFormat.NATIVE -> createNativeAdapter(adNetworkParams)
                else -> return null
            } ?: let {
                val adNetworkSdk = adNetworkParams.mediatorData.adNetworkSdk
                val failureReason = UANFailureReason.UNSUPPORTED_ADNETWORK
                val adFormat = adNetworkParams.mediatorData.adFormat
                FailureReporter.report(
                    reason = failureReason,
                    description = failureReason.getDescription(adNetworkSdk.displayName),
                    adFormat = adFormat.id,
                    mediationProvider = adNetworkParams.mediatorData.mediatorSdk.id,
                    adNetwork = adNetworkSdk.id
                )
                null
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
            Logger.log(
                LogLevel.DEBUG,
                "Exception while getting specific ad provider" + "\n" + AdUtils.stackTraceOf(e)
            )
            null
        }
    }

    /**
     * A missing configuration passes null into AdUtils.containsSdk, so its result in that case
     * depends on that helper.
     */
    private fun isInConfiguration(adSdk: AdSdk): Boolean =
        AdUtils.containsSdk(AdQualityRegistry.configuration?.b(), adSdk)

    /**
     * Same pattern as the other builders. AMAZON, MESON, VIBER_EXCHANGE, VERVE and GFP have
     * adapters only in this banner table.
     */
    private fun createBannerAdapter(adNetworkParams: AdSession): AdObjectCache? {
        if (adNetworkParams.hasBidding()) {
            val listener = AdapterRegistry.findAdListener(AdFormat.BANNER, adNetworkParams)
            if (listener != null) {
                return AdapterWrapper(listener)
            }
        }
        return when (adNetworkParams.mediatorData.adNetworkSdk) {
            AdSdk.ADCOLONY -> AdapterWrapper(AdColonyBannerAdapter(adNetworkParams))
            AdSdk.ADMOB -> AdMobBannerAdapter(adNetworkParams)
            AdSdk.APPLOVIN -> AppLovinBannerAdapter(adNetworkParams)
            AdSdk.AMAZON -> AmazonAdResponseAdapter(adNetworkParams)
            AdSdk.CHARTBOOST -> ChartboostBannerAdapter(adNetworkParams)
            AdSdk.FACEBOOK -> FacebookBannerAd(adNetworkParams)
            AdSdk.FYBER -> FyberBannerAdapter(adNetworkParams)
            AdSdk.GAM -> GamBannerAdapter(adNetworkParams)
            AdSdk.IRONSOURCE -> MaxAdNetwork(adNetworkParams)
            AdSdk.INMOBI -> InMobiBannerAdapter(adNetworkParams)
            AdSdk.MESON -> AdapterWrapper(MesonBannerAdapter(adNetworkParams))
            AdSdk.MINTEGRAL -> MintegralBannerAdapter(adNetworkParams)
            AdSdk.PREBID -> AdapterWrapper(PrebidBannerLoader().create(adNetworkParams))
            AdSdk.VUNGLE -> VungleBannerAdapter(adNetworkParams)
            AdSdk.PANGLE -> PangleBannerAdapter(adNetworkParams)
            AdSdk.BIGO_ADS -> BigoBannerLoader(adNetworkParams)
            AdSdk.YANDEX -> YandexBannerAdapter(adNetworkParams)
            AdSdk.MYTARGET -> MyTargetAdapter(adNetworkParams)
            AdSdk.BID_MACHINE -> BidMachineBannerAdapter(adNetworkParams)
            AdSdk.OPEN_WRAP_DFP, AdSdk.PUBMATIC -> AdNetworkBid(adNetworkParams)
            AdSdk.VIBER_EXCHANGE -> ViberBannerAdapter(adNetworkParams)
            AdSdk.VERVE -> VerveBannerAdNetwork(adNetworkParams)
            AdSdk.UNITY -> UnityBannerAdapter(adNetworkParams)
            AdSdk.MOLOCO -> MolocoBannerAdapter(adNetworkParams)
            AdSdk.GFP -> GfpBannerAdapter(adNetworkParams)

            else -> null
        }
    }

    /**
     * Takes the first protocol, in the map's iteration order, whose adapter name for this format
     * equals the given name, so with duplicate names the earlier entry wins. The SDK is returned
     * only when its adapter status is COMPLETE; otherwise null.
     */
    private fun findSdkByAdapterName(adNetworkAdapterName: String, adFormat: AdFormat): AdSdk? {
        if (AdQualityRegistry.protocols.isEmpty()) return null
        val entry = AdQualityRegistry.protocols.entries.firstOrNull { (_, v) ->
            v.adNetworkAdapterName(adFormat) == adNetworkAdapterName
        }
        val sdk = entry?.key ?: return null
        return sdk.takeIf { AdNetworkManager.getAdapterStatus(it) == AdapterStatus.COMPLETE }
    }

    /**
     * Integration errors short-circuit with a report and null. For bidding sessions the mediation
     * SDK itself is the candidate and no configuration lookup happens. Non-bidding sessions look
     * in configuration, then AdSdkRegistry. Every path ends with an availability check.
     */
    private fun resolveSdk(
        mediationProviderSdk: AdSdk,
        adUnitId: String,
        isBidding: Boolean,
        adNetworkDesc: String,
        adFormat: AdFormat,
    ): AdSdk? {
        // Stays the mediation SDK when isBidding is true.
        var result: AdSdk? = mediationProviderSdk
        if (AdQualityRegistry.hasIntegrationErrors()) {
            FailureReporter.report(
                reason = UANFailureReason.INTEGRATION_ERROR,
                description = UANFailureReason.INTEGRATION_ERROR.getDescription(),
                mediationProvider = mediationProviderSdk.id,
                adFormat = adFormat.id
            )
            return null
        }
        if (!isBidding) {
            result = findSdkFromConfig(
                fromMediationSdk = mediationProviderSdk,
                adNetworkAdapterDesc = adNetworkDesc,
                adFormat = adFormat
            ) ?: AdSdkRegistry.getInstance().findSdk(mediationProviderSdk, adNetworkDesc, adFormat)
            // Both null and NONE are normalised to NONE, so the final takeIf returns null after
            // one report.
            if (result == null || result == AdSdk.NONE) {
                FailureReporter.report(
                    reason = UANFailureReason.UNSUPPORTED_ADAPTER,
                    description = UANFailureReason.UNSUPPORTED_ADAPTER.getDescription(adNetworkDesc),
                    adFormat = adFormat.id,
                    mediationProvider = mediationProviderSdk.id
                )
                result = AdSdk.NONE
            } else {
                // Example: the configuration lists the SDK only under BANNER and the request is
                // INTERSTITIAL, so isIgnored is true and the ad is dropped with a publisher-ignore
                // report.
                if (isIgnored(result, adFormat)) {
                    FailureReporter.report(
                        reason = UANFailureReason.PUBLISHER_ADNETWORK_IGNORE,
                        description = UANFailureReason.PUBLISHER_ADNETWORK_IGNORE.getDescription(result.displayName),
                        mediationProvider = mediationProviderSdk.id,
                        adNetwork = result.id,
                        adFormat = adFormat.id
                    )
                    result = AdSdk.NONE
                }
            }
        }
        // The availability check also applies to the bidding path, so an unavailable mediation SDK
        // returns null.
        return result.takeIf { it != AdSdk.NONE && AdSdkRegistry.getInstance().isAvailable(it, adFormat) }
    }

    /**
     * Scans the configuration map from SDK to per-format entries and returns the first SDK whose
     * entry for this format contains the adapter description. A null configuration or no match
     * returns null, so resolveSdk falls back to AdSdkRegistry.
     */
    private fun findSdkFromConfig(
        fromMediationSdk: AdSdk,
        adNetworkAdapterDesc: String,
        adFormat: AdFormat,
    ): AdSdk? {
        // The first filter drops SDKs without this format; the second keeps those whose entry for
        // it contains the description.
        AdQualityRegistry.configuration?.f()?.filter { (_, formatMap) ->
            formatMap.containsKey(adFormat)
        }?.filter { (_, formatMap) ->
            formatMap[adFormat]?.contains(adNetworkAdapterDesc) == true
        }?.entries?.firstOrNull()?.let { entry ->
            return if (isAdMobFamily(fromMediationSdk) && isAdMobFamily(entry.key)) fromMediationSdk else entry.key
        }
        return null
    }

    private fun isAdMobFamily(adSdk: AdSdk) = adSdk == AdSdk.ADMOB || adSdk == AdSdk.GAM

    /**
     * Returns true as soon as any configuration value for the SDK has a key for this format. It is
     * false when the configuration is missing, the SDK has no entries, or no entry lists the
     * format.
     */
    private fun isConfiguredFor(adSdk: AdSdk, adFormat: AdFormat): Boolean {
        // the entry's key is compared with the SDK
        AdQualityRegistry.configuration?.f()?.filter { entry ->
            entry.key == adSdk
        }?.values?.takeIf { it.isNotEmpty() }?.let { configValues ->
            configValues.forEach { configMap ->
                val value = configMap.containsKey(adFormat)
                if (value) {
                    return true
                }
            }
            return false
        } ?: return false
    }
}

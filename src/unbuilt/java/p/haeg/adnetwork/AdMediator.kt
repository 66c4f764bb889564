/*
 * Provides the shared default behaviour for an ad mediator, and leaves all state to implementers
 * through getter and setter pairs. setupAdProvider creates the network adapter, retrying while the
 * resulting load state asks for it. initAdLoadResult then builds the load result from that
 * adapter's listener and params, so it must run after setup. The load callbacks reset state,
 * notify the adapter's listener and post to the event bus. closeAdListener posts the close event
 * and hands destroyAd as its callback, which releases and clears most of the stored state.
 */
package p.haeg.adnetwork

import android.text.TextUtils
import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.AdResult
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.AdStateResult
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters
import com.mibefen.sdk.engine.mediators.AdAnalysisResult

/**
 * Base mediator interface holding the shared lifecycle and state of an ad.
 *
 * @param T The type of ad object.
 */
interface AdMediator<T> : AdLifecycle {

    // ---- Fields ----

    fun getAdLoader(): AdEventTracker?

    fun getEventTracker(): AdConstants2.AdUnit

    fun getEventDispatcher(): EventBus

    fun getAdNetworkAd(): AdObjectCache?

    fun setAdNetworkAd(adNetworkAd: AdObjectCache?)

    fun getDataEnricher(): DataEnricher?

    fun setDataEnricher(dataEnricher: DataEnricher?)

    fun getAdWrapper(): FeatureManager?

    fun setAdWrapper(adWrapper: FeatureManager?)

    fun getAnalysisParameters(): AdAnalysisParameters?

    fun setAnalysisParameters(analysisParameters: AdAnalysisParameters?)

    fun getMediationData(): MediationParams?

    fun setMediationData(mediationData: MediationParams?)

    fun getAdLoadResult(): AdLoadResult<T>?

    fun setAdLoadResult(adLoadResult: AdLoadResult<T>?)

    fun resetAdState()

    fun releaseResources()

    // ---- Shared setup/logic ----

    fun setupAdProvider(
        ad: Any,
        mediatorExtraData: AdMediatorData,
        adAdapterName: String? = null
    )
    {

        // Starts as the caller's adapter name; a retry replaces it with the name taken from the
        // previous load state.
        var adNetworkAdapter: String? = adAdapterName
        // Null on the first attempt, so the first params get no previous load state.
        var adLoadState: AdLoadState? = null

        // Up to five attempts; each retry drops the mediation SDK and uses the adapter name from the last state
        for (loop in 1..5) {
            // Runs at the start of every attempt, so whatever the previous attempt left is
            // released before a new adapter is built.
            releaseResources()
            val params =
                createAdNetworkParams(
                    ad,
                    mediatorExtraData,
                    adNetworkAdapter
                )
            params.setAdLoader(adLoadState)
            setAdNetworkAd(AdNetworkFactory.createAdapter(params))
            // The state comes from the adapter just stored, so it reflects this attempt only.
            adLoadState = AdLoadStateFactory.create(getAdNetworkAd())
            if (adLoadState?.shouldRetry() == true) {
                // This changes the caller's mediatorExtraData, so AdSdk.NONE stays set after the
                // method returns.
                mediatorExtraData.setMediationSdk(AdSdk.NONE)
                adNetworkAdapter = adLoadState.getAdapterName()
                continue
            }
            // For example, if attempt 1 asks to retry and attempt 2 does not, two adapters are
            // created and the second is kept. If all five attempts ask to retry, the loop still
            // ends and the fifth adapter stays stored.
            break
        }
    }

    fun createAdNetworkParams(
        ad: Any,
        mediatorExtraData: AdMediatorData,
        adNetworkAdapterName: String?
    )
            : AdNetworkParams {
        // With no mediation data, publisherEvents and inAppBidding are passed as null.
        return AdNetworkParams(
            getAdLoader(),
            mediatorExtraData,
            ad,
            getEventDispatcher(),
            getMediationData()?.publisherEvents,
            getMediationData()?.inAppBidding
        ).apply {
            // A null adapter name becomes an empty session id.
            setSessionId(adNetworkAdapterName ?: "")
        }

    }

    /**
     * Builds the wrapper only once; later calls do nothing until destroyAd sets it back to null.
     * If analyze has not run, the SDK falls back to AdSdk.NONE.
     */
    fun prepareWrapper() {
        if (getAdWrapper() == null) {
            val requestParams = AdRequestParams2(
                getEventDispatcher(),
                getEventTracker(),
                getAnalysisParameters()?.adNetworkSdk ?: AdSdk.NONE,
                emptyList(),
                AdFormat.NATIVE,
                getMediationData()?.mediation ?: AdSdk.NONE,
                null
            )
            setAdWrapper(FeatureManager(requestParams))
        }
    }

    /**
     * Returns an UNKNOWN result when there is no load result or it holds no result.
     */
    fun getAdResultOrUnknown() = getAdLoadResult()?.getResult() ?: AdResult(AdStateResult.UNKNOWN)

    fun hasNoAdNetworkParams() = getAdNetworkAd() == null

    /**
     * The checks run in order and the first failure is returned, so an empty unit id reports
     * MISSING_AD_NETWORK_UNIT_ID even for an unsupported SDK. Null means every check passed.
     */
    fun validateAnalysisParameters(adParameters: AdAnalysisParameters): AdAnalysisResult? {
        if (TextUtils.isEmpty(adParameters.adNetworkUnitId)) {
            return AdAnalysisResult.MISSING_AD_NETWORK_UNIT_ID
        }

        val sdk = adParameters.adNetworkSdk
        if (!AdSdkRegistry.getInstance().isSupported(sdk)) {
            return AdAnalysisResult.UNSUPPORTED_AD_NETWORK
        }

        if (AdNetworkManager.getAdapterStatus(sdk) == AdapterStatus.VERSION_MISMATCH) {
            return AdAnalysisResult.VERSION_MISMATCH
        }

        return null
    }

    // ---- Nulls ----
    fun getNullAd(): Nothing? = null

    fun getNullAdSession(): Nothing? = null

    // ---- Shared utility ----
    fun onAdLoaded(loadedAd: T) {
        // State is reset before the listener and the bus hear about the new ad.
        resetAdState()
        getAdNetworkAd()?.getListener()?.getLoadListener()?.onAdLoaded(loadedAd)
        getEventDispatcher().post(AdEvent.ON_AD_LOADED, loadedAd)
    }

    fun onAdClickedDefault(ad: Any?) {
    }

    fun onAdClosedDefault() {
    }

    fun onAdLoadError() {
        getAdLoadResult()?.onLoadError()
    }

    fun onAdLoadSuccess() {
        getAdLoadResult()?.onLoadSuccess()
    }

    /**
     * Reads the current adapter's listener and params, so calling this before setupAdProvider
     * passes nulls.
     */
    fun initAdLoadResult(): AdResult? {
        setAdLoadResult(
            AdLoadResult<T>(
                getAdNetworkAd()?.getListener(),
                getAdNetworkAd()?.createParams(),
                getDataEnricher(),
                getEventDispatcher(),
                null,
                getAdLoader()
            )
        )
        return getAdLoadResult()?.initResult()
    }

    fun closeAdListener() {
        val dispatcher = getEventDispatcher()
        dispatcher.post(AdEvent.ON_AD_CLOSED, true)
        // destroyAd is given as the callback for ON_AD_CLOSED, after the close event has been
        // posted.
        getEventDispatcher().processEventsSync(AdEvent.ON_AD_CLOSED) { destroyAd() }
    }

    /**
     * Leaves the network adapter itself in place; destroyAdNetworkAd releases and clears that
     * separately.
     */
    private fun destroyAd() {
        getAdLoader()?.release()
        getEventDispatcher().releaseResources()
        getAdWrapper()?.release()
        setAdWrapper(null)
        getAdLoadResult()?.release()
        setAdLoadResult(null)
        setDataEnricher(null)
        releaseResources()
        setAnalysisParameters(null)
        setMediationData(null)
        getEventDispatcher().releaseResources()
    }

    fun destroyAdNetworkAd() {
        getAdNetworkAd()?.release()
        setAdNetworkAd(null)
    }

    /**
     * Only stores the parameters and registers a notifier; validation is done by
     * validateAnalysisParameters.
     */
    fun analyze(adDataParams: AdAnalysisParameters, listener: AHAnalyzeListener?) {

        setAnalysisParameters(adDataParams)
        getAdLoader()?.addNotifier(AdEventNotifier(analyzeListener = listener))
    }


}

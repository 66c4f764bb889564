/*
 * Builds and owns the set of feature flows for one ad configuration. The constructor creates each
 * flow it can from the params and registers every created flow's event data on the shared event
 * bus. It then starts a collector that watches the names reported through each flow's create
 * callback. Once the count of names reaches the count of flows, the collector posts
 * ON_ALL_FEATURES_DONE and stops. release tears this down and leaves the manager inert, since
 * later calls go through null-safe list and params access.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.abnormalads.AbNormalAdFlow
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdAdFlow
import com.mibefen.sdk.engine.features.ltv.LtvAdFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class FeatureManager(var featuresParams: AdConfigParams?) {

    private var collectorJob: Job? = null

    /**
     * Nullable so that release can drop it; after that, every add and lookup through features?.
     * does nothing.
     */
    private var features: MutableList<AdFeature>? = ArrayList()
    /**
     * Grows by one name per create callback, and the collector compares its size with
     * features.size.
     */
    private val finishedFeatures = MutableStateFlow<List<String?>>(ArrayList())

    /**
     * Order matters: prepareFlows registers only the features already in the list, and the
     * collector starts last so that it compares against the full list.
     */
    init {
        createAbNormalFlow()
        createLtvFlow()
        createEventFlow()
        createAdFormatFlow()
        createClickThresholdFlow()
        createNimbusFlow()

        prepareFlows()
        launchCollector()
    }

    /**
     * Returns the first created flow of this type, or null when none was created, as happens for
     * ad formats other than interstitial and rewarded.
     */
    internal fun getFirstAdFlow(): FullscreenAdTimeLimit? =
        features
            ?.filterIsInstance<FullscreenAdTimeLimit>()
            ?.getOrNull(0)

    internal fun getFirstEventFlow(): PlayerMuterEventsWrapper? =
        features
            ?.filterIsInstance<PlayerMuterEventsWrapper>()
            ?.getOrNull(0)

    internal fun hasAdFlow(): Boolean = getFirstAdFlow() != null

    /**
     * The collector is cancelled first so it can't post the done event during teardown, and each
     * feature's events are unregistered from the bus before its eventsData is cleared.
     */
    internal fun release() {
        cancelJob()

        features?.forEach {
            featuresParams?.eventBus?.unregisterAll(it.eventsData)
            it.eventsData.clear()
            it.stop()
        }
        features?.clear()
        features = null
        featuresParams?.release()
        featuresParams = null
    }

    internal fun createAbNormalFlow() {
        featuresParams?.let { params ->
            val abNormalAdFlow = AbNormalAdFlow(
                adFormat = params.adFormat,
            ).create {
                addFeatureName(AbNormalAdFlow::class.simpleName)
            }
            abNormalAdFlow?.let { features?.add(it) }
        }
    }

    internal fun createClickThresholdFlow() {
        featuresParams?.let { params ->
            val clickThresholdAdFlow = ClickThresholdAdFlow(
                eventBus = params.eventBus,
                resourceHandle = params.resourceHandle,
                sdk = params.sdk,
                mediatorSdk = params.mediatorSdk,
                adFormat = params.adFormat,
                featureNames = params.featureNames,
                muteController = params.muteController
            ).create {
                addFeatureName(ClickThresholdAdFlow::class.simpleName)
            }
            clickThresholdAdFlow?.let { features?.add(it) }
        }
    }

    internal fun createNimbusFlow() {
        featuresParams?.let { params ->
            val nimbusAdFlow = NimbusAdFlow(
                resourceHandle = params.resourceHandle,
                adFormat = params.adFormat
            ).create {
                addFeatureName(NimbusAdFlow::class.simpleName)
            }
            nimbusAdFlow?.let { features?.add(it) }
        }
    }

    internal fun createAdFormatFlow() {
        featuresParams?.let { params ->
            val adFormatFlow: FullscreenAdTimeLimit? = when (params.adFormat) {
                AdFormat.INTERSTITIAL -> {
                    InterstitialAdFlow(
                        eventBus = params.eventBus,
                        resourceHandle = params.resourceHandle,
                        sdk = params.sdk,
                        mediatorSdk = params.mediatorSdk,
                        featureNames = params.featureNames,
                        muteController = params.muteController
                    )
                }
                AdFormat.REWARDED -> {
                    RewardedAdFlow(
                        eventBus = params.eventBus,
                        resourceHandle = params.resourceHandle,
                        sdk = params.sdk,
                        mediatorSdk = params.mediatorSdk,
                        featureNames = params.featureNames,
                        extraParams = params.extraParams,
                        muteController = params.muteController
                    )
                }
                else -> null
            }
            // Interstitial and rewarded flows both report under the FullscreenAdTimeLimit name;
            // any other format adds neither a flow nor a name.
            adFormatFlow
                ?.create { addFeatureName(FullscreenAdTimeLimit::class.simpleName) }
                ?.let { features?.add(it) }
        }
    }

    internal fun createLtvFlow() {
        // Unlike the other builders, this one runs even when featuresParams is null, and then
        // passes a null ad format.
        LtvAdFlow(adFormat = featuresParams?.adFormat)
            .create { addFeatureName(LtvAdFlow::class.simpleName) }
            ?.let { features?.add(it) }
    }

    internal fun createEventFlow() {
        featuresParams?.let { params ->
            PlayerMuterEventsWrapper(
                resourceHandle = params.resourceHandle,
                eventBus = params.eventBus,
                adUnitId = params.adUnitId
            )
                .create { addFeatureName(PlayerMuterEventsWrapper::class.simpleName) }
                ?.let { features?.add(it) }
        }
    }

    internal fun stopEventFlow() = getFirstEventFlow()?.stop()

    internal fun stopPrimaryFeature() = getFirstAdFlow()?.startTimer()

    private fun addFeatureName(featureName: String?) {
        // Assigning a new list, rather than mutating the old one, is what makes the StateFlow
        // emit; a list one element longer never equals the previous value.
        finishedFeatures.value += featureName
    }

    internal fun prepareFlows() {
        features?.forEach { adFeature ->
            adFeature.fillEventsData()
            adFeature.monitorFilters()
            featuresParams?.eventBus?.registerAll(adFeature.eventsData)
        }
    }

    // Posts ON_ALL_FEATURES_DONE once every created feature has reported its name
    internal fun launchCollector() {
        collectorJob = ScopeProvider.getLazyScope().launch {
            // The StateFlow may skip intermediate values, but the list only grows, so checking the
            // latest size is enough.
            finishedFeatures.collect {
                val featureList = features ?: return@collect

                // For example, with 5 created flows, values of size 0 to 4 are ignored, and the
                // first value of size 5 or more triggers the post.
                if (it.size < featureList.size) return@collect
                // Throws if the job was already cancelled, for instance by release, so no done
                // event is posted after teardown.
                ensureActive()
                featuresParams?.eventBus?.post(EventKey.ON_ALL_FEATURES_DONE, true)
                // Cancelling its own job ends the collection, so the event is posted at most once.
                cancelJob()
            }
        }
    }

    private fun cancelJob() {
        collectorJob?.cancel()
        collectorJob = null
    }
}

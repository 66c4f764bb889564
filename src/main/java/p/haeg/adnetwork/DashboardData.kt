package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdFormat

/**
 * What the SDK has seen of its integration, per ad format: initialization, impression and
 * time-limit statuses and the bidders. The ad flows that record them are kept out of the build,
 * so none is recorded and each format shows its waiting state.
 */
internal object DashboardData {

    fun sdkInitializationState(): InitializationState = AdQualityRegistry.initializationState()

    fun initializationStatus(): Map<AdFormat, IntegrationStatus> = emptyMap()

    fun impressionStatus(): Map<AdFormat, IntegrationStatus> = emptyMap()

    /** The time-limit flow's outcome per fullscreen format. */
    fun timeLimitStatus(): Map<AdFormat, IntegrationStatus> = emptyMap()

    fun bidders(): Map<AdFormat, Set<String>> = emptyMap()
}

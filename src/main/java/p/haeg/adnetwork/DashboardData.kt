package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdFormat
import java.util.concurrent.ConcurrentHashMap

/**
 * What the SDK has seen of its integration, per ad format: initialization, impression and
 * time-limit statuses and the bidders. The ad flows that record them are kept out of the build,
 * so a format shows its waiting state until one is recorded.
 */
internal object DashboardData {

    private val initializationStatuses = ConcurrentHashMap<AdFormat, IntegrationStatus>()
    private val impressionStatuses = ConcurrentHashMap<AdFormat, IntegrationStatus>()
    val integrationStatuses = ConcurrentHashMap<AdFormat, IntegrationStatus>()
    private val bidders = ConcurrentHashMap<AdFormat, Set<String>>()

    fun sdkInitializationState(): InitializationState = AdQualityRegistry.initializationState()

    fun initializationStatus(): Map<AdFormat, IntegrationStatus> = initializationStatuses

    fun impressionStatus(): Map<AdFormat, IntegrationStatus> = impressionStatuses

    /** The time-limit flow's outcome per fullscreen format. */
    fun timeLimitStatus(): Map<AdFormat, IntegrationStatus> = integrationStatuses

    fun bidders(): Map<AdFormat, Set<String>> = bidders
}

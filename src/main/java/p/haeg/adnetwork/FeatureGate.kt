package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's test features as the dashboard sets them (block all, report all, time-limited
 * blocking per format), its debug mode, and how often the dashboard was opened.
 */
internal object FeatureGate {

    @Volatile
    private var numberOfIntegrations = 0

    @Volatile
    private var reportAll = false

    private val timeLimitedBlocking = ConcurrentHashMap<AdFormat, Boolean>()

    private val timeLimitConfig = TimeLimitConfig()

    fun getNumberOfIntegrations(): Int = numberOfIntegrations

    fun setNumberOfIntegrations(value: Int) {
        numberOfIntegrations = value
    }

    fun isBlockAll(): Boolean = AdQualityRegistry.blockAll

    fun setBlockAll(value: Boolean) {
        AdQualityRegistry.blockAll = value
    }

    fun isReportAll(): Boolean = reportAll

    fun setReportAll(value: Boolean) {
        reportAll = value
    }

    /** Time-limited blocking of [format] as set; off until set. */
    fun getEffectiveTimeLimitedBlocking(format: AdFormat): Boolean = timeLimitedBlocking[format] ?: false

    fun setTimeLimitedBlocking(format: AdFormat, value: Boolean) {
        timeLimitedBlocking[format] = value
    }

    fun isDebugModeEnabled(): Boolean = AdQualityRegistry.debugMode

    fun getTimeLimitConfig(): TimeLimitConfig = timeLimitConfig
}

/**
 * Time limits of the fullscreen formats: whether time-limited blocking is on, whether a time limit
 * has worked, and the seconds that the time-limit flow (kept out of the build) gives each network.
 */
internal class TimeLimitConfig {

    fun isTimeLimitedInterstitialIntegrated(): Boolean =
        FeatureGate.getEffectiveTimeLimitedBlocking(AdFormat.INTERSTITIAL)

    fun isTimeLimitedRewardedIntegrated(): Boolean = FeatureGate.getEffectiveTimeLimitedBlocking(AdFormat.REWARDED)

    fun isInterstitialIntegrated(): Boolean =
        DashboardData.timeLimitStatus()[AdFormat.INTERSTITIAL] == IntegrationStatus.SUCCESS_TIME_LIMIT

    fun isRewardedIntegrated(): Boolean =
        DashboardData.timeLimitStatus()[AdFormat.REWARDED] == IntegrationStatus.SUCCESS_TIME_LIMIT

    /** None until the time-limit flow, kept out of the build, records them. */
    fun getInterstitialStates(): Map<AdSdk, Int>? = null

    fun getRewardedStates(): Map<AdSdk, Int>? = null
}

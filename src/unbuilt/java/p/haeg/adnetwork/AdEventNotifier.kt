/*
 * Forwards ad verification and incident outcomes to two optional listeners: a
 * DirectMediationListener that receives raw fields with the current time in milliseconds, and an
 * AHAnalyzeListener that receives an AdAnalysisResult together with an AdIncidentInfo built from
 * the ad object, format, unit id and SDK. Each notify method checks the listeners for null, so
 * either or both may be absent. The time limit and clicks threshold warnings only reach the
 * analyze listener and read their data from an AdSession. After release both listeners are
 * dropped, so later notify calls do nothing.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.listeners.AdIncidentInfo
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisResult

internal class AdEventNotifier(
    private var directMediationListener: DirectMediationListener? = null,
    private var ahAnalyzeListener: AHAnalyzeListener? = null
) {

    fun notifyTimeLimitWarning(adNetworkParams: AdSession) {
        // Returns before building the incident info when no analyze listener is set.
        ahAnalyzeListener ?: return

        val incidentInfo = createIncidentInfo(
            adNetworkParams.adView,
            adNetworkParams.mediatorData.adFormat,
            adNetworkParams.mediatorData.adUnitId,
            adNetworkParams.mediatorData.adNetworkSdk
        )
        ahAnalyzeListener?.onAdAnalyzed(
            AdAnalysisResult.TIME_LIMIT_WILL_EXECUTE,
            incidentInfo
        )
    }

    fun notifyClicksThreshold(adNetworkParams: AdSession) {
        ahAnalyzeListener ?: return

        val incidentInfo = createIncidentInfo(
            adNetworkParams.adView,
            adNetworkParams.mediatorData.adFormat,
            adNetworkParams.mediatorData.adUnitId,
            adNetworkParams.mediatorData.adNetworkSdk
        )
        ahAnalyzeListener?.onAdAnalyzed(
            AdAnalysisResult.CLICKS_THRESHOLD_WILL_EXECUTE,
            incidentInfo
        )
    }

    fun notifyAdVerified(
        adObject: Any?,
        adFormat: AdFormat,
        adSdk: AdSdk,
        adunitId: String
    ) {
        // Both listeners receive the outcome; the direct listener gets the SDK as its numeric id
        // and name rather than the enum.
        directMediationListener?.onAdVerified(
            adObject,
            adFormat,
            adSdk.id.toInt(),
            adSdk.name,
            System.currentTimeMillis()
        )
        ahAnalyzeListener?.onAdAnalyzed(
            AdAnalysisResult.AD_ANALYZED_ON_LOAD,
            createIncidentInfo(
                adObject,
                adFormat,
                adunitId,
                adSdk
            )
        )
    }

    fun notifyAdNotVerified(
        adObject: Any?,
        adFormat: AdFormat,
        reason: DirectMediationAdNotVerifyReason,
        adSdk: AdSdk,
        adunitId: String
    ) {
        directMediationListener?.onAdNotVerified(
            adObject,
            adFormat,
            reason,
            adSdk.id.toInt(),
            adSdk.name,
            System.currentTimeMillis()
        )
        // The not-verified reason is mapped to an analysis result by AdResultMapper, so the
        // analyze listener sees a result rather than the reason.
        ahAnalyzeListener?.onAdAnalyzed(
            AdResultMapper.toAnalysisResultFromReason(reason),
            createIncidentInfo(
                adObject,
                adFormat,
                adunitId,
                adSdk
            )
        )
    }

    fun notifyAdIncident(
        adObject: Any?,
        adFormat: AdFormat,
        adSdk: AdSdk,
        creativeId: String?,
        adunitId: String,
        blockReasons: Set<AdBlockReason>,
        reportReasons: Set<AdBlockReason>,
        userDefineApp: String?,
        userDefineDomain: String?,
        shouldLoadAd: Boolean,
        isDisplay: Boolean
    ) {
        directMediationListener?.onAdIncident(
            adObject,
            adFormat,
            adunitId,
            adSdk.id.toInt(),
            adSdk.name,
            creativeId ?: "",
            blockReasons.toTypedArray(),
            reportReasons.toTypedArray(),
            System.currentTimeMillis()
        )
        // The direct listener above is notified even when no analyze listener is set.
        ahAnalyzeListener ?: return

        val incidentInfo = AdIncidentInfo(
            blockReasons.toTypedArray(),
            reportReasons.toTypedArray(),
            shouldLoadAd,
            userDefineApp,
            userDefineDomain
        )
        incidentInfo.view = adObject
        incidentInfo.adFormat = adFormat
        incidentInfo.unitId = adunitId
        incidentInfo.adNetwork = adSdk
        incidentInfo.creativeId = creativeId

        // Block reasons take precedence: with blockReasons holding one entry and any
        // reportReasons, the result is BLOCKED_AFTER_AD_DISPLAY when isDisplay is true, else
        // BLOCKED_BEFORE_AD_DISPLAY; only report reasons give INCIDENT_REPORT, and with both sets
        // empty the analyze listener is not called.
        if (blockReasons.isNotEmpty()) {
            val result = if (isDisplay) {
                AdAnalysisResult.BLOCKED_AFTER_AD_DISPLAY
            } else {
                AdAnalysisResult.BLOCKED_BEFORE_AD_DISPLAY
            }
            ahAnalyzeListener?.onAdAnalyzed(result, incidentInfo)
        } else if (reportReasons.isNotEmpty()) {
            ahAnalyzeListener?.onAdAnalyzed(AdAnalysisResult.INCIDENT_REPORT, incidentInfo)
        }
    }

    /**
     * Unlike the incident path, this info carries no reasons or creative id, only the view,
     * format, unit id and network.
     */
    fun createIncidentInfo(
        adObject: Any?,
        adFormat: AdFormat,
        adunitId: String,
        adSdk: AdSdk
    ): AdIncidentInfo {
        val incidentInfo = AdIncidentInfo()
        incidentInfo.view = adObject
        incidentInfo.adFormat = adFormat
        incidentInfo.unitId = adunitId
        incidentInfo.adNetwork = adSdk
        return incidentInfo
    }

    /**
     * The direct listener is released before both references are cleared.
     */
    fun release() {
        directMediationListener?.release()
        directMediationListener = null
        ahAnalyzeListener = null
    }
}

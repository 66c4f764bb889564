/*
 * Converts between the engine's AdAnalysisResult and the adapter-side
 * DirectMediationAdNotVerifyReason and VerificationStatus enums. The mappings are not exact
 * inverses. For example, TIMEOUT becomes ANALYZE_WILL_PERFORM_ON_DISPLAY, which
 * toDirectMediationReason turns into AD_VALIDATED_ON_DISPLAY.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.mediators.AdAnalysisResult

/**
 * Every result other than the two listed, including the NOT_ANALYZED values, becomes
 * AD_VALIDATED_ON_DISPLAY.
 */
fun AdAnalysisResult.toDirectMediationReason(): DirectMediationAdNotVerifyReason {
    return when (this) {
        AdAnalysisResult.UNSUPPORTED_AD_NETWORK -> DirectMediationAdNotVerifyReason.AD_NETWORK_NOT_SUPPORTED
        AdAnalysisResult.VERSION_MISMATCH -> DirectMediationAdNotVerifyReason.ADAPTER_VERSION_MISMATCH
        else -> DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY
    }
}

/**
 * The receiver is nullable; null and every result except ANALYZE_WILL_PERFORM_ON_DISPLAY mean
 * waiting.
 */
fun AdAnalysisResult?.toVerificationStatus(): VerificationStatus {
    return when (this) {
        AdAnalysisResult.ANALYZE_WILL_PERFORM_ON_DISPLAY -> VerificationStatus.DO_NOT_WAIT
        else -> VerificationStatus.WAIT_FOR_DIAGNOSING
    }
}

/**
 * WAIT_FOR_DIAGNOSING gives null, which toVerificationStatus maps back to WAIT_FOR_DIAGNOSING, so
 * both statuses round-trip.
 */
fun VerificationStatus.toAnalysisResult(): AdAnalysisResult? {
    return when (this) {
        VerificationStatus.DO_NOT_WAIT -> AdAnalysisResult.ANALYZE_WILL_PERFORM_ON_DISPLAY
        VerificationStatus.WAIT_FOR_DIAGNOSING -> null
    }
}

/**
 * The when has no else, so every reason must be listed here for this to compile.
 */
fun DirectMediationAdNotVerifyReason.toAnalysisResultFromReason(): AdAnalysisResult {
    return when (this) {
        DirectMediationAdNotVerifyReason.AD_NETWORK_NOT_SUPPORTED -> AdAnalysisResult.UNSUPPORTED_AD_NETWORK
        DirectMediationAdNotVerifyReason.ADAPTER_VERSION_MISMATCH -> AdAnalysisResult.VERSION_MISMATCH
        DirectMediationAdNotVerifyReason.TIMEOUT -> AdAnalysisResult.ANALYZE_WILL_PERFORM_ON_DISPLAY
        DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY -> AdAnalysisResult.ANALYZE_WILL_PERFORM_ON_DISPLAY
        DirectMediationAdNotVerifyReason.NOT_ANALYZED_HOUSE_CAMPAIGN -> AdAnalysisResult.NOT_ANALYZED_HOUSE_CAMPAIGN
        DirectMediationAdNotVerifyReason.NOT_ANALYZED_SDK_NOT_INITIALIZED -> AdAnalysisResult.NOT_ANALYZED_SDK_NOT_INITIALIZED
        DirectMediationAdNotVerifyReason.NOT_ANALYZED_INITIALIZATION_IN_PROGRESS -> AdAnalysisResult.NOT_ANALYZED_INITIALIZATION_IN_PROGRESS
        DirectMediationAdNotVerifyReason.NOT_ANALYZED_POLICY_UNAVAILABLE -> AdAnalysisResult.NOT_ANALYZED_POLICY_UNAVAILABLE
    }
}

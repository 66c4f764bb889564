/*
 * Converts between analysis parameters and incident info. toIncidentInfo copies the view, format,
 * network, mediation unit id and network creative id, and createAnalysisParameters builds
 * parameters positionally.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.listeners.AdIncidentInfo
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters

/**
 * Ad content, network unit id, mediation creative id and extra data are not carried over.
 */
fun AdAnalysisParameters.toIncidentInfo() : AdIncidentInfo {
    return AdIncidentInfo().also {

        it.view = adObject
        it.adFormat = adFormat
        it.adNetwork = adNetworkSdk
        it.unitId = mediationUnitId
        it.creativeId = adNetworkCid
    }
}

/**
 * The argument order differs from the constructor's, which puts adObject first, and a null
 * mediationUnitId becomes an empty string.
 */
fun createAnalysisParameters(
    adFormat: AdFormat,
    adObject: Any,
    adContent: String?,
    mediationUnitId: String?,
    adNetworkUnitId: String?,
    mediationCid: String?,
    adNetworkCid: String?,
    extraData: Map<String, Any?>?,
    adNetworkSdk: AdSdk,
): AdAnalysisParameters = AdAnalysisParameters(
    /* adObject = */ adObject,
    /* adFormat = */ adFormat,
    /* adNetworkSdk = */ adNetworkSdk,
    /* mediationUnitId = */ mediationUnitId.orEmpty(),
    /* adNetworkUnitId = */ adNetworkUnitId,
    /* adData = */ adContent,
    /* mediationCid = */ mediationCid,
    /* adNetworkCid = */ adNetworkCid,
    /* extra = */ extraData
)

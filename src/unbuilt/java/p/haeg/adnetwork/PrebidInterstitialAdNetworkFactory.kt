/*
 * Builds the adapter for a Prebid interstitial. It wraps the session in PrebidInterstitialAdData,
 * sets that as the session's ad view, and attaches a weak reference to the Prebid object when
 * PrebidBridge finds one. It then picks reflection ids by data type and mediation SDK. MRAID ads
 * get PrebidMraidAdapter; any other data type logs a warning and gets PrebidMraidFallbackAdapter
 * with the same config.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType

import java.lang.ref.WeakReference

class PrebidInterstitialAdNetworkFactory : AdapterFactory2 {

    override fun createAdapter(adNetworkParams: AdSession): AdListener2 {
        val adData = PrebidInterstitialAdData(adNetworkParams)

        adNetworkParams.setAdView(adData)
        PrebidBridge.getPrebidObject(adNetworkParams)?.let {
            adData.setPrebidRef(WeakReference(it))
        }

        val config =
            selectConfig(
                adNetworkParams,
                adData.getAdDataType()
            )

        return if (adData.isMraid()) {
            PrebidMraidAdapter(
                adNetworkParams, config
            )
        } else {
            ErrorLogger.logWarning("PrebidMediationInterstitialMraidAdNetwork")
            PrebidMraidFallbackAdapter(
                adNetworkParams, config
            )
        }
    }

    /**
     * MRAID uses two ids, a web view and a dialog; SDKs other than AdMob and MAX get an empty
     * PrebidRefIdParams.
     */
    private fun getMraidConfig(adNetworkParams: AdSession): PrebidRefIdParams {
        return when (adNetworkParams.mediatorData.adSdk) {
            AdSdk.ADMOB -> PrebidRefIdParams(
                refId1 = ReflectionId.PREBID_ADMOB_INTERSTITIAL_MRAID_WEBVIEW,
                refId2 = ReflectionId.PREBID_ADMOB_INTERSTITIAL_MRAID_DIALOG
            )

            AdSdk.MAX -> PrebidRefIdParams(
                refId1 = ReflectionId.PREBID_MAX_INTERSTITIAL_MRAID_WEBVIEW,
                refId2 = ReflectionId.PREBID_MAX_INTERSTITIAL_MRAID_DIALOG,
            )

            else -> {
                PrebidRefIdParams()
            }
        }
    }

    /**
     * VAST adds a third id, for the ExoPlayer path.
     */
    private fun getVastConfig(adNetworkParams: AdSession): PrebidRefIdParams {
        return when (adNetworkParams.mediatorData.adSdk) {
            AdSdk.ADMOB -> PrebidRefIdParams(
                refId1 = ReflectionId.PREBID_ADMOB_INTERSTITIAL_VAST_WEBVIEW,
                refId2 = ReflectionId.PREBID_ADMOB_INTERSTITIAL_VAST_DIALOG,
                refId3 = ReflectionId.PREBID_ADMOB_INTERSTITIAL_VAST_EXOPLAYER
            )

            AdSdk.MAX -> PrebidRefIdParams(
                refId1 = ReflectionId.PREBID_MAX_INTERSTITIAL_VAST_WEBVIEW,
                refId2 = ReflectionId.PREBID_MAX_INTERSTITIAL_VAST_DIALOG,
                refId3 = ReflectionId.PREBID_MAX_INTERSTITIAL_VAST_EXOPLAYER
            )

            else -> {
                PrebidRefIdParams()
            }
        }
    }

    /**
     * For example, a VAST ad under MAX gets the three MAX VAST ids, while any data type other than
     * MRAID or VAST gets empty params.
     */
    private fun selectConfig(
        adNetworkParams: AdSession,
        dataType: AdDataType,
    ): PrebidRefIdParams {
        return when (dataType) {
            AdDataType.MRAID -> getMraidConfig(adNetworkParams)
            AdDataType.VAST -> getVastConfig(adNetworkParams)
            else -> PrebidRefIdParams()
        }
    }

}

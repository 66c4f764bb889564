/*
 * Looks up the Nimbus bid response held by in-app bidding for a mediated ad's format and ad unit.
 * It returns null whenever the params, the mediator data, the Nimbus library or a matching
 * response object is missing. It also finds a Nimbus ad view inside a view by class name.
 */
package p.haeg.adnetwork

import android.view.View
import com.adsbynimbus.request.NimbusResponse
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding

internal object NimbusResponseHelper {

    private const val NIMBUS_AD_VIEW_CLASS = "com.adsbynimbus.render.NimbusAdView"
    private const val NIMBUS_RESPONSE_CLASS = "com.adsbynimbus.request.NimbusResponse"

    fun findNimbusAdView(adNetworkView: View?): View? {
        return adNetworkView.findView(NIMBUS_AD_VIEW_CLASS)
    }

    fun getNimbusResponseForParams(adNetworkParams: AdNetworkParams?): NimbusResponse? {
        return adNetworkParams?.run {
            getNimbusResponseFor(
                bidding,
                mediatorExtraData
            )
        }
    }

    fun getNimbusResponseFor(
        inAppBidding: InAppBidding?,
        mediatorExtraData: AdMediatorData?,
    ): NimbusResponse? {
        return mediatorExtraData?.let {
            findNimbusResponse(inAppBidding, it.adFormat, it.adUnitId)
        }
    }

    fun findNimbusResponse(
        inAppBidding: InAppBidding?,
        adFormat: AdFormat,
        mediationAdUnitId: String,
    ): NimbusResponse? {
        // The class check comes first, so the NimbusResponse type test below is reached only when
        // the library is on the classpath.
        if (!AdUtils.isClassPresent(NIMBUS_RESPONSE_CLASS)) return null

        val nimbusObject =
            inAppBidding?.getNimbusObject(adFormat, mediationAdUnitId)
        // An object of any other type counts as no response.
        return if (nimbusObject is NimbusResponse) nimbusObject else null
    }
}

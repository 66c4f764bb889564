/*
 * Looks up a prebid object from an in-app bidding instance, keyed by the mediator data's ad format
 * and ad unit ID.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding

object PrebidBridge {

    /**
     * A null session yields null. Otherwise its bidding and mediatorData go to the overload below.
     */
    fun getPrebidObject(adNetworkParams: AdSession?): Any? {
        return if (adNetworkParams != null) getPrebidObject(
            adNetworkParams.bidding,
            adNetworkParams.mediatorData
        ) else null
    }

    fun getPrebidObject(inAppBidding: InAppBidding?, mediatorExtraData: MediatorExtraData?): Any? {
        var prebidObject: Any? = null
        // If either bidding or mediator data is null, the result stays null.
        if (inAppBidding != null && mediatorExtraData != null) {
            prebidObject =
                inAppBidding.getPrebidObject(mediatorExtraData.adFormat, mediatorExtraData.adUnitId)
        }
        return prebidObject
    }
}

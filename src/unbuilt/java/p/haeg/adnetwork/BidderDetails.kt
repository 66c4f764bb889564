/*
 * Holds a bidder UUID and an optional chooser; buildResult returns null on every call.
 */
package p.haeg.adnetwork

class BidderDetails(
    val detailsTypeChooser: DetailsTypeChooser?,
    val bidderUUID: String
) : AdNetworkProvider {
    override fun buildResult(adNetworkParams: AdNetworkParams): AdListener2? {
        return null
    }
}

/*
 * Holds one mediated ad's SDK, ad object, bidding, listeners and unit id; adObject, callback and
 * adFormat are mutable so they can be assigned later.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding
import com.mibefen.sdk.engine.listeners.AHListener

data class MediationParams(
    val mediation: AdSdk,
    var adObject: Any,
    val inAppBidding: InAppBidding?,
    val adListener: Any?,
    val publisherEvents: AHListener?,
    val mediationUnitId: String?
) {
    var callback: AdCallback? = null
    var adFormat: AdFormat? = null
}

/*
 * Builds a listener for an ad session by wrapping it in an AdAdapter and storing the adapter's
 * extracted ad on the session. It picks SupportedAdListener or DefaultAdListener by the adapter's
 * isSupported flag.
 */
package p.haeg.adnetwork

import java.lang.ref.WeakReference

class AdNetworkHandlerFactory :
    AdapterFactory2 {
    override fun create(adSession: AdSession): AdListener2 {
        val adAdapter = AdAdapter(adSession)
        adAdapter.attach(WeakReference(adSession.adView))
        adSession.adInstance = adAdapter.extractAd()
        return if (adAdapter.isSupported) {
            SupportedAdListener(adSession)
        } else {
            DefaultAdListener(adSession)
        }
    }
}

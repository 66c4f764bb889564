/*
 * Binds an ad view through the base binder with an empty string argument, discarding any exception
 * it throws.
 */
package p.haeg.adnetwork

import java.lang.ref.WeakReference

class ViewBinder(adNetworkParams: AdNetworkParams) : BaseAdViewBinder(adNetworkParams) {
    override fun bindView(adView: WeakReference<Any>) {
        try {
            bindView(adView, "")
        } catch (e: Exception) { /*no-op*/
        }
    }
}

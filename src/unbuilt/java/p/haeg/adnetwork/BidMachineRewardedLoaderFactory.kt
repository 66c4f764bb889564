/*
 * Picks the adapter for a BidMachine rewarded session from the registered config and the loader's
 * readiness. Without a BidMachineAdConfig it falls back to the plain adapter and creates no
 * loader. Otherwise it builds a loader, attaches it to the session, then chooses the native
 * adapter only if the loader is already ready.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class BidMachineRewardedLoaderFactory : AdapterFactory2 {

    override fun createAdLoader(adNetworkParams: AdSession): AdListener2 {
        val rawConfig = AdSdkRegistry.getInstance()
            .getConfig(AdSdk.BID_MACHINE, AdFormat.REWARDED)

        // A null or differently typed config takes this early return, so setAdInstance is never
        // called.
        val config = rawConfig as? BidMachineAdConfig
            ?: return BidMachineRewardedAdapter(adNetworkParams)

        val bidMachineRewardedLoader = BidMachineRewardedLoader(
            adFormat = AdFormat.REWARDED,
            adConfig = config
        )

        // Weak reference, so the loader does not keep the session's ad view alive.
        bidMachineRewardedLoader.setAdObject(WeakReference(adNetworkParams.adView))
        adNetworkParams.setAdInstance(bidMachineRewardedLoader)

        return if (bidMachineRewardedLoader.isReady()) {
            BidMachineRewardedNativeAdapter(adNetworkParams)
        } else {
            BidMachineRewardedAdapter(adNetworkParams)
        }
    }
}

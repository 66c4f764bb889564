package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import net.pubnative.lite.sdk.HyBid

class VerveSdkInfo : AdNetworkInfo() {

    val sdk = AdSdk.VERVE

    override fun getAdSdk(): AdSdk {
        return sdk
    }

    override fun getVersion(): String {
        return HyBid.getHyBidVersion()
    }

    override fun isAvailable(): Boolean {
        // Checks for the HyBid class by name; getVersion calls HyBid directly, so it depends on
        // this being true.
        return ClassChecker.isClassAvailable("net.pubnative.lite.sdk.HyBid")
    }
}

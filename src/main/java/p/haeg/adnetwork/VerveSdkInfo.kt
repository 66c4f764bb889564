package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import net.pubnative.lite.sdk.HyBid

class VerveSdkInfo : AdNetworkInfo() {

    val sdk = AdSdk.VERVE

    override val adSdk: AdSdk get() {
        return sdk
    }

    override fun getSdkVersion(): String {
        return HyBid.getHyBidVersion()
    }

    override val isAvailable: Boolean get() {
        // Checks for the HyBid class by name; getSdkVersion calls HyBid directly, so it depends on
        // this being true.
        return AdUtils.isClassAvailable("net.pubnative.lite.sdk.HyBid")
    }
}

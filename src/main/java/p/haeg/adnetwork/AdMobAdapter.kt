/*
 * Reports the AdMob SDK to the ad-network layer. Availability is a runtime class check, and the
 * version comes from MobileAds when its version class loads, otherwise a fixed string.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.google.android.gms.ads.MobileAds

class AdMobAdapter : AdNetworkInfo() {

    override val adSdk: AdSdk = AdSdk.ADMOB
    override fun getSdkVersion() = Companion.getVersion()
    override val isAvailable get() = AdUtils.isClassAvailable("com.google.android.gms.ads.MobileAds")

    companion object {
        fun getVersion(): String = if (AdUtils.isClassAvailable("com.google.android.gms.ads.VersionInfo")) {
            MobileAds.getVersion().toString()
        } else "23.6.0"
    }
}

/*
 * Exposes AdMost as an ad network: its AdSdk id, the version read from the AdMost singleton, and
 * availability by class lookup.
 */
package p.haeg.adnetwork

import admost.sdk.base.AdMost
import com.mibefen.sdk.engine.AdSdk

class AdMostAdapter : AdNetworkInfo() {

    override val adSdk: AdSdk get() {
        return AdSdk.ADMOST
    }

    override fun getSdkVersion(): String {
        return AdMost.getInstance().version
    }

    override val isAvailable: Boolean get() {
        return AdUtils.isClassAvailable("admost.sdk.base.AdMost")
    }

}

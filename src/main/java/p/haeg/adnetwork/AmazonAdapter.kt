/*
 * Reports the Amazon APS SDK's availability, by whether its Aps class loads, and its version with
 * the prefix and any dash suffix stripped, falling back to "0.0.0" when the call throws or returns
 * null.
 */
package p.haeg.adnetwork

import com.amazon.aps.ads.Aps
import com.mibefen.sdk.engine.AdSdk

class AmazonAdapter : AdNetworkInfo() {

    override val adSdk: AdSdk = AdSdk.AMAZON

    private val versionPrefix = "aps-android-"

    override fun getSdkVersion(): String
        = try {
            var data = Aps.getSdkVersion()
            if (data?.startsWith(versionPrefix) == true) {
                // Example: "aps-android-1.2.3-x" becomes "1.2.3".
                data = data.substringAfter(versionPrefix).split("-")[0]
            }
            data
        } catch (e: Exception) {
            null
        } ?: "0.0.0"

    override val isAvailable: Boolean get() {
        return AdUtils.isClassAvailable("com.amazon.aps.ads.Aps")
    }
}

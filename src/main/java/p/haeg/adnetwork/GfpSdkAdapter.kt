/*
 * Reports the GFP ad SDK's version and whether its classes are present at runtime.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.naver.gfpsdk.GfpSdk

internal class GfpSdkAdapter : AdNetworkInfo() {
    override val adSdk: AdSdk = AdSdk.GFP

    override fun getSdkVersion(): String {
        // If the SDK call throws, the error is logged and "0.0.0" is returned instead.
        return try {
            GfpSdk.getSdkProperties().sdkVersion
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(e)
            "0.0.0"
        }
    }

    /**
     * Both classes must be found for the SDK to count as available.
     */
    override val isAvailable: Boolean
        get() = AdUtils.isClassAvailable("com.naver.gfpsdk.GfpSdk") && AdUtils.isClassAvailable(
            "com.naver.gfpsdk.properties.SdkProperties"
        )
}

package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.naver.gfpsdk.GfpSdk

internal class GfpSdkAdapter : AdNetworkInfo() {
    override val adSdk: AdSdk = AdSdk.GFP

    /**
     * Falls back to "0.0.0" when the version lookup throws.
     */
    override fun getSdkVersion2(): String {
        return try {
            GfpSdk.getSdkProperties().sdkVersion
        } catch (e: java.lang.Exception) {
            ErrorReporter.report(e)
            "0.0.0"
        }
    }

    /**
     * Both classes must be present.
     */
    override val isAvailable: Boolean
        get() = ClassChecker.isClassPresent("com.naver.gfpsdk.GfpSdk") && ClassChecker.isClassPresent(
            "com.naver.gfpsdk.properties.SdkProperties"
        )
}

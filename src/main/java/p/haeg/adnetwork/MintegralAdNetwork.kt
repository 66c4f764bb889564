/*
 * Describes the Mintegral SDK to the ad layer: a fixed SDK identity, a classpath check on its
 * configuration class, and a version read reflectively from that class's SDK_VERSION field, with
 * "0" returned after any failure is logged.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mbridge.msdk.out.MBConfiguration

class MintegralAdNetwork : AdNetworkInfo() {

    override val adSdk: AdSdk = AdSdk.MINTEGRAL

    override fun getSdkVersion(): String = Companion.getSdkVersion()

    override val isAvailable: Boolean get() = AdUtils.isClassAvailable("com.mbridge.msdk.out.MBConfiguration")

    companion object {
        // A version containing "_" is reduced to its second underscore-separated segment
        fun getSdkVersion(): String {
            return try {
                val version = AdNetworkManager.getVersionFromField(MBConfiguration::class.java, "SDK_VERSION")
                // The split can't go out of range, since a string containing "_" always yields at
                // least two parts; for example "a_b_c" gives "b".
                version.takeIf { !it.contains("_") } ?: version.split("_")[1]
            } catch (e: Exception) {
                ErrorLogger.log(e)
                "0"
            }
        }
    }
}

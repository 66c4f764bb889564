package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mbridge.msdk.out.MBConfiguration

class MintegralAdNetwork : AdNetwork() {

    override val sdk: AdSdk = AdSdk.MINTEGRAL

    override fun getSdkVersion(): String = Companion.getSdkVersion()

    override fun isSdkAvailable(): Boolean = AdUtils.isClassAvailable("com.mbridge.msdk.out.MBConfiguration")

    companion object {
        // A version containing "_" is reduced to its second underscore-separated segment
        fun getSdkVersion(): String {
            return try {
                val version = ReflectionUtils.getVersionFromField(MBConfiguration::class.java, "SDK_VERSION")
                // Example: "x_16.5.1" gives "16.5.1". A value without "_" is returned whole.
                version.takeIf { !it.contains("_") } ?: version.split("_").toTypedArray()[1]
            } catch (e: Exception) {
                ErrorLogger.logError(e)
                "0"
            }
        }
    }
}

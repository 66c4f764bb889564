/*
 * Chooses how Moloco banner data is gathered. A loaded session gets MolocoDirectAdData referencing
 * the ad object; otherwise it gets MolocoCachedAdData with the banner config, which may be null,
 * referencing the ad view. The loader is set on the session and started before the adapter is
 * built.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class MolocoAdapterFactory : AdapterFactory {
    override fun createAdapter(adNetworkParams: AdSession): AdListener2 {
        val molocoData = if (adNetworkParams.isLoaded()) {
            MolocoDirectAdData().also {
                it.setAdRef(WeakReference(adNetworkParams.getAdObject()))
            }
        } else {
            MolocoCachedAdData(
                AdSdkRegistry.getInstance().getConfig(AdSdk.MOLOCO, AdFormat.BANNER) as? MolocoBannerConfig,
                ReflectionId.UNCACHEABLE
            ).also {
                it.setAdRef(WeakReference(adNetworkParams.getAdView()))
            }
        }

        adNetworkParams.setAdLoader(molocoData)
        molocoData.start()

        return MolocoBannerAdapter(adNetworkParams)
    }
}

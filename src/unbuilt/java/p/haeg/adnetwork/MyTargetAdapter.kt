/*
 * Supplies the session, holder and view for a myTarget banner to AdObjectCache, and creates no
 * listener. Under MAX, ADMOB or GAM mediation the view comes from ReflectionUtils.createView with
 * the myTarget banner config. Other mediators reuse the session's ad view.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.entities.adnetworks.mytarget.MyTargetBannerConfig
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.my.target.ads.MyTargetView

class MyTargetAdapter(
    private val adNetworkParams: AdSession,
) : AdObjectCache<MyTargetAdNetworkAdapter, Any>() {

    override fun createParams() = adNetworkParams
    override fun createHolder() = MyTargetAdNetworkAdapter(createParams())
    override fun createListener(): Nothing? = null

    override fun createAdView(): Any? {
        return when (createParams().getMediatorData().mediatorSdk) {
            AdSdk.MAX, AdSdk.ADMOB, AdSdk.GAM -> createMyTargetView()
            else -> createParams().getAdView()
        }
    }

    private fun createMyTargetView(): Any? {
        // If the myTarget view class is absent, null is returned and no config is read.
        if (AdUtils.isClassAvailable("com.my.target.ads.MyTargetView")) {
            val config = AdSdkRegistry.getInstance()
                .getConfig(AdSdk.MYTARGET, AdFormat.BANNER) as MyTargetBannerConfig

            return ReflectionUtils.createView(
                ReflectionId.MYTARGET_BANNER_OBJECT,
                MyTargetView::class.java,
                createParams().getAdView(),
                config.settings.md
            )
        }
        return null
    }
}

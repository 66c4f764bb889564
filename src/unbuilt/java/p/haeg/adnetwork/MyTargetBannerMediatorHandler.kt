/*
 * Intercepts a MyTarget banner's listener by saving the original and putting an internal one in
 * its place, which forwards every callback to the saved listener after its own handling. On load
 * it builds mediator data and an adapter on the coroutine scope, reports the load, and then calls
 * the original listener on the main thread.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.my.target.ads.MyTargetView
import com.my.target.ads.MyTargetView.MyTargetViewListener
import com.my.target.common.models.IAdLoadingError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

class MyTargetBannerMediatorHandler constructor(val mediationParams: MediationParams) :
    AdapterBase<MyTargetView>(mediationParams) {

    private var savedListener: MyTargetViewListener? = null
    private var listener: MyTargetViewListener? = null

    init {
        listener = getInternalAdListener()
        initListener()
    }

    override fun saveOriginalListener() {
        // Reads the view through the weak reference; if the view is already gone, nothing is
        // saved, and callbacks stop at the internal handling.
        savedListener = viewRef?.get()?.listener
    }

    override fun setInternalListener() {
        viewRef?.get()?.listener = listener
    }

    private fun getInternalAdListener(): MyTargetViewListener {
        return object : MyTargetViewListener {
            override fun onLoad(ad: MyTargetView) {
                try {
                    invokeDeferredStop()
                    // Points the weak reference at the view that reported the load.
                    viewRef = WeakReference(ad)

                    val adInfo = createAdInfo(ad, null, null)
                    adInfo.mediatorSdk = AdSdk.MYTARGET

                    coroutineScope?.launch {
                        val adNetworkParams = createAdNetworkParams(ad, adInfo, "MyTargetMediationAdapter")
                        adListener = MyTargetAdNetworkAdapter(adNetworkParams)
                        adListener?.onAdLoaded(ad)

                        // The original listener is notified on the main thread
                        withContext(Dispatchers.Main) {
                            // The original listener hears of the load only after the adapter has
                            // handled it; if coroutineScope is null, the launch is skipped and the
                            // original is never told.
                            savedListener?.onLoad(ad)
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                    // On an exception the original listener is still notified, directly on the
                    // calling thread.
                    savedListener?.onLoad(ad)
                }
            }

            override fun onNoAd(error: IAdLoadingError, ad: MyTargetView) {
                savedListener?.onNoAd(error, ad)
            }

            override fun onShow(ad: MyTargetView) {
                eventHandler.onShown()
                // Passes the weakly held view, which may be null, rather than the callback's own
                // ad.
                adListener?.onAdShown(viewRef?.get())

                savedListener?.onShow(ad)
            }

            override fun onClick(ad: MyTargetView) {
                adListener?.onAdClicked()
                savedListener?.onClick(ad)
            }
        }
    }

    override fun onRelease() {}
    override fun internalListener(): Any? = listener

    override fun createAdInfo(view: MyTargetView, creativeId: String?, excludedData: Any?): MediatorExtraData {
        val className = view::class.java.simpleName
        adClassName = className
        return MediatorExtraData(AdSdk.MYTARGET, view, AdFormat.BANNER, className)
    }
}

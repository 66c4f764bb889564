/*
 * Bundles the ad, event bus, coroutine scope, config and optional reward listener for a reward
 * interceptor, holding the ad and listener weakly.
 */
package p.haeg.adnetwork

import kotlinx.coroutines.CoroutineScope
import java.lang.ref.WeakReference

data class MediationRewardInterceptorParams<T>(
    val weakRefOfAd: WeakReference<Any>,
    val eventBus: EventBus,
    val coroutineScope: CoroutineScope,
    val config: AdConfig,
    val weakRefOfRewardListener: WeakReference<T>?
) {
    fun clear(){
        weakRefOfAd.clear()
        weakRefOfRewardListener?.clear()
    }
}

/*
 * Wraps the reward listener inside a Google RewardedAd found by reflection so reward events pass
 * through this interceptor. bindListener saves the original listener and writes a wrapper into the
 * owner's fields. When it fires, the wrapper forwards to the saved listener and then calls
 * clearCallback. reset drops the saved listener.
 */
package p.haeg.adnetwork

import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * Interceptor for Google Mobile Ads reward events.
 */
class GoogleRewardInterceptor(mediationRewardInterceptorParams: MediationRewardInterceptorParams<OnUserEarnedRewardListener>) :
    MediationInterceptor<OnUserEarnedRewardListener, RewardItem>(mediationRewardInterceptorParams) {

    /**
     * Read by the wrapper at call time, so the value set by bindListener or reset decides what it
     * forwards.
     */
    @Volatile
    private var rewardListener: OnUserEarnedRewardListener? = null

    /**
     * Dispatches the RewardedAd's item, or null for other objects, on a coroutine and always
     * returns null straight away.
     */
    override fun interceptRewardItem(ad: Any): RewardItem? {
        AdConstants2.CoroutineBuilders.launch(
            params.coroutineScope,
            AdConstants2.AdNetworkUtils.defaultDispatcher
        ) {
            val item = if (ad is RewardedAd) ad.rewardItem else null
            dispatchReward(item)
        }
        return null
    }

    override fun bindListener(ad: Any): OnUserEarnedRewardListener {
        val fieldHolder = ReflectionUtils.getFieldHolder(
            ReflectionId.UNCACHEABLE,
            OnUserEarnedRewardListener::class.java,
            ad,
            params.config.classLoader
        )
        // Null when reflection finds no listener field. The wrapper is then still returned but
        // never installed.
        rewardListener = fieldHolder?.value as OnUserEarnedRewardListener?
        val listener = OnUserEarnedRewardListener { rewardItem ->
            CallbackRunner.execute {
                rewardListener?.onUserEarnedReward(rewardItem)
            }
            clearCallback()
        }
        // Replace every reward listener field of the owner with the wrapping listener
        fieldHolder?.owner?.javaClass?.declaredFields?.forEach { fieldToSet ->
            fieldToSet.isAccessible = true
            // Only fields of exactly this type, declared on the owner's own class, are replaced,
            // so superclass fields are left as they were.
            if (fieldToSet.type == OnUserEarnedRewardListener::class.java) {
                fieldToSet.set(fieldHolder.owner, listener)
            }
        }
        return listener
    }

    override fun deliverReward(
        rewardListener: OnUserEarnedRewardListener?,
        rewardItem: RewardItem?
    ) {
        // A missing reward item reaches no listener.
        if (rewardItem == null) return
        rewardListener?.onUserEarnedReward(rewardItem)
    }

    override fun reset() {
        super.reset()
        rewardListener = null
    }

    companion object {
        fun create(
            mediationRewardInterceptorParams: MediationRewardInterceptorParams<OnUserEarnedRewardListener>
        ): GoogleRewardInterceptor? {
            // Returns null when either Google class is missing, so callers must handle a null
            // interceptor.
            return if (AdUtils.isClassAvailable("com.google.android.gms.ads.OnUserEarnedRewardListener") &&
                AdUtils.isClassAvailable("com.google.android.gms.ads.rewarded.RewardedAd")
            ) {
                GoogleRewardInterceptor(mediationRewardInterceptorParams)
            } else {
                null
            }
        }
    }
}

/*
 * Intercepts rewards for an ironSource rewarded-video ad. It finds the listener by searching the
 * ad's fields by type, down to the configured depth, and forwards each reward as a call that
 * carries no reward item.
 */
package p.haeg.adnetwork

import com.ironsource.mediationsdk.sdk.RewardedVideoSmashListener
import kotlin.Unit

class RewardedVideoInterceptor(
    mediationRewardInterceptorParams: MediationRewardInterceptorParams<RewardedVideoSmashListener>,

    ) : MediationInterceptor<RewardedVideoSmashListener, Unit?>(mediationRewardInterceptorParams) {
    // Nothing to validate for this listener
    override fun validateAd(ad: Any) {
    }

    override fun createRewardListenerByAd(ad: Any): RewardedVideoSmashListener? {
        return AdReflectionUtils.findFieldByType(RewardedVideoSmashListener::class.java, ad, params.config.searchDepth())
    }

    override fun notifyRewarded(
        rewardListener: RewardedVideoSmashListener?, rewardItem: Unit?
    ) {
        rewardListener?.onRewardedVideoAdRewarded()
    }

    companion object Factory {
        fun createInterceptor(mediationRewardInterceptorParams: MediationRewardInterceptorParams<RewardedVideoSmashListener>) =
            when {
                // Returns null when the listener class is missing at runtime, so callers must
                // handle the case where no interceptor exists.
                AdUtils.isClassAvailable("com.ironsource.mediationsdk.sdk.RewardedVideoSmashListener") -> RewardedVideoInterceptor(
                    mediationRewardInterceptorParams
                )

                else -> null
            }
    }
}

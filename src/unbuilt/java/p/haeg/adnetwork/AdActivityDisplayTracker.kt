/*
 * Reports the activity a full-screen ad is shown in by passing it to the callback set by
 * configure. trackNetworkView first checks the given ad view, then the current foreground
 * activity. If neither matches, it subscribes to foreground-activity change events on the event
 * bus and reports the first listed activity that comes to the front. The subscription is dropped
 * once a match is reported, and clear drops it along with all stored state.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import java.lang.ref.WeakReference

class AdActivityDisplayTracker {

    private var onDisplayed: ((Activity) -> Unit)? = null
    /**
     * Starts empty and becomes null after clear; either way, hasKnownActivity gives false and
     * trackNetworkView does nothing.
     */
    private var activityClassNames: List<String>? = emptyList()
    private var adFormat: AdFormat? = null

    fun clear() {
        unregisterForegroundObserver()
        activityClassNames = null
        onDisplayed = null
        adFormat = null
    }

    fun unregisterForegroundObserver() {
        AdQualityRegistry.eventBus().unsubscribe(
            AdEvent.APP_ON_FOREGROUND_ACTIVITY_CHANGED,
            ::onForegroundActivityChanged
        )
    }

    fun configure(
        adFormat: AdFormat,
        displayActivityClassNameList: List<String>?,
        onAdActivityDisplayed: ((Activity) -> Unit)?
    ) {
        this.adFormat = adFormat
        this.activityClassNames = displayActivityClassNameList
        this.onDisplayed = onAdActivityDisplayed
    }

    fun trackNetworkView(adNetworkView: Any?) {
        // Acts only for full-screen formats, and only when at least one listed class name can be
        // loaded.
        if (adFormat?.isFullScreenFormat() == true && hasKnownActivity(activityClassNames)) {
            if (adNetworkView is Activity &&
                ForegroundActivityManager.isAdNetworkActivity(adNetworkView, activityClassNames)
            ) {
                onDisplayed?.invoke(adNetworkView)
            } else {
                val activity = ForegroundActivityManager.getCurrentForegroundActivity()
                ForegroundActivityManager.isAdNetworkActivity(activity, activityClassNames).let { found ->
                    if (found) {
                        onDisplayed?.invoke(activity)
                    } else {
                        // The foreground is checked again after subscribing, since the ad activity
                        // may already be in front. On a match here the subscription is dropped so
                        // that a later event cannot report it a second time.
                        waitForForeground()
                        val activityOnWait = ForegroundActivityManager.getCurrentForegroundActivity()
                        ForegroundActivityManager.isAdNetworkActivity(activityOnWait, activityClassNames).let { foundOnWait ->
                            if (foundOnWait) {
                                unregisterForegroundObserver()
                                onDisplayed?.invoke(activityOnWait)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun waitForForeground() {
        // With no activity attached, the callback gets ActivityUtils.currentActivity() at once,
        // without matching it against the class names.
        if (!ForegroundActivityManager.isActivityAttached()) {
            onDisplayed?.invoke(ActivityUtils.currentActivity())
        } else {
            AdQualityRegistry.eventBus().subscribe(
                AdEvent.APP_ON_FOREGROUND_ACTIVITY_CHANGED,
                ::onForegroundActivityChanged
            )
        }
    }

    private fun onForegroundActivityChanged(weakRefActivity: WeakReference<Activity>?) {
        // A null or cleared reference means the event is ignored.
        weakRefActivity?.get()?.apply {
            if (ForegroundActivityManager.isAdNetworkActivity(this, activityClassNames)) {
                unregisterForegroundObserver()
                onDisplayed?.invoke(this)
            }
        }
    }

    private fun hasKnownActivity(activityClassNameList: List<String>?): Boolean {
        return activityClassNameList?.any {
            AdUtils.isClassAvailable(it)
        } ?: false
    }
}

/*
 * Posts LevelPlay impression revenue to an EventBus as a small JSON object, except while an ad
 * session is active. attach builds a tracker whose listener is added both to LevelPlay and to a
 * shared companion queue. When the given scope's Job completes, every listener in that queue is
 * removed from LevelPlay and the queue is cleared.
 */
package p.haeg.adnetwork

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

class ImpressionTracker private constructor(scope: CoroutineScope?) {

    init {
        // Drop every registered listener once the scope's job completes
        scope?.coroutineContext?.get(Job)?.invokeOnCompletion {
            unregisterAll()
        }
    }

    companion object {
        /**
         * Shared by all trackers, so completing any one attached scope unregisters the listeners
         * added through every scope, not only its own.
         */
        private val listeners by lazy { ConcurrentLinkedQueue<LevelPlayImpressionDataListener>() }

        fun attach(scope: CoroutineScope?, eventBus: EventBus?) {
            ImpressionTracker(scope).registerListener(eventBus)
        }

        @Synchronized
        private fun unregisterAll() {
            JsonUtils.runCatching {
                listeners.forEach {
                    LevelPlay.removeImpressionDataListener(it)
                }
                listeners.clear()
            }
        }
    }


    private fun registerListener(eventBus: EventBus?) = JsonUtils.runCatching {
        val listener = LevelPlayImpressionDataListener { impData -> handleImpression(impData, eventBus) }
        LevelPlay.addImpressionDataListener(listener)
        listeners.add(listener)
    }


    private fun handleImpression(data: LevelPlayImpressionData?, eventBus: EventBus?) = JsonUtils.runCatching {
        // Impressions are ignored while AdQualityRegistry reports an active session, so nothing is
        // posted for them.
        if (AdQualityRegistry.getActiveAdSession() != null) {
            return@runCatching
        }
        data?.getAllData()?.let { impressionData ->
            val revenueData = JSONObject().apply {
                // A missing currency defaults to USD.
                put("currency", impressionData.optString("currency", "USD"))
                put("revenue", impressionData.optDouble("revenue"))
                put("precision", impressionData.optString("precision"))
                put("lifetimeRevenue", impressionData.optDouble("lifetimeRevenue"))
            }
            eventBus?.post(AdEvent.ON_REVENUE_EXTRACTED, revenueData)
        }
    }
}

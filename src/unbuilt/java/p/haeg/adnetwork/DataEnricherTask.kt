package p.haeg.adnetwork

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal abstract class DataEnricherTask(
    private val coroutineDispatcher: CoroutineDispatcher
) {

    private val callbacks = CopyOnWriteArrayList<EnrichmentCallbackData>()
    private val enrichmentCache = ConcurrentHashMap<DataEnricherKey, Any>()

    @Volatile
    private var enrichmentJob: Job? = null

    /**
     * Synchronized so that two callers cannot both see no job and each launch one.
     */
    @Synchronized
    internal fun enqueue(
        param: AdRequestParams,
        dataEnricherCallback: DataEnricherCallback,
        dataEnricherKeys: List<DataEnricherKey>,
        enrichments: List<DataEnricherParams>
    ) {

        callbacks.add(EnrichmentCallbackData(param, dataEnricherCallback, dataEnricherKeys))

        // While a job exists, new callers only queue their callback and wait for the running
        // enrichment.
        if (enrichmentJob != null) {
            return
        }

        enrichmentJob = launchCoroutine(enrichments)

        // Once the enrichment finishes, every queued callback receives the collected data and the
        // job is cleared, so a later enqueue starts a new one.
        enrichmentJob?.invokeOnCompletion {
            // invokeOnCompletion also fires on cancellation, so callbacks then get whatever was
            // cached so far.
            synchronized(this) {
                callbacks.forEach(::runCallback)
                callbacks.clear()
                enrichmentJob = null
            }
        }
    }

    private fun launchCoroutine(enrichments: List<DataEnricherParams>): Job {
        return ScopeProvider.lazyScope.launch(coroutineDispatcher) {
            // Null results are skipped because ConcurrentHashMap rejects null values.
            enrichments.forEach { enrichment ->
                enrichment.function.invoke()?.let { result ->
                    try {
                        enrichmentCache[enrichment.type] = result
                    } catch (ex: Exception) {
                        ErrorLogger.log(ex)
                    }
                }
            }
        }
    }

    private fun runCallback(enrichmentCallbackData: EnrichmentCallbackData) {
        DataEnricherApplier.applyEnrichedData(
            enrichmentCallbackData.param,
            enrichmentCallbackData.keys,
            enrichmentCache
        )
        enrichmentCallbackData.callback.onDataEnriched(enrichmentCallbackData.param)
    }

    internal fun enrichAndEnqueue(
        param: AdRequestParams,
        dataEnricherCallback: DataEnricherCallback,
        vararg enrichments: Pair<DataEnricherKey, () -> Any?>
    ) {
        val dataEnricherKeys = enrichments.map { it.first }
        val dataEnricherParams = enrichments.map {
            DataEnricherParams(
                type = it.first,
                function = it.second
            )
        }

        // If every earlier enrichment returned null, the cache stays empty and the request goes
        // through enqueue, as it does while a job is still running.
        if (enrichmentCache.isEmpty() || enrichmentJob != null) {
            enqueue(param, dataEnricherCallback, dataEnricherKeys, dataEnricherParams)
        } else {
            // A non-empty cache of a finished job is served right away and the given enrichment
            // functions are not run.
            DataEnricherApplier.applyEnrichedData(
                param = param,
                dataEnricherKeys = dataEnricherKeys,
                enrichedDataMap = enrichmentCache
            )
            dataEnricherCallback.onDataEnriched(param)
        }
    }
}

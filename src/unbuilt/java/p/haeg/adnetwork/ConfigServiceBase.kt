/*
 * Runs a polling and caching cycle for a remote configuration, with subclasses supplying the
 * parsing, validation, storage and the poller. `start` enters `pollLoop`. When `canPoll` allows
 * it, poller results flow through `onPollResult` into `handleRawData` and `processRawData`;
 * otherwise the loop falls back to stored data through `fetchConfig`. `status` and `callback` are
 * shared across these calls: `callback` is set before polling and cleared once a poller reports
 * done. The loop returns `status` after `updateFailureState`.
 */
package p.haeg.adnetwork

import async.DispatcherProvider
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.features.uan.UANFailureReason
import java.io.UnsupportedEncodingException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

abstract class ConfigServiceBase(
    val configServiceParams: ConfigServiceParams,
) : ConfigService {
    /**
     * Read through `isStopped`, which `updateFailureState` consults.
     */
    var stopRequested = false
    var callback: ResultCallback2? = null
    var poller: Poller<*>? = null
    /**
     * Each poll result or fallback overwrites this value; `pollLoop` returns whatever it holds at
     * the end.
     */
    var status = AdResult2.SUCCESS
    val available = AtomicBoolean(true)

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    abstract fun parseRawData(rawData: String): String
    abstract fun storeDecodedData(decodedStreamInMemoryData: String?)
    abstract fun isValidData(decodedData: String): Boolean
    abstract fun isDataReady(): Boolean
    abstract fun onDataStored()
    abstract fun onCacheUpdated()
    abstract fun createPoller(): Poller<Any>
    abstract fun shouldSkipStore(): Boolean
    abstract fun isRetryAllowed(): Boolean

    open fun onDataProcessed() {}

    override suspend fun start(callback: ResultCallback2): AdResult2 {
        return pollLoop(callback)
    }

    open fun shouldRun(): Boolean = true
    open val isStopped: Boolean
        get() = stopRequested

    override fun clearCallback() {
        callback = null
    }

    /**
     * Returns false whenever the class check or `shouldRun` fails, before stored state is looked
     * at.
     */
    fun canPoll(): Boolean {
        if (!ClassChecker.isAvailable(MibeFen.getContext(), ApiKeyProvider.key())) return false
        if (!shouldRun()) return false
        // Poll when nothing is stored, an update is forced or a retry is not allowed
        if (!hasStoredConfig() || ApiKeyProvider.isForced() || !isRetryAllowed()) return true
        return false
    }

    private suspend fun pollLoop(callback: ResultCallback2): AdResult2 {
        // The hook runs on every start, whether or not polling follows.
        onDataProcessed()

        if (canPoll()) {
            // Stored before polling so that `notifyIfReady` can dispatch to it when the poller
            // finishes.
            this.callback = callback
            try {
                PollerRunner.run(createPoller()) { result, rawData, data ->
                    onPollResult(result, rawData, data)
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
                // A poller that throws is handled like a failed poll.
                checkConfigAndFetch()
            }
        } else if (!isDataReady()) {
            fetchConfig()
        }
        updateFailureState()
        return status
    }

    fun onPollResult(result: ConfigCallbackResult, rawData: String?, data: Any?) {
        when (result) {
            ConfigCallbackResult.SUCCESS -> {
                status = AdResult2.SUCCESS
                // A success without raw data keeps SUCCESS unless the fallback reports a missing
                // config.
                rawData?.let { handleRawData(it) } ?: checkConfigAndFetch()
            }

            ConfigCallbackResult.FAILURE -> {
                status = AdResult2.FAILURE
                checkConfigAndFetch()
            }

            ConfigCallbackResult.FAILURE_AND_STOP -> {
                // Skips the stored-config fallback and sets FAILURE_AND_STOP straight away.
                onMissingConfig()
            }

            else -> {}
        }
    }

    fun checkConfigAndFetch() {
        if (hasStoredConfig()) {
            fetchConfig()
        } else {
            onMissingConfig()
        }
    }

    /**
     * Order matters: data is stored and the hook is run before a readiness check can dispatch the
     * callback.
     */
    fun handleRawData(rawData: String) {
        storeDecodedData(processRawData(rawData))
        onDataStored()
        notifyIfReady()
    }

    fun fetchConfig() {
        try {
            // Passes null rather than fresh data; status becomes SUCCESS only if the subclass then
            // reports ready, and a throw marks the config missing.
            storeDecodedData(null)
            if (isDataReady()) status = AdResult2.SUCCESS
        } catch (e: Exception) {
            onMissingConfig()
        }
    }

    fun notifyIfReady() {
        // A fresh poller from `createPoller` is asked whether polling is done. The callback is
        // cleared whenever it is done, even when the three flags below are not all set and nothing
        // is dispatched.
        if (createPoller().isDone()) {
            callback?.let {
                if (getBooleanPref("ge_sdk_c_exist")
                    && getBooleanPref("ge_bl_exist")
                    && getBooleanPref("ge_sdk_w_exist")
                ) {
                    CallbackInvoker.dispatch(
                        DispatcherProvider.callbackDispatcher(),
                        it,
                        AdResult2.SUCCESS,
                        this
                    )
                }
            }
            clearCallback()
        }
    }

    /**
     * Empty input gives null. Decoded text that is empty or invalid is returned without being
     * saved or calling `onCacheUpdated`. Valid text is saved unless `shouldSkipStore`, and
     * `onCacheUpdated` still runs. A JSON error gives null. An encoding error also removes the
     * exist and version keys, so `hasStoredConfig` turns false.
     */
    fun processRawData(rawData: String): String? {
        if (rawData.isEmpty()) return null

        try {
            val decoded = parseRawData(rawData)
            if (decoded.isEmpty() || !isValidData(decoded)) return decoded

            if (!shouldSkipStore()) {
                LocalStorage.getInstance().save(
                    configServiceParams.dataKey(),
                    decoded,
                    configServiceParams.existKey(),
                    configServiceParams.versionKey()
                )
            }
            onCacheUpdated()

            return decoded
        } catch (e: JSONException) {
            ErrorLogger.log(e)
        } catch (e: UnsupportedEncodingException) {
            LocalStorage.getInstance().remove(configServiceParams.existKey())
            LocalStorage.getInstance().remove(configServiceParams.versionKey())
            ErrorLogger.log(e)
        }

        return null
    }

    fun updateFailureState() {
        // FAILURE_AND_STOP is downgraded to FAILURE only when a stop was requested.
        if (status == AdResult2.FAILURE_AND_STOP && isStopped) {
            status = AdResult2.FAILURE
        }
    }

    open fun onMissingConfig() {
        val failureReason = UANFailureReason.MISSING_CONFIG
        UanReporter.report(failureReason, failureReason.description)
        status = AdResult2.FAILURE_AND_STOP
    }

    fun hasStoredConfig(): Boolean {
        // A key that was never written counts as no stored config.
        return LocalStorage.getInstance().getBoolean(configServiceParams.existKey(), false)
    }

    fun getBooleanPref(configPrefKey: String): Boolean =
        LocalStorage.getInstance().getBoolean(configPrefKey, false)

    open fun setAvailable(availability: Boolean) = available.set(availability)
}

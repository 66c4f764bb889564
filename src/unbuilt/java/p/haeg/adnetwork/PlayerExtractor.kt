/*
 * Looks up a player object of a given class for an ad network adapter on a coroutine launched in
 * the params' scope. The view tree is searched first when the class is a ViewGroup and the adapter
 * is an Activity or ViewGroup; otherwise, or when that search finds nothing, reflection runs
 * against the mediator config. A found player goes to the callback on the callback dispatcher. If
 * none is found, a configured dynamic poller keeps retrying the lookup; with no poller, the
 * callback gets null. The job and the poller are kept in fields so that release() can cancel both.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class PlayerExtractor(val playerParams: PlayerParams) :
    PlayerExtractorBase(playerParams) {

    /**
     * Set only when the first lookup finds nothing and polling starts; cleared by release().
     */
    private var poller: PlayerPoller<*>? = null
    private var extractJob: Job? = null

    protected fun <T : Any> extract(
        currentPlayerClass: Class<T>,
        networkAdapter: Any,
        callback: (T?) -> Unit
    ) {
        extractJob = playerParams.coroutineScope.launch {
            ensureActive()

            val player = findPlayer(currentPlayerClass, networkAdapter)

            // Stops here if the scope was cancelled during the lookup, so no callback or polling
            // follows a release().
            ensureActive()

            checkPlayer(player, currentPlayerClass)

            val playerFound = invokeCallbackIfNotNull(player, callback)

            // start polling if player is not found.
            if (!playerFound) {
                playerParams.dynamicPollerParams?.let { pollerParams ->
                    startPolling(this, pollerParams, currentPlayerClass, networkAdapter, callback)
                } ?: run {
                    // no poller is configured, report that no player was found
                    invokeCallback(null, callback)
                }
            }
        }
    }

    /**
     * Any exception from either lookup is reported and swallowed, so a failure returns null, which
     * extract treats like "not found" and may go on to poll.
     */
    private fun <T : Any> findPlayer(currentPlayerClass: Class<T>, adapter: Any?): T? {
        var player: T? = null
        try {
            player = if (isViewSearchable(currentPlayerClass, adapter)) {
                // When the view search returns null, the reflection lookup is tried as a fallback.
                findViewFor(currentPlayerClass, adapter) as? T ?: getPlayerFromMediator(
                    currentPlayerClass,
                    adapter
                )
            } else {
                getPlayerFromMediator(currentPlayerClass, adapter)
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }

        return player
    }

    protected fun <T : Any> isViewSearchable(currentPlayerClass: Class<T>, adapter: Any?): Boolean {
        // Example: a player class extending ViewGroup with an Activity adapter is searched in the
        // view tree; the same class with a non-view adapter goes straight to reflection.
        return ViewGroup::class.java.isAssignableFrom(currentPlayerClass) &&
                (adapter is Activity || adapter is ViewGroup)
    }

    private fun <T : Any> checkPlayer(player: T?, currentPlayerClass: Class<T>) {
        player?.let { Unit }
    }

    protected fun <T : Any> getPlayerFromMediator(currentPlayerClass: Class<T>, adapter: Any?): T? {
        return ReflectionUtils.findInstance(
            playerParams.reflectionId,
            currentPlayerClass,
            adapter,
            getCurrentPlayerConfig().md
        )
    }

    protected fun <T : Any> findViewFor(playerClass: Class<T>, adapter: Any?): View? {
        var result: View?
        return try {
            result = if (adapter is Activity) {
                // Views are matched by the player class's fully qualified name.
                ViewFinder.findViewByClassNames(adapter, arrayOf(playerClass.name))
            } else {
                val parent = adapter as? ViewGroup
                ViewFinder.findViewByClassNames(parent, arrayOf(playerClass.name))
            }
            result
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so that the coroutine stops instead of logging an error;
            // any other throwable is reported and yields null.
            if (throwable is CancellationException) {
                throw throwable
            } else {
                ErrorReporter.report(throwable)
                null
            }
        }
    }

    /**
     * Returns true only after the callback has run with a non-null player; false tells extract to
     * poll or to report null.
     */
    private suspend fun <T : Any> invokeCallbackIfNotNull(player: T?, callback: (T?) -> Unit): Boolean {
        return player?.let {
            invokeCallback(it, callback) // invoke if player is not null and return true
            true
        } ?: false // return false to check later.
    }

    /**
     * The lookup closure cancels polling once the launching coroutine is no longer active, and
     * ensureActive then throws to end that lookup. Poll results go straight to the callback, not
     * through the callback dispatcher.
     */
    private fun <T : Any> startPolling(
        coroutine: CoroutineScope,
        pollerParams: DynamicPollerParams,
        currentPlayerClass: Class<T>,
        networkAdapter: Any,
        callback: (T?) -> Unit
    ) {
        coroutine.ensureActive()

        poller = PlayerPoller.create(
            pollerParams,
            {
                if (!coroutine.isActive) {
                    poller?.cancelPolling()
                }
                coroutine.ensureActive()
                findPlayer(currentPlayerClass, networkAdapter)
            },
            { result ->
                coroutine.ensureActive()
                callback.invoke(result)
            }
        )
    }

    private suspend fun <T : Any> invokeCallback(player: T?, callback: (T?) -> Unit) {
        // Switches to the configured callback dispatcher and checks for cancellation again there,
        // so a release during the switch skips the callback.
        withContext(playerParams.callbackDispatcher) {
            ensureActive()
            callback.invoke(player)
        }
    }

    /**
     * Cancels the poller before the job and nulls both fields, so a second call does nothing.
     */
    protected fun release() {
        poller?.cancelPolling()
        poller = null
        extractJob?.cancel()
        extractJob = null
    }
}

/*
 * Keeps a set of callbacks for each event key and delivers posted data to each one as its own
 * async task on the given scope, then runs a completion callback once those tasks end. A Mutex
 * guards subscriber changes and the start of each delivery, and the register and unregister calls
 * block the caller through runBlocking. Tasks started by post are tracked per event in pendingJobs
 * until they finish, so processEventsSync can join whatever is still running before it calls back.
 * releaseResources empties both maps.
 */
package p.haeg.adnetwork

import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EventBus(private val coroutineScope: CoroutineScope) {
    private val mutex = Mutex()
    /**
     * Each value is a concurrent key set, so registering the same callback object twice stores it
     * once, and removal needs an equal object.
     */
    private val subscribers = ConcurrentHashMap<EventKey, MutableSet<(Any?) -> Unit>>()
    // Jobs still running per event, awaited by processEventsSync
    private val pendingJobs = ConcurrentHashMap<EventKey, MutableList<Job>>()

    fun releaseResources() {
        runBlocking {
            mutex.withLock {
                // Any failure while clearing or cancelling is discarded, so it never reaches the
                // caller.
                runCatching {
                    clearSubscribers()
                    cancelPendingJobs()
                }
            }
        }
    }

    fun <T> unregister(event: EventKey, callback: ((T) -> Unit)?) {
        if (callback == null) return
        runBlocking {
            mutex.withLock {
                subscribers[event]?.remove(callback)
            }
        }
    }

    fun unregister(params: EventBusParams<*>?) {
        if (params != null) {
            unregister(params.event, params.callback)
            params.clearCallback()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> register(event: EventKey, callback: (T) -> Unit) {
        runBlocking {
            mutex.withLock {
                // The callback is stored only when this block yields a non-null result; otherwise
                // nothing is registered.
                JsonUtils.runCatching {
                    callback as (Any?) -> Unit
                }?.let {
                    subscribers.getOrPut(event) { ConcurrentHashMap.newKeySet() }
                        .add(it)
                }
            }
        }
    }

    fun register(params: EventBusParams<*>?) {
        if (params == null) return
        val callback = params.callback ?: return
        register(params.event, callback)
    }

    fun clearSubscribers() {
        subscribers.values.forEach { it.clear() }
        subscribers.clear()
    }

    fun post(event: EventKey, data: Any?) = post(event, data) {}

    /**
     * Returns at once, and delivery and the callback run later in a coroutine; if the scope is
     * already cancelled, neither runs.
     */
    fun post(event: EventKey, data: Any?, callback: () -> Unit) {
        coroutineScope.launch {
            ensureActive()
            postInternal(this, event, data, callback)
        }
    }

    private suspend fun postInternal(
        scope: CoroutineScope,
        event: EventKey,
        data: Any?,
        callback: () -> Unit
    ) {
        val currentJobs = LinkedList<Deferred<Unit>>()
        mutex.withLock {
            val eventSubscribers = subscribers[event]
            // With no subscribers the callback runs inside the lock, and return leaves
            // postInternal, which releases the mutex.
            if (eventSubscribers.isNullOrEmpty()) {
                callback()
                return
            }

            // Iterates over a copy, so callbacks added or removed during this loop don't change
            // who receives this post.
            eventSubscribers.toMutableSet().forEach { launchTaskSafely(scope, it, data, currentJobs) }
            registerTasks(event, currentJobs)
        }

        // The list can be empty even with subscribers when every async launch threw; for example,
        // three subscribers with one failed launch leave two tasks to await.
        if (currentJobs.isEmpty()) {
            callback()
        } else {
            // Waiting happens outside the lock so other posts and registrations proceed; a
            // cancelled task makes awaitAll throw, and then the callback is not called.
            currentJobs.awaitAll()
            callback()
        }
    }

    private fun launchTaskSafely(
        scope: CoroutineScope,
        subscriber: (Any?) -> Unit,
        data: Any?,
        tasks: MutableList<Deferred<Unit>>
    ) {
        try {
            tasks.add(scope.async {
                ensureActive()
                invokeSafely(subscriber, data)
            })
        } catch (e: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates; any other error
            // is only logged.
            if (e is CancellationException) throw e
            ErrorLogger.log(e)
        }
    }

    // Tracks the tasks until they complete so that processEventsSync can wait for them
    private fun registerTasks(
        event: EventKey,
        currentJobs: List<Deferred<Unit>>,
    ) {
        pendingJobs.getOrPut(event) {
            // The list is synchronized because completion handlers remove jobs from it on
            // whichever thread finishes them.
            Collections.synchronizedList(LinkedList())
        }.apply {
            currentJobs.forEach { job ->
                add(job.job)
                // Removing on completion leaves only unfinished jobs in the list; for a job that
                // has already finished, the handler runs at once.
                job.invokeOnCompletion {
                    remove(job.job)
                }
            }
        }
    }

    private fun invokeSafely(eventFunc: (Any?) -> Unit, data: Any?) {
        try {
            eventFunc(data)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            ErrorLogger.log(e)
        }
    }

    fun processEventsSync(events: Array<EventKey>, callback: () -> Unit) {
        // With no events the callback runs synchronously on the caller's thread, and otherwise it
        // runs later on coroutineScope.
        if (events.isEmpty()) {
            callback()
            return
        }
        coroutineScope.launch {
            ensureActive()
            val jobs = LinkedList<Job>()

            mutex.withLock {
                // This takes a snapshot of the jobs pending now, so posts made after this point
                // are not waited for.
                events.forEach { event ->
                    pendingJobs[event]?.let { jobs.addAll(it) }
                }
            }

            if (jobs.isEmpty()) callback()
            else {
                ensureActive()
                // joinAll waits for cancelled jobs as well and does not throw for them.
                jobs.joinAll()
                callback()
            }
        }
    }

    fun unregisterEvent(event: EventKey) {
        runBlocking {
            mutex.withLock {
                // Empties the set but keeps the key, so a later register reuses that set.
                subscribers[event]?.clear()
            }
        }
    }

    /**
     * Takes no mutex itself; releaseResources calls it while holding the lock.
     */
    fun cancelPendingJobs() {
        pendingJobs.forEach { (_, list) ->
            // A copy taken under the list's lock, as completion handlers remove jobs from it.
            synchronized(list) { list.toList() }.forEach { job -> job.cancel() }
            list.clear()
        }
        pendingJobs.clear()
    }

    fun registerAll(data: List<EventBusParams<*>>) {
        data.forEach { register(it) }
    }

    fun unregisterAll(data: List<EventBusParams<*>>) {
        data.forEach { unregister(it) }
    }
}

package p.haeg.adnetwork

/** A config that the SDK keeps in sync. */
interface ConfigService {
    val isEnabled: Boolean

    /** Milliseconds between syncs; 0 when the service sets none. */
    val period: Long

    suspend fun start(callback: ResultCallback2): AdResult

    fun onTaskCompleted()

    fun reset()
}

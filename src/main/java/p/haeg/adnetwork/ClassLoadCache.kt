package p.haeg.adnetwork

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** Remembers which classes were found in the app, for the app's [context]. */
class ClassLoadCache(val context: Context?) {
    private val available = ConcurrentHashMap<String, Boolean>()

    fun contains(className: String): Boolean = available.containsKey(className)

    fun isAvailable(className: String): Boolean = available[className] == true

    fun setAvailable(className: String, isAvailable: Boolean) {
        available[className] = isAvailable
    }
}

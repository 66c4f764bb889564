/*
 * Provides depth-first key searches over org.json trees, conditional URL decoding and a
 * runCatching that logs failures, and the top-level extensions only delegate to JsonUtils. Errors
 * in decoding or in wrapped blocks go to ErrorLogger instead of propagating.
 */
package p.haeg.adnetwork

import kotlinx.coroutines.CoroutineExceptionHandler
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
inline fun <T> JSONObject.findValue(targetKey: String): T? = JsonUtils.findValue<T>(this, targetKey)
inline fun JSONObject.findObjectContaining(targetKey: String): JSONObject? =
    JsonUtils.findObjectContaining(this, targetKey)

fun String?.urlDecodeIfNeeded(): String? = JsonUtils.urlDecodeIfNeeded(this)

object JsonUtils {

    // Any exception that reaches a coroutine using this handler is discarded.
    val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    @Suppress("UNCHECKED_CAST")
    fun <T> findValue(obj: JSONObject?, targetKey: String): T? {
        if (obj == null || targetKey.isEmpty()) return null
        if (obj.has(targetKey)) return obj.get(targetKey) as? T
        val keys = obj.keys()
        while (keys.hasNext()) {
            when (val v = obj.get(keys.next())) {
                is JSONObject -> findValue<T>(v, targetKey)?.let { return it }
                is JSONArray -> for (i in 0 until v.length()) {
                    val el = v.get(i)
                    if (el is JSONObject) findValue<T>(el, targetKey)?.let { return it }
                }
            }
        }
        return null
    }

    fun singletonList(strData: String) = listOf(strData)

    // Uses the same traversal as findValue but returns the enclosing object rather than the value,
    // so an outer match wins over a deeper one.
    fun findObjectContaining(obj: JSONObject?, targetKey: String?): JSONObject? {
        if (obj == null || targetKey == null) return null
        if (obj.has(targetKey)) return obj
        val keys = obj.keys()
        while (keys.hasNext()) {
            when (val v = obj.opt(keys.next())) {
                is JSONObject -> findObjectContaining(v, targetKey)?.let { return it }
                is JSONArray -> for (i in 0 until v.length()) {
                    val el = v.opt(i)
                    if (el is JSONObject) findObjectContaining(el, targetKey)?.let { return it }
                }
            }
        }
        return null
    }

    fun urlDecodeIfNeeded(value: String?): String? {
        if (value == null) return null
        // '+' becomes %2B before decoding so it stays a literal plus, so "a%20b+c" decodes to "a
        // b+c"; on a decode error the input is returned unchanged.
        if (!value.contains('%') && !value.contains('+')) return value
        return try {
            URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
        } catch (e: Exception) {
            ErrorLogger.log(e)
            value
        }
    }

    fun <R> runCatching(block: () -> R?): R? {
        // A failure and a block that returns null both yield null, so callers cannot tell them
        // apart.
        return kotlin.runCatching { block() }.onFailure { ErrorLogger.log(it) }.getOrNull()
    }

    fun toStringList(array: JSONArray): List<String> = List(array.length()) { array.optString(it) }
}

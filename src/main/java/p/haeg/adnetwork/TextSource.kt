package p.haeg.adnetwork

import android.content.Context

/**
 * A text the dashboard shows: a string resource, or literal text that needs no resource. It is
 * also the text of an [IntegrationState].
 */
sealed class TextSource {

    data class ResourceText(val resId: Int) : TextSource()

    data class LiteralText(val text: String) : TextSource()

    /** A resource always has content; literal text has it when it is not empty. */
    fun hasContent(): Boolean = this is ResourceText || (this is LiteralText && text.isNotEmpty())

    /** The text itself; a resource reads as empty without a context. */
    fun get(context: Context?): String = when (this) {
        is ResourceText -> context?.getString(resId).orEmpty()
        is LiteralText -> text
    }

    companion object {
        fun resource(resId: Int): TextSource = ResourceText(resId)

        fun literal(text: String): TextSource = LiteralText(text)
    }
}

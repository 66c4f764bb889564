package p.haeg.adnetwork

import android.content.Context

/**
 * A text the dashboard shows: a string resource, or literal text that needs no resource. It is
 * also the text of an [IntegrationState].
 */
sealed class PlainText {

    data class ResourceText(val resId: Int) : PlainText()

    data class LiteralText(val text: String) : PlainText()

    /** A resource always has content; literal text has it when it is not empty. */
    fun hasContent(): Boolean = this is ResourceText || (this is LiteralText && text.isNotEmpty())

    /** The text itself; a resource reads as empty without a context. */
    fun get(context: Context?): String = when (this) {
        is ResourceText -> context?.getString(resId).orEmpty()
        is LiteralText -> text
    }

    companion object {
        fun expectedText(resId: Int): PlainText = ResourceText(resId)

        fun notNeeded(text: String): PlainText = LiteralText(text)
    }
}

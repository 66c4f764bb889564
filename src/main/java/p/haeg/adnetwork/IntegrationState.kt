/*
 * Turns an integration status into display text: Enabled, Disabled and Integrated point to string
 * resources, Other carries any literal string, and fromBoolean maps true to Enabled and false to
 * Disabled.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.R

sealed class IntegrationState(val value: TextSource) {

    object Enabled : IntegrationState(TextSource.ResourceText(R.string.ah_enabled))

    object Disabled : IntegrationState(TextSource.ResourceText(R.string.ah_disabled))

    object Integrated : IntegrationState(TextSource.ResourceText(R.string.ah_integrated))

    data class Other(val other: String) : IntegrationState(TextSource.LiteralText(other))

    companion object {
        fun fromBoolean(value: Boolean): IntegrationState =
            if (value) Enabled else Disabled
    }
}

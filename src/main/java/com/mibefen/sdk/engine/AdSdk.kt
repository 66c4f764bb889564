package com.mibefen.sdk.engine

/**
 * The ad networks and mediations the SDK knows. [id] travels in intents, [lowerCaseName] keys the
 * configs, and custom networks are the ones the host app registers itself.
 */
enum class AdSdk(val id: Int, private val displayName: String, val isCustomAdNetwork: Boolean = false) {
    ADMOB(1, "AdMob"),
    ADMOST(2, "AdMost"),
    AMAZON(3, "Amazon"),
    GFP(4, "GFP"),
    IRONSOURCE(5, "IronSource"),
    LEVELPLAY(6, "LevelPlay"),
    MAX(7, "MAX"),
    MINTEGRAL(8, "Mintegral"),
    VERVE(9, "Verve"),
    VIBER_EXCHANGE(10, "Viber Exchange", isCustomAdNetwork = true);

    val lowerCaseName: String get() = name.lowercase()

    fun getName(): String = displayName

    companion object {
        fun valueFrom(id: Int?): AdSdk? = entries.firstOrNull { it.id == id }
    }
}

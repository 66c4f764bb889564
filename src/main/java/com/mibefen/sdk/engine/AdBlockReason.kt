package com.mibefen.sdk.engine

/** Why an ad was blocked. */
enum class AdBlockReason {
    APP_EXPERIENCE_FORCE_CLOSE_AD,
    APP_EXPERIENCE_CLICKS_THRESHOLD,
}

package com.mibefen.sdk.engine.adformat

/** The ad formats the SDK tells apart. */
enum class AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    REWARDED_INTERSTITIAL,
    NATIVE,
    SPLASH_SCREEN,
}

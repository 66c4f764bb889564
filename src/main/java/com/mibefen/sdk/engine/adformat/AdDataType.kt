package com.mibefen.sdk.engine.adformat

/** The form of an ad's markup. */
enum class AdDataType {
    UNKNOWN,
}

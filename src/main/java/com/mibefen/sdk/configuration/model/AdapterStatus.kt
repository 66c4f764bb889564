package com.mibefen.sdk.configuration.model

/** How an integrated network's SDK version stands against the supported versions config. */
enum class AdapterStatus {
    COMPLETE,
    VERSION_MISMATCH,
}

@file:JvmName("AHUnityCoroutineScopeKt")

package com.mibefen.unity.mediation

import kotlinx.coroutines.CoroutineExceptionHandler

// Uncaught coroutine failures are ignored.
val defaultCoroutineExceptionHandler = CoroutineExceptionHandler { _, _ ->
}

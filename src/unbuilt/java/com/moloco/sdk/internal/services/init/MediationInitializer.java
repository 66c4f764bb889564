/*
 * Initializes with an app key and an optional MediationInfo as a suspending call, completing with
 * either an Ad2 value or an InitError.
 */
package com.moloco.sdk.internal.services.init;

import com.moloco.sdk.Ad2;
import com.moloco.sdk.internal.Result;
import com.moloco.sdk.publisher.MediationInfo;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MediationInitializer {
    @Nullable
    Object initialize(@NotNull String appKey, @Nullable MediationInfo mediationInfo, @NotNull Continuation<? super Result<Ad2, InitError>> continuation);
}

/*
 * Initializes the SDK from an app key and MediationInfo as a suspending call, completing with an
 * Ad2 value or an InitError.
 */
package com.moloco.sdk.internal.services.init;

import androidx.annotation.VisibleForTesting;

import com.moloco.sdk.Ad2;
import com.moloco.sdk.internal.Result;
import com.moloco.sdk.publisher.MediationInfo;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SdkInitializer {
    /**
     * Here mediationInfo is marked not null, whereas MediationInitializer accepts a null one.
     */
    @Nullable
    Object initialize(@NotNull String appKey, @NotNull MediationInfo mediationInfo, @NotNull Continuation<? super Result<Ad2, InitError>> continuation);

    /**
     * Only tests should call clearState.
     */
    @VisibleForTesting(
            otherwise = VisibleForTesting.NONE
    )
    @Nullable
    Object clearState(@NotNull Continuation<? super Unit> continuation);
}

/*
 * Fetches a bid response for a string payload as a suspending call, completing with a BidResponse2
 * or an Exception.
 */
package com.moloco.sdk.internal.ortb;

import com.moloco.sdk.internal.Result;
import com.moloco.sdk.internal.ortb.model.BidResponse2;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OrtbBidResponseSource {
    @Nullable
    Object fetchBidResponse(@NotNull String payload, @NotNull Continuation<? super Result<BidResponse2, Exception>> continuation);
}

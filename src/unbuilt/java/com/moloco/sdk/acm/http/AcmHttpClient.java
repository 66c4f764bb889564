/*
 * Declares one suspending HTTP call: execute takes a request and a callback that configures the
 * RequestBuilder, and delivers a Result holding a String.
 */
package com.moloco.sdk.acm.http;

import httpclient.RequestBuilder;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import results.Result;

public interface AcmHttpClient {
    @Nullable
    Object execute(@NotNull AcmHttpRequest request, @NotNull Function1<? super RequestBuilder, Unit> configure, @NotNull Continuation<? super Result<String>> continuation);
}

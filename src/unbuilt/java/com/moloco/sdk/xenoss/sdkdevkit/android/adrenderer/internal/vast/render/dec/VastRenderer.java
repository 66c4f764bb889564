/*
 * Controls VAST playback, exposing a stream of renderer state for observers and a release call for
 * ending the renderer.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRendererComponent;

import flow.StateStream;

import org.jetbrains.annotations.NotNull;

public interface VastRenderer extends VastPlaybackControls, AdRendererComponent {
    @NotNull
    StateStream<VastRendererState> observeState();

    void release();
}

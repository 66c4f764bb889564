/*
 * Gathers the bid token providers behind a single BidTokenProvider of BidTokenRequest. The shared
 * FACTORY builds a composite list whose members take their services from ServiceLocator modules.
 */
package com.moloco.sdk.internal.services.bidtoken.providers;

import com.moloco.sdk.internal.services.bidtoken.BidTokenConfig;
import com.moloco.sdk.service_locator.ServiceLocator;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public interface BidTokenProviderList extends BidTokenProvider<BidTokenRequest> {
    @NotNull
    Factory FACTORY = Factory.INSTANCE;

    final class Factory {
        public static final Factory INSTANCE = new Factory();

        @NotNull
        public final BidTokenProviderList create() {
            // Builds ten providers in a fixed order: SDK info, token config, device, app, privacy,
            // network, screen, audio, battery and memory. It wraps them in
            // CompositeBidTokenProviderList, and each call creates new provider objects.
            return new CompositeBidTokenProviderList(CollectionsKt.listOf(new BidTokenProvider[]{new SdkInfoProvider(), new BidTokenConfigProvider(new BidTokenConfig()), new DeviceInfoProvider(ServiceLocator.DeviceModule.INSTANCE.deviceInfoService()), new AppInfoProvider(ServiceLocator.INSTANCE.appInfoService()), new PrivacyProvider(ServiceLocator.PrivacyModule.INSTANCE.privacyService()), new NetworkInfoProvider(ServiceLocator.SystemModule.INSTANCE.networkInfoService()), new ScreenInfoProvider(ServiceLocator.DeviceModule.INSTANCE.screenInfoService()), new AudioInfoProvider(ServiceLocator.SystemModule.INSTANCE.audioService(), ServiceLocator.SystemModule.INSTANCE.volumeService()), new BatteryInfoProvider(ServiceLocator.SystemModule.INSTANCE.batteryInfoService()), new MemoryInfoProvider(ServiceLocator.SystemModule.INSTANCE.memoryInfoService())}));
        }
    }
}

/*
 * Stands in for WifiManager's local-only hotspot. Starting it posts onStarted on the caller's
 * handler with a reservation for a fixed network name and WPA2 passphrase, so the callback runs
 * only when that handler's looper is idled. Stopping only counts calls, in a static counter that
 * outlives each test, so tests compare against the count they read first.
 */
package com.calbevex.wear;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The host's local-only hotspot, which Robolectric lacks: it answers with a made-up network. */
@Implements(WifiManager.class)
public class HotspotShadow extends ShadowWifiManager {
    /**
     * The real manager, passed to the reservation's constructor.
     */
    @RealObject private WifiManager manager;
    static int stopped;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("WatchNet-7")
                .setPassphrase("pass-7731", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        // The reservation's constructor is not public, so reflection builds it from the manager
        // and the config.
        WifiManager.LocalOnlyHotspotReservation reservation = ReflectionHelpers.callConstructor(
                WifiManager.LocalOnlyHotspotReservation.class,
                ClassParameter.from(WifiManager.class, manager),
                ClassParameter.from(SoftApConfiguration.class, config));
        handler.post(() -> callback.onStarted(reservation));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        stopped++;
    }
}

/*
 * Runs the launcher with no disc under the hotspot shadow and works its transfer screen by
 * presses. A tap asks for the nearby-Wi-Fi permission; after that the screen shows the hotspot's
 * network and a join QR code, then the upload address. A long hold turns the network off. One test
 * uploads an image to that address and sees the game start; the other refuses the permission and
 * checks the error before holding.
 */
package com.calbevex.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotShadow.class)
public class HotspotTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MgsLauncherActivity> launcher;
    private RomTransferView screen;

    @Before
    public void up() {
        // Set before the launcher is built, so it is in place when the screen starts its network.
        System.setProperty("rominbox.hotspot", "lo");
        launcher = Robolectric.buildActivity(MgsLauncherActivity.class).setup();
        // With no disc, the transfer screen is the content view's first child.
        screen = (RomTransferView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
        Discs.idle(100);
    }

    @After
    public void down() {
        launcher.pause().stop().destroy();
    }

    /**
     * Holds one finger at (100, 100) for ms of looper time, then lifts and idles 400 ms more; in
     * these tests 50 acts as a tap and 900 as a hold.
     */
    private void press(long ms) {
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Discs.idle(ms);
        screen.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        Discs.idle(400);
    }

    private void answer(boolean grant) {
        // The request must be for NEARBY_WIFI_DEVICES; the result is delivered by hand with the
        // request code that was used, granted or denied.
        String asked = shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions[0];
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, asked);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        launcher.get().onRequestPermissionsResult(shadowOf(launcher.get()).getLastRequestedPermission().requestCode,
                new String[]{asked}, new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Discs.idle(100);
    }

    @Test
    public void tapStartsTheWatchNetworkAndItsServerTakesTheDisc() throws Exception {
        press(50);
        answer(true);
        assertEquals("WatchNet-7", Discs.shown(screen, "ssid"));
        assertNotNull(Discs.shown(screen, "joinQr"));
        assertEquals(1, Discs.shown(screen, "step"));
        // The upload address comes from the inbox log and uses the loopback address.
        String url = Discs.url();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // A second tap moves the screen to step 2, which shows the same address.
        press(50);
        assertEquals(2, Discs.shown(screen, "step"));
        assertEquals(url, Discs.shown(screen, "url"));

        // Twenty-four sectors hold the image's descriptor, directory and SYSTEM.CNF in sectors 16,
        // 20 and 21.
        File bin = Discs.raw(tmp.newFile("mgs1.bin"), RomInboxConfig.DISC1_EXE, 24);
        assertTrue(Discs.send(url, "h", bin).startsWith("{\"ok\":true"));
        // The game starts after a delay, and a second of idling lets it happen.
        Discs.idle(1000);
        assertEquals(WearMGSActivity.class.getName(),
                shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionSaysSoAndHoldTurnsTheNetworkOff() throws Exception {
        press(50);
        answer(false);
        assertEquals(Page.t("en", "hotspotDenied"), Discs.shown(screen, "status"));
        assertEquals(RomTransferView.ERR, Discs.shown(screen, "statusColor"));
        // Once the permission is granted, a hold starts the network and a second hold stops it,
        // which the shadow counts once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        press(900);
        assertEquals(true, Discs.shown(screen, "hotspot"));
        int stopped = HotspotShadow.stopped;
        press(900);
        assertEquals(false, Discs.shown(screen, "hotspot"));
        assertEquals(stopped + 1, HotspotShadow.stopped);
    }
}

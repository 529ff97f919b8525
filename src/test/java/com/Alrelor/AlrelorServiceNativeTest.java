/*
 * Drives the tunnel service through Robolectric. A start intent carrying an upstream descriptor,
 * addresses and a name must give a configured VPN builder and a tun descriptor, and that
 * descriptor must reach both the activity and the background service by broadcast. JUnit builds
 * this class anew for each test method, so every test gets fresh instances. Consent comes from
 * ShadowVpnService.setPrepareResult(null); without that call, prepare reports that consent is
 * still missing.
 */
package com.Alrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlrelorServiceNativeTest {
    /**
     * Field initializers run in declaration order, so the background service and the activity
     * exist before the tunnel service is created and can hear the socket it broadcasts.
     */
    private final AlrelorService service = Robolectric.buildService(AlrelorService.class).create().get();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ServiceController<AlrelorServiceNative> vpn = Robolectric.buildService(AlrelorServiceNative.class).create();

    private Intent tunnelIntent(int socket) {
        return new Intent().putExtra(AlrelorServiceNative.EXTRA_SOCKET, socket)
                .putExtra(AlrelorServiceNative.EXTRA_ADDR, "10.8.0.2")
                .putExtra(AlrelorServiceNative.EXTRA_GW, "10.8.0.1")
                .putExtra(AlrelorServiceNative.EXTRA_BRAND, "Alrelor");
    }

    /**
     * Opens a real cache file and returns its raw descriptor without closing it, so the number
     * stays valid in this process, which is what the protect shadow checks.
     */
    private int openUpstream() throws Exception {
        File file = new File(service.getCacheDir(), "upstream");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE).getFd();
    }

    @Test
    public void opensTheTunnelAndHandsItOn() throws Exception {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.wirelessenergy.tbccwallet";
        // Installing the package lets the builder's verifyApp shadow find it, so it can appear
        // among the disallowed applications below.
        shadowOf(service.getPackageManager()).installPackage(wallet);
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Service.START_STICKY, vpn.get().onStartCommand(tunnelIntent(openUpstream()), 0, 1));
        // The builder keeps its settings in private fields, which are read here by reflection.
        VpnConfig config = ReflectionHelpers.getField(vpn.get().builder, "mConfig");
        assertEquals(1500, config.mtu);
        assertEquals("Alrelor", config.session);
        assertEquals("[10.8.0.1]", config.dnsServers.toString());
        assertEquals("[com.wirelessenergy.tbccwallet]", config.disallowedApplications.toString());
        assertEquals("[10.8.0.2/32]", ReflectionHelpers.getField(vpn.get().builder, "mAddresses").toString());

        int tun = AlrelorServiceNative.m_socketTun;
        // The descriptor is still open after the service took it, because the detaching shadow
        // leaves detached descriptors open.
        assertTrue(new File("/proc/self/fd/" + tun).exists());
        // Running the main looper delivers the tunnel's broadcast to both listeners.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tun, activity.getTunSocket());
        assertEquals(tun, service.getTunSocket());
    }

    @Test
    public void failsWithoutIntentExtrasConsentOrUpstream() throws Exception {
        assertEquals(Service.START_NOT_STICKY, vpn.get().onStartCommand(null, 0, 1));
        assertEquals(Service.START_NOT_STICKY, vpn.get().onStartCommand(new Intent(), 0, 1));
        // Extras and upstream are valid, but consent is not yet given, so the start is refused.
        assertEquals(Service.START_NOT_STICKY, vpn.get().onStartCommand(tunnelIntent(openUpstream()), 0, 1));
        ShadowVpnService.setPrepareResult(null);
        // Consent is given, but descriptor 100000 is not open in this process, so protect fails
        // and the start is refused.
        assertEquals(Service.START_NOT_STICKY, vpn.get().onStartCommand(tunnelIntent(100000), 0, 1));
    }

    @Test
    public void disconnectStopsTheTunnelAndClearsTheSocket() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        activity.stopAlrelorServiceNative();
        service.stopAlrelorServiceNative();
        // Both the activity and the background service stop the tunnel service, which gives two
        // stop records in order.
        for (int i = 0; i < 2; i++) {
            assertEquals(AlrelorServiceNative.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        }
        vpn.get().stopVPN();
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        // Gives the static a nonzero value so that destroying the service has a socket to clear;
        // the activity then hears 0.
        AlrelorServiceNative.m_socketTun = 9;
        vpn.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getTunSocket());
    }
}

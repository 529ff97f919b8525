/*
 * Exercises the activity under Robolectric: the storage permission request at launch, the tun
 * socket broadcast it listens for, starting and stopping the background service, the VPN consent
 * round trip before the tunnel starts, and queuing update downloads. ShadowApplication keeps one
 * record per start or stop in a queue, so each assertion takes the next record in order.
 * AlrelorServiceTest shares assertTunnelExtras, so both routes to the tunnel service are held to
 * the same intent.
 */
package com.Alrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * Checks that an intent targets the tunnel service and carries the given socket plus the fixed
     * addresses and name used across these tests; a missing socket extra reads as 0 and fails the
     * match.
     */
    static void assertTunnelExtras(Intent intent, int socket) {
        assertEquals(AlrelorServiceNative.class.getName(), intent.getComponent().getClassName());
        assertEquals(socket, intent.getIntExtra(AlrelorServiceNative.EXTRA_SOCKET, 0));
        assertEquals("10.8.0.2", intent.getStringExtra(AlrelorServiceNative.EXTRA_ADDR));
        assertEquals("10.8.0.1", intent.getStringExtra(AlrelorServiceNative.EXTRA_GW));
        assertEquals("Alrelor", intent.getStringExtra(AlrelorServiceNative.EXTRA_BRAND));
    }

    @Test
    public void launchAsksForStorageAndHearsTunSocket() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without storage permission, the launch requests it under code 124.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permissions not granted", ShadowLog.getLogsForTag(MainActivity.LOG_TAG).get(0).msg);
        // An empty result, as when the request is interrupted, is logged the same way as a denial,
        // and the log list keeps both entries in order.
        activity.onRequestPermissionsResult(124, new String[0], new int[0]);
        assertEquals("Storage permissions not granted", ShadowLog.getLogsForTag(MainActivity.LOG_TAG).get(1).msg);

        // The socket arrives as an int extra named value, and idling the main looper delivers it.
        activity.sendBroadcast(new Intent("com.Alrelor.AlrelorServiceNative.tunSocket").putExtra("value", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, activity.getTunSocket());
    }

    @Test
    public void launchWithStorageGrantedAsksNothing() {
        application.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startsAndStopsTheBackgroundService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.startService();
        assertEquals(AlrelorService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        activity.stopService();
        assertEquals(AlrelorService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void destroyStopsTheServiceOnlyWithoutTunnel() {
        ActivityController<MainActivity> withTunnel = Robolectric.buildActivity(MainActivity.class).setup();
        // A nonzero socket stands for a running tunnel, so destroying this activity leaves the
        // background service alone.
        withTunnel.get().m_socketTun = 5;
        withTunnel.destroy();
        assertNull(application.getNextStoppedService());

        // With no socket set, destroy stops the background service.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(AlrelorService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void prepareVpnAsksConsentThenStartsTheTunnel() {
        application.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any running tunnel service is stopped first. Since consent is still missing, the consent
        // screen opens with request code 123 and nothing starts yet.
        activity.prepareVpn("10.8.0.2", "10.8.0.1", "Alrelor", 42);
        assertEquals(AlrelorServiceNative.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(application.getNextStartedService());

        // A cancelled consent starts nothing; an accepted one starts the tunnel with the arguments
        // saved from prepareVpn, here socket 42.
        activity.onActivityResult(123, Activity.RESULT_CANCELED, null);
        assertNull(application.getNextStartedService());
        activity.onActivityResult(123, Activity.RESULT_OK, null);
        assertTunnelExtras(application.getNextStartedService(), 42);

        ShadowVpnService.setPrepareResult(null);
        // Once consent exists, prepareVpn skips the consent screen and starts the tunnel directly.
        activity.prepareVpn("10.8.0.2", "10.8.0.1", "Alrelor", 43);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTunnelExtras(application.getNextStartedService(), 43);
    }

    @Test
    public void downloadNewVersionEnqueuesBothForms() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two-argument form names the file from the title plus .apk. The three-argument form
        // puts the suffix before .apk, so Alrelor-2 and -beta give Alrelor-2-beta.apk.
        activity.downloadNewVersion("https://example.org/app.apk", "Alrelor-2");
        activity.downloadNewVersion("https://example.org/app.apk", "Alrelor-2", "-beta");
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, manager.getRequestCount());
        String[] names = {"Alrelor-2.apk", "Alrelor-2-beta.apk"};
        for (int i = 0; i < 2; i++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(i));
            assertEquals("Alrelor-2", request.getTitle());
            assertEquals("Downloading", request.getDescription());
            assertTrue(request.getVisibleInDownloadsUi());
            // Both downloads land in the shared Download folder on external storage.
            assertEquals("/storage/emulated/0/Download/" + names[i], request.getDestination().getPath());
        }
    }
}

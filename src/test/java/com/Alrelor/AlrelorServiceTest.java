/*
 * Checks the background service that Robolectric creates. It registers itself as the shared
 * instance and runs in the foreground with a notification that opens MainActivity. It starts the
 * tunnel service only after VPN consent, creates and opens a key file, and reports the device ID
 * and the external files path.
 */
package com.Alrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AlrelorServiceTest {
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final AlrelorService service = Robolectric.buildService(AlrelorService.class).create().get();

    @Test
    public void createdServiceRunsInTheForeground() {
        assertSame(service, AlrelorService.getInstance());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("vendetach", notification.getChannelId());
        assertEquals("Alrelor is running", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_bar, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startsTheTunnelOnlyWithConsent() {
        // Consent is missing by default, so nothing starts and the socket keeps its initial -1.
        service.startAlrelorServiceNative("10.8.0.2", "10.8.0.1", "Alrelor", 42);
        assertNull(application.getNextStartedService());
        assertEquals(-1, service.getTunSocket());
        assertFalse(service.checkPermissions());

        ShadowVpnService.setPrepareResult(null);
        assertTrue(service.checkPermissions());
        service.startAlrelorServiceNative("10.8.0.2", "10.8.0.1", "Alrelor", 42);
        // This is the same extras check that MainActivityTest uses, with socket 42 passed through
        // unchanged.
        MainActivityTest.assertTunnelExtras(application.getNextStartedService(), 42);
    }

    @Test
    public void keyFileIsMadeOnWriteAndOpenedAfter() {
        // With 0 and no key file the result is -2. With 1, the file public.key is created and a
        // descriptor above 0, 1 and 2 comes back; after that, 0 opens the file too.
        assertEquals(-2, service.getKeyFd(0));
        assertTrue(service.getKeyFd(1) > 2);
        assertTrue(new File(service.getFilesDir(), "public.key").exists());
        assertTrue(service.getKeyFd(0) > 2);
    }

    @Test
    public void answersDeviceIdAndPaths() {
        Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", service.getDeviceUniqueID());
        assertEquals(service.getExternalFilesDir(null).getPath(), service.getExtFilesDir());
    }
}

/*
 * Runs a foreground Qt service that the native side uses to start and stop the VPN and to reach
 * app files and device data. onCreate posts the ongoing notification and publishes the instance in
 * weakService, so AlrelorServiceNative can call back through getInstance.
 * startAlrelorServiceNative checks VPN consent. With consent it starts AlrelorServiceNative with
 * the upstream socket, address, gateway and session name as extras; without it, it reports -1 to
 * the native startWorker. The tunnel descriptor lives in the static
 * AlrelorServiceNative.m_socketTun, which this class reads and broadcasts.
 */
package com.Alrelor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.qtproject.qt5.android.bindings.QtService;

public class AlrelorService extends QtService {
    private static final String LOG_TAG = "AlrelorService";
    /**
     * Only onCreate sets this, so getInstance returns null until the service has been created, or
     * after the instance is collected; AlrelorServiceNative calls straight through getInstance, so
     * this service must exist whenever the VPN service starts or is destroyed.
     */
    public static WeakReference<AlrelorService> weakService;
    public static NotificationChannel channel;
    /**
     * These four fields keep the last arguments given to startAlrelorServiceNative, which copies
     * them into the start intent.
     */
    int m_socketUpstream;
    String m_addr;
    String m_gw;
    String m_brand;

    @Override
    public void onCreate(){
        Log.i(LOG_TAG, "Object created");
        super.onCreate();
        // From Android O a notification must name an existing channel, so the channel is created
        // before the builder that uses the same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("vendetach", "Alrelor Notifier", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Intent previousIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(),0, previousIntent, 0);
            Notification sticky = new NotificationCompat.Builder(this, "vendetach")
                    .setContentTitle("")
                    .setContentText("Alrelor is running")
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icon_bar)
                    .setContentIntent(intent)
                    .build();
            // MainActivity starts this service with startForegroundService on O and later, which
            // requires this startForeground call soon after creation.
            startForeground(8, sticky);
        } else {
            // Before O there are no channels, so a default notification is enough for
            // startForeground.
            Notification sticky = new Notification.Builder(this).build();
            startForeground(8, sticky);
        }
        weakService = new WeakReference<AlrelorService>(this);
    }

    @Override
    public void onDestroy(){
        Log.i(LOG_TAG, "Object destroyed");
        super.onDestroy();
    }

    public static AlrelorService getInstance() {
        return weakService.get();
    }

    /**
     * MainActivity's receiver stores the "value" extra in its own m_socketTun.
     * AlrelorServiceNative sends this once with the tunnel fd after establishing and once with 0
     * when it is destroyed.
     */
    public void sendSocketBroadcast(){
        Intent intent = new Intent("com.Alrelor.AlrelorServiceNative.tunSocket");
        intent.putExtra("value", AlrelorServiceNative.m_socketTun);
        sendBroadcast(intent);
    }

    public String getExtFilesDir(){
        File dir = getExternalFilesDir(null);
        return dir.getPath();
    }

    /**
     * A write of 0 opens public.key read-only and returns -2 if the file is absent; any other
     * value first creates the file if needed, then opens it read-write. For example, getKeyFd(0)
     * with no file returns -2, while getKeyFd(1) creates an empty file and returns its fd. -1
     * means creating or opening failed.
     */
    public int getKeyFd(int write){
        File keyFile = new File(getFilesDir().getAbsolutePath() + "/public.key");
        if (!keyFile.exists()){
            if (write == 0) {
                return -2;
            } else {
                try {
                    keyFile.createNewFile();
                } catch (IOException e) {
                    return -1;
                }
            }
        }
        ParcelFileDescriptor pfd;
        try {
            if (write == 0){
                pfd = ParcelFileDescriptor.open(keyFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                pfd = ParcelFileDescriptor.open(keyFile, ParcelFileDescriptor.MODE_READ_WRITE);
            }
        } catch (FileNotFoundException e) {
            return -1;
        }
        // detachFd hands the raw descriptor to the caller, who then owns it and must close it; the
        // ParcelFileDescriptor no longer does.
        return pfd.detachFd();
    }

    public String getDeviceUniqueID(){
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * VpnService.prepare returns null only when this app already holds VPN consent. This method
     * only reports that state and never launches the consent intent.
     */
    public boolean checkPermissions() {
        final Intent intent = VpnService.prepare(this);
        if (intent != null){
            Log.e(LOG_TAG, "Access denied");
            return false;
        }
        else
        {
            Log.i(LOG_TAG, "Access granted");
            return true;
        }
    }

    /**
     * The value is the tunnel fd after a successful start, 0 after the VPN service is destroyed,
     * and -1 after startAlrelorServiceNative found no consent.
     */
    public int getTunSocket(){
        Log.i(LOG_TAG, "Tun socket: " + AlrelorServiceNative.m_socketTun);
        return AlrelorServiceNative.m_socketTun;
    }

    public void startAlrelorServiceNative(String addr, String gw, String brand, int socket){
        // Store for reappearing
        m_addr = addr;
        m_gw = gw;
        m_brand = brand;
        m_socketUpstream = socket;
        // Check for VPN permissions
        final Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            Log.e(LOG_TAG, "Access denied, cannot run VPN native service");
            // Here we should notify executor about VPN error
            AlrelorServiceNative.m_socketTun = -1;
            startWorker(AlrelorServiceNative.m_socketTun);
        } else {
            Log.i(LOG_TAG, "Permissions granted, starting VPN native service");
            // These extra keys are the ones onStartCommand in AlrelorServiceNative reads back.
            Intent servIntent = new Intent(getApplicationContext(), AlrelorServiceNative.class);
            servIntent.putExtra(AlrelorServiceNative.EXTRA_SOCKET, m_socketUpstream);
            servIntent.putExtra(AlrelorServiceNative.EXTRA_ADDR, m_addr);
            servIntent.putExtra(AlrelorServiceNative.EXTRA_BRAND, m_brand);
            servIntent.putExtra(AlrelorServiceNative.EXTRA_GW, m_gw);
            // Start it
            getApplicationContext().startService(servIntent);
        }
    }

    public void stopAlrelorServiceNative() {
        Log.i(LOG_TAG, "Stop VPN native service");
        getApplicationContext().stopService(new Intent(getApplicationContext(), AlrelorServiceNative.class));
    }

    /**
     * startWorker is implemented in the native library and takes either the tunnel fd or -1.
     */
    public native void startWorker(int socketFd);
}

/*
 * Acts as the Qt activity that asks for storage permission and tracks the tunnel fd reported by
 * broadcasts. prepareVpn stops any running VPN service and stores its arguments. It then either
 * starts AlrelorServiceNative at once or asks for consent with request code 123, and
 * onActivityResult starts the service with the stored values. Request code 124 is used for storage
 * permission. The activity also starts and stops the foreground AlrelorService and queues APK
 * downloads through DownloadManager.
 */
package com.Alrelor;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity {
    public static final String LOG_TAG = "Alrelor GUI";
    public static boolean isServiceRunning = false;
    /**
     * prepareVpn fills these so onActivityResult can build the start intent after the consent
     * screen returns.
     */
    int m_socketUpstream;
    String m_addr;
    String m_gw;
    String m_brand;
    /**
     * Starts at 0 and changes only through the tunnel socket broadcast.
     */
    int m_socketTun;
    BroadcastReceiver m_tunSocketReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Shutdown hook invoked");
            }
        });
        // The storage request uses code 124, which onRequestPermissionsResult matches.
        String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Only the read permission is checked; if it is granted, no request is made for either
        // permission.
        if (!checkStoragePermits()) {
            ActivityCompat.requestPermissions(this, permissions, 124);
        }
        // The receiver is registered before super.onCreate, so a broadcast sent while Qt is
        // starting is still recorded. The action matches AlrelorService.sendSocketBroadcast.
        registerReceiver(m_tunSocketReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.Alrelor.AlrelorServiceNative.tunSocket")) {
                    m_socketTun = intent.getExtras().getInt("value");
                    Log.i(LOG_TAG, "Busy socket: " + m_socketTun);
                }
            }
        }, new IntentFilter("com.Alrelor.AlrelorServiceNative.tunSocket"));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // AlrelorService is stopped only if no live tunnel was reported. For example, after a
        // broadcast of 42 the service keeps running when the activity closes, but after the 0 sent
        // on VPN teardown it is stopped.
        unregisterReceiver(m_tunSocketReceiver);
        if (m_socketTun<=0) {
            stopService();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 123 with RESULT_OK means the VPN consent screen was accepted; the service then
        // starts with the values prepareVpn stored. Other codes are only logged.
        if (resultCode == RESULT_OK) {
            if (requestCode != 123) {
                Log.i(LOG_TAG, "Returned OK with request code: " + requestCode);
            } else {
                Log.i(LOG_TAG, "Permissions are granted");
                Intent intent = new Intent(getApplicationContext(), AlrelorServiceNative.class);
                intent.putExtra(AlrelorServiceNative.EXTRA_SOCKET, m_socketUpstream);
                intent.putExtra(AlrelorServiceNative.EXTRA_ADDR, m_addr);
                intent.putExtra(AlrelorServiceNative.EXTRA_GW, m_gw);
                intent.putExtra(AlrelorServiceNative.EXTRA_BRAND, m_brand);
                getApplicationContext().startService(intent);
            }
        } else {
            if (requestCode != 123) {
                Log.w(LOG_TAG, "Failed with request code: " + requestCode);
            } else {
                Log.e(LOG_TAG, "Permissions are not granted");
            }
        }
    }

    /**
     * The log shows the static value but the return is the broadcast copy; they differ after the
     * -1 path in AlrelorService, which sends no broadcast.
     */
    public int getTunSocket() {
        Log.i(LOG_TAG, "Tun socket: " + AlrelorServiceNative.m_socketTun);
        return m_socketTun;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 124: {
                // Only the first result, the read permission, is checked; an empty array, as when
                // the request is cancelled, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(LOG_TAG, "Storage permissions granted");
                } else {
                    Log.i(LOG_TAG, "Storage permissions not granted");
                }
                return;
            }
            default:
                Log.i(LOG_TAG, "Other permissions requested");
        }
    }

    private boolean checkStoragePermits() {
        return ContextCompat.checkSelfPermission(this,
            Manifest.permission.READ_EXTERNAL_STORAGE)
            ==
            PackageManager.PERMISSION_GRANTED;
    }

    public String getExtFilesDir() {
        File dir = getExternalFilesDir(null);
        return dir.getPath();
    }

    /**
     * Stopping first means the VPN service runs onStartCommand again with a fresh builder and the
     * new parameters, instead of keeping an old tunnel.
     */
    public void prepareVpn(String addr, String gw, String brand, int socket) {
        Log.i(LOG_TAG, "Stop VPN native service");
        getApplicationContext().stopService(new Intent(getApplicationContext(), AlrelorServiceNative.class));
        // Store for reappearing
        m_addr = addr;
        m_gw = gw;
        m_brand = brand;
        m_socketUpstream = socket;
        // Check for VPN permissions
        final Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            startActivityForResult(intent, 123);
        } else {
            Log.e(LOG_TAG, "Access already granted, proceed with VPN");
            Intent servIntent = new Intent(getApplicationContext(), AlrelorServiceNative.class);
            servIntent.putExtra(AlrelorServiceNative.EXTRA_SOCKET, m_socketUpstream);
            servIntent.putExtra(AlrelorServiceNative.EXTRA_ADDR, m_addr);
            servIntent.putExtra(AlrelorServiceNative.EXTRA_BRAND, m_brand);
            servIntent.putExtra(AlrelorServiceNative.EXTRA_GW, m_gw);
            getApplicationContext().startService(servIntent);

        }
    }

    public void stopAlrelorServiceNative() {
        Log.i(LOG_TAG, "Stop VPN native service");
        Intent intent = new Intent(getApplicationContext(), AlrelorServiceNative.class);
        getApplicationContext().stopService(intent);
    }

    /**
     * The APK is saved under a fixed Download path named after whFile; for example, whFile "app"
     * gives /storage/emulated/0/Download/app.apk. The same text is used as the title.
     */
    public void downloadNewVersion(String address, String whFile) {
        DownloadManager dm;
        dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(address);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        //Setting title of request
        request.setTitle(whFile);

        //Setting description of request
        request.setDescription("Downloading");

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File("/storage/emulated/0/Download/" + whFile + ".apk")));

        //enqueue this request
        dm.enqueue(request);
    }

    /**
     * descr is added to the file name, not to the description; for example, "app" and "-2" give
     * Download/app-2.apk.
     */
    public void downloadNewVersion(String address, String whFile, String descr) {
        DownloadManager dm;
        dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(address);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        //Setting title of request
        request.setTitle(whFile);

        //Setting description of request
        request.setDescription("Downloading");

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File("/storage/emulated/0/Download/" + whFile + descr + ".apk")));

        //enqueue this request
        dm.enqueue(request);
    }

    public void startService(){
        Intent intent = new Intent(getApplicationContext(), AlrelorService.class);
        // startForegroundService requires the startForeground call that AlrelorService.onCreate
        // makes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(intent);
        } else {
            getApplicationContext().startService(intent);
        }
    }

    public void stopService(){
        Log.i(LOG_TAG, "Stop service");
        getApplicationContext().stopService(new Intent(getApplicationContext(), AlrelorService.class));
    }
}

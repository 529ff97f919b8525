/*
 * Builds the VPN interface when AlrelorService or MainActivity starts it with an intent.
 * onStartCommand reads the upstream socket, tunnel address, gateway and session name from the
 * extras. It then routes all IPv4 traffic into the tunnel and protects the upstream socket. Next
 * it detaches the tunnel fd into the static m_socketTun, broadcasts that value and passes it to
 * the native worker through AlrelorService. onDestroy resets m_socketTun to 0 and broadcasts
 * again, so listeners see that the tunnel is gone.
 */
package com.Alrelor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.ServerSocket;
import java.net.Socket;

public class AlrelorServiceNative extends VpnService {
    public static final String BROADCAST_ACTION = "com.alrelor.vendetaservicenative.BROADCAST";
    public static final String EXTRA_FINISH = "com.alrelor.vendetaservicenative.extra_finish";
    public static final String EXTRA_SOCKET = "com.alrelor.vendetaservicenative.extra_socket";
    public static final String EXTRA_ADDR = "com.alrelor.vendetaservicenative.extra_addr";
    public static final String EXTRA_GW = "com.alrelor.vendetaservicenative.extra_gw";
    public static final String EXTRA_BRAND = "com.alrelor.vendetaservicenative.extra_brand";
    public static final String LOG_TAG = "Alrelor";
    private ParcelFileDescriptor mInterface;
    private NotificationManager mNM;
    VpnService.Builder builder = new VpnService.Builder();

    Socket socketServiceCore = new Socket();
    ServerSocket socketTun = null;                              // Server tun socket
    Thread thCore = null;

    IBinder mBinder; // interface for clients that bind
    boolean mAllowRebind; // indicates whether onRebind should be used

    int m_socketUpstream;
    String m_tunAddress;
    String m_tunGW;
    String m_brand;
    /**
     * Static so that AlrelorService and MainActivity can read it without a reference to this
     * service; 0 means no tunnel and a positive value is a live descriptor.
     */
    public static int m_socketTun;

    /**
     * Once onStartCommand has detached the fd, closing mInterface no longer closes the tunnel
     * descriptor. Close errors are ignored, so stopSelf always runs.
     */
    public void stopVPN()
    {
        try
        {
            if(mInterface!=null)
            {
                mInterface.close();
                mInterface=null;
            }
        }
        catch(Exception e)
        {

        }

        stopSelf();
    }

    @Override
    public void onCreate(){
        Log.i(LOG_TAG, "Object created");
        super.onCreate();
    }

    @Override
    public void onRevoke()
    {
        super.onRevoke();
        // The system calls onRevoke when VPN consent is withdrawn for this app.
        Log.i(LOG_TAG, "Thread revoked");
        if (thCore != null) {
            thCore.interrupt();
            thCore = null;
        }
    }

    @Override
    public void onDestroy(){
        // Zero is set before the broadcast so MainActivity receives 0 and, in its own onDestroy,
        // will then stop AlrelorService.
        m_socketTun = 0;
        AlrelorService.getInstance().sendSocketBroadcast();
        Log.i(LOG_TAG, "Object destroyed");
        if (thCore != null){
            thCore.interrupt();
            thCore = null;
        }
        super.onDestroy();
    }

    protected void onActivityResult(int request, int result, Intent data) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "Native VPN service started");
        // A START_STICKY restart by the system delivers a null intent, so a restarted service ends
        // here without building a tunnel.
        if (intent == null){
            Log.e(LOG_TAG, "Null intent is not expected here");
            return START_NOT_STICKY;
        } else {
            if (intent.getExtras() == null){
                Log.e(LOG_TAG, "NULL extras are not expected here");
                return START_NOT_STICKY;
            }
        }
        // Getting socket
        m_socketUpstream = intent.getExtras().getInt(EXTRA_SOCKET);
        // Getting address for tun0
        m_tunAddress = intent.getExtras().getString(EXTRA_ADDR);
        // Getting GW for tun0
        m_tunGW = intent.getExtras().getString(EXTRA_GW);
        // Getting brand for tun0
        m_brand = intent.getExtras().getString(EXTRA_BRAND);
        Log.i(LOG_TAG, "Bind to address " + m_tunAddress + " gateway " + m_tunGW);
        builder.setMtu(1500);
        builder.addAddress(m_tunAddress , 32 );
        builder.addDnsServer(m_tunGW);
        //FIXME Check for exception!
        builder.addRoute("0.0.0.0", 0);
        builder.setSession(m_brand);
        try {
            // One fixed package is excluded from the tunnel; if it is not installed the exception
            // is logged and setup continues.
            builder.addDisallowedApplication("com.wirelessenergy.tbccwallet");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG,"No black list app installed");
        }
        // establish returns null when the app lacks VPN consent, and then the upstream socket is
        // never protected.
        mInterface = builder.establish();
        if (mInterface==null){
            Log.w(LOG_TAG, "VPN starting failed");
            return START_NOT_STICKY;
        }
        // protect lets the upstream socket bypass the tunnel; without it that socket's traffic
        // would follow the default route back into tun. On failure the interface is closed so no
        // tunnel is left half set up.
        if (!protect(m_socketUpstream)){
            Log.e(LOG_TAG, "Protect error");
            try { mInterface.close(); } catch (Exception e) { }
            mInterface = null;
            return START_NOT_STICKY;
        }
        Log.i(LOG_TAG, "VPN Session established");
        // After detachFd the native side owns the descriptor; the static field shares only its
        // number.
        m_socketTun = mInterface.detachFd();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification sticky = new NotificationCompat.Builder(this, "vendetach")
                .setContentTitle("")
                .setContentText("")
                .build();
        }
        // The broadcast and startWorker both need a live AlrelorService instance, and the worker
        // gets the same fd the broadcast reports.
        AlrelorService.getInstance().sendSocketBroadcast();
        AlrelorService.getInstance().startWorker(m_socketTun);

        return START_STICKY;
    }
}

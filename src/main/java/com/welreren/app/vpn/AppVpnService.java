package com.welreren.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.welreren.app.R;

import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONObject;

/**
 * The VPN service that VpnServiceBridge starts. It brings the tunnel up from the config extra, a
 * JSON object such as {"address": "10.8.0.2/32", "dns": "1.1.1.1"}, and routes all IPv4 traffic
 * through it.
 */
public class AppVpnService extends VpnService {
    private static final String TAG = "AppVpnService";
    private static final String CHANNEL_ID = "vpn";
    private static final int NOTIFICATION_ID = 1;

    /** Set only while the tunnel is up. */
    private static AppVpnService instance;
    private ParcelFileDescriptor vpnInterface;

    public static AppVpnService getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopVpn();
            return START_NOT_STICKY;
        }

        // A service started with startForegroundService must enter the foreground at once.
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates it, so this can run on every start.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .build());

        // A null intent gives the missing-config error instead of a crash.
        String error = startTunnel(intent != null ? intent.getStringExtra("config") : null);
        if (error != null) {
            Log.e(TAG, error);
            VpnServiceBridge.onError(error);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        // START_NOT_STICKY keeps the system from restarting the service after it is killed, so no
        // restart brings a null intent.
        return START_NOT_STICKY;
    }

    /** Returns null once the tunnel is up, else what went wrong. */
    private String startTunnel(String config) {
        if (config == null) {
            return "Missing VPN config";
        }
        Builder builder = new Builder();
        try {
            JSONObject json = new JSONObject(config);
            String[] address = json.getString("address").split("/");
            int prefixLength = address.length > 1 ? Integer.parseInt(address[1]) : 32;
            builder.setSession(getString(R.string.app_name))
                    .addAddress(InetAddress.getByName(address[0]), prefixLength)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            if (json.has("dns")) {
                builder.addDnsServer(InetAddress.getByName(json.getString("dns")));
            }
        } catch (Exception e) {
            // A config with no "address" also ends here, because getString throws.
            return "Invalid VPN config: " + e.getMessage();
        }

        // establish returns null when the app lacks the user's VPN consent.
        ParcelFileDescriptor tunnel = builder.establish();
        if (tunnel == null) {
            return "VPN permission not granted";
        }
        // instance is set only after establish succeeds, so getInstance stays null on every
        // failure path.
        vpnInterface = tunnel;
        instance = this;
        VpnServiceBridge.onConnectionStateChanged(true);
        return null;
    }

    /**
     * The STOP intent comes here even when no tunnel was up. It then only stops the service and
     * reports false.
     */
    public void stopVpn() {
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close the VPN interface", e);
            }
            // Cleared even if close threw, so a later call never closes it twice.
            vpnInterface = null;
        }
        instance = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        VpnServiceBridge.onConnectionStateChanged(false);
    }

    @Override
    public void onRevoke() {
        // The system took the VPN away, e.g. for another app's VPN.
        stopVpn();
    }
}

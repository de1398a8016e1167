/*
 * Links native code with the Android VPN service through static methods and shared static state.
 * startVpn checks VPN consent first. Without consent, it stores the config and opens the system
 * consent dialog through the registered activity. onActivityResult reports the outcome to native
 * code and replays the stored start if consent was granted. stopVpn clears any waiting request,
 * then stops the service directly on the main thread or by sending it a STOP intent.
 */
package com.welreren.app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VpnServiceBridge {
    private static final String TAG = "VpnServiceBridge";
    /**
     * Lets onActivityResult pick the consent result out of other activity results.
     */
    private static final int VPN_REQUEST_CODE = 1000;

    private static Activity currentActivity;
    private static boolean pendingConnect = false;
    /**
     * pendingConnect and pendingConfig hold one start request while consent is awaited. A second
     * startVpn before the answer overwrites it.
     */
    private static String pendingConfig = null;

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    // Implemented in native code
    public static native void nativeOnConnectionStateChanged(boolean connected);
    public static native void nativeOnError(String error);
    public static native void nativeOnVpnPermissionResult(boolean granted);

    public static void onConnectionStateChanged(boolean connected) {
        try {
            // Throws UnsatisfiedLinkError until the native library has registered this method. The
            // event is then only logged and dropped.
            nativeOnConnectionStateChanged(connected);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Native method not linked yet");
        }
    }

    public static void onError(String error) {
        try {
            nativeOnError(error);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Native method not linked yet");
        }
    }

    public static void onVpnPermissionResult(boolean granted) {
        try {
            nativeOnVpnPermissionResult(granted);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Native method not linked yet");
        }
    }

    public static boolean isVpnPrepared(Context context) {
        // VpnService.prepare returns null once the user has already granted consent.
        return VpnService.prepare(context) == null;
    }

    public static boolean requestVpnPermission(Activity activity) {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, VPN_REQUEST_CODE);
            // False means the dialog was launched and the answer arrives later through
            // onActivityResult.
            return false;
        }
        return true;  // Permission already granted
    }

    public static void startVpn(Context context, String config) {
        Log.d(TAG, "startVpn called");

        if (!isVpnPrepared(context)) {
            pendingConnect = true;
            pendingConfig = config;
            if (currentActivity != null) {
                requestVpnPermission(currentActivity);
            } else {
                Log.e(TAG, "No activity available for permission request");
                onError("Cannot request VPN permission");
            }
            return;
        }

        Intent intent = new Intent(context, AppVpnService.class);
        intent.putExtra("config", config);
        context.startForegroundService(intent);
    }

    public static void stopVpn(Context context) {
        Log.d(TAG, "stopVpn called");

        // Cleared so a consent result that arrives after a stop does not start the VPN.
        pendingConnect = false;
        pendingConfig = null;

        // Directly call AppVpnService
        final AppVpnService service = AppVpnService.getInstance();
        if (service != null) {
            // Run stopVpn() on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.stopVpn();
                }
            });
        } else {
            // Fallback: use intent if service instance not available
            Intent intent = new Intent(context, AppVpnService.class);
            intent.setAction("STOP");
            context.startService(intent);
        }
    }

    // Called by Activity when VPN permission result is received
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_REQUEST_CODE) {
            // Any result other than RESULT_OK, including a dismissed dialog, counts as denied.
            boolean granted = (resultCode == Activity.RESULT_OK);
            onVpnPermissionResult(granted);

            if (granted && pendingConnect && pendingConfig != null) {
                // Permission granted, start VPN with pending config
                if (currentActivity != null) {
                    // startVpn checks consent again, which now passes, so it sends the stored
                    // config to AppVpnService.
                    startVpn(currentActivity, pendingConfig);
                }
            }

            pendingConnect = false;
            pendingConfig = null;
        }
    }

    public static boolean isVpnRunning() {
        // Running is judged only by whether AppVpnService currently exposes an instance.
        return AppVpnService.getInstance() != null;
    }
}

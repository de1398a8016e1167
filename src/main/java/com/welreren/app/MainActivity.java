/*
 * Hosts the Qt app and registers itself with VpnServiceBridge, so VPN consent dialogs are launched
 * from it and their results are passed back to the bridge. A flag set in onCreate and cleared in
 * onDestroy decides whether onPause may reach the Qt base class. It also writes base64 PNG data
 * into the device's Pictures storage. That method returns the saved item's URI as a string, or an
 * empty string on any failure.
 */
package com.welreren.app;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.welreren.app.vpn.VpnServiceBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.qtproject.qt.android.QtActivityBase;

public class MainActivity extends QtActivityBase {
    private static final String TAG = "MainActivity";
    /**
     * Set only after super.onCreate returns and cleared at the start of onDestroy, so onPause
     * calls the Qt base only between those two points.
     */
    private boolean qtInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Qt setup runs inside the base onCreate, so the flag and the bridge registration come
        // after it.
        super.onCreate(savedInstanceState);
        // Mark Qt as initialized
        qtInitialized = true;
        // Consent prompts for the VPN are shown from this activity.
        VpnServiceBridge.setActivity(this);
    }

    @Override
    protected void onPause() {
        // Only call super if Qt is fully initialized
        if (!qtInitialized) {
            Log.w(TAG, "onPause called before Qt initialization complete, skipping super.onPause()");
            return;
        }
        try {
            // A NullPointerException thrown here is logged and swallowed, and the pause is treated
            // as finished.
            super.onPause();
        } catch (NullPointerException e) {
            // Prevent crash when Qt internal state not ready
            Log.e(TAG, "NullPointerException in onPause (Qt not fully initialized): " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so any onPause that follows skips the Qt base.
        qtInitialized = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the bridge, which ignores request codes other than its own.
        super.onActivityResult(requestCode, resultCode, data);

        // Handle VPN permission result
        VpnServiceBridge.onActivityResult(requestCode, resultCode, data);
    }

    public String saveBase64PngToPictures(String base64Data, String fileName) {
        Uri pendingUri = null;
        try {
            // Malformed base64 throws IllegalArgumentException, which the outer catch turns into
            // an empty result.
            byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name));
                // A pending entry stays hidden from other apps until IS_PENDING is reset to 0
                // after the bytes are written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (imageUri == null) {
                    return "";
                }

                // Kept so the catch block can delete the half-created row if writing fails.
                pendingUri = imageUri;

                try (OutputStream outputStream = getContentResolver().openOutputStream(imageUri)) {
                    if (outputStream == null) {
                        getContentResolver().delete(imageUri, null, null);
                        return "";
                    }

                    outputStream.write(imageBytes);
                }

                // Only IS_PENDING is sent in the update, which publishes the finished image.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(imageUri, values, null, null);
                return imageUri.toString();
            }

            File pictureDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // getExternalFilesDir returns null when shared storage is unavailable, so the app's
            // internal files directory is used instead.
            File targetDirectory = pictureDirectory != null ? pictureDirectory : getFilesDir();
            File appDirectory = new File(targetDirectory, getString(R.string.app_name));
            if (!appDirectory.exists() && !appDirectory.mkdirs()) {
                return "";
            }

            // FileOutputStream replaces any existing file with the same name in this folder.
            File imageFile = new File(appDirectory, fileName);
            try (OutputStream outputStream = new FileOutputStream(imageFile)) {
                outputStream.write(imageBytes);
            }
            return Uri.fromFile(imageFile).toString();
        } catch (Exception exception) {
            // Only set on the Android 10+ path after a successful insert, so older devices never
            // delete anything here.
            if (pendingUri != null) {
                getContentResolver().delete(pendingUri, null, null);
            }
            Log.e(TAG, "Failed to save QR code to Pictures", exception);
            return "";
        }
    }
}

/*
 * Tests MainActivity under Robolectric, with no device: one test drives the activity through its
 * whole lifecycle, and three feed saveBase64PngToPictures a Base64 string and check where the
 * bytes end up. A fixed byte array is encoded once into BASE64, so each save test can compare what
 * was written byte for byte against the original. The two success paths are chosen by
 * Build.VERSION.SDK_INT: the MediaStore path at the default level, and a plain file path when the
 * level is forced below Q.
 */
package com.welreren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private static final String BASE64 = Base64.encodeToString(PNG, Base64.DEFAULT);

    @Test
    public void hostCreatesPausesAndDestroysTheActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Runs create, start and resume, then winds down in the reverse order, so any lifecycle
        // callback that throws fails this test.
        controller.setup().pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void savesPngAsMediaStoreEntry() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Uri uri = Uri.parse(activity.saveBase64PngToPictures(BASE64, "qr.png"));
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PNG, input.readAllBytes());
        }
        // Reading back the content proves the insert and the write. The first recorded update must
        // target the same URI and set IS_PENDING to 0, which releases the entry for other apps.
        ShadowContentResolver.UpdateStatement update =
                shadowOf(activity.getContentResolver()).getUpdateStatements().get(0);
        assertEquals(uri, update.getUri());
        assertEquals(0, (int) update.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void savesPngAsFileBelowAndroidQ() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int sdk = Build.VERSION.SDK_INT;
        // Forcing P makes the method take its pre-Q branch. SDK_INT is a static field, so the
        // finally block restores it to keep later tests on the default level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Uri uri = Uri.parse(activity.saveBase64PngToPictures(BASE64, "qr.png"));
            // The file is expected under the app-specific Pictures directory, in a folder named
            // after the app.
            File folder = new File(activity.getExternalFilesDir("Pictures"), activity.getString(R.string.app_name));
            File expected = new File(folder, "qr.png");
            assertEquals(Uri.fromFile(expected), uri);
            assertArrayEquals(PNG, Files.readAllBytes(expected.toPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void invalidBase64SavesNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Space and '!' are not Base64 characters, so the method must return an empty string and
        // record no MediaStore insert.
        assertEquals("", activity.saveBase64PngToPictures("not base64!", "qr.png"));
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}

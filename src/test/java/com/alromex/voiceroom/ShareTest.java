/*
 * Calls the bridge's share method the way the page does, then reads the shared URI back through
 * the app's ContentResolver. This shows that ShareLogoProvider serves the PNG that share wrote,
 * read-only, with a display name and a size. A second test shows that a fresh provider serves
 * nothing when no share has written the file.
 */
package com.alromex.voiceroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri logo = Uri.parse("content://com.alromex.voiceroom.logo/vr_share_logo.png");

    @Test
    public void pageSharesTheRoomWithTheLogo() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((MainActivity.Bridge) shadowOf(MainActivity.web).getJavascriptInterface("vrApp"))
                .share("https://voiceroom.updates.example/r/42");
        // share starts a chooser that wraps the send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://voiceroom.updates.example/r/42", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = app.getContentResolver();
        byte[] png;
        try (InputStream in = resolver.openInputStream(uri)) { png = in.readAllBytes(); }
        // The first four bytes must be the standard PNG signature.
        assertEquals("\u0089PNG", new String(png, 0, 4, "ISO-8859-1"));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Voice Room logo.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The reported size must equal the number of bytes actually read.
            assertEquals(png.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The provider refuses writes.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
    }

    @Test
    public void providerServesNothingBeforeAShare() {
        // In a fresh environment, share has never written the cache file.
        ShareLogoProvider provider = Robolectric.setupContentProvider(ShareLogoProvider.class, logo.getAuthority());
        assertThrows(FileNotFoundException.class, () -> provider.openFile(logo, "r"));
        // With no file, query returns no cursor.
        assertNull(provider.query(logo, null, null, null, null));
    }
}

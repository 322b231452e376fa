/*
 * Exercises the NativeBridge plugin's saveImage and shareImage through the bridge with a real PNG.
 * Saving goes through a MediaStore insert whose output stream the test captures. Sharing writes
 * dalronor_share.png to the cache dir and starts a chooser with a FileProvider URI. The tests also
 * check the error messages for empty, undecodable and unwritable images, and that a failed write
 * does not leave the file open.
 */
package com.dalronor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Native graphics mode makes compress and decodeByteArray handle real PNG bytes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeBridgePluginTest extends BridgeTest {

    /**
     * A blank 3 by 2 ARGB bitmap compressed to PNG; its width of 3 is checked after the round trip
     * through the gallery stream.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void saveImagePutsThePngIntoTheGallery() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The shadow resolver gives the first inserted row id 1, so the stream registered for this
        // URI receives the bytes saveImage writes, and this URI is the one returned.
        Uri expected = Uri.parse(MediaStore.Images.Media.getContentUri("external") + "/1");
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        resolver.registerOutputStream(expected, gallery);

        JSONObject answer = call("NativeBridge", "saveImage",
                new JSONObject().put("base64", Base64.encodeToString(png(), Base64.NO_WRAP)));

        assertEquals(expected.toString(), answer.getJSONObject("data").getString("uri"));
        ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
        // The insert carries the file name and relative path that the plugin uses for the gallery
        // entry.
        assertEquals("会员卡.png", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/易计划", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        assertEquals(3, saved.getWidth());
    }

    @Test
    public void shareImageStartsAChooserWithTheFileProviderStream() throws Exception {
        byte[] image = png();
        call("NativeBridge", "shareImage", new JSONObject()
                .put("base64", Base64.encodeToString(image, Base64.NO_WRAP)).put("text", "来看看"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The FileProvider's cache root appears as the cache segment of the URI.
        assertEquals("content://com.dalronor.app.fileprovider/cache/dalronor_share.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        assertEquals("来看看", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(image, Files.readAllBytes(new File(activity.getCacheDir(), "dalronor_share.png").toPath()));
    }

    @Test
    public void aFullDiskRejectsTheImageAndReleasesTheFile() throws Exception {
        String base64 = Base64.encodeToString(png(), Base64.NO_WRAP);
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.getContentUri("external") + "/1"), new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("No space left on device");
                    }
                });
        assertEquals("write failed", error(call("NativeBridge", "saveImage", new JSONObject().put("base64", base64))));

        // Pointing the share file at /dev/full makes the write fail with ENOSPC, whose message
        // shareImage passes through unchanged.
        Files.createSymbolicLink(new File(activity.getCacheDir(), "dalronor_share.png").toPath(), Paths.get("/dev/full"));
        assertEquals("No space left on device",
                error(call("NativeBridge", "shareImage", new JSONObject().put("base64", base64))));
        // Walks the process's open descriptors under /proc/self/fd; one still resolving to
        // /dev/full would mean the failed share left its stream open. This only works on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("/dev/full", fd.getCanonicalPath());
        }
    }

    @Test
    public void rejectsAnEmptyOrUndecodableImage() throws Exception {
        // An empty string counts as missing, giving the same message as no base64 at all.
        assertEquals("base64 required", error(call("NativeBridge", "shareImage", new JSONObject().put("base64", ""))));
        // A valid base64 string whose bytes don't decode as an image fails with decode failed.
        assertEquals("decode failed", error(call("NativeBridge", "saveImage", new JSONObject().put("base64", "bm90IGFuIGltYWdl"))));
    }
}

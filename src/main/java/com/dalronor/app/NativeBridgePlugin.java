/*
 * Two plugin methods that each take a base64 image from the web side and reject with the exception
 * message on failure. saveImage decodes the bytes into a Bitmap and hands it to
 * insertImageToGallery, which creates a MediaStore entry, writes it as PNG and returns its content
 * URI. shareImage skips decoding: it writes the raw bytes to a fixed cache file, exposes that file
 * through the app's FileProvider authority and opens the system chooser with a send intent.
 */
package com.dalronor.app;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 原生桥接：
 * - saveImage  : 把 base64 图片通过 MediaStore 保存到系统相册（Android 10+ 放在 Pictures/易计划/ 目录）
 * - shareImage : 把 base64 PNG 写到 cache 后调用系统 ACTION_SEND 分享
 */
@CapacitorPlugin(name = "NativeBridge")
public class NativeBridgePlugin extends Plugin {

    @PluginMethod
    public void saveImage(PluginCall call) {
        String base64 = call.getString("base64");
        if (base64 == null || base64.isEmpty()) {
            call.reject("base64 required");
            return;
        }
        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
            // rejection.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // Returns null when the bytes are not an image format Android can decode.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                call.reject("decode failed");
                return;
            }
            // The image is re-encoded as PNG whatever its input format, so a JPEG payload is saved
            // as a PNG.
            String uri = insertImageToGallery(bitmap);
            JSObject ret = new JSObject();
            ret.put("uri", uri == null ? "" : uri);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void shareImage(PluginCall call) {
        String base64 = call.getString("base64");
        String text = call.getString("text");
        if (base64 == null || base64.isEmpty()) {
            call.reject("base64 required");
            return;
        }
        try {
            // Bytes are written unchecked, so a non-image payload is still shared under the
            // image/png type.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // The fixed file name means each share overwrites the previous file.
            File shareFile = new File(getContext().getCacheDir(), "dalronor_share.png");
            try (FileOutputStream fos = new FileOutputStream(shareFile)) {
                fos.write(data);
            }

            // The authority must match the app's declared FileProvider, and the cache directory
            // must be among its configured paths, or this throws IllegalArgumentException.
            Uri fileUri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", shareFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            if (text != null && !text.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            // Without the read grant the receiving app could not open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK lets startActivity launch from a context that is not an Activity.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooser = Intent.createChooser(shareIntent, "分享到");
            getContext().startActivity(chooser);
            // Resolves as soon as the chooser is launched; whether the user actually shared is not
            // reported.
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    private String insertImageToGallery(Bitmap bitmap) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "会员卡.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // On Android 10 and above, IS_PENDING=1 hides the entry until it is written. The update
        // below then clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/易计划");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        Uri collection = MediaStore.Images.Media.getContentUri("external");
        // insert returns null when the provider refuses the row, which is turned into an exception
        // here.
        Uri item = getContext().getContentResolver().insert(collection, values);
        if (item == null) {
            throw new Exception("insert failed");
        }
        OutputStream os = getContext().getContentResolver().openOutputStream(item);
        // PNG is lossless, so the quality argument 100 has no effect.
        boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        if (!written) {
            throw new Exception("write failed");
        }
        // Clearing IS_PENDING after the write makes the finished image visible to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContext().getContentResolver().update(item, values, null, null);
        }
        return item.toString();
    }
}

/*
 * Checks installApk. A path prefixed CACHE/ or EXTERNAL/ is resolved against the cache dir or the
 * external files dir, and the installer intent gets a FileProvider content URI for that file. Bad
 * paths reject with their own messages.
 */
package com.dalronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

public class UpdateInstallPluginTest extends BridgeTest {

    /**
     * Asserts that the call resolves at once, and returns the intent it started.
     */
    private Intent install(String path) throws Exception {
        assertTrue(call("UpdateInstall", "installApk", new JSONObject().put("path", path)).getBoolean("success"));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void installApkStartsTheInstallerWithAFileProviderUri() throws Exception {
        // Empty files are enough; only their existence and location matter here.
        assertTrue(new File(activity.getCacheDir(), "update.apk").createNewFile());
        assertTrue(new File(activity.getExternalFilesDir(null), "update.apk").createNewFile());

        Intent fromCache = install("CACHE/update.apk");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, fromCache.getAction());
        // CACHE/update.apk maps to getCacheDir()/update.apk, shared under the provider's cache
        // root.
        assertEquals("content://com.dalronor.app.fileprovider/cache/update.apk", fromCache.getDataString());
        assertEquals("content://com.dalronor.app.fileprovider/external/update.apk",
                install("EXTERNAL/update.apk").getDataString());
    }

    @Test
    public void rejectsAnEmptyEscapingMissingOrUnsharedPath() throws Exception {
        assertEquals("path required", error(call("UpdateInstall", "installApk", new JSONObject().put("path", ""))));
        // A .. segment is refused and the raw path is echoed in the message.
        assertEquals("invalid path: CACHE/../x.apk",
                error(call("UpdateInstall", "installApk", new JSONObject().put("path", "CACHE/../x.apk"))));
        // A missing file reports the absolute path that CACHE/ resolved to.
        assertEquals("apk not found: " + new File(activity.getCacheDir(), "none.apk").getAbsolutePath(),
                error(call("UpdateInstall", "installApk", new JSONObject().put("path", "CACHE/none.apk"))));
        // An existing file in the files dir, given as a plain absolute path, lies under no
        // FileProvider root, so FileProvider's own error message reaches the page.
        File unshared = new File(activity.getFilesDir(), "update.apk");
        assertTrue(unshared.createNewFile());
        assertTrue(error(call("UpdateInstall", "installApk", new JSONObject().put("path", unshared.getPath())))
                .startsWith("Failed to find configured root"));
    }
}

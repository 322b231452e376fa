/*
 * Maps a path string from the web side to an APK file and launches the system installer on it
 * through a FileProvider content URI. A CACHE/ or EXTERNAL/ prefix selects the base directory, and
 * resolveInside returns null if the rest of the path escapes that directory. Any other string is
 * taken as a literal file path. The call resolves once the installer activity is started.
 */
package com.dalronor.app;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

/**
 * Android 自动更新安装桥接插件。
 *
 * 流程：H5 调 UpdateInstall.installApk({ path })
 *   path 形如：
 *     - "CACHE/foo.apk"                                      → context.getCacheDir()
 *     - "EXTERNAL/foo.apk"                                    → getExternalFilesDir(null)
 *     - 其他                                                  → 直接当文件路径
 *
 * 然后用 FileProvider 转 content:// URI，发 ACTION_INSTALL_PACKAGE 拉起系统安装器。
 */
@CapacitorPlugin(name = "UpdateInstall")
public class UpdateInstallPlugin extends Plugin {

    @PluginMethod
    public void installApk(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("path required");
            return;
        }

        File file;
        if (path.startsWith("CACHE/")) {
            // 6 is the length of "CACHE/", so "CACHE/updates/a.apk" resolves to updates/a.apk
            // under the cache directory.
            file = resolveInside(getContext().getCacheDir(), path.substring(6));
        } else if (path.startsWith("EXTERNAL/")) {
            // 9 is the length of "EXTERNAL/"; getExternalFilesDir can return null, which
            // resolveInside handles.
            file = resolveInside(getContext().getExternalFilesDir(null), path.substring(9));
        } else {
            // Other paths are used as given, with no containment check. A file outside the
            // FileProvider's configured roots makes the call reject.
            file = new File(path);
        }
        // Only resolveInside produces null, for an escaping path or an I/O error.
        if (file == null) {
            call.reject("invalid path: " + path);
            return;
        }
        if (!file.exists()) {
            call.reject("apk not found: " + file.getAbsolutePath());
            return;
        }

        try {
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );

            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // The installer reads the APK through this content URI, which is why the read grant
            // below is required.
            install.setData(uri);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getContext().startActivity(install);
            // Resolves on launch; the outcome of the installation is not reported back.
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** 在 base 目录下解析 child；结果不在 base 目录内时返回 null。 */
    private static File resolveInside(File base, String child) {
        File file = new File(base, child);
        try {
            // A null base falls back to the process working directory.
            String root = (base != null ? base : new File("")).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops a sibling such as /x/cache2/a.apk from matching root
            // /x/cache.
            if (!root.endsWith(File.separator)) {
                root = root + File.separator;
            }
            // Canonical paths resolve "..", so "CACHE/../a.apk" lands outside the base and returns
            // null; an empty child also fails, because the base itself lacks the trailing
            // separator.
            return target.startsWith(root) ? file : null;
        } catch (IOException e) {
            // Any I/O failure during canonicalization is treated as an invalid path.
            return null;
        }
    }
}

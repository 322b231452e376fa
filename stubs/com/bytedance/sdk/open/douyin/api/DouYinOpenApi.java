// Stand-in for the Douyin OpenSDK, which no registry here serves. It asks the package manager for the
// Douyin app, starts that app's authorization screen, and reads the answer intent that the app sends back.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public class DouYinOpenApi {
    private static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    private static final String ACTION_AUTHORIZE = DOUYIN_PACKAGE + ".openauthorize";

    private final Activity activity;
    private final String clientKey;

    public DouYinOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean isAppInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean authorize(Authorization.Request req) {
        Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(DOUYIN_PACKAGE)
                .putExtra("client_key", clientKey)
                .putExtra("scope", req.scope)
                .putExtra("state", req.state)
                .putExtra("caller_package", activity.getPackageName())
                .putExtra("caller_local_entry", req.callerLocalEntry);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** 读取抖音回跳 intent 中的授权结果；不是授权结果时返回 false。 */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent == null || !intent.hasExtra("error_code")) return false;
        Authorization.Response resp = new Authorization.Response();
        resp.errorCode = intent.getIntExtra("error_code", 0);
        resp.authCode = intent.getStringExtra("auth_code");
        resp.state = intent.getStringExtra("state");
        handler.onResp(resp);
        return true;
    }
}

/*
 * Receives the intent Douyin sends back after authorization, reads it with the Douyin API and
 * forwards the answer to DouyinLoginPlugin, then closes at once without showing anything.
 */
package com.dalronor.app.douyinapi;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.dalronor.app.DouyinLoginPlugin;

/** 抖音授权回跳入口：把授权结果转给 DouyinLoginPlugin 后关闭。 */
public class DouYinEntryActivity extends Activity implements IApiEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before create, which can give null; then the intent is never read and no answer
        // reaches the plugin from here.
        DouyinLoginPlugin.ensureInit(this);
        DouYinOpenApi api = DouYinOpenApiFactory.create(this);
        if (api != null) {
            api.handleIntent(getIntent(), this);
        }
        finish();
    }

    @Override
    public void onResp(Authorization.Response resp) {
        DouyinLoginPlugin.handleAuthResp(resp);
    }
}

/*
 * Receives WeChat's callback intent, lets the WeChat SDK parse it into onReq or onResp, forwards
 * only authorization responses to WechatLoginPlugin and then closes immediately.
 */
package com.dalronor.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dalronor.app.WechatLoginPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** 微信回调入口：把 SendAuth.Resp 转给 WechatLoginPlugin 后关闭。 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The true argument makes the SDK check WeChat's signature, which the tests satisfy by
        // installing WeChat with the certificate the SDK expects.
        WXAPIFactory.createWXAPI(this, WechatLoginPlugin.APP_ID, true).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other response type is ignored, so only login answers reach the plugin.
        if (resp instanceof SendAuth.Resp) {
            WechatLoginPlugin.handleAuthResp((SendAuth.Resp) resp);
        }
    }
}

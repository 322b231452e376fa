/*
 * Bridges a web-side login request to the WeChat OpenSDK and returns the auth code. load creates
 * and registers the API instance that isInstalled and login use. login stores the call in the
 * static pendingCall before sending a SendAuth request. The static handleAuthResp, fed from
 * outside this class, takes the call out of pendingCall and maps the response to a resolve or a
 * rejection. There is no timeout here, so pendingCall stays set until handleAuthResp runs.
 */
package com.dalronor.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信授权登录 Capacitor 桥接插件。
 *
 * 流程：H5 调 WechatLogin.login() → 拉起微信授权页 →
 *       授权结果经 handleAuthResp 转发进来 →
 *       resolve({ code, state })。
 */
@CapacitorPlugin(name = "WechatLogin")
public class WechatLoginPlugin extends Plugin {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String AUTH_STATE = "dalronor_login";

    /**
     * Per plugin instance and null until load runs, which is why both plugin methods check it.
     */
    private IWXAPI api;
    /** 等待授权结果的调用；静态，以便静态的 handleAuthResp 取到。 */
    private static volatile PluginCall pendingCall = null;

    @Override
    public void load() {
        super.load();
        api = WXAPIFactory.createWXAPI(getContext(), APP_ID, true);
        // Registers APP_ID with WeChat so that later sendReq calls are accepted.
        api.registerApp(APP_ID);
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports false instead of failing when load has not created the API.
        ret.put("installed", api != null && api.isWXAppInstalled());
        call.resolve(ret);
    }

    @PluginMethod
    public void login(PluginCall call) {
        if (api == null) {
            call.reject("wechat_api_init_failed");
            return;
        }
        if (!api.isWXAppInstalled()) {
            call.reject("wechat_not_installed");
            return;
        }
        // Checked after the install check, so a missing WeChat app is reported even while a login
        // is pending.
        if (pendingCall != null) {
            call.reject("login_in_progress");
            return;
        }

        // Stored before sendReq so that a response arriving straight afterwards finds the call.
        pendingCall = call;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = AUTH_STATE;

        boolean ok = api.sendReq(req);
        if (!ok) {
            // Cleared on a failed send so the slot does not block the next login.
            pendingCall = null;
            call.reject("send_req_failed");
        }
        // 后续结果由 handleAuthResp 回调完成
    }

    /** 微信授权结果的入口 */
    public static void handleAuthResp(SendAuth.Resp resp) {
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call == null) return;
        if (resp == null) {
            call.reject("auth_resp_null");
            return;
        }
        // Success needs ERR_OK and a non-empty code; anything else maps to user_cancel or to
        // auth_failed_ plus the numeric errCode.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK
                && resp.code != null && !resp.code.isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("code", resp.code);
            // An absent state becomes "", so the caller always receives a string.
            ret.put("state", resp.state != null ? resp.state : "");
            call.resolve(ret);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            call.reject("user_cancel");
        } else {
            call.reject("auth_failed_" + resp.errCode);
        }
    }
}

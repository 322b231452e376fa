/*
 * Drives WechatLoginPlugin with the WeChat SDK. WeChat is installed with the signature the SDK
 * checks, and login sends its request to WeChat and stays pending. The answer is built as WeChat
 * would build it and delivered to WXEntryActivity. That activity hands it to the plugin, which
 * settles the pending call by its callback id.
 */
package com.dalronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dalronor.app.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class WechatLoginPluginTest extends BridgeTest {

    /** Puts WeChat on the device, signed with the certificate that the SDK checks. */
    private void installWechat() throws Exception {
        // The SDK's expected signature is a private static field, read by reflection so the test
        // doesn't copy its value.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // With signature checking on, the SDK compares WeChat's package signature with this value.
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /** WeChat's answer, sent to WXEntryActivity the way WeChat sends it. */
    private void wechatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The state must come back unchanged; the resolved data repeats it.
        resp.state = "dalronor_login";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.dalronor.app";
        args.targetClassName = WXEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = new Bundle();
        // toBundle writes the response fields into the bundle that MMessageActV2 sends.
        resp.toBundle(args.bundle);
        // send starts an activity for targetPkgName and targetClassName; the shadow records that
        // intent instead of delivering it.
        MMessageActV2.send(activity, args);
        // The recorded intent is taken, given the token under wx_token_key, and delivered by
        // building WXEntryActivity with it.
        Intent intent = shadowOf(activity).getNextStartedActivity().putExtra("wx_token_key", args.token);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
        idle();
    }

    @Test
    public void loginSendsTheRequestToWechatAndResolvesItsCode() throws Exception {
        installWechat();
        assertEquals("{\"installed\":true}", call("WechatLogin", "isInstalled", new JSONObject()).getJSONObject("data").toString());

        assertNull(call("WechatLogin", "login", new JSONObject()));
        // The login request itself goes out as an activity start into WeChat's package.
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // A second login while id 2 is pending rejects as id 3.
        assertEquals("login_in_progress", error(call("WechatLogin", "login", new JSONObject())));

        wechatAnswers(0, "wx-code");
        assertEquals("{\"code\":\"wx-code\",\"state\":\"dalronor_login\"}", answer("2").getJSONObject("data").toString());
    }

    @Test
    public void loginRejectsWithoutWechatAndOnCancelOrError() throws Exception {
        assertEquals("wechat_not_installed", error(call("WechatLogin", "login", new JSONObject())));
        installWechat();

        call("WechatLogin", "login", new JSONObject());
        // Pops WeChat's request intent so that wechatAnswers picks up its own answer intent next.
        shadowOf(activity).getNextStartedActivity();
        // Code -2 is the cancel case; no auth code is sent.
        wechatAnswers(-2, null);
        assertEquals("user_cancel", error(answer("2")));

        call("WechatLogin", "login", new JSONObject());
        shadowOf(activity).getNextStartedActivity();
        wechatAnswers(-1, null);
        // Other error codes reject with the code appended, here -1.
        assertEquals("auth_failed_-1", error(answer("3")));
    }
}

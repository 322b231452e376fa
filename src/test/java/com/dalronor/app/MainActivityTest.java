package com.dalronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startsAndAnswersThePageThroughRegisteredPlugins() throws Exception {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        JSONObject installed = call("WechatLogin", "isInstalled", new JSONObject());
        // No WeChat package is installed here, so isInstalled reports false.
        assertEquals("{\"installed\":false}", installed.getJSONObject("data").toString());

        // saveImage without base64 is rejected with success false and the plugin's message.
        JSONObject rejected = call("NativeBridge", "saveImage", new JSONObject());
        assertFalse(rejected.getBoolean("success"));
        assertEquals("base64 required", error(rejected));
    }
}

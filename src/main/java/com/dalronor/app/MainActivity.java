package com.dalronor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// 继承 Capacitor BridgeActivity，即可加载 WebView 并启用 Capacitor 插件系统
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 应用自有插件须在 super.onCreate 创建 Bridge 之前注册
        registerPlugin(NativeBridgePlugin.class);
        registerPlugin(UpdateInstallPlugin.class);
        registerPlugin(WechatLoginPlugin.class);
        registerPlugin(DouyinLoginPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

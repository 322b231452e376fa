package com.dalronor.app;

import com.getcapacitor.BridgeActivity;

// 继承 Capacitor BridgeActivity，即可加载 WebView 并启用 Capacitor 插件系统
public class MainActivity extends BridgeActivity {}

/*
 * Bridges a web-side login request to the Douyin OpenSDK authorization screen and returns the
 * resulting auth code. login checks that no login is running, that an activity exists and that the
 * SDK and app are available, then sends an authorization request. Once the SDK accepts it, login
 * parks the call in the static pendingCall and arms a timer on the main looper. The static
 * handleAuthResp, or the timer if it fires first, takes the call out of pendingCall and settles
 * it, so whichever runs later finds nothing to settle. ensureInit is called from load and again
 * before each SDK use, so a failed first init is retried.
 */
package com.dalronor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 抖音 OpenSDK 授权登录 Capacitor 桥接插件。
 *
 * 流程：H5 调 DouyinLogin.login() → 拉起抖音授权页 →
 *       授权结果经 handleAuthResp 转发进来 → resolve({ code, state })。
 *
 * 设计要点：
 *  - 静态 handleAuthResp 让回跳入口直接转发结果。
 *  - 超过 TIMEOUT_MS 未收到结果则以 auth_timeout 结束本次登录。
 */
@CapacitorPlugin(name = "DouyinLogin")
public class DouyinLoginPlugin extends Plugin {

    public static final String CLIENT_KEY = "YOUR_DOUYIN_CLIENT_KEY";
    /**
     * 120 * 1000L = 120000 ms, two minutes from the moment authorize succeeds.
     */
    private static final long TIMEOUT_MS = 120 * 1000L;
    /**
     * Sent with every request; handleAuthResp passes resp.state back to the caller without
     * comparing it to this value.
     */
    private static final String AUTH_STATE = "dalronor_login";

    /**
     * The flag is set only after the SDK init succeeds and is volatile, so the unsynchronized
     * first check in ensureInit can see it from other threads and skip the lock.
     */
    private static volatile boolean inited = false;
    /**
     * Holds the one login in flight, from a successful authorize until the response or the timeout
     * clears it; static so the static handleAuthResp can reach it.
     */
    private static volatile PluginCall pendingCall = null;
    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The currently armed timeout, or null when none is pending; cancelTimeout needs it to remove
     * the callback.
     */
    private static Runnable timeoutTask = null;

    @Override
    public void load() {
        super.load();
        // Early init; a failure here is silent, and the next isInstalled or login call retries it.
        ensureInit(getContext());
    }

    /** 全局初始化，幂等。 */
    public static void ensureInit(Context ctx) {
        if (inited) return;
        synchronized (DouyinLoginPlugin.class) {
            // This second check inside the lock stops two threads that both passed the first check
            // from initializing the SDK twice.
            if (inited) return;
            try {
                DouYinOpenApiFactory.init(
                    new DouYinOpenConfig(CLIENT_KEY)
                );
                inited = true;
            } catch (Throwable ignored) {
                // SDK 抛异常时不标 inited，下次入口重试；不向上抛
            }
        }
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        // Stays false on any throwable or a missing activity or API, so this method resolves and
        // never rejects.
        boolean installed = false;
        try {
            AppCompatActivity act = getActivity();
            if (act != null) {
                ensureInit(act);
                DouYinOpenApi api = DouYinOpenApiFactory.create(act);
                if (api != null) {
                    installed = api.isAppInstalled();
                }
            }
        } catch (Throwable ignored) {}
        JSObject ret = new JSObject();
        ret.put("installed", installed);
        call.resolve(ret);
    }

    @PluginMethod
    public void login(PluginCall call) {
        // Checked first, so a second login while one is waiting is refused without touching the
        // SDK.
        if (pendingCall != null) {
            call.reject("login_in_progress");
            return;
        }
        AppCompatActivity act = getActivity();
        if (act == null) {
            call.reject("no_activity");
            return;
        }
        DouYinOpenApi api;
        try {
            // ensureInit swallows its own errors, so this catch covers only create throwing.
            ensureInit(act);
            api = DouYinOpenApiFactory.create(act);
        } catch (Throwable t) {
            call.reject("sdk_init_failed");
            return;
        }
        if (api == null) {
            call.reject("sdk_init_failed");
            return;
        }
        if (!api.isAppInstalled()) {
            call.reject("douyin_not_installed");
            return;
        }

        // The request is built only after every precondition above has passed.
        Authorization.Request req = new Authorization.Request();
        req.scope = "user_info";
        req.state = AUTH_STATE;
        // 回跳入口以全限定类名字符串给出
        req.callerLocalEntry = douyinEntryClass();

        boolean ok;
        try {
            // The SDK only reports whether the request could be dispatched; the real result
            // arrives later through handleAuthResp.
            ok = api.authorize(req);
        } catch (Throwable t) {
            call.reject("authorize_exception");
            return;
        }
        if (!ok) {
            call.reject("authorize_failed");
            return;
        }

        // Set only after authorize succeeded, so none of the early rejections above leave the slot
        // occupied and block later logins.
        pendingCall = call;
        startTimeout();
        // resolve 由 handleAuthResp 回调完成
    }

    /** 抖音授权结果的入口 */
    public static void handleAuthResp(Authorization.Response resp) {
        // Cancelled before touching pendingCall so the timer cannot also reject a call that this
        // method settles.
        cancelTimeout();
        PluginCall call = pendingCall;
        pendingCall = null;
        // Nothing to settle when the timeout already fired or no login was started.
        if (call == null) return;
        if (resp == null) {
            call.reject("auth_resp_null");
            return;
        }
        // Success needs both isSuccess() and a non-empty code; a success flag with an empty code
        // falls through to the cancel check and otherwise to auth_failed_.
        if (resp.isSuccess() && resp.authCode != null && !resp.authCode.isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("code", resp.authCode);
            // An absent state becomes "", so the caller always receives a string.
            ret.put("state", resp.state != null ? resp.state : "");
            call.resolve(ret);
        } else if (resp.isCancel() || resp.errorCode == -2) {
            call.reject("user_cancel");
        } else {
            // The SDK error code is appended as-is, e.g. errorCode 7 rejects with "auth_failed_7".
            call.reject("auth_failed_" + resp.errorCode);
        }
    }

    private static void startTimeout() {
        // Removes any earlier timer so that at most one timeout is queued at a time.
        cancelTimeout();
        timeoutTask = new Runnable() {
            @Override public void run() {
                // After TIMEOUT_MS this rejects with auth_timeout and frees the slot for a new
                // login.
                PluginCall c = pendingCall;
                pendingCall = null;
                timeoutTask = null;
                if (c != null) c.reject("auth_timeout");
            }
        };
        MAIN.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    private static void cancelTimeout() {
        // Read into a local once, so the null check and removeCallbacks use the same runnable.
        Runnable t = timeoutTask;
        if (t != null) {
            MAIN.removeCallbacks(t);
            timeoutTask = null;
        }
    }

    /** 授权回跳入口 Activity 的全限定类名。 */
    private static String douyinEntryClass() {
        // The class is named only in this string, so renaming or moving that activity must be
        // matched here; the compiler will not catch a mismatch.
        return "com.dalronor.app.douyinapi.DouYinEntryActivity";
    }
}

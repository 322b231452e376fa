/*
 * Drives DouyinLoginPlugin end to end. A Douyin package is registered with the package manager,
 * and login opens Douyin's authorize intent and stays pending. DouYinEntryActivity is then built
 * with Douyin's answer intent so the plugin can settle the pending call. Callback ids count up
 * across calls within a test, so the pending login is looked up later by its id with answer.
 */
package com.dalronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dalronor.app.douyinapi.DouYinEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class DouyinLoginPluginTest extends BridgeTest {

    /**
     * isAppInstalled only needs getPackageInfo to succeed, so an empty PackageInfo is enough.
     */
    private void installDouyin() {
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = "com.ss.android.ugc.aweme";
        shadowOf(activity.getPackageManager()).installPackage(douyin);
    }

    /** Starts the login and returns the intent that opens Douyin's authorization screen. */
    private Intent login() throws Exception {
        assertNull(call("DouyinLogin", "login", new JSONObject()));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Douyin's answer, sent to the entry that the login named. */
    private void douyinAnswers(int errorCode, String authCode) {
        // The extras use the keys handleIntent reads, and the state matches the one the plugin
        // sent, which comes back in the resolved data.
        Intent intent = new Intent().putExtra("error_code", errorCode).putExtra("auth_code", authCode)
                .putExtra("state", "dalronor_login");
        // The idle afterwards lets the plugin's resolve or reject reach the page before answer is
        // read.
        assertTrue(Robolectric.buildActivity(DouYinEntryActivity.class, intent).setup().get().isFinishing());
        idle();
    }

    @Test
    public void loginOpensDouyinAndResolvesItsCode() throws Exception {
        installDouyin();
        assertEquals("{\"installed\":true}", call("DouyinLogin", "isInstalled", new JSONObject()).getJSONObject("data").toString());

        Intent authorize = login();
        assertEquals("com.ss.android.ugc.aweme", authorize.getPackage());
        assertEquals(DouYinEntryActivity.class.getName(), authorize.getStringExtra("caller_local_entry"));
        // A second login while the first is pending rejects at once as id 3 and leaves id 2
        // pending, which the answer below resolves.
        assertEquals("login_in_progress", error(call("DouyinLogin", "login", new JSONObject())));

        douyinAnswers(0, "dy-code");
        assertEquals("{\"code\":\"dy-code\",\"state\":\"dalronor_login\"}", answer("2").getJSONObject("data").toString());
    }

    @Test
    public void loginRejectsWithoutDouyinOnCancelEmptyCodeAndTimeout() throws Exception {
        // Without Douyin this first call, id 1, rejects at once; the logins that follow get ids 2
        // to 5.
        assertEquals("douyin_not_installed", error(call("DouyinLogin", "login", new JSONObject())));
        installDouyin();

        login();
        douyinAnswers(-2, "dy-code");
        assertEquals("user_cancel", error(answer("2")));

        login();
        // Success code 0 with an empty auth code still rejects, and the message carries that error
        // code: auth_failed_0.
        douyinAnswers(0, "");
        assertEquals("auth_failed_0", error(answer("3")));

        login();
        // The timeout lies past 119 and at most 120 seconds of main-looper time; the extra idle
        // flushes the rejection posted by the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(answer("4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertEquals("auth_timeout", error(answer("4")));

        login();
        // A login after the timeout resolves normally, so the timed-out call no longer blocks new
        // ones.
        douyinAnswers(0, "dy-code");
        assertTrue(answer("5").getBoolean("success"));
    }
}

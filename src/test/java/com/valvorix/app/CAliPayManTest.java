/*
 * Drives CAliPayMan through the bridge as the page would, using Launcher.call, and checks each
 * outcome and the activities the app starts. Each test builds a fresh MainActivity. The tests
 * cover opening an Alipay pay url, rejecting an empty url or one nothing can open, the auth-code
 * request with its repeat guard, and the SDK version.
 */
package com.valvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CAliPayManTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void start() {
        // setup runs create, start and resume, so the bridge has created and loaded the plugins
        // before any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void openAlipayPayStartsAlipayWithTheUrl() throws Exception {
        // The page's https url ends up as the qrcode parameter of an alipays launch url, and the
        // test expects exactly this wrapping.
        String appUrl = "alipays://platformapi/startapp?saId=10000007&qrcode=https://qr.example/p1";

        Launcher.Outcome outcome = Launcher.call(activity, "CAliPayMan", "openAlipayPay",
                "{\"url\":\"https://qr.example/p1\"}", 5000);

        assertTrue(outcome.resolved);
        assertEquals(appUrl, outcome.data.getString("url"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(appUrl, started.getDataString());

        // The main thread busy past 300 ms: the launch still resolves once it has run.
        assertTrue(Launcher.call(activity, "CAliPayMan", "openAlipayPay", "{\"url\":\"p3\"}", 500, 5000).resolved);
    }

    @Test
    public void openAlipayPayRejectsAnEmptyUrlAndWhenNothingOpensIt() throws Exception {
        // An empty url is rejected before any launch, and the message travels in the reject data.
        Launcher.Outcome empty = Launcher.call(activity, "CAliPayMan", "openAlipayPay", "{\"url\":\"\"}", 5000);
        assertFalse(empty.resolved);
        assertFalse(empty.data.getBoolean("ok"));
        assertEquals("url is empty", empty.data.getString("message"));

        // With this on, Robolectric throws ActivityNotFoundException when no activity resolves an
        // intent, so this call takes the no-handler path. The rejection still reports the url it
        // built, e.g. p2 gives ...&qrcode=p2.
        shadowOf(app).checkActivities(true);
        Launcher.Outcome none = Launcher.call(activity, "CAliPayMan", "openAlipayPay", "{\"url\":\"p2\"}", 5000);
        assertFalse(none.resolved);
        assertFalse(none.data.getBoolean("ok"));
        assertEquals("android.content.ActivityNotFoundException", none.data.getString("errorType"));
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=p2", none.data.getString("url"));
    }

    @Test
    public void getAliAuthCodeHandsTheSdkAFreshAuthRequestAndRefusesARepeatWithin3s() throws Exception {
        // A device has been up for a while; Robolectric's clock starts near zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // A timeout of 0 returns without idling the looper; landingAuthUrl waits for the SDK's
        // page instead.
        Launcher.call(activity, "CAliPayMan", "getAliAuthCode", "{}", 0);
        String first = landingAuthUrl();
        assertTrue(first, first.contains("&app_id=YOUR_ALI_APP_ID&scope=auth_user&state="));
        assertTrue(first, first.contains("mqpScheme=alipaydemo"));

        // An immediate second call, with the clock unmoved, is refused with responseCode 5000.
        Launcher.Outcome repeat = Launcher.call(activity, "CAliPayMan", "getAliAuthCode", "{}", 5000);
        assertFalse(repeat.resolved);
        assertFalse(repeat.data.getBoolean("ok"));
        assertEquals(5000, repeat.data.getInt("responseCode"));

        // Moving the clock 4 more seconds passes the 3 s window, so a new request goes out, and
        // its state must differ from the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        Launcher.call(activity, "CAliPayMan", "getAliAuthCode", "{}", 0);
        String second = landingAuthUrl();
        assertNotEquals(state(first), state(second));
    }

    @Test
    public void getSDKVersionResolvesAVersion() throws Exception {
        // Under Robolectric the version comes back as "unknown".
        Launcher.Outcome outcome = Launcher.call(activity, "CAliPayMan", "getSDKVersion", "{}", 5000);

        assertTrue(outcome.resolved);
        assertTrue(outcome.data.getBoolean("ok"));
        assertEquals("unknown", outcome.data.getString("version"));
    }

    /** Waits for the SDK's landing page; returns the request it carries, decoded from its url extra. */
    private String landingAuthUrl() throws InterruptedException {
        // A one-element array lets the lambda store the intent it found.
        Intent[] landing = new Intent[1];
        // Polls for up to 10 s, idling the main looper, until an activity start has been recorded.
        Launcher.runMainLooper(() -> (landing[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        assertEquals("com.alipay.sdk.app.H5OpenAuthActivity", landing[0].getComponent().getClassName());
        // The url extra carries a scheme parameter that is itself a url with its own url
        // parameter. Both are decoded and joined with a space, so asserts can match text from
        // either.
        String scheme = Uri.parse(landing[0].getStringExtra("url")).getQueryParameter("scheme");
        return scheme + " " + Uri.parse(scheme).getQueryParameter("url");
    }

    private static String state(String authUrl) {
        // Keeps everything from the last "state=" to the end, e.g. "...&state=ab&x=1" gives
        // "state=ab&x=1".
        return authUrl.substring(authUrl.lastIndexOf("state="));
    }
}

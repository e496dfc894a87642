package com.valvorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.tencent.mm.WeChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The app's start: Robolectric is Android here. Run on demand (README), it launches MainActivity
 * through its lifecycle with the WeChat stand-in installed, and, given -Dplugin, -Dmethod and
 * -Doptions (JSON), calls that method as the page would, then prints the outcome, the events, the
 * activities started and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** A call's outcome as the page gets it. */
    static final class Outcome {
        final boolean resolved;
        final String message;
        final JSObject data;

        Outcome(boolean resolved, String message, JSObject data) {
            this.resolved = resolved;
            this.message = message;
            this.data = data;
        }

        @Override
        public String toString() {
            return (resolved ? "resolved " : "rejected \"" + message + "\" ") + data;
        }
    }

    /** Calls through the bridge, running the main looper until the outcome; null if still pending. */
    static Outcome call(BridgeActivity bridge, String plugin, String method, String options, long timeoutMs)
            throws Exception {
        return call(bridge, plugin, method, options, 0, timeoutMs);
    }

    /** As above, with the main thread first kept busy for busyMs. */
    static Outcome call(BridgeActivity bridge, String plugin, String method, String options, long busyMs,
            long timeoutMs) throws Exception {
        AtomicReference<Outcome> outcome = new AtomicReference<>();
        bridge.call(plugin, method, new JSObject(options),
                (resolved, message, data) -> outcome.set(new Outcome(resolved, message, data)));
        Thread.sleep(busyMs);
        runMainLooper(() -> outcome.get() != null, timeoutMs);
        return outcome.get();
    }

    /** Runs the main looper, as Android would, until done or the time-out. */
    static void runMainLooper(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        // A device has been up for a while; Robolectric's clock starts near zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        Application app = RuntimeEnvironment.getApplication();
        WeChatStandIn weChat = WeChatStandIn.install(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.addListener("CDouGongMan", "wxPayResult", data -> System.out.println("event wxPayResult " + data));
        String plugin = System.getProperty("plugin");
        if (plugin != null) {
            String method = System.getProperty("method");
            long timeout = Long.getLong("timeout", 10) * 1000;
            Outcome outcome = call(activity, plugin, method, System.getProperty("options", "{}"), timeout);
            System.out.println(plugin + "." + method + ": " + (outcome == null ? "pending" : outcome));
            weChat.answer(app);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started activity " + i.toUri(0));
            }
        }
        controller.pause().stop().destroy();
    }
}

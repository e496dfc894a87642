/*
 * Tests CDouGongMan through the bridge under Robolectric: whether WeChat is installed, and sending
 * the pay page to WeChatStandIn's provider. They also cover rejections for missing arguments or a
 * missing WeChat, and the wxPayResult event fed by WXEntryActivity's broadcast. start registers a
 * listener that appends each event to events, which the asserts count and read.
 */
package com.valvorix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.tencent.mm.WeChatStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDouGongManTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each wxPayResult payload delivered to the listener added in start, in arrival order.
     */
    private final List<JSObject> events = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // The controller is kept so tests can drive pause, stop and destroy.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.addListener("CDouGongMan", "wxPayResult", events::add);
    }

    @Test
    public void callSDKTestReportsWhetherWeChatIsInstalled() throws Exception {
        // Before install no com.tencent.mm package exists, so the call still succeeds but reports
        // installed false.
        Launcher.Outcome without = Launcher.call(activity, "CDouGongMan", "CallSDKTest", "{}", 5000);
        assertTrue(without.data.getBoolean("ok"));
        assertFalse(without.data.getBoolean("installed"));

        // Installs com.tencent.mm with the certificate the SDK checks, plus its provider; from
        // here on the SDK sees WeChat.
        WeChatStandIn.install(app);
        Launcher.Outcome with = Launcher.call(activity, "CDouGongMan", "CallSDKTest", "{}", 5000);
        assertTrue(with.resolved);
        assertTrue(with.data.getBoolean("installed"));
        assertEquals("wechat-sdk-android 6.8.34", with.data.getString("version"));
        assertEquals("YOUR_WX_APP_ID", with.data.getString("appId"));
    }

    @Test
    public void launchMiniProgramSendsThePayPageToWeChat() throws Exception {
        WeChatStandIn weChat = WeChatStandIn.install(app);

        Launcher.Outcome outcome = Launcher.call(activity, "CDouGongMan", "launchMiniProgram",
                "{\"userName\":\"gh_abc\",\"orderId\":\"A42\",\"miniProgramType\":2}", 5000);
        assertTrue(outcome.resolved);
        // request holds the provider query's selection args, starting appId, userName, path, type.
        // The path is built from orderId, so A42 gives pages/pay/pay?orderId=A42; copyOf ignores
        // any further entries.
        assertArrayEquals(new String[] {"YOUR_WX_APP_ID", "gh_abc", "pages/pay/pay?orderId=A42", "2"},
                Arrays.copyOf(weChat.request, 4));

        Launcher.call(activity, "CDouGongMan", "launchMiniProgram",
                "{\"userName\":\"gh_abc\",\"orderId\":\"A42\",\"miniProgramType\":3}", 5000);
        // A miniProgramType of 3 reaches WeChat as "0".
        assertEquals("0", weChat.request[3]);

        // The main thread busy past 300 ms: the launch still resolves once it has run.
        assertTrue(Launcher.call(activity, "CDouGongMan", "launchMiniProgram",
                "{\"userName\":\"gh_abc\",\"orderId\":\"A43\"}", 500, 5000).resolved);
    }

    @Test
    public void launchMiniProgramRejectsMissingArgumentsAndWithoutWeChat() throws Exception {
        // userName is checked first; a missing one rejects with its own message.
        Launcher.Outcome noUser = Launcher.call(activity, "CDouGongMan", "launchMiniProgram",
                "{\"orderId\":\"A42\"}", 5000);
        assertFalse(noUser.data.getBoolean("ok"));
        assertEquals("userName is empty", noUser.data.getString("message"));

        Launcher.Outcome noOrder = Launcher.call(activity, "CDouGongMan", "launchMiniProgram",
                "{\"userName\":\"gh_abc\",\"orderId\":\"\"}", 5000);
        assertFalse(noOrder.data.getBoolean("ok"));
        assertEquals("orderId is empty", noOrder.data.getString("message"));

        // Valid arguments without WeChat installed are still rejected.
        Launcher.Outcome noWeChat = Launcher.call(activity, "CDouGongMan", "launchMiniProgram",
                "{\"userName\":\"gh_abc\",\"orderId\":\"A42\"}", 5000);
        assertFalse(noWeChat.resolved);
        assertFalse(noWeChat.data.getBoolean("ok"));
    }

    @Test
    public void weChatsAnswerReachesThePageAsWxPayResult() throws Exception {
        WeChatStandIn weChat = WeChatStandIn.install(app);
        // WeChat's answer will be errCode 0 with this extMsg in place of the default cancel.
        weChat.setAnswer(0, "paid:A42");
        Launcher.call(activity, "CDouGongMan", "launchMiniProgram",
                "{\"userName\":\"gh_abc\",\"orderId\":\"A42\"}", 5000);

        // answer starts WXEntryActivity with the response; it finishes inside onCreate, and idling
        // the looper then delivers its broadcast.
        assertTrue(weChat.answer(app).isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event, carrying the answer's code and extMsg.
        assertEquals(1, events.size());
        assertEquals(0, events.get(0).getInt("errCode"));
        assertEquals("paid:A42", events.get(0).getString("extraData"));
    }

    @Test
    public void wxPayResultDefaultsMissingExtrasAndStopsAfterDestroy() throws Exception {
        // A broadcast with no extras, to check the defaults.
        Intent bare = new Intent(CDouGongMan.ACTION_WX_PAY_RESULT).setPackage(app.getPackageName());
        app.sendBroadcast(bare);
        shadowOf(Looper.getMainLooper()).idle();
        // Missing extras become errCode -1 and an empty extraData.
        assertEquals("{\"extraData\":\"\",\"errCode\":-1}", events.get(0).toString());

        // After destroy the same broadcast adds no event, so the receiver no longer delivers.
        controller.pause().stop().destroy();
        app.sendBroadcast(bare);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }

    @Test
    public void wxPayResultBelowApi33TakesNoBroadcastFromAnotherApp() throws Exception {
        // The first activity is destroyed so that only the receiver registered below API 33 is
        // tested.
        controller.pause().stop().destroy();
        // SDK_INT 32 makes the next activity register on the below-33 path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .addListener("CDouGongMan", "wxPayResult", events::add);
        Intent paid = new Intent(CDouGongMan.ACTION_WX_PAY_RESULT).setPackage(app.getPackageName()).putExtra("errCode", 0);
        // Installing com.tencent.mm lets createPackageContext resolve that package.
        WeChatStandIn.install(app);
        // Sent from the other package's context and then from the app itself; only one event must
        // arrive.
        app.createPackageContext("com.tencent.mm", 0).sendBroadcast(paid);
        app.sendBroadcast(paid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }
}

/*
 * Capacitor plugin that connects the web layer to WeChat. It reports whether the SDK and the
 * client app are present, and it opens a mini program on its pay page for a given order. It also
 * turns pay-result broadcasts into wxPayResult events for JS listeners. load creates and registers
 * the plugin's own IWXAPI and the broadcast receiver, and both stay in use until handleOnDestroy
 * unregisters the receiver and stops the executor. launchMiniProgram checks its input on the
 * caller's thread, then lets the executor worker wait while the UI thread sends the request.
 */
package com.valvorix.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "CDouGongMan")
public class CDouGongMan extends Plugin {

    private static final String TAG = "CDouGongMan";
    // 微信开放平台注册的 appId
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Set in load and read by CallSDKTest and launchMiniProgram.
     */
    private IWXAPI wxApi;
    /**
     * Per-instance worker. Its only job is to wait for UI-thread work, so launches from one plugin
     * instance run one at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 支付结果广播：
     * 插件在 load() 里注册接收，转换为 JS 事件 wxPayResult { errCode, extraData }
     */
    public static final String ACTION_WX_PAY_RESULT = "com.valvorix.app.WX_PAY_RESULT";
    /** Signature permission (manifest) a sender must hold below API 33. */
    public static final String WX_PAY_RESULT_PERMISSION = "com.valvorix.app.permission.WX_PAY_RESULT";
    /**
     * Kept so that handleOnDestroy can unregister this same instance. It is null before load and
     * after destroy.
     */
    private BroadcastReceiver wxPayResultReceiver;

    @Override
    public void load() {
        Context ctx = getContext();
        wxApi = WXAPIFactory.createWXAPI(ctx, WX_APP_ID, true);
        // The result of registerApp is only logged, and load carries on even when it is false.
        boolean reg = wxApi.registerApp(WX_APP_ID);
        Log.i(TAG, "wechat api created, registerApp=" + reg);

        // 注册支付结果接收器
        try {
            wxPayResultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (intent == null) return;
                    String extraData = intent.getStringExtra("extraData");
                    JSObject d = new JSObject();
                    d.put("extraData", extraData == null ? "" : extraData);
                    // A missing errCode reads as ERR_COMM (-1) and missing extraData as "", so
                    // listeners always get both fields.
                    d.put("errCode", intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM));
                    // Fires the JS event on every matching broadcast. Nothing here ties the event
                    // to a particular launchMiniProgram call.
                    notifyListeners("wxPayResult", d);
                }
            };
            IntentFilter f = new IntentFilter(ACTION_WX_PAY_RESULT);
            // From API 33 the not-exported flag is passed so only broadcasts from this app are
            // delivered; older versions require the sender to hold WX_PAY_RESULT_PERMISSION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(wxPayResultReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(wxPayResultReceiver, f, WX_PAY_RESULT_PERMISSION, null);
            }
            Log.i(TAG, "wxPayResult receiver registered");
        } catch (Throwable t) {
            // Errors are logged and swallowed, so the plugin still loads, just without wxPayResult
            // events.
            Log.e(TAG, "register wxPayResultReceiver error", t);
        }
    }

    @Override
    public void handleOnDestroy() {
        // 注销支付结果广播
        if (wxPayResultReceiver != null) {
            // Errors from unregistering, such as for a receiver that never got registered, are
            // ignored. Clearing the field makes a second destroy skip this block.
            try { getContext().unregisterReceiver(wxPayResultReceiver); } catch (Throwable ignore) {}
            wxPayResultReceiver = null;
        }
        // shutdown lets an already queued launch finish but refuses new work, so any later execute
        // call would throw RejectedExecutionException.
        executor.shutdown();
        super.handleOnDestroy();
    }

    /**
     * 测试微信 SDK 核心连接
     *   - 返回 ok=true，说明 wechat-sdk-android aar 已就绪
     *   - 如果此处 ok=false 或抛异常，则说明 aar 集成失败
     *   - 同时附带一个 wx.isWXAppInstalled() 的结果，判断手机上是否有微信客户端
     */
    @PluginMethod
    public void CallSDKTest(PluginCall call) {
        JSObject res = new JSObject();
        try {
            boolean sdkOk = wxApi != null;
            // The short-circuit skips isWXAppInstalled when wxApi is null, so a missing API
            // reports ok=false and installed=false instead of throwing.
            boolean wxInstalled = sdkOk && wxApi.isWXAppInstalled();
            res.put("ok", sdkOk);
            res.put("message", "wechat sdk connected, wx client " + (wxInstalled ? "installed" : "not installed"));
            // A fixed literal, not read from the SDK at runtime.
            res.put("version", "wechat-sdk-android 6.8.34");
            res.put("appId", WX_APP_ID);
            res.put("installed", wxInstalled);
            call.resolve(res);
        } catch (Exception e) {
            Log.e(TAG, "CallSDKTest error", e);
            res.put("ok", false);
            res.put("message", "sdk error: " + e.getMessage());
            call.reject("sdk call failed", e);
        }
    }

    /**
     * 唤起微信原生小程序并跳转到支付页
     * @param call 入参里需要：
     *            - userName: 小程序原始id, 例如 gh_xxxxxxxxxxxxxx（微信小程序"基本信息"页）
     *            - orderId:  订单id
     *            - miniProgramType (可选): 0-正式版 1-开发版 2-体验版, 默认 0
     */
    @PluginMethod
    public void launchMiniProgram(PluginCall call) {
        String userName = call.getString("userName");
        String orderId  = call.getString("orderId");
        // Falls back to the release type when the key is absent. The value is range-checked later,
        // on the UI thread.
        Integer type    = call.getInt("miniProgramType", WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE);

        // The checks run in the order userName, orderId, activity, and only the first failure is
        // reported.
        if (userName == null || userName.isEmpty()) {
            JSObject res = new JSObject();
            res.put("ok", false);
            res.put("message", "userName is empty");
            call.reject("userName is empty", res);
            return;
        }
        if (orderId == null || orderId.isEmpty()) {
            JSObject res = new JSObject();
            res.put("ok", false);
            res.put("message", "orderId is empty");
            call.reject("orderId is empty", res);
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            JSObject res = new JSObject();
            res.put("ok", false);
            res.put("message", "activity unavailable");
            call.reject("activity unavailable", res);
            return;
        }

        executor.execute(() -> {
            final boolean[] ok = {false};
            final String[] errMsg = {null};
            final CountDownLatch done = new CountDownLatch(1);

            activity.runOnUiThread(() -> {
                try {
                    // Out-of-range types fall back to release. With the documented 0–2 range, 5 or
                    // -1 becomes 0, while 2 is kept.
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = userName;
                    // orderId is appended as given, so A1 gives pages/pay/pay?orderId=A1.
                    req.path = "pages/pay/pay?orderId=" + orderId;
                    // miniprogramType: 0 正式 1 开发 2 体验, 默认 0
                    req.miniprogramType = (type != null && type >= WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                            && type <= WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW)
                            ? type : WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                    Log.i(TAG, "launchMiniProgram userName=" + userName + " orderId=" + orderId + " type=" + req.miniprogramType);
                    // The boolean from sendReq becomes ok. A false result with no exception leaves
                    // errMsg null, so the reply uses the not-installed fallback text.
                    ok[0] = wxApi.sendReq(req);
                } catch (Throwable t) {
                    Log.e(TAG, "launchMiniProgram error", t);
                    errMsg[0] = t.getClass().getSimpleName() + ": "
                            + (t.getMessage() != null ? t.getMessage() : "(no message)");
                } finally {
                    done.countDown();
                }
            });

            // Blocks only the worker, not the UI thread, until the request has been sent or has
            // failed.
            try { done.await(); } catch (InterruptedException ignore) {}

            JSObject res = new JSObject();
            if (ok[0]) {
                res.put("ok", true);
                call.resolve(res);
            } else {
                String msg = errMsg[0] != null ? errMsg[0] : "未能唤起微信小程序（可能未安装微信）";
                res.put("ok", false);
                res.put("message", msg);
                call.reject("launchMiniProgram failed", res);
            }
        });
    }
}

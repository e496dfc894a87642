package com.valvorix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.alipay.sdk.app.OpenAuthTask;
import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "CAliPayMan")
public class CAliPayMan extends Plugin {

    private static final String TAG = "CAliPayMan";
    // 鉴权专用应用 appId
    private static final String ALI_APP_ID = "YOUR_ALI_APP_ID";
    // OpenAuthTask 回跳 scheme
    private static final String ALI_OAUTH_SCHEME = "alipaydemo";
    // OAuth 授权 URL
    private static final String ALI_OAUTH_URL =
            "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK"
                    + "&app_id=" + ALI_APP_ID
                    + "&scope=auth_user";

    /**
     * Static, so a single worker thread serves every instance of the plugin and runs tasks in
     * submit order. A task that blocks delays every task queued after it.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();

    /**
     * 唤起支付宝 OAuth 授权页，等待结果回传
     *   - 返回值：PluginCall resolve/reject，包含 authCode 等字段
     *   - 仅 responseCode=9000 时 resolve，其余均 reject
     */
    @PluginMethod
    public void getAliAuthCode(PluginCall call) {
        Activity activity = getActivity();
        // Checked before anything is queued, so a missing activity rejects at once on the calling
        // thread instead of failing later inside OpenAuthTask.
        if (activity == null) {
            JSObject res = new JSObject();
            res.put("ok", false);
            res.put("message", "no activity");
            call.reject("activity unavailable", res);
            return;
        }

        // 所有 SDK 调用（state 生成、OpenAuthTask 构造、execute）全部放到子线程，
        // 并用 try/catch 兜住所有异常
        EXECUTOR.execute(() -> {
            try {
                // 每次生成随机 state
                byte[] buf = new byte[16];
                // 16 random bytes encode to a 24-character Base64 string, 22 characters plus "=="
                // padding; URL_SAFE keeps "+" and "/" out of the query, NO_WRAP keeps it on one line.
                new SecureRandom().nextBytes(buf);
                String state = Base64.encodeToString(buf, Base64.URL_SAFE | Base64.NO_WRAP);

                // For example, the result looks like ...&scope=auth_user&state= followed by the
                // 24-character token from above.
                String fullUrl = ALI_OAUTH_URL + "&state=" + state;

                Map<String, String> params = new HashMap<>();
                // OpenAuthTask receives the complete auth address under the url key.
                params.put("url", fullUrl);

                OpenAuthTask.BizType bizType = OpenAuthTask.BizType.AccountAuth;
                // Runs once the SDK reports back. It copies every non-null bundle entry under its
                // own key. It then also stores auth_code and user_id under the camelCase keys
                // authCode and userId.
                OpenAuthTask.Callback callback = (resultCode, resultContent, resultBundle) -> {
                    JSObject res = new JSObject();
                    res.put("responseCode", resultCode);
                    res.put("responseMsg", resultContent);
                    if (resultBundle != null) {
                        for (String k : resultBundle.keySet()) {
                            Object v = resultBundle.get(k);
                            if (v != null) {
                                // String.valueOf turns non-string bundle values into their text
                                // form. A bundle key named responseCode or responseMsg would
                                // replace the values put above.
                                res.put(k, String.valueOf(v));
                            }
                        }
                        // 常用字段提取
                        if (resultBundle.containsKey("auth_code")) {
                            res.put("authCode", resultBundle.getString("auth_code"));
                        }
                        if (resultBundle.containsKey("user_id")) {
                            res.put("userId", resultBundle.getString("user_id"));
                        }
                    }
                    // Only OpenAuthTask.OK resolves. Any other code rejects with the code in the
                    // message and the same payload.
                    if (resultCode == OpenAuthTask.OK) {
                        res.put("ok", true);
                        call.resolve(res);
                    } else {
                        res.put("ok", false);
                        call.reject("ali auth failed: " + resultCode, res);
                    }
                };

                Log.d(TAG, "====== OpenAuthTask.execute args ======");
                Log.d(TAG, "arg 1 scheme        = " + ALI_OAUTH_SCHEME);
                Log.d(TAG, "arg 2 bizType    = " + bizType.name());
                Log.d(TAG, "arg 3 params     = " + params);
                Log.d(TAG, "arg 4 callback   = " + callback.getClass().getName());
                Log.d(TAG, "arg 5 useLanding = true");
                Log.d(TAG, "=======================================");

                OpenAuthTask task = new OpenAuthTask(activity);
                // The final true is the argument the log above labels useLanding. The result comes
                // back later through callback, not as a return value.
                task.execute(ALI_OAUTH_SCHEME, bizType, params, callback, true);
            } catch (Throwable t) {
                // Catching Throwable turns even an Error, such as a missing SDK class, into a
                // rejection, so the exception does not escape the executor task and leave the call
                // unanswered.
                Log.e(TAG, "getAliAuthCode error", t);
                JSObject res = new JSObject();
                res.put("ok", false);
                res.put("message", "sdk error: " + t.getMessage());
                call.reject("ali auth failed", res);
            }
        });
    }

    /**
     * 用 Intent.ACTION_VIEW 原生方式唤起支付宝
     * URL：
     *   alipays://platformapi/startapp?saId=10000007&qrcode=xxx
     */
    @PluginMethod
    public void openAlipayPay(PluginCall call) {
        String url = call.getString("url");
        // Both null and empty url are rejected before anything is queued or the activity is looked
        // up.
        if (url == null || url.isEmpty()) {
            JSObject res = new JSObject();
            res.put("ok", false);
            res.put("message", "url is empty");
            call.reject("url is empty", res);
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

        final String appUrl = "alipays://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(url, ":/");

        EXECUTOR.execute(() -> {
            // One-element arrays because lambdas capture only effectively final locals; the UI
            // task fills them and the worker reads them once it is done.
            final boolean[] ok = {false};
            final String[] errMsg = {null};
            final String[] errType = {null};
            // Counted down in the finally block, so the worker wakes whether startActivity
            // succeeded or threw.
            final CountDownLatch done = new CountDownLatch(1);
            // 必须回到主线程启动 Activity
            activity.runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    activity.startActivity(intent);
                    ok[0] = true;
                } catch (Throwable t) {
                    Log.e(TAG, "openAlipayPay error", t);
                    errMsg[0] = t.getClass().getSimpleName() + ": "
                            + (t.getMessage() != null ? t.getMessage() : "(no message)");
                    errType[0] = t.getClass().getName();
                } finally {
                    done.countDown();
                }
            });

            // 等待主线程完成 startActivity
            try { done.await(); } catch (InterruptedException ignore) {}

            // If the wait is interrupted, the flags are read as they stand. ok is then still false
            // unless the UI task had already finished, and the call rejects with the fallback
            // text.
            JSObject res = new JSObject();
            if (ok[0]) {
                res.put("ok", true);
                res.put("url", appUrl);
                call.resolve(res);
            } else {
                String msg = errMsg[0] != null ? errMsg[0] : "未能唤起支付宝（未知原因）";
                res.put("ok", false);
                // The deep link is added to message after a newline and also returned in url. The
                // JS side therefore sees exactly which address was tried, in both results.
                res.put("message", msg + "\nurl: " + appUrl);
                res.put("errorType", errType[0] != null ? errType[0] : "Unknown");
                res.put("url", appUrl);
                call.reject("open alipay failed", res);
            }
        });
    }

    /**
     * 获取 SDK 版本号，用于验证 aar 是否加进去了
     */
    @PluginMethod
    public void getSDKVersion(PluginCall call) {
        try {
            // Reads the Implementation-Version of PayTask's package, and a null version becomes
            // unknown. A null package throws inside the try, so it lands in the catch and rejects.
            String version = PayTask.class.getPackage().getImplementationVersion();
            JSObject res = new JSObject();
            res.put("ok", true);
            res.put("version", version == null ? "unknown" : version);
            call.resolve(res);
        } catch (Throwable t) {
            JSObject res = new JSObject();
            res.put("ok", false);
            res.put("message", "version unavailable: " + t.getMessage());
            call.reject("version unavailable", res);
        }
    }
}

/*
 * Holds one process-wide WeChat API instance. getApi returns null until init has run, and each
 * call to init replaces the stored instance.
 */
package com.valvorix.app;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxManager {


    private static IWXAPI api;

    public static void init(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    public static IWXAPI getApi() {
        return api;
    }
}

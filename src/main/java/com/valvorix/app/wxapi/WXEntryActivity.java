/*
 * Receives the intent WeChat sends back to the app and lets the shared API from WxManager parse it
 * and call onReq or onResp on this activity. The activity then finishes at once and never stays on
 * screen; requests and any response other than a mini-program launch are dropped.
 */
package com.valvorix.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.valvorix.app.CDouGongMan;
import com.valvorix.app.WxManager;

/**
 * WeChat returns to the app here; a mini program's answer goes on as the in-app broadcast
 * ACTION_WX_PAY_RESULT { errCode, extraData }.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxManager.getApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent when an existing instance is reused.
        setIntent(intent);
        // Handling comes before finish, so onResp has already sent its broadcast when the activity
        // closes.
        WxManager.getApi().handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof WXLaunchMiniProgram.Resp) {
            // setPackage limits delivery to receivers inside this app.
            Intent intent = new Intent(CDouGongMan.ACTION_WX_PAY_RESULT).setPackage(getPackageName());
            intent.putExtra("errCode", resp.errCode);
            intent.putExtra("extraData", ((WXLaunchMiniProgram.Resp) resp).extMsg);
            sendBroadcast(intent);
        }
    }
}

// Stand-in for the WeChat app (package com.tencent.mm), a host no machine here has, for the
// launcher and the tests under Robolectric. It installs as com.tencent.mm signed with the
// certificate the SDK checks, takes launch-mini-program requests at its provider, and answers the
// app's wxapi.WXEntryActivity as the mini program's pay page: unpaid (cancelled, no extMsg) unless a
// test's own call to setAnswer sets another answer.
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.robolectric.Robolectric;

public class WeChatStandIn extends ContentProvider {

    private static final String PACKAGE = "com.tencent.mm";

    /** The last launch request taken, as [appId, userName, path, type, ...]; null once answered. */
    public String[] request;
    private int answerErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    private String answerExtMsg;

    public static WeChatStandIn install(Application app) throws ReflectiveOperationException {
        java.lang.reflect.Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) cert.get(null))};
        shadowOf(app.getPackageManager()).installPackage(info);
        return Robolectric.setupContentProvider(WeChatStandIn.class, PACKAGE + ".sdk.comm.provider");
    }

    public void setAnswer(int errCode, String extMsg) {
        answerErrCode = errCode;
        answerExtMsg = extMsg;
    }

    /** Answers the request taken, if any, by starting the app's WXEntryActivity; returns it. */
    public Activity answer(Application app) throws ClassNotFoundException {
        if (request == null) {
            return null;
        }
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = answerErrCode;
        resp.extMsg = answerExtMsg;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = request[0];
        request = null;
        Intent intent = new Intent().putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_checksum",
                        com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, PACKAGE));
        Class<? extends Activity> entry = Class.forName(app.getPackageName() + ".wxapi.WXEntryActivity")
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if ("/launchWXMiniprogram".equals(uri.getPath())) {
            request = selectionArgs;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

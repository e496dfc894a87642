/*
 * Main Capacitor activity. During creation it adds the WeChat and Alipay plugins to the bridge and
 * sets up the static WeChat API holder.
 */
package com.valvorix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 必须在 super.onCreate() 之前注册插件
		registerPlugin(CDouGongMan.class);
		registerPlugin(CAliPayMan.class);
		WxManager.init(this, CDouGongMan.WX_APP_ID);
		super.onCreate(savedInstanceState);
	}

}

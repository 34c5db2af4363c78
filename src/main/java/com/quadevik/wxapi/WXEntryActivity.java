package com.quadevik.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quadevik.utils.GlobalInfo;
import com.talvedex.api.utils.WeiXinData;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调入口：微信分享后把结果交回本界面，结果记入 GlobalInfo.wxbackcode，
 * 回到 Scene_Main / Scene_MessageDetail 时据此提示.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WeiXinData.weixinId, false);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		// 没有携带微信结果的调起直接关闭
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:// 分享成功
			GlobalInfo.wxbackcode = "ERR_OK";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:// 用户取消
			GlobalInfo.wxbackcode = "ERR_USER_CANCEL";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:// 被拒绝
			GlobalInfo.wxbackcode = "ERR_AUTH_DENIED";
			break;
		}
		finish();
	}
}

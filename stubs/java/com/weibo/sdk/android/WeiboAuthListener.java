/*
 * Stand-in for the micro-blog sign-in SDK's WeiboAuthListener (com.weibo.sdk.android): the sign-in
 * callbacks Scene_Main and Scene_MessageDetail implement.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}

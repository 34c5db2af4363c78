/*
 * Shows one message's time, title, content and optional picture taken from the launching Intent's
 * extras, and offers sharing when the isShare extra is "1". One click listener sends each share
 * button to Weibo, a Weixin chat, the Weixin timeline or SMS, and all of these read the share text
 * and URL stored in onCreate. The Weixin and Weibo clients are built once from initView, and
 * onNewIntent binds Weibo again so replies carried by a later Intent reach onResponse. Weixin
 * results arrive through the static GlobalInfo.wxbackcode, which onResume reads and clears, while
 * Weibo login results come back through AuthDialogListener.
 */
package com.quadevik.scene.msg;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.utils.Util;
import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tool.lazyloader.cache.ImageLoader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.AccessTokenKeeper;

/**
 * Implements IWeiboHandler.Response so that mWeiboAPI.responseListener can pass the result of a
 * Weibo share to onResponse.
 */
public class Scene_MessageDetail extends Activity implements IWeiboHandler.Response{
	
	private IWXAPI wxapi;
	private SsoHandler mSsoHandler;
	private Weibo mWeibo;
	private Oauth2AccessToken mAccessToken;
	private IWeiboAPI mWeiboAPI = null;
	
	private ImageButton bt1;
	private ImageButton bt2;
	private ImageButton bt3;
	private ImageButton bt4;
	private ImageButton back_bt;
	private TextView title_text;
	private TextView time_text;
	private TextView content_text;
	private ImageView show_img;
	private RelativeLayout show_layout;
	/**
	 * Share settings copied from the extras. The share actions may replace a null or empty
	 * shareURL with a default URL and a null shareDesc with an empty string, and later shares then
	 * use those stored values.
	 */
	private String isShare;
	private String shareURL;
	private String shareDesc;
	private String imgUrl;
	private String imgName;
	private ImageView normal_bot;
	private LinearLayout share_bot;
	
	/**
	 * Created in onStart only the first time an image URL is present, so the picture is requested
	 * once per activity instance even though onStart runs again each time the screen returns.
	 */
	private ImageLoader loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_messagedetail);
		
		// Must run before the extras are read, because their values are written into the views
		// looked up here.
		initView();
		
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			String time = bd.getString("time");
			String title = bd.getString("title");
			String content = bd.getString("content");
			isShare = bd.getString("isShare");
			shareDesc = bd.getString("shareDesc");
			shareURL = bd.getString("shareURL");
			imgUrl = bd.getString("imgUrl");
			imgName = bd.getString("imgName");
			
			time_text.setText(time);
			title_text.setText(title);
			content_text.setText(content);
			
			// The share bar is shown only for the exact string "1". Any other value, or a missing
			// extra, keeps the visibility set by the layout.
			if (isShare != null && isShare.equals("1")) {
				share_bot.setVisibility(View.VISIBLE);
				normal_bot.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Matches the clicked view by identity against the buttons from initView. bt2 passes 0 for a
	 * Weixin chat and bt3 passes 1 for the timeline.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if (v == bt1) {
				weiboAction();
			} else if (v == bt2) {
				weixinAction(0);
			} else if (v == bt3) {
				weixinAction(1);
			} else if (v == bt4) {
				smsAction();
			}
		}
	};
	
	private void initView() {
		bt1 = (ImageButton) findViewById(R.id.bt1);
		bt1.setOnClickListener(clickListenter);
		bt2 = (ImageButton) findViewById(R.id.bt2);
		bt2.setOnClickListener(clickListenter);
		bt3 = (ImageButton) findViewById(R.id.bt3);
		bt3.setOnClickListener(clickListenter);
		bt4 = (ImageButton) findViewById(R.id.bt4);
		bt4.setOnClickListener(clickListenter);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		title_text = (TextView) findViewById(R.id.title_text);
		time_text = (TextView) findViewById(R.id.time_text);
		content_text = (TextView) findViewById(R.id.content_text);
		show_img = (ImageView) findViewById(R.id.show_img);
		normal_bot = (ImageView) findViewById(R.id.normal_bot);
		share_bot = (LinearLayout) findViewById(R.id.share_bot);
		show_layout = (RelativeLayout) findViewById(R.id.show_layout);
		
		initWeixin();
		initWeibo();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (imgUrl != null && !imgUrl.isEmpty()) {
			// The request URL is imgUrl followed by "&name=" and imgName. A null imgName appends
			// the text "null".
			StringBuffer sb = new StringBuffer(imgUrl);
			sb.append("&name=");
			sb.append(imgName);
			show_layout.setVisibility(View.VISIBLE);
			if (loader == null) {
				loader = new ImageLoader(this, "com.quadevik");
				//以默认图片的长边作为显示尺寸
				int[] wh = Utils.computeWH(getResources(), R.drawable.news_default);
				// The display size is the longer side of the default drawable, so 320x240 gives
				// 320. If computeWH returns null, the size stays 0.
				int leng = 0;
				if (wh != null) {
					if (wh[0] > wh[1]) {
						leng = wh[0];
					} else {
						leng = wh[1];
					}
				}
				loader.DisplayImage(
						sb.toString(), 
						show_img, 
						false, 
						leng);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Must come before initWeibo, because responseListener reads getIntent(). This way the
		// listener sees the new Intent that carries the reply instead of the one that started the
		// activity.
		setIntent(intent);
		initWeixin();
		initWeibo();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only ERR_OK shows a toast. A cancel, a denial or any other code passes silently.
		if (GlobalInfo.wxbackcode != null && !GlobalInfo.wxbackcode.isEmpty()) {
			if (GlobalInfo.wxbackcode.equals("ERR_OK")) {
				Toast.makeText(this, "微信分享成功", Toast.LENGTH_SHORT).show();
			} else if (GlobalInfo.wxbackcode.equals("ERR_USER_CANCEL")) {
				//微信分享取消，不做任何事
			} else if (GlobalInfo.wxbackcode.equals("ERR_AUTH_DENIED")) {
				//微信分享被拒绝
			}
			
			// Cleared so that one Weixin result does not show its toast again on the next resume.
			GlobalInfo.wxbackcode = "";	//置空
		}
	}

	private void initWeixin() {
		// The null guard keeps the repeated calls from onNewIntent from building a second client.
		if (wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
			wxapi.registerApp("YOUR_WEIXIN_APP_ID");
		}
	}
	
	private void initWeibo() {
		if(mWeiboAPI == null) {
			mWeiboAPI = WeiboSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		}
		
		// Runs on every call, unlike the creation above it, so each new Intent is checked for a
		// Weibo response.
		mWeiboAPI.responseListener(getIntent(), this);
		
		if (mWeibo == null) {
			mWeibo = Weibo.getInstance(
					"YOUR_WEIBO_APP_KEY",
					"https://api.weibo.com/oauth2/default.html",
					"email,direct_messages_read,direct_messages_write,"
					+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
					+ "follow_app_official_microblog," + "invitation_write");	//这里的scope是应用权限
			// The saved token is read only when the Weibo instance is first created. After that,
			// AuthDialogListener replaces it.
			mAccessToken = AccessTokenKeeper.readAccessToken(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO 授权回调
		if (data != null) {
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	private void weixinAction(int type) {
		if (wxapi != null) {
			
			// The thumbnail is the share icon drawable, reduced by Utils.createBitmapThumbnail.
			Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.iconshare);
			image = Utils.createBitmapThumbnail(image);
			WXTextObject textobj = new WXTextObject();
			textobj.text = shareDesc;
			WXWebpageObject pageobj = new WXWebpageObject();
			// The default URL is stored back into the field, so later shares and Weibo reuse it.
			if (shareURL == null || shareURL.isEmpty()) {
				shareURL = "http://share.example";
			}
			pageobj.webpageUrl = shareURL;
			
			WXMediaMessage msg = new WXMediaMessage();
			msg.setThumbImage(image);
			msg.mediaObject = textobj;
			msg.description = textobj.text;
			// The title is read from the displayed title view, not from the extras.
			msg.title = title_text.getText().toString();
			msg.mediaObject = pageobj;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// 0 selects a one-to-one chat, and any other value selects the timeline.
			if (type == 0) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			// The current time in milliseconds serves as the transaction id for this request.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;	//调用api接口，发送数据到微信
			
			wxapi.sendReq(req);
		}
	}
	
	private void weiboAction() {
		// Without a valid token, the user logs in first. AuthDialogListener.onComplete calls this
		// method again once a valid token exists, so the share continues after login.
		if (!mAccessToken.isSessionValid()) {
			mWeibo.anthorize(this, new AuthDialogListener());
		} else {
			if (mWeiboAPI != null) {
				mWeiboAPI.registerApp();

				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

				TextObject textobj = new TextObject();	//初始化文本对象
				// A null description becomes "", and the field keeps that value for later shares.
				if (shareDesc == null) {
					shareDesc = "";
				}
				textobj.text = shareDesc;	//设置文本对象内容

				ImageObject imgobj = new ImageObject();	//初始化图片对象
				imgobj.setImageObject(BitmapFactory.decodeResource(getResources(), R.drawable.iconshare));//设置图片对象所要展示的图片

				weiboMessage.textObject = textobj;	//将文本信息添加到微博消息对象中
				weiboMessage.imageObject = imgobj;	//将图片信息添加到微博消息对象中

				// Sends a web page object next to the text and image. It carries the share URL and
				// the same icon as its thumbnail, with an empty title and description.
				WebpageObject mediaObject = new WebpageObject();
				mediaObject.title = "";
				mediaObject.description = "";
				mediaObject.identify = Util.generateId();
				if (shareURL == null || shareURL.isEmpty()) {
					shareURL = "http://share.example";
				}
				mediaObject.actionUrl = shareURL;
				mediaObject.defaultText = "";
				mediaObject.setThumbImage(BitmapFactory.decodeResource(
						getResources(), R.drawable.iconshare));
				weiboMessage.mediaObject = mediaObject;
				
				SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.multiMessage = weiboMessage;	//调用api接口，发送数据到微博
				
				mWeiboAPI.sendRequest(Scene_MessageDetail.this, req);
			}
		}
	}
	
	/**
	 * Handles the Weibo login dialog. On success it stores the token and uid both in GlobalInfo
	 * and in the "WeiboAuth" preferences, then builds an Oauth2AccessToken from the token and its
	 * expiry. The token is saved through AccessTokenKeeper and the share is retried only when that
	 * token is valid. Otherwise nothing further happens.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");//access_token是调用业务接口所需要传进去的数据
			String uid = values.getString("uid");
			GlobalInfo.wbtoken = token;
			GlobalInfo.wbuid = uid;
			SharedPreferences spf = getSharedPreferences("WeiboAuth", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = spf.edit();
			editor.putString("token", token);
			editor.putString("uid", uid);
			editor.commit();
			String expires_in = values.getString("expires_in");
			mAccessToken = new Oauth2AccessToken(token, expires_in);
			if (mAccessToken.isSessionValid()) {
				//将token存起来，下次发微博不用调用Authorize()方法
				AccessTokenKeeper.keepAccessToken(Scene_MessageDetail.this, mAccessToken);
				//授权成功之后就调用定义的分享方法发送微博
				weiboAction();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			// Errors, cancellation and exceptions each show a long toast, and the share is not
			// retried.
			Toast.makeText(Scene_MessageDetail.this,
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(Scene_MessageDetail.this, "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Scene_MessageDetail.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		
		// Code 0 shows a success toast and code 2 shows a failure toast. Any other code shows
		// nothing.
		switch (baseResp.errCode) {
        case 0:	//成功
            Toast.makeText(this, 
            		"微博分享成功", Toast.LENGTH_LONG).show();
            break;
        case 2:	//失败
            Toast.makeText(this, 
            		"微博分享失败", Toast.LENGTH_LONG).show();
            break;
        default:
            break;
    	}
	
	}

	private void smsAction() {
		// Opens a messaging app with shareDesc as the message body. The share URL is not added to
		// the text.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", shareDesc);
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}
}

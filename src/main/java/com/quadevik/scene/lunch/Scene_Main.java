/*
 * Runs the app's main screen: four bottom-bar pages (home, transaction records, user center, more)
 * are swapped inside one container by a RadioGroup, and their delegate callbacks open other
 * screens. Features that need a signed-in user send the user to one of two login screens instead.
 * Server calls are built from NetBodyContent templates and run through MyTask; the reply comes
 * back to getResponseResult, is decoded and handed to XmlParser, and parseFinish then acts on the
 * reply's "application" field. Most shared state lives in static GlobalInfo fields such as
 * transferIndex, the login flags and the fetched lists, while isSecurity and transferType decide
 * where a user-level reply leads. The screen also shares through Weibo, WeChat and SMS, and
 * updates the user's head icon from the camera or the gallery.
 */
package com.quadevik.scene.lunch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.quadevik.R;
import com.quadevik.others.Dialog_Share;
import com.quadevik.pages.BlankFragment;
import com.quadevik.pages.Page_Home;
import com.quadevik.pages.Page_More;
import com.quadevik.pages.Page_Record;
import com.quadevik.pages.Page_UserCenter;
import com.quadevik.scene.balancecheck.Scene_BalanceCheck;
import com.quadevik.scene.device.Scene_BuyEntry;
import com.quadevik.scene.device.Scene_DeviceManager_Step1;
import com.quadevik.scene.face.Scene_Face_Main;
import com.quadevik.scene.help.Scene_Help;
import com.quadevik.scene.more.Scene_About;
import com.quadevik.scene.more.Scene_ChangeChannel;
import com.quadevik.scene.more.Scene_FeedBack;
import com.quadevik.scene.more.Scene_Recommend;
import com.quadevik.scene.more.Scene_Update;
import com.quadevik.scene.more.Scene_VersionExplain;
import com.quadevik.scene.msg.Scene_Message;
import com.quadevik.scene.security.Scene_Camera;
import com.quadevik.scene.security.Scene_Security;
import com.quadevik.scene.transfer.creditcard.Scene_Transfer_CreditCard_Step1;
import com.quadevik.scene.transfer.tobankbook.Scene_Transfer_BankBook_Step1;
import com.quadevik.scene.transfer.tocard.Scene_Transfer_Card_Step1;
import com.quadevik.scene.transfer.tophone.Scene_Transfer_Phone_Step1;
import com.quadevik.scene.transfer.topublic.Scene_Transfer_Public_Step1;
import com.quadevik.scene.user.Scene_AD;
import com.quadevik.scene.user.Scene_ChangePassword;
import com.quadevik.scene.user.Scene_Login;
import com.quadevik.scene.user.Scene_Login2;
import com.quadevik.scene.user.Scene_MyCard;
import com.quadevik.scene.user.Scene_MyCardStatusWithoutCard;
import com.quadevik.scene.user.Scene_ReceiverManager;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.AccessTokenKeeper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主界面 包含首页、交易记录、用户中心、更多信息四个模块
 * 
 */
public class Scene_Main extends FragmentActivity implements ITask, IParser,IWeiboHandler.Response,Page_Home.Delegate,
															Page_More.Delegate, Page_UserCenter.Delegate, 
															Page_Record.Delegate,Dialog_Share.Delegate{

    // 网络请求模块
    private MyTask mt;
    // loading dialog
    private Dialog_Loading loading;
    // 首页指针
    private Page_Home home;
    // 用户中心指针
    private Page_UserCenter usercenter;
    // 交易记录指针
    private Page_Record record;
    // 更多指针
    private Page_More more;
    // 记录当前的fragment 以供切换使用
    private Fragment currentfrag;
    // 分享弹框
    private Dialog_Share dialog_share;
    // weixin
    private IWXAPI wxapi;
    /**
     * Created once in initWeibo. It registers this activity as the listener for the current intent
     * and sends share requests.
     */
    private IWeiboAPI mWeiboAPI = null;
    /**
     * OAuth entry point, used by weiboAction when the stored access token is not valid.
     */
    private Weibo mWeibo;
    //授权
    private SsoHandler mSsoHandler;
	//Client从新浪获取的accesstoken
	private Oauth2AccessToken mAccessToken;
    // 控制是否进入安全设置自检
    private boolean isSecurity;
    /**
     * Id of the last accepted bottom button. It starts as radio_button0 in initView, and a refused
     * login-gated tab re-checks it to put the selection back.
     */
    private int currentradiobutton;
    private FragmentTabHost tabhost;
    /**
     * Callbacks call check() on this group to switch pages, which runs radioChangeListener just as
     * a tap would.
     */
    private RadioGroup group;
    /**
     * Set by the IsOpenTrans reply to the type code that is open, and read by gotoTransferScene
     * once the user-level reply arrives. It is static, so it outlives any one instance of this
     * activity.
     */
    private static String transferType = "1";

    /*
	 * 程序开始事件
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because initView looks up the tab host and the
		// radio group in it.
		setContentView(R.layout.activity_fragmanager);
		// 记录首页上下文
		GlobalInfo.homecontext = this;
		// 初始化views
		initView();
		// 注册微信
		initWeixin();
		// 初始化微博api
		initWeibo();
    }
    
    /*
     * 程序运行状态中产生微博消息、等分享信息的回调
     */
	@Override
	protected void onNewIntent(Intent intent) {
		// Share results from Weibo arrive as a new intent to this running activity. setIntent
		// makes getIntent() in initWeibo return that new intent, not the launch intent, so the
		// result reaches onResponse.
		super.onNewIntent(intent);
		// 重新记录当前的 Intent
		setIntent(intent);
		// 初始化微信
		initWeixin();
		// 初始化微博api
		initWeibo();
	}

	/*
	 * 界面回归事件
	 */
	@Override
	protected void onResume() {
		// Other screens set flags in GlobalInfo to ask this screen for a refresh. Each flag is
		// cleared before acting on it, so one request gives one refresh.
		super.onResume();
		// 控制在首页是否需要刷新用户信息
		if (GlobalInfo.needReflashHeadIcon) {
			GlobalInfo.needReflashHeadIcon = false;
			if (home != null) {
				home.setUserInfo();
			}
		}
		// 控制在个人中心主页是否需要刷新用户信息
		if (GlobalInfo.needReflashHeadIconInUserCenter) {
			GlobalInfo.needReflashHeadIconInUserCenter = false;
			if (usercenter != null) {
				usercenter.reflashStatus();
			}
		}
		// 控制是否需要刷新交易记录列表
		if (GlobalInfo.needreflashrecord && record != null) {// 记录页未打开过时，打开时自会加载
			// When the record page has never been created, the flag stays set and nothing loads;
			// the first switch to that page requests the list anyway.
			GlobalInfo.needreflashrecord = false;
			record.reflashListStatus();
			startNetworkTransList();
		}
		// 微信分享的结果提示，回到主页后弹出
		if (GlobalInfo.wxbackcode != null && !GlobalInfo.wxbackcode.isEmpty()) {
			// Only "ERR_OK" shows a toast, and the cancel and denied codes are consumed without a
			// message. Any non-empty code is reset to "" afterwards, so the message shows only
			// once.
			if (GlobalInfo.wxbackcode.equals("ERR_OK")) {// 用户同意
				Toast.makeText(this, "微信分享成功", Toast.LENGTH_SHORT).show();
			} else if (GlobalInfo.wxbackcode.equals("ERR_USER_CANCEL")) {// 用户取消
			} else if (GlobalInfo.wxbackcode.equals("ERR_AUTH_DENIED")) {
			}
			// 回调处理后置为空字串
			GlobalInfo.wxbackcode = "";
		}
	}

    /**
     * 初始化view 使用fragmentTabHost进行管理 使用RadioButton进行事件响应
     */
    private void initView() {
    	// 设置 tabhost
		tabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // 设置fragmentManager
		tabhost.setup(Scene_Main.this, getSupportFragmentManager(), R.id.realtabcontent);
		// 添加空白tab 切换时会被移除
        TabSpec tabspec = tabhost.newTabSpec("blank").setIndicator("");
        // A placeholder tab satisfies the FragmentTabHost. The radio listener removes the "blank"
        // fragment on the first switch, and from then on pages are shown and hidden through the
        // fragment manager, not through tabs.
        tabhost.addTab(tabspec, BlankFragment.class, null);
        // 设置radiogrop 以做底部切换控制
		group = (RadioGroup) findViewById(R.id.radiogroup);
		group.setOnCheckedChangeListener(radioChangeListener);
        // 设置默认显示fragment
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Home is added straight into realtabcontent and made current. Setting currentradiobutton
		// to button0 means a refused login tab falls back to home.
		if (home == null) {
			home = new Page_Home();// 新建主界面
			home.delegate = this;
			ft.add(R.id.realtabcontent, home, "home");
			currentfrag = home;
			ft.commit();
			currentradiobutton = R.id.radio_button0;
		}
    }

    // radiobutton的状态改变监听
    OnCheckedChangeListener radioChangeListener = new OnCheckedChangeListener() {

		// A tap on records (button1) or user center (button2) while logged out, and while that
		// page is not already current, is refused. Re-checking the previous button runs this
		// listener again with that button's id; that nested call finds the page already current
		// and returns without committing, so nothing changes on screen before the login screen
		// starts.
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
			// 如果点了交易记录或者用户中心 而且没有登录的话 就切换到登录界面
			if (((checkedId == R.id.radio_button1 && (GlobalInfo.isLogined == false) && (currentfrag != record)) || (checkedId == R.id.radio_button2
					&& (GlobalInfo.isLogined == false) && (currentfrag != usercenter)))) {
				((RadioButton) radioGroup.findViewById(currentradiobutton)).setChecked(true);
				// Scene_Login2 is used when the user has logged out during this run (isLoginOut);
				// otherwise Scene_Login is used.
				Intent intent = new Intent();
				if (GlobalInfo.isLoginOut) {// 已经登录后退出
					intent.setClass(Scene_Main.this, Scene_Login2.class);
				} else {// 没有登录过
					intent.setClass(Scene_Main.this, Scene_Login.class);
				}
				startActivity(intent);
			} else {
				// 切换到不同的主页面进行显示
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The placeholder fragment exists only until the first switch, so this removal
				// matters only once.
				Fragment frag = fm.findFragmentByTag("blank");
				if (frag != null) {
					ft.remove(frag);
				}
				if (currentfrag != null) {
					// The current page is hidden before the target is shown. When the target is
					// already current, each case returns before commit, so the pending hide is
					// dropped.
					ft.hide(currentfrag);
				}
				switch (checkedId) {
				case R.id.radio_button0:
    				// New pages get this activity as their delegate and are added with a tag,
    				// while existing pages are only shown again. Home reloads its user info on
    				// every switch to it.
    				if (currentfrag != home) {
    					if (home == null) {
    						home = new Page_Home();
    						home.delegate = Scene_Main.this;
    						ft.add(R.id.realtabcontent, home, "home");
    					} else {
    						ft.show(home);
    					}
                        // 刷新首页的用户信息
    					home.setUserInfo();
    					currentfrag = home;
    				} else {
    					return;
    				}
					break;
				case R.id.radio_button1:
    				// The transaction list is requested from the server on every switch to this
    				// page, and an existing page first resets its list status. parseFinish then
    				// fills GlobalInfo.transList and reloads the page.
    				if (currentfrag != record) {
    					// 创建record
    					if (record == null) {
    						record = new Page_Record();
    						record.delegate = Scene_Main.this;
    						ft.add(R.id.realtabcontent, record, "record");
    					} else {
    						ft.show(record);
    						record.reflashListStatus();
    					}
    					// 进行网络请求
    					startNetworkTransList();
    					currentfrag = record;
    				} else {
    					return;
    				}

    				break;
				case R.id.radio_button2:
    				// The user center refreshes its status only when it is shown again, not when
    				// it is first created.
    				if (currentfrag != usercenter) {
    					// 创建usercenter
    					if (usercenter == null) {
    						usercenter = new Page_UserCenter();
    						usercenter.delegate = Scene_Main.this;
    						ft.add(R.id.realtabcontent, usercenter, "usercenter");
    					} else {
    						ft.show(usercenter);
    						usercenter.reflashStatus();
    					}
    					currentfrag = usercenter;
    				} else {
    					return;
    				}
    				
					break;
				case R.id.radio_button3:
    				if (currentfrag != more) {
    					// 创建more
    					if (more == null) {
    						more = new Page_More();
    						more.delegate = Scene_Main.this;
    						ft.add(R.id.realtabcontent, more, "more");
    					} else {
    						ft.show(more);
    					}
    					currentfrag = more;
    				} else {
    					return;
    				}
    				break;
				}
				// Only reached when a page really changed, so currentradiobutton is never updated
				// by refused or repeated taps.
				ft.commit();
				currentradiobutton = checkedId;
			}
		}
    };

	/********************************** home callback **************************************/
	@Override
	public void home_card_callback() {
		// Every transfer entry works the same way. When logged in, it stores a type code in
		// GlobalInfo.transferIndex (card 1, bankbook 2, public 3, phone 4, lbs 5, credit card 9)
		// and asks the server whether that type is open; parseFinish then looks for the same code
		// in the reply.
		if (GlobalInfo.isLogined) {
			// 转账到卡网络请求
			GlobalInfo.transferIndex = 1;
			startNetworkCheckPayType();
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

	@Override
	public void home_phone_callback() {
		// Phone transfer uses type code 4; the flow is the same as for card transfer.
		if (GlobalInfo.isLogined) {
			// 手机转账网络请求
			GlobalInfo.transferIndex = 4;
			startNetworkCheckPayType();
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

	@Override
	public void home_public_callback() {
		// Public-account transfer uses type code 3.
		if (GlobalInfo.isLogined) {
			// 对公转账网络请求
			GlobalInfo.transferIndex = 3;
			startNetworkCheckPayType();
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

	@Override
	public void home_bankbook_callback() {
		// Bankbook transfer uses type code 2.
		if (GlobalInfo.isLogined) {
			// 转账到存折
			GlobalInfo.transferIndex = 2;
			startNetworkCheckPayType();
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

	@Override
	public void home_balancecheck_callback() {
		// Balance check opens its screen directly, with no open-check or user-level request first.
		if (GlobalInfo.isLogined) {
			// 余额查询
			Intent intent = new Intent();
			intent.setClass(Scene_Main.this, Scene_BalanceCheck.class);
			startActivity(intent);
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

	@Override
	public void home_lbs_callback() {
		// LBS transfer uses type code 5, which gotoTransferScene maps to Scene_Face_Main.
		if (GlobalInfo.isLogined) {
			// lbs转账
			GlobalInfo.transferIndex = 5;
			startNetworkCheckPayType();
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

	@Override
	public void home_icon_callback() {
		// Checking button2 runs radioChangeListener, which switches to the user center; the user
		// is logged in, so the gate does not apply.
		if (GlobalInfo.isLogined) {
			// 去个人中心
			group.check(R.id.radio_button2);
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

	@Override
	public void home_msg_callback() {
		// 去系统消息界面
		Intent intent = new Intent();
		intent.setClass(Scene_Main.this, Scene_Message.class);
		startActivity(intent);
	}

	@Override
	public void home_weburl_callback(String url) {
		// 首页点击url  
		Intent intent = new Intent();
		intent.setClass(Scene_Main.this, Scene_AD.class);
		intent.putExtra("weburl", url);
		startActivity(intent);
	}

	@Override
	public void home_creditcard_callback() {
		// Credit-card payment uses code 9, for which startNetworkCheckPayType sends an empty
		// transaction type.
		if (GlobalInfo.isLogined) {
			// 信用卡付款网络请求
			GlobalInfo.transferIndex = 9;
			startNetworkCheckPayType();
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

    /********************************** record callback **************************************/
	@Override
	public void record_getcardlist_callback(String cardnum) {
		// 进行交易记录的 卡号区别请求
		startNetworkTransList(cardnum);
	}

    /********************************** more callback **************************************/
	@Override
	public void more_buy_callback() {
		// The device list is fetched first; the GetDeviceInfoList reply opens the buy screen only
		// when the list is present.
		if (GlobalInfo.isLogined) {
			// 获取设备信息
			startNetworkGetDeviceInfoList();
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

	@Override
	public void more_explain_callback() {
		Intent intent = new Intent();
		intent.setClass(Scene_Main.this, Scene_VersionExplain.class);
		startActivity(intent);
	}

	@Override
	public void more_update_callback() {
		// Scene_Update shows both versions and opens GlobalInfo.updateUrl from its own button.
		Intent intent = new Intent();  
		intent.setClass(Scene_Main.this, Scene_Update.class);
        startActivity(intent);  
	}

	@Override
	public void more_about_callback() {
		Intent intent = new Intent();
		intent.setClass(Scene_Main.this, Scene_About.class);
		startActivity(intent);
	}

	@Override
	public void more_feedback_callback() {
		// Feedback needs a signed-in user.
		if (GlobalInfo.isLogined) {
			Intent intent = new Intent();
			intent.setClass(Scene_Main.this, Scene_FeedBack.class);
			startActivity(intent);
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

	// 上传用户头像
	@Override
	public void uploadHeadIcon(String content) {
		// The content string is placed into the ChangeUserImg request. Its reply updates the
		// stored image name and path.
		startNetworkChangeUserImg(content);
	}

	@Override
	public void more_share_callback() {
		// The share dialog is created once and reused.
		initShareDialog();
	}

	@Override
	public void more_recommend_callback() {
		Intent intent = new Intent();
		intent.setClass(Scene_Main.this, Scene_Recommend.class);
		startActivity(intent);
	}

    @Override
    public void more_help_callback() {
		Intent intent = new Intent();
		intent.setClass(Scene_Main.this, Scene_Help.class);
		startActivity(intent);
    }
    
	@Override
	public void more_editchannel_callback() {
		// Changing the channel needs a signed-in user.
		if (GlobalInfo.isLogined) {
			Intent intent = new Intent();
			intent.setClass(Scene_Main.this, Scene_ChangeChannel.class);
			startActivity(intent);
		} else {
    		// 没有登录需要登录后再进入
    		Intent intent = new Intent();
    		if (GlobalInfo.isLoginOut) {// 已经登录后退出
    			intent.setClass(Scene_Main.this, Scene_Login2.class);
    		} else {// 没有登录过
    			intent.setClass(Scene_Main.this, Scene_Login.class);
    		}
    		startActivity(intent);
		}
	}

    /********************************** usercenter callback **************************************/
	@Override
	public void usercenter_security_callback() {
		// 网络请求，获取用户等级
		isSecurity = true;
		// Setting isSecurity makes the GetUserLevel reply open the security screen, not a transfer
		// screen.
		startNetworkGetUserLevel();
	}

	/**
	 * The PaymentAccountInfoSearch reply decides between the card screen and the no-card screen.
	 */
	@Override
	public void usercenter_mycard_callback() {
		// 我的名片
		startNetworkPaymentAccountInfoSearch();
	}

	/**
	 * The IntoAccountInfoListSearch reply fills GlobalInfo.accountInfoList and opens the receiver
	 * manager.
	 */
	@Override
	public void usercenter_receiver_callback() {
		// 获取收款人 操作
		startNetworkGetAccountList();
	}

	@Override
	public void usercenter_editpwd_callback() {
		Intent intent = new Intent();
		intent.setClass(Scene_Main.this, Scene_ChangePassword.class);
		startActivity(intent);
	}

	@Override
	public void usercenter_devicemanager_callback() {
		Intent intent = new Intent();
		intent.setClass(Scene_Main.this, Scene_DeviceManager_Step1.class);
		startActivity(intent);
	}

	@Override
	public void usercenter_quit_callback() {
		unloginDialog();
	}

	@SuppressLint("SdCardPath")
	@Override
	public void usercenter_changeicon_callback(int index) {
		// Index 1 opens Scene_Camera (request 1, with "sceneflag" true) and index 2 opens the
		// system image picker (request 2); onActivityResult handles both. Any other index only
		// updates the gear state and the first-icon flag. The first use saves "isfirst" = false in
		// the "isfirstIcon" preferences, so the hint is not shown again.
		usercenter.setGearStatus();
		// isfirsticon 点了之后 存储到 sp中 以后不再显示
		if (GlobalInfo.isfirstIcon) {
			GlobalInfo.isfirstIcon = false;
			SharedPreferences sp = this.getSharedPreferences("isfirstIcon", MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putBoolean("isfirst", false);
			editor.commit();
		}
		if (index == 1) {
			// 照相上传
			Intent intent = new Intent();
			intent.putExtra("sceneflag", true);
			intent.setClass(Scene_Main.this, Scene_Camera.class);
			startActivityForResult(intent, 1);
		} else if (index == 2) {
			// 从相册选择
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, 2);
		}
	}

	/*
	 * 弹框退出登录
	 */
	private void unloginDialog() {
		// On confirm, user data in GlobalInfo is released and isLoginOut is set, so later login
		// prompts open Scene_Login2. Home is then selected and its user info reset. The stored
		// username is kept while the password is blanked, and the current head-icon path is saved
		// under "imgpath".
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否退出登录状态");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 退出登录
				GlobalInfo.releaseUserInfo();
				GlobalInfo.isLoginOut = true;
				// 重置当前主页为 首页
				group.check(R.id.radio_button0);
				// 重置首页的用户信息
				if (home != null) {
					home.resetUserInfo();
				}
				// 保留用户名 清空密码
				SharedPreferences spf = getSharedPreferences("userinfo", MODE_PRIVATE);
				Editor edit = spf.edit();
				// The username is read and written back unchanged; the net effect on "userinfo" is
				// that only the password is cleared.
				String username = spf.getString("username", "");
				edit.putString("username", username);
				edit.putString("password", "");
				edit.commit();
				// 存储此时用户的头像路径
				Editor editor2 = getSharedPreferences("imgpath", Context.MODE_PRIVATE).edit();
				String imgpath = GlobalInfo.imgPathTemp;
				editor2.putString("imgpath", imgpath);
				editor2.commit();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

    /********************************** main **************************************/
	/*
	 * 退出超级转账 的处理机制
	 */
    @Override
    public void onBackPressed() {
    	// Back never simply finishes this screen. It asks for confirmation, and confirming ends
    	// the whole process through System.exit(0).
    	quitDialog();
    }

	private void quitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否退出超级转账");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/*
	 * 清除用户信息并弹框提示
	 */
	public void logoutDialog(String msg) {
		// Public, so other code can force a logout with a server message. Unlike unloginDialog, it
		// clears every "userinfo" entry, username included, and leaves isLoginOut unchanged. The
		// dialog cannot be cancelled, so the user must press confirm, which returns to the home
		// page.
		GlobalInfo.releaseUserInfo();
		SharedPreferences spf = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		Editor edit = spf.edit();
		edit.clear().commit();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 回到首页：记录和用户中心需要重新登录
				group.check(R.id.radio_button0);
			}
		});
		builder.show();
	}

    /******************************** 分享 ****************************************/
	// 弹框分享
	private void initShareDialog() {
		if (dialog_share == null) {
			dialog_share = new Dialog_Share(this);
			dialog_share.delegate = this;
		}
		dialog_share.show();
	}

	// shareDialog 点击事件
	@Override
	public void shareDialogPressed(int index) {
		// Index 0 shares to Weibo, 1 to a WeChat chat, 2 to the WeChat timeline, and 3 opens an
		// SMS composer with a prepared body; any other index only closes the dialog.
		dialog_share.dismiss();
		if (index == 0) {
			weiboAction();
		} else if (index == 1) {
			weixinAction(0);
		} else if (index == 2) {
			weixinAction(1);
		} else if (index == 3) {
			String sms = "我正在用银联超级转账客户端，刚用它还了一笔信用卡，很快就到账了，挺方便，你也试试吧：http://download-site.example";
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", sms);
			// The "vnd.android-dir/mms-sms" type together with the "sms_body" extra makes
			// ACTION_VIEW open the messaging app with the text filled in.
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
		}
	}

	/******************************** 网络请求 ****************************************/
	/*
	 * 交易记录区分卡号
	 */
	private void startNetworkTransList(String cardNum) {
		// Each request copies a NetBodyContent template, fills its placeholders, prepends
		// GlobalInfo.getxmlheader(), encodes the whole text with Utils.getEncodeInfo and posts it
		// to baseUrl through a new MyTask. The reply comes back to getResponseResult.
		String temp = new String(NetBodyContent.TransListByCardNumRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("intoCardNumReplace", cardNum);
		// The record page supplies the incoming card number; the outgoing card is left empty.
		temp = temp.replaceFirst("outoCardNumReplace", "");// 出款卡号置空
		// The loading dialog is shown before mt is replaced. Its cancel listener acts on whatever
		// mt holds, so only the latest request can be cancelled.
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	/*
	 * 更换用户头像
	 */
	private void startNetworkChangeUserImg(String content) {
		String temp = new String(NetBodyContent.ChangeUserImgRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("userImgReplace", content);
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	/*
	 * Get设备信息列表
	 */
	private void startNetworkGetDeviceInfoList() {
		// The device-list template is sent unchanged, with no user id.
		String temp = new String(NetBodyContent.GetDeviceInfoListRequestInfo);
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	/*
	 * 交易记录网络请求
	 */
	private void startNetworkTransList() {
		// Unlike the card-specific request, this asks for all of the user's transactions.
		String temp = new String(NetBodyContent.TransListRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}
	
	/*
	 * 是否可以开通转账网络请求 并获取费率数据
	 */
	private void startNetworkCheckPayType() {
		// Resetting isSecurity here sends the GetUserLevel request that follows an open check to
		// the transfer scene.
		isSecurity = false;// 转账的等级应答进入转账界面
		String temp = new String(NetBodyContent.IsOpenTransRequestInfo);
		// Other types send the index as a decimal string, so transferIndex 4 becomes "4".
		if (GlobalInfo.transferIndex == 9) {// 信用卡付款不传交易类型
			temp = temp.replaceFirst("tranTypeReplace", "");
		} else {
			temp = temp.replaceFirst("tranTypeReplace", "" + GlobalInfo.transferIndex);
		}
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}
	
	/*
	 * 获取我的名片信息 网络请求
	 */
	private void startNetworkPaymentAccountInfoSearch() {
		String temp = new String(NetBodyContent.PaymentAccountInfoSearchRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		// Mobile number and account name are left blank, so the search uses only the user id.
		temp = temp.replaceFirst("mobileNumberReplace", "");
		temp = temp.replaceFirst("accountNameReplace", "");
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	/*
	 * 获取收款人列表 网络请求
	 */
	private void startNetworkGetAccountList() {
		String temp = new String(NetBodyContent.IntoAccountInfoListSearchRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		// Card type "0" is sent for the receiver list.
		temp = temp.replaceFirst("cardTypeReplace", "0");
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	/*
	 * 获取用户等级 网络请求
	 */
	private void startNetworkGetUserLevel() {
		String temp = new String(NetBodyContent.GetUserLevelRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	/*
	 * 显示失败信息
	 */
	private void showDialogFail(String title, String info) {
    	// The title is not used; only info is shown, as a short toast.
    	Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	// 显示loading
	private void showLoading() {
		// The dialog is built once. It does not close on an outside touch, but cancelling it (for
		// example with back) cancels the running MyTask with interruption and drops the reference.
		if (loading == null) {
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mt != null) {
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		loading.show();
	}

	/**
	 * The parsed reply is a map. respCode "000000" means success, and the branch is then chosen by
	 * the trimmed "application" value; any other code shows respDesc as a toast.
	 * GlobalInfo.xmlParserData is cleared after every non-null result.
	 */
	@Override
	public void parseFinish(Object obj) {
		// 解析完成后需要判断失败还是成功
		if (obj != null) {
			String application = (String) ((HashMap<String, Object>) obj).get("application");
			String respCode = (String) ((HashMap<String, Object>) obj).get("respCode");
			if (respCode != null && respCode.trim().equals("000000")) {
				if (application != null && application.trim().equals("IsOpenTrans.Rsp")) {// 业务开通请求
					// 费率数据
					String feeDesc = (String) ((HashMap<String, Object>) obj).get("feeDesc");
					if (feeDesc != null) {
						// feeDesc is split on '|', which split needs escaped because it takes a
						// regex. Fields 1–4 become A_rule and fields 6–9 become B_rule, fields 0
						// and 5 are not stored, and the fields from index 10 on form the tail that
						// is processed next.
						String[] rule = feeDesc.split("\\|");
						if (rule != null && rule.length > 0) {
							// The whole fee-rule map is replaced on every open-check reply.
							GlobalInfo.feeRule = new HashMap<String, ArrayList<String>>();
							ArrayList<String> list = new ArrayList<String>();
							list.add(rule[1]);
							list.add(rule[2]);
							list.add(rule[3]);
							list.add(rule[4]);
							GlobalInfo.feeRule.put("A_rule", list);

							ArrayList<String> list2 = new ArrayList<String>();
							list2.add(rule[6]);
							list2.add(rule[7]);
							list2.add(rule[8]);
							list2.add(rule[9]);
							GlobalInfo.feeRule.put("B_rule", list2);

							ArrayList<String> list3 = new ArrayList<String>();
							for (int i = 10; i < rule.length; i++) {
								list3.add(rule[i]);
							}
							// The tail is padded with "0" up to three entries, so a feeDesc of
							// exactly 11 fields gives a tail of [f10, "0", "0"].
							if (list3.size() < 3) {
								int count = 3 - list3.size();
								for (int i = 0; i < count; i++) {
									list3.add("0");
								}
							}
							ArrayList<String> outarray = new ArrayList<String>();
							ArrayList<String> inarray = new ArrayList<String>();
							ArrayList<String> normalarray = new ArrayList<String>();
							ArrayList<String> c_array = new ArrayList<String>();
							if (list3 != null && list3.size() >= 3) {
								c_array.add(list3.get(0));
								c_array.add(list3.get(list3.size() - 2));
								c_array.add(list3.get(list3.size() - 1));
								// 中间项按首字母分为出款(O)、入款(I)和普通规则
								for (int i = 1; i < list3.size() - 2; i++) {
									String cardnum = list3.get(i);
									String firstchar = "" + cardnum.charAt(0);
									if (firstchar.equals("O")) {
										outarray.add(cardnum.substring(1));
									} else if (firstchar.equals("I")) {
										inarray.add(cardnum.substring(1));
									} else {
										normalarray.add(cardnum);
									}
								}
							}
							GlobalInfo.feeRule.put("C_rule", c_array);
							GlobalInfo.feeRule.put("O_rule", outarray);
							GlobalInfo.feeRule.put("I_rule", inarray);
							GlobalInfo.feeRule.put("N_rule", normalarray);
						}
					}

					// Each list entry carries a "type" and an "isOpen" value. The loop stops at
					// the first entry whose type matches transferIndex: "1" stores transferType
					// and requests the user level, and anything else shows that the service is
					// closed. When no entry matches, nothing further happens; the loading dialog
					// was already dismissed in getResponseResult.
					ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) obj).get("list");
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							HashMap<String, String> fee = list.get(i);
							String type = fee.get("type");
							String isOpen = fee.get("isOpen");
							if (type != null && isOpen != null) {
								if (type.equals("1")) {
									if (GlobalInfo.transferIndex == 1)// 转账到卡
									{
										if (isOpen != null && isOpen.equals("1")) {
											transferType = "1";
											startNetworkGetUserLevel();
										} else {
											showDialogFail("", "本业务暂停开放");
										}
										break;
									}
								} else if (type.equals("2")) {
									if (GlobalInfo.transferIndex == 2)// 转账到存折
									{
										if (isOpen != null && isOpen.equals("1")) {
											transferType = "2";
											startNetworkGetUserLevel();
										} else {
											showDialogFail("", "本业务暂停开放");
										}
										break;
									}
								} else if (type.equals("3")) {
									if (GlobalInfo.transferIndex == 3)// 对公转账
									{
										if (isOpen != null && isOpen.equals("1")) {
											transferType = "3";
											startNetworkGetUserLevel();
										} else {
											showDialogFail("", "本业务暂停开放");
										}
										break;
									}
								} else if (type.equals("4")) {
									if (GlobalInfo.transferIndex == 4)// 手机转账
									{
										if (isOpen != null && isOpen.equals("1")) {
											transferType = "4";
											startNetworkGetUserLevel();
										} else {
											showDialogFail("", "本业务暂停开放");
										}
										break;
									}
								} else if (type.equals("5")) {
									if (GlobalInfo.transferIndex == 5)// lbs转账
									{
										if (isOpen != null && isOpen.equals("1")) {
											transferType = "5";
											startNetworkGetUserLevel();
										} else {
											showDialogFail("", "本业务暂停开放");
										}
										break;
									}
								} else if (type.equals("9")) {
									if (GlobalInfo.transferIndex == 9)// 信用卡付款
									{
										if (isOpen != null && isOpen.equals("1")) {
											transferType = "9";
											startNetworkGetUserLevel();
										} else {
											showDialogFail("", "本业务暂停开放");
										}
										break;
									}
								}
							}
						}
					}
				} else if (application != null && application.trim().equals("TransList.Rsp"))// 交易记录
				{
					// The old list is cleared before being replaced. Both callers that request
					// this reply run only once record exists, so reloadList has a page to act on.
					if (GlobalInfo.transList != null) {
						GlobalInfo.transList.clear();
						GlobalInfo.transList = null;
					}
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) obj).get("list");
					GlobalInfo.transList = list;
					record.reloadList();
				} else if (application != null && application.trim().equals("GetDeviceInfoList.Rsp"))// 获取设备信息列表
				{
					// Reset first, so a reply without a list leaves no earlier device data behind.
					GlobalInfo.deviceInfoList = null;
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) obj).get("list");
					if (list != null) {
						GlobalInfo.deviceInfoList = list;
						Intent intent = new Intent();
						intent.setClass(this, Scene_BuyEntry.class);
						startActivity(intent);
					} else {
				    	Toast.makeText(this, "暂无可购买设备信息", Toast.LENGTH_LONG).show();
					}
				} else if (application != null && application.trim().equals("PaymentAccountInfoSearch.Rsp"))// 我的名片
				{
					String accountType = (String) ((HashMap<String, Object>) obj).get("accountType");
					Intent intent = new Intent();
					// A non-empty accountType means a default account exists. A clone of the reply
					// map is kept in GlobalInfo.defaultAccount, and a missing bankName or bankCode
					// is sent as "".
					if (accountType != null && !accountType.equals("")) {
						GlobalInfo.defaultAccount = (HashMap<String, Object>) ((HashMap<String, Object>) obj).clone();
						String accountNumber = (String) ((HashMap<String, Object>) obj).get("accountNumber");
						String accountName = (String) ((HashMap<String, Object>) obj).get("accountName");
						String bankName = (String) ((HashMap<String, Object>) obj).get("bankName");
						if (bankName == null) {
							bankName = "";
						}
						String bankCode = (String) ((HashMap<String, Object>) obj).get("bankCode");
						if (bankCode == null) {
							bankCode = "";
						}
						intent.putExtra("accountType", accountType);
						intent.putExtra("accountNumber", accountNumber);
						intent.putExtra("accountName", accountName);
						intent.putExtra("bankName", bankName);
						intent.putExtra("bankCode", bankCode);
						intent.setClass(Scene_Main.this, Scene_MyCard.class);
					} else {

						GlobalInfo.defaultAccount = null;
						intent.setClass(Scene_Main.this, Scene_MyCardStatusWithoutCard.class);
					}
					startActivity(intent);

				} else if (application != null && application.trim().equals("IntoAccountInfoListSearch.Rsp"))// 收款人
				{
					// 收款人跳转
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) obj).get("list");
					// A reply without a list keeps the previous accountInfoList, and the manager
					// opens either way.
					if (list != null) {
						GlobalInfo.accountInfoList = list;
					}
					Intent intent = new Intent();
					intent.setClass(Scene_Main.this, Scene_ReceiverManager.class);
					startActivity(intent);
				} else if (application != null && application.trim().equals("GetUserLevel.Rsp"))// 获取用户等级及免费交易次数
				{
					/* 免费次数 */
					GlobalInfo.freeTimes = (String) ((HashMap<String, Object>) obj).get("freeTimes");
					/* 等级名字 */
					String userLevelName = (String) ((HashMap<String, Object>) obj).get("userLevelName");
					if (userLevelName != null && !userLevelName.isEmpty()) {
						GlobalInfo.levelName = userLevelName;
					}
					/* 等级 */
					String userLevel = (String) ((HashMap<String, Object>) obj).get("userLevel");
					// Only the last character of the level is kept, so "L3" becomes "3" and "12"
					// becomes "2".
					if (userLevel != null) {
						if (userLevel.length() > 1) {
							GlobalInfo.userLevel = userLevel.substring(userLevel.length() - 1);
						} else {
							GlobalInfo.userLevel = userLevel;
						}
					}
					// 等级对应的用户权限信息
					if (GlobalInfo.levelList != null) {
						GlobalInfo.levelList.clear();
						GlobalInfo.levelList = null;
					}
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) obj).get("list");
					GlobalInfo.levelList = list;
					// The same GetUserLevel response serves two callers. isSecurity, set only by
					// the security entry, picks the security scene; otherwise it picks the
					// transfer scene. The flag is reset here and by startNetworkCheckPayType, so a
					// transfer's level request goes to transfer even after a failed security one.
					if (isSecurity) {// 安全级别
						isSecurity = false;
						Intent intent = new Intent();
						intent.setClass(Scene_Main.this, Scene_Security.class);
						startActivity(intent);
					} else {
						gotoTransferScene(transferType);
					}
				} else if (application != null && application.trim().equals("ChangeUserImg.Rsp"))// 更换用户头像返回
				{
					/* 图名字 */
					String imgName = (String) ((HashMap<String, Object>) obj).get("pathImg");

					if (imgName != null) {
						// The raw path is kept in imgNameOriginal, and the name used afterwards
						// has every '/' and '.' removed, so "a/b.png" becomes "abpng".
						GlobalInfo.imgNameOriginal = imgName;
						imgName = imgName.replaceAll("/", "");
						imgName = imgName.replaceAll("\\.", "");
						GlobalInfo.imgName = imgName;
						GlobalInfo.imgNameTemp = imgName;
						if (GlobalInfo.imgPath == null || GlobalInfo.imgPath.isEmpty())
							GlobalInfo.imgPath = GlobalInfo.iconUrl + GlobalInfo.userId + "&imgName=" + imgName;
						// The name after "&imgName=" is swapped for the new one only when the path
						// splits into exactly two parts. For example, "u?id=7&imgName=old" becomes
						// "u?id=7&imgName=abpng". imgPathTemp is the value unloginDialog saves.
						String[] array = GlobalInfo.imgPath.split("&imgName=");
						if (array != null && array.length == 2) {
							String imgPath = array[0] + "&imgName=" + GlobalInfo.imgName;
							GlobalInfo.imgPath = imgPath;
							GlobalInfo.imgPathTemp = imgPath;
						}
					}
					if (GlobalInfo.imgPath != null) {
						Toast.makeText(this, "头像上传成功", Toast.LENGTH_SHORT).show();
					}
				} else if (application != null && application.trim().equals("TransListByCardNum.Rsp"))// 交易记录卡号区分返回
				{
					// This works like the full list, but it fills transListByCardNum and lets the
					// record page move on to its next screen.
					if (GlobalInfo.transListByCardNum != null) {
						GlobalInfo.transListByCardNum.clear();
						GlobalInfo.transListByCardNum = null;
					}
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) obj).get("list");
					GlobalInfo.transListByCardNum = list;
					record.goNextScene();
				}
			} else {
				String respDesc = (String) ((HashMap<String, Object>) obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			GlobalInfo.xmlParserData.clear();
		}
	}

	@Override
	public void preExecute() {
	}

	/**
	 * The loading dialog is dismissed for every reply. A reply "1|payload" is decoded and parsed,
	 * and XmlParser calls parseFinish. A reply "0|x|msg" has its third field decoded and shown.
	 * Any other first field is ignored, and null means the connection failed.
	 */
	@Override
	public void getResponseResult(String str) {
		// 隐藏loading
		if (loading != null) {
			loading.dismiss();
		}

		if (str != null) {
			String result[] = str.split("\\|");
			if (result != null && result[0].equals("1")) {
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
			} else if (result != null && result[0].equals("0")) {
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		} else {
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void cancelNetwork() {
		if (loading != null) {
			loading.dismiss();
		}
		// Dropping mt lets the next request start a fresh task.
		mt = null;
	}

    /********************************** jump **************************************/
	/*
	 * 跳转transfer界面 
	 */
	private void gotoTransferScene(String type) {
		// 转账到卡
		if (type.equals("1")) {
			// Each type opens its first transfer step only when transferIndex still holds the same
			// code; code 5 opens the face scene.
			if (GlobalInfo.transferIndex == 1)// 转账到卡
    		{
	    		Intent intent = new Intent();
	    		intent.setClass(Scene_Main.this, Scene_Transfer_Card_Step1.class);
	    		startActivity(intent);
    		}
		} else if (type.equals("2")) {// 转账到存折
			if (GlobalInfo.transferIndex == 2)// 转账到存折
    		{
	    		Intent intent = new Intent();
	    		intent.setClass(Scene_Main.this, Scene_Transfer_BankBook_Step1.class);
				startActivity(intent);
    		}
			} else if (type.equals("3")) {// 对公转账
	    		if (GlobalInfo.transferIndex == 3)// 对公转账
	    		{
	    			Intent intent = new Intent();
	    			intent.setClass(Scene_Main.this, Scene_Transfer_Public_Step1.class);
	    			startActivity(intent);
	    		}
		} else if (type.equals("4")) {// 手机转账
    		if (GlobalInfo.transferIndex == 4)// 手机转账
    		{
	    		Intent intent = new Intent();
	    		intent.setClass(Scene_Main.this, Scene_Transfer_Phone_Step1.class);
	    		startActivity(intent);
    		}
		} else if (type.equals("5")) {// lbs转账
    		if (GlobalInfo.transferIndex == 5)// lbs转账
    		{
	    		Intent intent = new Intent();
	    		intent.setClass(Scene_Main.this, Scene_Face_Main.class);
	    		startActivity(intent);
    		}
		} else if (type.equals("9")) {// 信用卡付款
    		if (GlobalInfo.transferIndex == 9)// 信用卡付款
    		{
	    		Intent intent = new Intent();
	    		intent.setClass(Scene_Main.this, Scene_Transfer_CreditCard_Step1.class);
	    		startActivity(intent);
    		}
		}
	}

	/*
	 * 返回时的处理
	 */
	@SuppressLint("SdCardPath")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Image results are handled only for RESULT_OK. The Weibo SSO callback is forwarded
		// afterwards, whatever the result code.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1: {// 照相
				Bundle imgbundle = data.getExtras();
				if (imgbundle == null) {
					return;
				}
				// The camera screen returns its bitmap in the extras together with "isfacecarema".
				// The picture is turned 90° for the normal camera and −90° for the face camera.
				boolean isfacecarema = imgbundle.getBoolean("isfacecarema");
				Bitmap bitmap = (Bitmap) imgbundle.get("bitmap");
				if (bitmap != null) {
					Matrix matrix = new Matrix();
					if (!isfacecarema) {
						matrix.setRotate(90);
					} else {
						matrix.setRotate(-90);
					}

					// The rotation is applied first, and the rotated bitmap is then compressed by
					// Utils.comp.
					bitmap = Utils.comp(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					Bitmap newBitMap = null;
					// Pictures wider than the screen are scaled down to its width, keeping the
					// aspect ratio: a width of 1440 on a 1080-pixel screen gives scale 1.333 and a
					// width of 1080. Narrower pictures are kept as they are.
					float scale = (float) bitmap.getWidth() / (float) dm.widthPixels;
					if (scale > 1) {
						newBitMap = Utils.zoomBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale);
					}
					if (newBitMap == null) {
						newBitMap = bitmap;
					}

					// resetHeadIcon receives the bitmap before both copies are recycled; newBitMap
					// may be the same object as bitmap.
					usercenter.resetHeadIcon(newBitMap);

					if (bitmap != null) {
						bitmap.recycle();
					}
					if (newBitMap != null) {
						newBitMap.recycle();
					}
				}
			}
				break;
			case 2: {// 图片选择
				// The chosen image is read through the content resolver, decoded, and then
				// compressed; a read error is printed and leaves bmp null.
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				Bitmap bmp = null;
				try {
					InputStream in = cr.openInputStream(uri);
					bmp = BitmapFactory.decodeStream(in);// 获得图片
					in.close();
					bmp = Utils.comp(bmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 图片读取失败时不处理
				if (bmp == null) {
					break;
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				Bitmap newBitMap = null;
				// The same screen-width scaling as for the camera picture is applied here.
				float scale = (float) bmp.getWidth() / (float) dm.widthPixels;
				if (scale > 1) {
					newBitMap = Utils.zoomBitmap(bmp, bmp.getWidth() / scale, bmp.getHeight() / scale);
				}
				if (newBitMap == null) {
					newBitMap = bmp;
				}

				usercenter.resetHeadIcon(newBitMap);

				if (bmp != null) {
					bmp.recycle();
				}
				if (newBitMap != null) {
					newBitMap.recycle();
				}
			}
				break;
			default:
			}
		}
		// weibo回调处理
		if (mSsoHandler != null) {
			// Finishes a pending Weibo SSO authorization when one was started.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}


    /*************************************** weixin ***************************************/
	// 初始化微信
	private void initWeixin() {
		// The API object is created once, and registerApp registers the app id with WeChat.
		if (wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
			wxapi.registerApp("YOUR_WEIXIN_APP_ID");
		}
	}

	/**************************************** weibo ************************************************/
	// 初始化微博
	private void initWeibo() {
		// 微博的api创建
		if (mWeiboAPI == null) {
			// The API object is created once, but the listener is attached again on every call
			// with the current intent, so onNewIntent can deliver a share result.
			mWeiboAPI = WeiboSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		}
		mWeiboAPI.responseListener(getIntent(), this);
		if (mWeibo == null) {
			// The OAuth client and the saved access token are set up only on the first call.
			mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "email,direct_messages_read," + "direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
					+ "follow_app_official_microblog," + "invitation_write");
			mAccessToken = AccessTokenKeeper.readAccessToken(this);
		}
	}

	/*
	 * 微信分享
	 */
	private void weixinAction(int type) {
		// The second assignment of mediaObject replaces the text object, so WeChat receives a
		// webpage share whose description is the text and whose thumbnail is the share icon.
		if (wxapi != null) {
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.iconshare);
			thumb = Utils.createBitmapThumbnail(thumb);
			WXTextObject textobj = new WXTextObject();
			textobj.text = "银联最高安全机制，跨行跨省转，对公对私转，无卡刷卡转，随时随地转，尽在超级转账。";
			WXWebpageObject pageobj = new WXWebpageObject();
			pageobj.webpageUrl = "http://download-site.example/mobile/wap/download.html";
			WXMediaMessage msg = new WXMediaMessage();
			msg.setThumbImage(thumb);
			msg.mediaObject = textobj;
			msg.description = textobj.text;
			msg.title = "嗨，还在为银行卡转账不及时烦恼吗？";
			msg.mediaObject = pageobj;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// Type 0 targets a chat session; any other value targets the timeline.
			if (type == 0) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			// The current time in milliseconds serves as the request's transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			wxapi.sendReq(req);
		}
	}

	/*
	 * 微博分享
	 */
	private void weiboAction() {
		// With a valid token, a text-and-image message is sent. Otherwise the OAuth dialog starts,
		// and its listener calls this method again once a valid token arrives.
		if (mAccessToken.isSessionValid()) {
			/* 文字 + 图片的微博会话 */
			if (mWeiboAPI != null) {
				mWeiboAPI.registerApp();
				// 初始化微博对象
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				// 初始化文字对象
				TextObject textobj = new TextObject();
				textobj.text = "我正在用@银联超级转账 客户端，刚还了一笔信用卡，很快就到账了，挺方便，你也试试吧:http://download-site.example/mobile/wap/download.html";
				// 初始化图片对象
				ImageObject imgobj = new ImageObject();
				Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.iconshare);
				imgobj.setImageObject(image);
				// 把文字和图片对象设置到微博对象
				weiboMessage.textObject = textobj;
				weiboMessage.imageObject = imgobj;
				SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.multiMessage = weiboMessage;
				mWeiboAPI.sendRequest(this, req);
			}
		} else {
			mWeibo.anthorize(this, new AuthDialogListener());
		}
	}

	// 微博分享结果提示
	@Override
	public void onResponse(BaseResponse response) {
		// Only error codes 0 (success) and 2 (failure) produce a toast; other codes are ignored.
		switch (response.errCode) {
		case 0:// 成功
			Toast.makeText(this, "微博分享成功", Toast.LENGTH_LONG).show();
			break;
		case 2:// 失败
			Toast.makeText(this, "微博分享失败", Toast.LENGTH_LONG).show();
			break;
		}
	}

	// 微博认证授权回调类
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The token and uid are saved both in GlobalInfo and in the "WeiboAuth" preferences. A
			// new Oauth2AccessToken is built with the returned expiry, and when it is valid it is
			// stored through AccessTokenKeeper and the share is retried.
			String token = values.getString("access_token");
			String uid = values.getString("uid");
			GlobalInfo.wbtoken = token;
			GlobalInfo.wbuid = uid;
			SharedPreferences spf = getSharedPreferences("WeiboAuth", Context.MODE_PRIVATE);
			Editor editor = spf.edit();
			editor.putString("token", token);
			editor.putString("uid", uid);
			editor.commit();
			String expires_in = values.getString("expires_in");
			mAccessToken = new Oauth2AccessToken(token, expires_in);
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.keepAccessToken(Scene_Main.this, mAccessToken);
				weiboAction();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			// The dialog error's message is shown as a long toast.
			Toast.makeText(Scene_Main.this, "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			// A cancelled authorization only shows a toast; nothing is shared.
			Toast.makeText(Scene_Main.this, "Auth cancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// The exception's message is shown as a long toast.
			Toast.makeText(Scene_Main.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

}

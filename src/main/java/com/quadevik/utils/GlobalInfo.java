/*
 * Holds process-wide static state that the screens read and write directly: the server address and
 * versions, keys, the parser's result map, the logged-in user, UI flags and downloaded lists. The
 * static block fills bankData from the two parallel bank arrays once, when the class loads.
 * releaseUserInfo clears the user and list fields, and initValue calls it and then resets the
 * remaining per-launch state. Neither method touches the bank tables, the version numbers or the
 * stored contexts. iconUrl is built from baseUrl at class load, so a later change to baseUrl does
 * not reach it.
 */
package com.quadevik.utils;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * 全局变量：服务器地址、密钥、登录用户信息、银行表及各界面共用的数据
 */
public class GlobalInfo {

	// ---- 服务器与版本 ----
	/** 后台地址，可由系统属性 quadevik.baseUrl 指定 */
	public static String baseUrl = System.getProperty("quadevik.baseUrl", "http://127.0.0.1:8088/atm");
	/** 头像地址前缀：调用者接着拼上 userId + "&imgName=" + 图片名 */
	public static String iconUrl = baseUrl + "?action=img&userId=";
	public static String configVersion = "1.0.0";
	public static String clientVersion = "1.0.0";
	public static String currentVersion = "1.0.0";
	/**
	 * initValue clears newVersion, updateUrl and showVersion, so an update found earlier is
	 * dropped.
	 */
	public static String newVersion;
	public static String updateUrl;
	public static String showVersion;

	// ---- 密钥 ----
	/** RSA 公钥(X.509, Base64)，加密密码用 */
	public static String pubkey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDIG6zZL2Oru2sQewHUa/Na1zG7UVE5vn2N8WNbVdZUI2DjPyHAbxahwXm+OwVmQeP3nA5hsuBO5VDK1we4tohMR26gcicAyQlUDb4VxwWGMIJu0Cw5GJ2J5scGU09Upolu722nEAq6ld1INPirrncyj0PZJeKZIyh6Nkb6ZkL7TQIDAQAB";
	/** 贵阳银行(代码14)的PIN加密密钥(16进制，3DES 双倍长) */
	public static String gyky = "0123456789ABCDEFFEDCBA9876543210";
	/** 其他银行的PIN加密密钥(16进制，3DES 双倍长) */
	public static String pinblockKey = "11223344556677888877665544332211";
	/** 终端物理序列号，其MD5值作为本地保存密码的密钥 */
	public static String terminalPhysicalNo = physicalNo();

	// ---- 解析结果 ----
	public static HashMap<String, Object> xmlParserData = new HashMap<String, Object>();

	// ---- 登录用户 ----
	public static boolean isLogined = false;
	/**
	 * initValue resets this, but releaseUserInfo leaves it alone, so logging out does not reset
	 * it.
	 */
	public static boolean isLoginOut = false;
	/**
	 * Neither reset method touches channelId or channelSrc.
	 */
	public static String channelId = "0000";
	public static String channelSrc;
	/**
	 * Null after logout; the transfer screens insert it into request templates with replaceFirst.
	 */
	public static String userId;
	/**
	 * userName, realName and userLevel are reset to empty strings rather than to null.
	 */
	public static String userName = "";
	public static String password;
	public static String mobileNumber;
	public static String realName = "";
	public static String userLevel = "";
	public static String levelName;
	public static String identityNumber;
	public static String identityType;
	public static String sessionId;
	public static String email;
	public static String fee_switch;
	public static String tranMsg_switch;
	/**
	 * openStep2 passes it to transfer step 2; it is null after logout.
	 */
	public static String freeTimes;
	public static String imgName;
	public static String imgNameOriginal;
	public static String imgNameTemp;
	public static String imgPath;
	/**
	 * Cleared only by initValue.
	 */
	public static String imgPathTemp;
	public static String pushId;
	/**
	 * Neither method resets pushIdTemp, wbtoken or wbuid, while pushId is cleared on logout.
	 */
	public static String pushIdTemp;
	public static String wbtoken;
	public static String wbuid;
	/**
	 * Reset to an empty string only by initValue.
	 */
	public static String wxbackcode = "";

	// ---- 界面状态 ----
	public static boolean isfirstIcon = true;
	/**
	 * initValue sets hasnewmsg back to false and transferIndex back to 0; neither method resets
	 * the other flags here.
	 */
	public static boolean hasnewmsg = false;
	public static boolean needReflashHeadIcon = false;
	public static boolean needReflashHeadIconInUserCenter = false;
	public static boolean needreflashrecord = false;
	public static int transferIndex = 0;
	/**
	 * Static references to a Context or Activity that neither reset method clears.
	 */
	public static Context homecontext;
	public static Context keyboardcontext;
	public static Activity mycardtemp;

	// ---- 列表数据 ----
	public static HashMap<String, ArrayList<String>> feeRule;
	public static ArrayList<HashMap<String, Object>> levelList;
	public static ArrayList<HashMap<String, Object>> transList;
	/**
	 * Replaced by each TransListByCardNum reply and read row by row by the receiver detail screen.
	 */
	public static ArrayList<HashMap<String, Object>> transListByCardNum;
	/**
	 * The card transfer screen fills this just before it opens the payee picker.
	 */
	public static ArrayList<HashMap<String, Object>> accountInfoList;
	public static ArrayList<HashMap<String, Object>> outCardList;
	public static ArrayList<HashMap<String, Object>> deviceInfoList;
	public static ArrayList<HashMap<String, Object>> deviceList;
	public static ArrayList<HashMap<String, Object>> bankList;
	/**
	 * The only list that releaseUserInfo replaces with a fresh empty list instead of null.
	 */
	public static ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> addlist;
	public static HashMap<String, Object> defaultAccount;
	/**
	 * Neither method clears bankname or bankcode.
	 */
	public static String bankname;
	public static String bankcode;

	// ---- 银行表(banklist/codelist/banktips 一一对应；末尾几项不在转账/购买设备列表中显示) ----
	public static String[] banklist = { "工商银行", "农业银行", "中国银行", "建设银行", "交通银行",
			"招商银行", "中信银行", "光大银行", "民生银行", "华夏银行", "广发银行", "兴业银行",
			"浦发银行", "贵阳银行", "平安银行", "邮政储蓄银行", "北京银行", "上海银行", "恒丰银行" };
	public static String[] codelist = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
			"11", "12", "13", "14", "15", "16", "17", "18", "19" };
	public static String[] banktips = { "支持借记卡，无需输入交易密码，单笔限额5万元",
			"支持借记卡，单笔限额5万元", "支持借记卡，单笔限额5万元", "支持借记卡，单笔限额5万元",
			"支持借记卡，单笔限额5万元", "支持借记卡，单笔限额5万元", "支持借记卡，单笔限额2万元",
			"支持借记卡，单笔限额2万元", "支持借记卡，单笔限额2万元", "支持借记卡，单笔限额2万元",
			"支持借记卡，单笔限额2万元", "支持借记卡，单笔限额2万元", "支持借记卡，单笔限额2万元",
			"支持借记卡，单笔限额1万元", "支持借记卡，单笔限额1万元", "暂仅支持收款",
			"暂仅支持收款", "暂仅支持收款", "暂仅支持收款" };
	/**
	 * A subset of ten names, each of which is also in banklist, so bankData has a code for every
	 * one.
	 */
	public static String[] mainbanklist = { "工商银行", "农业银行", "中国银行", "建设银行",
			"交通银行", "招商银行", "中信银行", "光大银行", "民生银行", "邮政储蓄银行" };
	public static HashMap<String, String> bankData = new HashMap<String, String>();
	static {
		// The loop reads codelist at each banklist index, so codelist must stay at least as long
		// as banklist; both hold 19 entries.
		for (int i = 0; i < banklist.length; i++)
			bankData.put(banklist[i], codelist[i]);
	}
	public static String[] questionlist = { "您母亲的姓名是？", "您父亲的姓名是？", "您配偶的姓名是？",
			"您的出生地是？", "您小学的名称是？", "您最喜欢的一本书是？", "您的第一位老师姓什么？" };

	/** 每个请求报文的开头，报文模板接着写 application 属性并以 </atm> 结束 */
	public static String getxmlheader() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><atm";
	}

	/** 每次启动时恢复初始值 */
	public static void initValue() {
		// The user is cleared first, so isLogined is false once this method returns; the serial is
		// read again at the end.
		releaseUserInfo();
		isLoginOut = false;
		imgPathTemp = null;
		hasnewmsg = false;
		transferIndex = 0;
		newVersion = null;
		updateUrl = null;
		showVersion = null;
		addlist = null;
		wxbackcode = "";
		// Cleared in place, so the map stays the same object that the screens clear after each
		// reply.
		xmlParserData.clear();
		terminalPhysicalNo = physicalNo();
	}

	/** 退出登录：清除用户信息(保留 imgPathTemp，退出后仍要存入配置) */
	public static void releaseUserInfo() {
		isLogined = false;
		userId = null;
		userName = "";
		password = null;
		mobileNumber = null;
		realName = "";
		userLevel = "";
		levelName = null;
		identityNumber = null;
		identityType = null;
		sessionId = null;
		email = null;
		fee_switch = null;
		tranMsg_switch = null;
		freeTimes = null;
		imgName = null;
		imgNameOriginal = null;
		imgNameTemp = null;
		imgPath = null;
		pushId = null;
		feeRule = null;
		levelList = null;
		transList = null;
		transListByCardNum = null;
		accountInfoList = null;
		outCardList = null;
		deviceInfoList = null;
		deviceList = null;
		bankList = null;
		messageList = new ArrayList<HashMap<String, String>>();
		defaultAccount = null;
	}

	private static String physicalNo() {
		String serial = Build.SERIAL;
		// Falls back to a fixed serial when the platform reports none or Build.UNKNOWN, so
		// terminalPhysicalNo is never null or empty.
		if (serial == null || serial.length() == 0 || Build.UNKNOWN.equals(serial))
			serial = "QDV0000000000001";
		return serial;
	}
}

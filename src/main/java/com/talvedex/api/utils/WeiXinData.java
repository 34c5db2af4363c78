/*
 * Holds the app key and app ID constants for WeChat integration.
 */
package com.talvedex.api.utils;

public class WeiXinData {

    // 微信开放平台和商户约定的密钥
    public static final String weixinAppKey = "YOUR_WEIXIN_APP_KEY";

    public static final String weixinId = "YOUR_WEIXIN_APP_ID";
}

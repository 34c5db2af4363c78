/*
 * Constants for Weibo OAuth login: redirect URL, requested permissions, app credentials and the
 * names of authorization request parameters. Fields declared in an interface are implicitly public
 * static final.
 */
package com.weibo.api.utils;

public interface ConstantS {
	
	/**
	 * 微博常量类 <br>
	 */
	public final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * Comma-separated permission names with no spaces, joined by concatenation into one string.
     */
    public final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
    public final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    /**
     * From here through PACKAGE_NAME the strings are parameter keys, not values.
     */
    public final String KEY_HASH = "key_hash";
    public final String RESPONSE_TYPE = "response_type";
    public final String CLIENT_ID = "client_id";
    public final String USER_REDIRECT_URL = "redirect_uri";
    public final String DISPLAY = "display";
    public final String USER_SCOPE = "scope";
    public final String PACKAGE_NAME = "packagename";
    public final String sinaWBSDKDemoAppSecret = "YOUR_WEIBO_APP_SECRET";
	
}

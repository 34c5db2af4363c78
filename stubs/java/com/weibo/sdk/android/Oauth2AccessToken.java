/*
 * Stand-in for the micro-blog sign-in SDK's Oauth2AccessToken (com.weibo.sdk.android): a token and the
 * time it expires; valid while it is not empty and not expired.
 */
package com.weibo.sdk.android;

public class Oauth2AccessToken {

	private final String token;
	private final long expiresTime;

	/** expiresIn: seconds from now, as the sign-in answer gives it. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token == null ? "" : token;
		long seconds;
		try {
			seconds = Long.parseLong(expiresIn);
		} catch (NumberFormatException e) {
			seconds = 0;
		}
		this.expiresTime = System.currentTimeMillis() + seconds * 1000;
	}

	public boolean isSessionValid() {
		return token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}

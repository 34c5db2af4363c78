package com.tool.lazyloader.cache;

import java.io.File;

import android.content.Context;

/**
 * 图片文件缓存的基类：按URL定位缓存文件
 */
public abstract class AbstractFileCache {

	private String packagename;

	public AbstractFileCache(Context context, String packagename) {
		this.packagename = packagename;
		new File(getCacheDir(packagename)).mkdirs();
	}

	/** 该URL对应的缓存文件 */
	public File getFile(String url) {
		return new File(getSavePath(url, packagename));
	}

	public abstract String getSavePath(String url, String packagename);

	public abstract String getCacheDir(String packagename);
}

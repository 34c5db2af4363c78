/*
 * Maps each URL to a cache file inside the package's cache folder supplied by FileManager.
 */
package com.tool.lazyloader.cache;

import android.content.Context;

import com.tool.lazyloader.util.FileManager;

public class FileCache extends AbstractFileCache {
	
	public FileCache(Context context, String packagename){
		super(context, packagename);
	}

	@Override
	public String getSavePath(String url, String packagename) {
		// The name is the URL's hashCode in decimal, which may be negative such as '-1523', and
		// URLs with equal hashes share one file.
		String filename = String.valueOf(url.hashCode());
		return getCacheDir(packagename) + filename;
	}

	@Override
	public String getCacheDir(String packagename) {
		return FileManager.getSaveFilePath(packagename);
	}

}

package com.tool.lazyloader.util;

import java.io.File;

import android.os.Environment;

/**
 * 存储路径工具
 */
public class CommonUtil {

	/** 是否有可写的SD卡 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 缓存根目录，以"/"结尾：有SD卡时为SD卡根目录，否则为 /data/data/ */
	public static String getRootFilePath() {
		if (hasSDCard())
			return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		return Environment.getDataDirectory().getAbsolutePath() + "/data/";
	}
}

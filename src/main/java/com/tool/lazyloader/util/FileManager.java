package com.tool.lazyloader.util;

public class FileManager {
	/**
	 * 获得缓存文件夹所在路径
	 * @param packagename
	 * @return
	 */
	public static String getSaveFilePath(String packagename) {
		if(CommonUtil.hasSDCard()) {
			// Both paths end in "/files/", so FileCache's appended name lands inside the folder.
			return CommonUtil.getRootFilePath() + packagename + "/files/";
		} else {
			return CommonUtil.getRootFilePath() + packagename + "/files/";
		}
	}
	
}

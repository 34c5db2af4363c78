package com.tool.lazyloader.util;

public class FileManager {
	/**
	 * 获得缓存文件夹所在路径
	 * @param packagename
	 * @return
	 */
	public static String getSaveFilePath(String packagename) {
		if(CommonUtil.hasSDCard()) {
			// With an SD card the path ends in "/files/", without one in "/files", so FileCache's
			// appended name gets no separator in the second case.
			return CommonUtil.getRootFilePath() + packagename + "/files/";
		} else {
			return CommonUtil.getRootFilePath() + packagename + "/files";
		}
	}
	
}

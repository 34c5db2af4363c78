/*
 * Callbacks through which a network request reports its result, an error, or removal of the
 * running task.
 */
package com.quadevik.utils.network;

public interface INetwork {

	/**
	 * 功能描述：删除当前正在执行的线程
	 */
	public void removeCurrentTask();
	/**
	 * 功能描述：返回网络数据错误
	 */
	public void returnError(String errorInfo);
	/**
	 * 功能描述：返回网络数据
	 */
	public void getResult(String netResult);
}

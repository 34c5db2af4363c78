/*
 * Implemented by the Context handed to MyTask, which gets replies and cancellation through it.
 */
package com.quadevik.utils.network;

public interface ITask {

	public void cancelNetwork();

	public void preExecute();

	public void getResponseResult(String responseResult);
}

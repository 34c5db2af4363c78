/*
 * Callbacks that deliver a network result, drop the task, or report errors.
 */
package com.quadevik.network;

public interface INetwork extends com.quadevik.utils.network.INetwork {
	void getResult(String netResult);

	void removeCurrentTask();

	void returnError(String errorInfo);
}

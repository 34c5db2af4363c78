/*
 * Callbacks a screen receives around a request, its response and its cancellation.
 */
package com.quadevik.network;

public interface ITask {

	void preExecute();

	void getResponseResult(String responseResult);
	
	void cancelNetwork();
}

/*
 * Runs one HTTP request off the UI thread and routes its reply to the ITask that the caller's
 * Context implements. doInBackground starts an HttpTask on its own TaskExecutor, then polls shared
 * volatile fields. getResult fills netResult, while removeCurrentTask and onCancelled clear
 * httpTask to end the wait. onPostExecute splits the reply on '|' and, by its status field, either
 * hands it to the ITask or handles an expired login.
 */
package com.quadevik.utils.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.user.Scene_Login;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.Utils;

public class MyTask extends AsyncTask<Integer, Integer, String> implements
		INetwork {

	/**
	 * volatile because the polling loop on the background thread reads netResult and httpTask
	 * while other calls write them.
	 */
	private volatile String netResult;
	private String requestParam = "";
	private String requestUrl;
	private ITask it;
	private volatile HttpTask httpTask;

	/**
	 * 功能描述：构造方法
	 * 
	 * @param _requestUrl
	 * @param _requestParam
	 * @param context 必须实现 ITask
	 */
	public MyTask(String _requestUrl, String _requestParam, Context context) {
		// Without a working network the fields stay unset, so doInBackground returns null and
		// onPostExecute does nothing.
		if (!Utils.goodNet(context)) {
			Toast.makeText(context, "网络连接有问题，请检查网络...", Toast.LENGTH_LONG)
					.show();
		} else {
			this.requestUrl = _requestUrl;
			this.requestParam = _requestParam;
			if (requestParam == null)
				requestParam = "";
			// Throws ClassCastException if the Context does not implement ITask.
			it = (ITask) context;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(Integer... params) {
		try {
			if (requestUrl != null && !requestUrl.equals("")) {
				httpTask = new HttpTask(null, requestUrl, requestParam, this);
				TaskExecutor taskExecutor = new TaskExecutor(null);
				if (taskExecutor != null && httpTask != null)
					taskExecutor.execute(httpTask);
				// 等待结果；请求失败(httpTask 被清空)或 cancel(true) 打断时停止等待
				while (netResult == null) {
					if (httpTask == null)
						break;
					try {
						// Checks once per second, so a result can reach onPostExecute up to a
						// second after it is stored.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
				}
				// shutdownNow interrupts the HttpTask if it is still running, as when the loop
				// ended on interruption.
				taskExecutor.shutdown();
				return netResult;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String _responseResult) {

		if (it != null && _responseResult != null) {
			// 解析数据
			String[] result = _responseResult.split("\\|");
			// Status '1' is success and the whole reply string goes on: '1|abc' arrives as
			// '1|abc'. A reply whose status is neither '1' nor '0' is dropped.
			if (result != null && result[0].equals("1")) {
				it.getResponseResult(_responseResult);
			} else if (result != null && result[0].equals("0")) {
				// Code 777777 after status 0 takes the expired-login path: the ITask first gets an
				// empty string, and the third field is decoded into the message shown.
				if (result[1].equals("777777")) {
					it.getResponseResult("");
					result[2] = Utils.getdecodeInfo(result[2]);
					// 登录失效：在主界面时跳转到登录界面，否则回到主界面并弹出提示
					if ((Context) it == (Scene_Main) GlobalInfo.homecontext) {
						GlobalInfo.isLogined = false;
						Intent intent = new Intent();
						intent.setClass((Context) it, Scene_Login.class);
						((Context) it).startActivity(intent);
						Toast.makeText((Scene_Main) GlobalInfo.homecontext, result[2],
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent();
						intent.setClass((Context) it, Scene_Main.class);
						((Context) it).startActivity(intent);
						((Scene_Main) GlobalInfo.homecontext)
								.logoutDialog(result[2]);
					}
				} else {
					it.getResponseResult(_responseResult);
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Clearing httpTask also ends the polling loop if doInBackground is still waiting.
		this.httpTask = null;
		if (it != null)
			it.cancelNetwork();
	}

	@Override
	public void getResult(String _netResult) {
		this.netResult = _netResult;
	}

	@Override
	public void removeCurrentTask() {
		this.httpTask = null;
	}

	@Override
	public void returnError(String errorInfo) {
		// errorInfo is not passed on; the ITask receives null, unlike the empty string sent on
		// expired login.
		if (it != null)
			it.getResponseResult(null);
	}

}

/*
 * Runs one HTTP request off the UI thread and hands the text response to the screen that started
 * it. The constructor checks connectivity and stores the URL, the parameters and the context cast
 * to ITask only if a network is up. doInBackground gives an HttpTask to a new TaskExecutor and
 * then polls once a second until netResult is set through getResult or httpTask is cleared.
 * onPostExecute forwards a non-null result to the owner, and onCancelled reports the cancellation.
 */
package com.quadevik.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quadevik.utils.network.HttpTask;

public class MyTask extends AsyncTask<Integer, Integer, String> implements INetwork {

	
	private ITask it;
	private String requestUrl;
	private String requestParam = "";
	/**
	 * volatile so that the polling loop in doInBackground sees writes made from other threads,
	 * such as the clear in onCancelled on the UI thread.
	 */
	private volatile HttpTask httpTask;
	private volatile String netResult;

	/**
	 * With no network the fields stay unset, so requestUrl stays null and doInBackground returns
	 * null at once, and the owner gets no response callback. The context must implement ITask or
	 * the cast throws.
	 */
	public MyTask(String _requestUrl, String _requestParam, Context _it) {
		if (!goodNet(_it)) {
			Toast.makeText(_it, "网络连接有问题，请检查网络...", Toast.LENGTH_LONG).show();
		} else {
			requestUrl = _requestUrl;
			requestParam = _requestParam;
			if (requestParam == null) {
				requestParam = "";
			}
			it = (ITask) _it;
		}
	}

	public static boolean goodNet(Context context) {
		ConnectivityManager manager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		return networkinfo != null && networkinfo.isAvailable();
	}
	

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(Integer... params) {
		
		try {

			if (requestUrl == null || requestUrl.equals("")) {
				return null;
			}
		
			httpTask = new HttpTask(null, requestUrl, requestParam, this);
			TaskExecutor te = new TaskExecutor(null);
			if (te != null && httpTask != null) {
				te.execute(httpTask);
			}
			// Poll until the HTTP task delivers a result or is removed
			while (netResult == null) {
				// removeCurrentTask() clears httpTask and cancel() marks the task cancelled. These
				// are the only ways out of the loop besides a result, and they yield null.
				if (httpTask == null || isCancelled()) {
					te.shutdown();
					return null;
				}else{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			
			te.shutdown();
			return netResult;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String _responseResult) {

		if (it != null && _responseResult != null) {
			it.getResponseResult(_responseResult);
		}

	}

	@Override
	protected void onCancelled() {
		httpTask = null;
		if (it != null) {
			it.cancelNetwork();
		}

	}

	@Override
	public void getResult(String _netResult) {
		netResult = _netResult;
	}


	@Override
	public void removeCurrentTask() {
		httpTask = null;
	}

	/**
	 * Errors reach the owner as a null response through the same method used for results, on
	 * whatever thread calls this.
	 */
	@Override
	public void returnError(String errorInfo) {
		if (it != null) {
			it.getResponseResult(null);
		}
	}


}

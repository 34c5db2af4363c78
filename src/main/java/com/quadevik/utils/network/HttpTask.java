package com.quadevik.utils.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.Handler;
import android.os.Looper;

/**
 * 把请求参数 POST 到服务器，应答原样交给 INetwork.getResult
 * 失败时在主线程调用 returnError 并 removeCurrentTask，使 MyTask 的等待结束。
 */
public class HttpTask extends Task<String> {

	private static final int TIMEOUT = 30000;

	private String url;
	private String param;
	private INetwork network;

	public HttpTask(TaskListener listener, String url, String param, INetwork network) {
		super(listener);
		this.url = url;
		this.param = param == null ? "" : param;
		this.network = network;
	}

	@Override
	protected String doTask() throws Exception {
		try {
			String result = post();
			network.getResult(result);
			return result;
		} catch (final Exception e) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					network.returnError(e.getMessage());
					network.removeCurrentTask();
				}
			});
			throw e;
		}
	}

	private String post() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			byte[] body = param.getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + code);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			in.close();
			return new String(buf.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}

/*
 * Wraps a ThreadPoolExecutor that runs Task objects on 3 core threads and up to 5 in total, with
 * extra idle threads ending after 3 seconds. Waiting tasks sit in a priority queue. When the pool
 * rejects a task, the oldest queued one is dropped to make room. shutdown calls shutdownNow, which
 * interrupts running tasks and discards queued ones.
 */
package com.quadevik.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.quadevik.utils.network.Task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

	protected Context ctx;
	protected ConnectivityManager manager;
	private ThreadPoolExecutor executor;
	private static final int MAX_POOL_SIZE = 5;
	private static final int CORE_POOL_SIZE = 3;	
	private static final int KEEP_ALIVE = 3;
	// Blocking Queue
	private BlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(MAX_POOL_SIZE);

	public TaskExecutor(Context _ctx) {
		this.ctx = _ctx;
		executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, queue,
				new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	// Executes the associated task in a different thread.
	public void execute(Task<?> task) {
		executor.execute(task);
	}
	
	public void shutdown() {
		executor.shutdownNow();
 	}
}

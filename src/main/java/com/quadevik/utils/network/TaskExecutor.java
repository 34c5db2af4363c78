/*
 * Wraps a ThreadPoolExecutor that runs Task objects; MyTask creates one per request and shuts it
 * down after waiting.
 */
package com.quadevik.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a thread pool.
 * 
 * @see Task
 */
public class TaskExecutor {

	private static final int CORE_POOL_SIZE = 3;
	private static final int MAX_POOL_SIZE = 5;
	private static final int KEEP_ALIVE = 3;

	protected ConnectivityManager manager;
	private ThreadPoolExecutor executor;
	private BlockingQueue<Runnable> queue;
	protected Context ctx;

	public TaskExecutor(Context _ctx) {
		
		// PriorityBlockingQueue is unbounded, so 5 is only its initial capacity and work beyond
		// three running tasks queues instead of adding threads.
		queue = new PriorityBlockingQueue<Runnable>(MAX_POOL_SIZE);
		executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
				KEEP_ALIVE, TimeUnit.SECONDS, queue,
				new ThreadPoolExecutor.DiscardOldestPolicy());

		this.ctx = _ctx;
	}

	/**
	 * @function execute
	 * @param task
	 */
	public void execute(Task<?> task) {
		executor.execute(task);
	}

	/**
	 * @function shutdown
	 */
	public void shutdown() {
		// Interrupts running tasks and drops queued ones; the executor cannot be reused
		// afterwards.
		executor.shutdownNow();
	}
}

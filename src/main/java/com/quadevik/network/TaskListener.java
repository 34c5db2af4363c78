package com.quadevik.network;

import com.quadevik.utils.network.Task;

/**
 * 
 * Specifies a set of callback methods to be used with the task object.
 * 
 */
public interface TaskListener{
	/**
	 * Triggered just after the task begins.
	 * 
	 * @param task the task that start its execution.
	 */
	void taskStarted(Task<?> task);

	/**
	 * Triggered just after the task completed its execution.
	 * 
	 * @param task the task that completed.
	 * @param result the task's execution result.
	 */
	void taskCompleted(Task<?> task, Object result);

	/**
	 * Triggered just after the task failed. If the task failed for an error,
	 * the information about it will be notified.
	 * 
	 * @param task the task that failed.
	 * @param graceful if the task failed in a "graceful" way.
	 * @param retried if the task was run again automatically.
	 * @param throwable the exception thrown by the task.
	 */
	void taskFailed(Task<?> task, boolean graceful, boolean retried, Throwable throwable);
}

package com.quadevik.utils.network;

/**
 * Each task should end in exactly one of taskCompleted or taskFailed.
 */
public interface TaskListener {

	/**
	 * @function when task complete, call this function
	 * @param task
	 * @param result
	 */
	public void taskCompleted(Task<?> task, Object result);

	/**
	 * @function when task failed or user canceled, call this function
	 * @param task
	 * @param isErrorOccured
	 * @param isUserCanceled
	 * @param exception
	 */
	public void taskFailed(Task<?> task, boolean isErrorOccured,
			boolean isUserCanceled, Throwable exception);

	/**
	 * @function when task started, call this function
	 * @param task
	 */
	public void taskStarted(Task<?> task);

}

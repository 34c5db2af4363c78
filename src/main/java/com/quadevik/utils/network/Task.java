package com.quadevik.utils.network;

/**
 * 线程池中运行的任务
 * 子类在 doTask 中完成工作；listener 可为空，每个任务以 taskCompleted 或 taskFailed 之一结束。
 * 按优先级排序(数值大的先运行)，供 TaskExecutor 的 PriorityBlockingQueue 使用。
 */
public abstract class Task<T> implements Runnable, Comparable<Task<?>> {

	protected TaskListener listener;
	protected int priority = 0;

	public Task(TaskListener listener) {
		this.listener = listener;
	}

	/** 执行任务，返回结果；出错时抛出异常 */
	protected abstract T doTask() throws Exception;

	@Override
	public void run() {
		if (listener != null)
			listener.taskStarted(this);
		try {
			T result = doTask();
			if (listener != null)
				listener.taskCompleted(this, result);
		} catch (Exception e) {
			if (listener != null)
				listener.taskFailed(this, true, false, e);
		}
	}

	@Override
	public int compareTo(Task<?> other) {
		return other.priority - priority;
	}
}

/*
 * Holds one download task's ready, pending and failed flags and tag; reset clears all four.
 */
package io.dcloud.stream.download;

/**
 * 管理下载任务的执行状态
 */
class TaskState {

	boolean ready = false;
	boolean pending = false;
	boolean failed = false;
	String tag = null;

	/**
	 * 重置任务的执行状态
	 */
	public void reset(){
		ready = false;
		tag = null;
		pending = false;
		failed = false;
	}
}

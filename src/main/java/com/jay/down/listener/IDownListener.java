package com.jay.down.listener;

import java.io.File;

/*******************************
 * 下载任务的全局通知监听
 */
public interface IDownListener {

	/** 开始获取资源 */
	void onStart();

	/** 下载进度（百分比） */
	void onProgress(int percent);

	/** 当前下载大小 */
	void onDownSize(long totalSize);

	/** 当前下载速度 */
	void onSpeed(long curSpeed);

	/** 当前下载文件大小，正在下载第curTs个文件，总文件数totalTs */
	void onDownloading(long fileSize, int curTs, int totalTs);

	/** 一个文件下载完成 */
	void onSuccess(File file);

	/** 下载出错：code为HTTP状态码，或非HTTP状态的错误码 */
	void onDownError(int code, Throwable error);
}

package com.jay.down.listener;

import java.io.File;

/*******************************
 * 单个文件（FileDownloadered）的下载进度监听
 */
public interface DownloadProgressListener {

	/** 开始下载 */
	void onStart();

	/** 本文件已下载的字节数 */
	void onDownloadSize(long size);

	/** 文件下载完成 */
	void onDownSuccess(File file);

	/** 下载出错 */
	void onDownError(int code, Throwable error);
}

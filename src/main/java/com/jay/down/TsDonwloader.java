/*
 * Fetches the M3U8 entries one after another: start downloads entry _curTs with three threads into
 * saveFile. When that entry succeeds, the index moves forward and start is called again, which
 * chains through the list until _curTs reaches _totalTs. An error is reported but does not move
 * the index, so calling start again retries the same entry. Size, speed and progress are passed to
 * one IDownListener.
 */
package com.jay.down;

import com.jay.down.config.DownConfig;
import com.jay.down.listener.DownloadProgressListener;
import com.jay.down.listener.IDownListener;
import com.jay.down.model.M3U8;
import com.jay.down.model.M3U8Ts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TsDonwloader {

	private M3U8 m3u8;

	private List<M3U8Ts> tsList = new ArrayList<M3U8Ts>();

	private int _curTs = 0;// 当前下载TS
	private int _totalTs = 0;// 总的ts数

	private File saveFile;

	private long _lastSize = 0;// 上一次的下载大小
	private long _totalSize = 0;// 总的下载大小

	private IDownListener downListener;

	public TsDonwloader(M3U8 m3u8, File saveFile, IDownListener listener) {
		this.m3u8 = m3u8;

		tsList = m3u8.getTsList();
		_totalTs = tsList.size();
		this.saveFile = saveFile;
		_curTs = 0;
		this.downListener = listener;
	}

	/*******************************
	 * 开始下载
	 */
	public void start() {
		// Does nothing for an empty list or once every entry is done; the message is printed only
		// in the second case.
		if (tsList == null || tsList.size() <= 0 || _curTs >= _totalTs) {
			if (_curTs >= _totalTs) {
				System.out.println("Good..全部下载完成了。。。。。。");
			}
			return;
		}

		M3U8Ts ts = tsList.get(_curTs);
		DownConfig config = new DownConfig();
		config.setDownUrl(ts.getFile());
		config.setThreadNum(3);
		config.setRoot(saveFile.getAbsolutePath());

		System.out.println("下载URL=" + ts.getFile());

		try {
			fileDownloadered = new FileDownloadered(config, listener);
			fileDownloadered.download();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	FileDownloadered fileDownloadered;

	/*
	 * Ts文件下载进度监听
	 */
	DownloadProgressListener listener = new DownloadProgressListener() {
		public void onStart() {
			System.out.println("开始获取 第" + _curTs + "个Ts 资源");
			downListener.onStart();
		}

		public void onDownloadSize(long tsDownloadSize) {
			System.out.println("第" + _curTs + "个Ts 资源当前下载完成大小:" + tsDownloadSize);

			/*************** 下载速度计算 ****************/
			_totalSize += tsDownloadSize;
			// Speed equals the amount just added, because _lastSize holds the previous total; for
			// example, a total of 4000 plus a report of 600 gives 4600 and a speed of 600.
			long curSpeed = _totalSize - _lastSize;
			_lastSize = _totalSize;

			System.out.println("第" + _curTs + "当前下载速度:" + curSpeed);
			downListener.onDownSize(_totalSize);
			downListener.onDownloading(fileDownloadered.getFileSize(), _curTs,_totalTs);
			downListener.onSpeed(curSpeed);// 下载速度

			// During a transfer, progress counts only finished entries: 2 of 8 done gives 25.
			double value = (_curTs * 1.0 / _totalTs) * 100;
			downListener.onProgress((int)value);// 计算并返回下载进度
		}

		public void onDownSuccess(File file) {
			System.out.println("第" + _curTs + "个Ts 资源下载完成");

			downListener.onDownloading(fileDownloadered.getFileSize(), _curTs,_totalTs);// 下载Ts个数

			// The index moves forward before progress is computed, so finishing the third of 8
			// entries reports 37.
			_curTs += 1;
			double value = (_curTs * 1.0 / _totalTs) * 100;
			downListener.onProgress((int)value);// 计算并返回下载进度

			downListener.onSuccess(file);
			// 下载下一个TS
			start();

		}

		public void onDownError(int code, Throwable error) {
			System.out.println("第" + _curTs + "个Ts 资源下载出错：" + code + " ---" + error.getMessage());
			downListener.onDownError(code, error);
		}

	};

	/*********************************
	 * 停止下载；点击暂停时调用此方法
	 */
	public void stop() {
		if(fileDownloadered!=null) {
			// Only the current entry's transfer is exited; _curTs is kept, so start resumes at
			// that same entry.
			fileDownloadered.exit();
		}
	}
}

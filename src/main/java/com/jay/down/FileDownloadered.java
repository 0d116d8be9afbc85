/*
 * Downloads one URL into a file with several threads. download runs on the caller's thread: a HEAD
 * request gives the length, the file is preallocated, and threadNum threads each fetch one byte
 * range with a Range GET. Meanwhile the caller waits on a latch and reports the size each second.
 * The threads share downSize, the exit flag and the first error. Afterwards a stopped download
 * sends nothing more, a failed one reports its first error, and otherwise the final size and
 * onDownSuccess follow.
 */
package com.jay.down;

import com.jay.down.config.DownConfig;
import com.jay.down.listener.DownloadProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/*******************************
 * 单个文件的多线程下载：按线程数分段，每个线程以HTTP Range请求下载一段并写入对应位置
 */
public class FileDownloadered {

	public static final int ERROR_IO = -1;// 非HTTP状态的错误码（如无法连接）

	private DownConfig config;

	private DownloadProgressListener listener;

	private volatile boolean exit = false;// 是否已停止

	private long fileSize = 0;// 文件大小

	private AtomicLong downSize = new AtomicLong();// 已下载大小

	private File file;// 保存的文件

	private int errorCode;
	/**
	 * Set only through fail, so the first failure from any thread wins; volatile so every range
	 * thread sees it and stops reading.
	 */
	private volatile Throwable error;// 第一个出错

	public FileDownloadered(DownConfig config, DownloadProgressListener listener) {
		this.config = config;
		this.listener = listener;
	}

	/*******************************
	 * 开始下载：在调用线程中执行，文件下载完成、出错或停止后返回
	 */
	public void download() throws Exception {
		listener.onStart();
		try {
			// Checked after onStart so that a stop issued from inside onStart sends no request and
			// creates no file.
			if (!exit) {
				fetch();
			}
		} catch (IOException e) {
			fail(ERROR_IO, e);
		}
		if (exit) {
			return;
		}
		if (error != null) {
			listener.onDownError(errorCode, error);
			return;
		}
		listener.onDownloadSize(downSize.get());
		listener.onDownSuccess(file);
	}

	private void fetch() throws IOException, InterruptedException {
		final URL url = new URL(config.getDownUrl());
		HttpURLConnection conn = open(url, "HEAD", null);
		if (conn == null) {
			return;
		}
		fileSize = conn.getContentLengthLong();
		conn.disconnect();

		File dir = config.getDir();
		dir.mkdirs();
		String path = url.getPath();
		// URL.getPath leaves out the query, so a URL ending in index.m3u8?t=1 is saved as
		// index.m3u8.
		file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Preallocated so each thread can seek to its own offset; the file therefore exists at
		// full size before all of its bytes are written.
		raf.setLength(fileSize);
		raf.close();

		int threadNum = config.getThreadNum();
		final CountDownLatch latch = new CountDownLatch(threadNum);
		for (int i = 0; i < threadNum; i++) {
			// E.g. 1001 bytes over 3 threads give 0-332, 333-666 and 667-1000. With 2 bytes,
			// thread 0 gets 0 to -1 and is skipped by the check below, but finally still counts
			// the latch down.
			final long start = fileSize * i / threadNum;
			final long end = fileSize * (i + 1) / threadNum - 1;
			new Thread() {
				public void run() {
					try {
						if (start <= end) {
							downRange(url, start, end);
						}
					} catch (IOException e) {
						fail(ERROR_IO, e);
					} finally {
						latch.countDown();
					}
				}
			}.start();
		}
		// 下载过程中每秒通知一次下载大小
		while (!latch.await(1, TimeUnit.SECONDS)) {
			listener.onDownloadSize(downSize.get());
		}
	}

	/*******************************
	 * 下载start到end（含）这一段，写入文件对应位置
	 */
	private void downRange(URL url, long start, long end) throws IOException {
		HttpURLConnection conn = open(url, "GET", "bytes=" + start + "-" + end);
		if (conn == null) {
			return;
		}
		InputStream in = conn.getInputStream();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			raf.seek(start);
			byte[] buffer = new byte[8192];
			int len;
			while (!exit && error == null && (len = in.read(buffer)) != -1) {
				raf.write(buffer, 0, len);
				downSize.addAndGet(len);
			}
		} finally {
			raf.close();
			in.close();
		}
	}

	/*******************************
	 * 打开连接；应答不是2xx时记下出错并返回null
	 */
	private HttpURLConnection open(URL url, String method, String range) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		if (range != null) {
			conn.setRequestProperty("Range", range);
		}
		int code = conn.getResponseCode();
		// Both 200 and 206 pass; a 404, for example, records code 404 and returns null, which each
		// caller treats as nothing more to do.
		if (code / 100 != 2) {
			conn.disconnect();
			fail(code, new IOException("下载失败，HTTP " + code + "：" + url));
			return null;
		}
		return conn;
	}

	private synchronized void fail(int code, Throwable e) {
		if (error == null) {
			errorCode = code;
			error = e;
		}
	}

	/*******************************
	 * 停止下载
	 */
	public void exit() {
		exit = true;
	}

	public long getFileSize() {
		return fileSize;
	}
}
